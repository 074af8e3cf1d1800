/*
 * Runs the whole MIDlet under MicroEmulator through Emu, feeds it key codes and posted events, and
 * then polls fields of the live screens until they hold the expected values. Most tests start
 * through Emu.startToMenu, passing the key that answers the sound prompt. tearDown quits that
 * emulator unless the test has already ended the MIDlet and cleared emu. awaitValue is the core
 * check, and awaitField and awaitStatic wrap it with reflective reads of an instance or static
 * field, so each check waits for the running MIDlet instead of assuming a step has already
 * happened. The last test builds ui widgets directly and reads their shared event queue.
 */
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * One test for each job of the game, run as its users run it: midlet.Azrael in MicroEmulator, fed
 * keys. Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft, -7 right soft.
 */
public class JobsTest
{
	/**
	 * The current test's emulator. A test that ends the MIDlet itself sets this to null so
	 * tearDown does not quit it a second time.
	 */
	Emu emu;

	@After
	public void tearDown() throws Exception
	{
		// On the expired path of job1, and in job14, emu is never assigned, so it is still null
		// here.
		if (emu != null)
		{
			emu.quit();
		}
	}

	/**
	 * Returns whatever screen Emu reports now. Callers that must keep the same object across steps
	 * store the result once instead of calling this again.
	 */
	Object menu() throws Exception
	{
		return emu.screen();
	}

	/**
	 * Polls value through Emu.await until it equals expected. equals is used so that boxed numbers
	 * read by reflection compare by value, and a null expected waits for a null value. The wait
	 * message joins what and expected.
	 */
	void awaitValue(final String what, final Callable<Object> value, final Object expected) throws Exception
	{
		Emu.await(what + " = " + expected, new Callable<Boolean>() {
			public Boolean call() throws Exception
			{
				Object v = value.call();
				return expected == null ? v == null : expected.equals(v);
			}
		});
	}

	/**
	 * Reads the named field of target afresh on each poll, so a change the MIDlet makes later is
	 * seen.
	 */
	void awaitField(final Object target, final String field, Object expected) throws Exception
	{
		awaitValue(field, new Callable<Object>() {
			public Object call() throws Exception
			{
				return Emu.get(target, field);
			}
		}, expected);
	}

	/**
	 * Like awaitField, but for a static field of the class named cls, read through the current
	 * emu.
	 */
	void awaitStatic(final String cls, final String field, Object expected) throws Exception
	{
		awaitValue(field, new Callable<Object>() {
			public Object call() throws Exception
			{
				return emu.get(cls, field);
			}
		}, expected);
	}

	/**
	 * Passing false to openRecordStore means no store is created, so a missing store throws.
	 * Record 1 is read and the store closed before any parsing; the caller then reads the fields
	 * in the order they were written.
	 */
	static DataInputStream record(String store) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * Posts an event of type 5 with 133 and argument 0, then waits until a game.PlayScreen is
	 * current and returns it. job13 posts the same event with argument 1 and reaches
	 * game.CodeScreen instead.
	 */
	Object startPlay() throws Exception
	{
		emu.post(5, 133, 0);
		emu.awaitScreen("game.PlayScreen");
		return emu.screen();
	}

	@Test
	public void job1StartKeepsTheExpiryCheckThenShowsSplashSoundPromptAndMenu() throws Exception
	{
		// When the expiry check reports expired, the launch leaves no current MIDlet, so none of
		// the later steps of this job can run.
		if (game.GameCanvas.isExpired())
		{
			Emu.launch("midlet.Azrael");
			assertNull("the MIDlet ends in its start, before any splash", MIDletBridge.getCurrentMIDlet());
			return;
		}
		// Starting without startToMenu lets the test see the splash and answer the prompt itself.
		emu = Emu.start(true, "midlet.Azrael");
		awaitValue("splash", () -> name(emu.display().getCurrent()), "game.SplashCanvas");
		emu.awaitPrompt();
		// Fire answers the sound prompt. The soundMode, music track and playing state checked
		// below all follow from that answer.
		emu.key(-5);
		emu.awaitScreen("game.GameScreen");
		assertEquals(3, emu.get("game.GameCanvas", "soundMode"));
		assertEquals(true, emu.get("midlet.Azrael", "splashDone"));
		// The display holds game.GameCanvas while emu.screen reports game.GameScreen, so screens
		// are drawn inside that one canvas rather than set as Displayables.
		assertEquals("game.GameCanvas", emu.display().getCurrent().getClass().getName());
		assertEquals(0, emu.get("game.GameCanvas", "musicTrack"));
		assertEquals(true, Emu.call(emu.get("game.GameCanvas", "music"), "isPlaying"));
	}

	@Test
	public void job2MenuBrowsesItemsSkippingTwoAndFireChooses() throws Exception
	{
		// The key given to startToMenu answers the sound prompt. In these tests -5 and -6 leave
		// music playing, and -7 leaves music null.
		emu = Emu.startToMenu(-5);
		// Pressing right from item 0 visits 1, 3, 4 and then wraps to 0, so item 2 is never
		// selected. Pressing left from 0 then wraps to 4.
		int[] expected = { 1, 3, 4, 0 };
		for (int i = 0; i < expected.length; i++)
		{
			emu.key(-4);
			awaitField(menu(), "selectedItem", expected[i]);
		}
		emu.key(-3);
		awaitField(menu(), "selectedItem", 4);
		emu.key(-3);
		awaitField(menu(), "selectedItem", 3);
		// Item 3 opens a ui.TextView as the menu's currentScreen, not as a new Displayable.
		emu.key(-5);
		Emu.await("help opens", new Callable<Boolean>() {
			public Boolean call() throws Exception
			{
				Object sub = Emu.get(menu(), "currentScreen");
				return sub != null && sub.getClass().getName().equals("ui.TextView");
			}
		});
	}

	@Test
	public void job3PurchaseGateSendsThroughStandInAndAnswersUnpaid() throws Exception
	{
		emu = Emu.startToMenu(-5);
		Object menu = menu();
		// Fire on item 0 raises the unlock prompt with remainingTries at 2. Left soft then sends
		// the request, which ends with unlockFailed set, the prompt closed and a billing status of
		// 12.
		emu.key(-5);
		awaitField(menu, "showUnlock", true);
		assertEquals(2, emu.get("game.GameScreen", "remainingTries"));
		emu.key(-6);
		awaitField(menu, "unlockFailed", true);
		assertEquals(false, Emu.get(menu, "showUnlock"));
		assertEquals(12, Emu.call(menu, "getBillingStatus"));
		// The tank store's first record begins with an int and a boolean. After the failed request
		// they read 2 and false, matching remainingTries above.
		DataInputStream tank = record("tank");
		assertEquals(2, tank.readInt());
		assertFalse(tank.readBoolean());
		// Right soft clears the failure notice. The main menu stays current and nothing is
		// unlocked.
		emu.key(-7);
		awaitField(menu, "unlockFailed", false);
		assertEquals(false, Emu.get(menu, "unlocked"));
		assertEquals("game.GameScreen", emu.screen().getClass().getName());
	}

	@Test
	public void job4PlayWalksPullsAndPlacesABlock() throws Exception
	{
		emu = Emu.startToMenu(-7);
		final Object play = startPlay();
		// cells is indexed [row][column][attribute], with 4 rows of 6 columns. Attribute 1 holds
		// the block kind, and 0 means the cell is empty.
		byte[][][] cells = (byte[][][])Emu.get(play, "cells");
		assertEquals(4, cells.length);
		assertEquals(6, cells[0].length);
		// The player starts at column 5. Each left step is awaited before the next one so that
		// standCol matches col. The loop stops at the first column whose row 0 holds a block, or
		// at column 0. For example, a block at row 0 of column 3 gives steps 5 to 4 to 3, then a
		// stop.
		int col = 5;
		do
		{
			emu.key(-3);
			awaitField(play, "standCol", --col);
		}
		while (cells[0][col][1] == 0 && col > 0);
		// Row 3 is the highest index. The scan finds the occupied cell with the largest row index,
		// which is the block a pull takes first.
		int row = 3;
		while (cells[row][col][1] == 0)
		{
			row--;
		}
		byte kind = cells[row][col][1];
		// Up pulls the block: its kind moves into heldCell and its cell empties. busyFlag is
		// awaited so the second up is not sent while the pull is still in progress.
		emu.key(-1);
		awaitField(play, "pullFlag", true);
		assertEquals(kind, ((byte[])Emu.get(play, "heldCell"))[1]);
		assertEquals(0, cells[row][col][1]);
		awaitField(play, "busyFlag", false);
		// The second up places the held block again. Both flags then clear, and no held sprite
		// remains.
		emu.key(-1);
		awaitField(play, "pullFlag", false);
		awaitField(play, "pushFlag", false);
		assertNull(Emu.get(play, "heldSprite"));
	}

	@Test
	public void job5PauseMenuResumesTogglesSoundAndLeavesForMainMenu() throws Exception
	{
		emu = Emu.startToMenu(-5);
		Object play = startPlay();
		// Left soft opens the pause menu as the play screen's subScreen. Fire on its first entry
		// resumes play and clears subScreen.
		emu.key(-6);
		awaitValue("pause menu", () -> name(Emu.get(play, "subScreen")), "ui.Menu");
		Object pause = Emu.get(play, "subScreen");
		emu.key(-5);
		awaitField(play, "subScreen", null);
		// Showing another Displayable hides the canvas, which opens the pause menu by itself.
		// showGame brings the canvas back with that same menu still open.
		emu.display().setCurrent(new Form("other"));
		awaitValue("pause menu on hide", () -> name(Emu.get(play, "subScreen")), "ui.Menu");
		Emu.call(emu.midlet, "showGame");
		awaitValue("game", () -> name(emu.display().getCurrent()), "game.GameCanvas");
		// Two downs from entry 0 reach entry 2. Fire there sets soundMode to 0 and changes that
		// entry's label.
		emu.key(-2);
		emu.key(-2);
		awaitField(pause, "selected", 2);
		emu.key(-5);
		awaitStatic("game.GameCanvas", "soundMode", 0);
		assertEquals("音效：[关]", Emu.get(((Object[])Emu.get(pause, "items"))[2], "label"));
		// Entry 3 leaves play for the main menu.
		emu.key(-2);
		awaitField(pause, "selected", 3);
		emu.key(-5);
		emu.awaitScreen("game.GameScreen");
	}

	/**
	 * Returns the class name, or the string null, so that awaitValue can compare a possibly null
	 * object with equals.
	 */
	static String name(Object o)
	{
		return o == null ? "null" : o.getClass().getName();
	}

	@Test
	public void job6ScoreScreenShowsFiveZeroPaddedScoresAndSoftKeyReturns() throws Exception
	{
		emu = Emu.startToMenu(-7);
		// The scores are set before the screen opens. Each shows as six digits with leading zeros;
		// for example, 1234 becomes 001234.
		emu.set("game.GameCanvas", "scores", new int[] { 1234, 50, 7, 0, 0 });
		// Item 1 opens game.CodeScreen, which holds scoreStrings. Right soft returns to the main
		// menu.
		emu.key(-4);
		awaitField(menu(), "selectedItem", 1);
		emu.key(-5);
		emu.awaitScreen("game.CodeScreen");
		assertArrayEquals(new String[] { "001234", "000050", "000007", "000000", "000000" },
			(String[])Emu.get(emu.screen(), "scoreStrings"));
		emu.key(-7);
		emu.awaitScreen("game.GameScreen");
	}

	@Test
	public void job7HelpTextPagesAndSoftKeyGoesBack() throws Exception
	{
		emu = Emu.startToMenu(-7);
		final Object menu = menu();
		// Two lefts from item 0 wrap to 4 and then 3, the item that opens the text view.
		emu.key(-3);
		emu.key(-3);
		awaitField(menu, "selectedItem", 3);
		emu.key(-5);
		awaitValue("help", () -> name(Emu.get(menu, "currentScreen")), "ui.TextView");
		Object help = Emu.get(menu, "currentScreen");
		// text holds the view's title string, and lines holds the wrapped body.
		assertEquals("帮助", Emu.get(help, "text"));
		String[] lines = (String[])Emu.get(help, "lines");
		assertTrue(lines[0].length() > 0);
		// How many pages the text takes depends on the font's metrics.
		int page = (Integer)Emu.get(help, "visibleLines");
		// Each down moves scrollPos by one page while a further page starts before the end. For
		// example, 25 lines with 10 visible give 0, then 10, then 20, and the loop stops because
		// 30 is not below 25.
		int pos = 0;
		while (pos + page < lines.length)
		{
			emu.key(-2);
			pos += page;
			awaitField(help, "scrollPos", pos);
		}
		// One more down keeps the last page, up goes back a page, and left soft closes the view.
		// The final check reads the closed view's position; in the example, max(20 - 10, 0) = 10.
		emu.key(-2);
		emu.key(-1);
		emu.key(-6);
		awaitField(menu, "currentScreen", null);
		assertEquals("down stays on the last page, up goes back one", Math.max(pos - page, 0), Emu.get(help, "scrollPos"));
	}

	@Test
	public void job8ExitPromptCancelsOrSavesAndEnds() throws Exception
	{
		emu = Emu.startToMenu(-7);
		final Object menu = menu();
		// One left from item 0 wraps to item 4, which opens the exit prompt.
		emu.key(-3);
		awaitField(menu, "selectedItem", 4);
		emu.key(-5);
		awaitValue("exit prompt", () -> name(Emu.get(menu, "currentScreen")), "ui.SelectMenu");
		// Down and then fire pick the prompt's second choice. This closes the prompt and keeps the
		// MIDlet running.
		emu.key(-2);
		emu.key(-5);
		awaitField(menu, "currentScreen", null);
		// difficulty is set to 5 so the record written at exit shows it. Item 4 is still selected,
		// so fire reopens the prompt, and fire on its first choice ends the MIDlet.
		emu.set("game.GameCanvas", "difficulty", 5);
		emu.key(-5);
		awaitValue("exit prompt", () -> name(Emu.get(menu, "currentScreen")), "ui.SelectMenu");
		emu.key(-5);
		emu.awaitEnded();
		assertNull(emu.get("game.GameCanvas", "music"));
		// The first two bytes of the Bridal record are skipped. The third holds the difficulty
		// written at exit.
		DataInputStream save = record("Bridal");
		save.readByte();
		save.readByte();
		assertEquals(5, save.readByte());
		// The MIDlet has ended, so emu is cleared to keep tearDown from quitting it.
		emu = null;
	}

	@Test
	public void job9SaveIsCreatedOnFirstStartWrittenOnExitAndReadAtStart() throws Exception
	{
		emu = Emu.startToMenu(-7);
		// The save record exists after the first start. Its first byte is 1, and after 22 skipped
		// bytes its last byte, at offset 23 of the 24, is 0.
		DataInputStream save = record("Bridal");
		assertEquals(1, save.readByte());
		save.skip(22);
		assertEquals(0, save.readByte());
		assertNull(emu.get("game.GameCanvas", "music"));
		// Quitting ends the first run. The second start reads the record back before its prompt:
		// soundMode comes back as 0, as the -7 answer left it, and difficulty stays at 1.
		emu.quit();
		emu = Emu.start(false);
		emu.awaitPrompt();
		assertEquals(0, emu.get("game.GameCanvas", "soundMode"));
		assertEquals(1, emu.get("game.GameCanvas", "difficulty"));
	}

	@Test
	public void job10MusicPlaysPerScreenAndStopsForPauseMenu() throws Exception
	{
		emu = Emu.startToMenu(-6);
		// The main menu plays track 0, and entering play switches to track 1.
		assertEquals(0, emu.get("game.GameCanvas", "musicTrack"));
		final Object play = startPlay();
		assertEquals(1, emu.get("game.GameCanvas", "musicTrack"));
		assertEquals(true, Emu.call(emu.get("game.GameCanvas", "music"), "isPlaying"));
		// Right soft stops the music. Fire then leaves subScreen null, and the music plays again.
		emu.key(-7);
		awaitValue("music stopped", () -> Emu.call(emu.get("game.GameCanvas", "music"), "isPlaying"), false);
		emu.key(-5);
		awaitField(play, "subScreen", null);
		assertEquals(true, Emu.call(emu.get("game.GameCanvas", "music"), "isPlaying"));
	}

	@Test
	public void job11RowDropShakesTheBoardAndVibrates() throws Exception
	{
		emu = Emu.startToMenu(-7);
		final List<Object> vibrations = new Vector<Object>();
		final Device device = DeviceFactory.getDevice();
		// Wraps the current MicroEmulator device in a proxy. The proxy records each vibrate
		// argument and forwards every call to the real device, and the finally block puts the real
		// device back for later tests.
		DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(),
			new Class<?>[] { Device.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
				{
					if (m.getName().equals("vibrate"))
					{
						vibrations.add(args[0]);
					}
					return m.invoke(device, args);
				}
			}));
		try
		{
			Object play = startPlay();
			// With idleTimer at 290 the timed row drop comes within a few frames. The first
			// vibrate argument recorded must be 200, and shakeTimer must have been set.
			Emu.set(play, "idleTimer", 290);
			awaitValue("a vibration", () -> vibrations.isEmpty() ? null : vibrations.get(0), 200);
			assertTrue((Integer)Emu.get(play, "shakeTimer") != 0);
		}
		finally
		{
			DeviceFactory.setDevice(device);
		}
	}

	@Test
	public void job12FailedFrameShowsLogThatReturnsOrQuits() throws Exception
	{
		emu = Emu.startToMenu(-7);
		// The main menu has no option menu open, so the vibrate toggle throws while handled.
		emu.post(5, 517, null);
		// The failure raised while handling the event replaces the canvas with app.log.LogScreen.
		// The first item of that screen carries the exception text.
		awaitValue("log", () -> name(emu.display().getCurrent()), "app.log.LogScreen");
		Object log = emu.display().getCurrent();
		assertTrue(((StringItem)((Form)log).get(0)).getText().contains("NullPointerException"));
		// The failed command stays queued; dropping it makes the fault a one-off.
		((Vector<?>)emu.get("ui.BaseWidget", "events")).removeElementAt(0);
		// The log's back command returns to the game canvas, and the main menu still answers keys.
		emu.display().commandAction((Command)Emu.get(log, "backCommand"), (Form)log);
		awaitValue("game", () -> name(emu.display().getCurrent()), "game.GameCanvas");
		emu.key(-4);
		awaitField(menu(), "selectedItem", 1);
		// The same fault a second time reopens the log, and its exit command ends the MIDlet.
		emu.post(5, 517, null);
		awaitValue("log", () -> name(emu.display().getCurrent()), "app.log.LogScreen");
		log = emu.display().getCurrent();
		emu.display().commandAction((Command)Emu.get(log, "exitCommand"), (Form)log);
		emu.awaitEnded();
		emu = null;
	}

	@Test
	public void job13TransitionsCoverThenUncoverAndHoldInput() throws Exception
	{
		emu = Emu.startToMenu(-7);
		final Set<Object> types = new HashSet<Object>();
		// Argument 1 leads to game.CodeScreen with a transition running.
		emu.post(5, 133, 1);
		Emu.await("the transition starts", () -> emu.screenIs("game.CodeScreen") && (Boolean)emu.get("game.GameCanvas", "transitionActive"));
		// Left soft is pressed during the transition. While transitionActive holds, the screen
		// stays game.CodeScreen, and each poll records the transition type. Both types 0 and 3
		// must appear before the game reaches game.GameScreen.
		emu.key(-6);
		Emu.await("the transition ends", () -> {
			types.add(emu.get("game.GameCanvas", "transitionType"));
			if ((Boolean)emu.get("game.GameCanvas", "transitionActive"))
			{
				assertEquals("game.CodeScreen", name(emu.screen()));
				return false;
			}
			return true;
		});
		assertTrue(types.toString(), types.contains(0) && types.contains(3));
		emu.awaitScreen("game.GameScreen");
	}

	@Test
	public void job14UiControlsNavigateAndPostTheirCommands() throws Exception
	{
		// Only the device is prepared here, and no MIDlet runs. The widgets post into
		// ui.BaseWidget.events, which is emptied first.
		Emu.device();
		ui.BaseWidget.events.removeAllElements();
		ui.Menu menu = new ui.Menu();
		menu.addItem(10, "a");
		menu.addItem(11, "b");
		menu.disableItem(1);
		menu.addItem(12, "c");
		// Key 14 moves the selection one step from the first item; with item 1 disabled it lands
		// on item 2. Key 17 chooses, and action 12 is posted.
		menu.handleEvent(new ui.Event(2, 14));
		menu.handleEvent(new ui.Event(2, 17));
		assertEquals(12, ((ui.Event)ui.BaseWidget.events.lastElement()).arg);
		ui.SelectMenu select = new ui.SelectMenu(120);
		select.setText("text");
		select.addItem(20, "yes");
		select.addItem(21, "no");
		// With two entries, one move from entry 0 reaches entry 1, so choosing posts 21.
		select.handleEvent(new ui.Event(2, 14));
		select.handleEvent(new ui.Event(2, 17));
		assertEquals(21, ((ui.Event)ui.BaseWidget.events.lastElement()).arg);
		ui.Dialog dialog = new ui.Dialog(120);
		dialog.setTitle("t");
		dialog.setText("body");
		dialog.addOption(30, "ok");
		// A type 2 event with key 6 posts the dialog's single option, 30.
		dialog.handleEvent(new ui.Event(2, 6));
		assertEquals(30, ((ui.Event)ui.BaseWidget.events.lastElement()).arg);
		ui.TextView view = new ui.TextView();
		view.setSize(176, 60);
		view.setText("t");
		view.setWrappedText("1\n2\n3\n4\n5\n6");
		view.setLeftCommand(40, null);
		// Type 4 with 18 is left soft, which posts the view's left command, 40.
		view.handleEvent(new ui.Event(4, 18));
		assertEquals(40, ((ui.Event)ui.BaseWidget.events.lastElement()).arg);
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 208).getGraphics();
		// Painting each widget, then releasing and resetting the view, checks only that these
		// calls complete without throwing.
		menu.paint(g);
		select.paint(g);
		dialog.paint(g);
		view.paint(g);
		view.release();
		view.reset();
	}
}
