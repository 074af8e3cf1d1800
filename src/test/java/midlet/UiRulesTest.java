/*
 * Tests the ui widgets on their own: each test builds a Menu, SelectMenu, Dialog, Sprite or text
 * helper, drives it through direct calls or ui.Event objects, and checks fields, posted commands
 * or drawn pixels. Posted commands collect in the static BaseWidget.events, which is emptied
 * before each test so that last() and the size counts see only that test's posts. Type 2 events
 * carry keys, where 17 chooses; type 4 events carry soft keys, where 18 is left and 19 is right.
 */
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ui.Dialog;
import ui.Event;
import ui.FrameSet;
import ui.Menu;
import ui.SelectMenu;
import ui.Sprite;
import ui.TextUtil;
import ui.UiDraw;
import ui.Util;
import ui.BaseWidget;

public class UiRulesTest
{
	@BeforeClass
	public static void device() throws Exception
	{
		Emu.device();
	}

	@Before
	public void clearEvents()
	{
		BaseWidget.events.removeAllElements();
	}

	static Event last()
	{
		// Returns the latest posted event. lastElement throws if nothing has been posted.
		return (Event)BaseWidget.events.lastElement();
	}

	@Test
	public void menuWrapsScrollsSkipsDisabledAndPostsSoftCommands()
	{
		Menu m = new Menu();
		for (int i = 0; i < 10; i++)
		{
			m.addItem(100 + i, "item" + i);
		}
		// Ten items overflow the visible rows, so scrolling is on. Previous from 0 wraps to 9 and
		// moves scrollTop to 1; next wraps back to 0 and the top.
		m.disableItem(1);
		assertTrue(m.scrolling);
		m.selectPrevious();
		assertEquals(9, m.selected);
		assertEquals(1, m.scrollTop);
		m.selectNext();
		assertEquals(0, m.selected);
		assertEquals(0, m.scrollTop);
		m.selectNext();
		assertEquals("the disabled item is skipped", 2, m.selected);

		// Left soft with no command set posts the selected item's action, with the item as data.
		// Right soft with no command set posts nothing. Once commands are set, each soft key posts
		// its own.
		m.handleEvent(new Event(4, 18));
		assertEquals("left soft without a command chooses", 102, last().arg);
		assertSame(m.items[2], last().data);
		m.handleEvent(new Event(4, 19));
		assertEquals("right soft without a command posts nothing", 1, BaseWidget.events.size());
		m.setLeftCommand(7, null);
		m.setRightCommand(8, null);
		m.handleEvent(new Event(4, 18));
		assertEquals(7, last().arg);
		m.handleEvent(new Event(4, 19));
		assertEquals(8, last().arg);
		// With the selection on disabled item 1, neither fire nor a left soft whose command is -1
		// posts anything, so the last event stays 8.
		m.selected = 1;
		m.handleEvent(new Event(2, 17));
		assertEquals("fire on a disabled item posts nothing", 8, last().arg);
		m.setLeftCommand(-1, null);
		m.handleEvent(new Event(4, 18));
		assertEquals("nor does left soft without a command", 8, last().arg);

		// A cleared menu refilled with one item paints that item alone.
		m.clear();
		m.addItem(1, "x");
		m.paint(Image.createImage(176, 208).getGraphics());
	}

	/**
	 * The timeout stops a selection loop that never finds an enabled choice. Every move must end
	 * with the selection still at 0.
	 */
	@Test(timeout = 10000)
	public void movesStopWhenNoChoiceIsEnabled() throws Exception
	{
		Dialog d = new Dialog(120);
		d.addOption(1, "a");
		d.addOption(2, "b");
		d.disableOption(0);
		d.disableOption(1);
		d.moveUp();
		d.moveDown();
		assertEquals(0, Emu.get(d, "selected"));
		Menu m = new Menu();
		m.addItem(1, "a");
		m.disableItem(0);
		m.selectPrevious();
		m.selectNext();
		assertEquals(0, m.selected);
		SelectMenu s = new SelectMenu(120);
		s.addItem(1, "a");
		s.disableItem(0);
		s.moveUp();
		s.moveDown();
		assertEquals(0, Emu.get(s, "selected"));
	}

	@Test
	public void selectMenuWrapsAndShareItsRowsBetweenHintAndEntries() throws Exception
	{
		SelectMenu s = new SelectMenu(120);
		s.setText("1\n2\n3\n4\n5\n6\n7");
		assertEquals("seven lines show five", 5, Emu.get(s, "visibleItems"));
		for (int i = 0; i < 5; i++)
		{
			s.addItem(10 + i, "e" + i);
		}
		s.disableItem(4);
		assertEquals("eight rows: five entries leave three for the hint", 3, Emu.get(s, "visibleItems"));
		// The box grows to eight rows of fontHeight plus 24.
		assertEquals(BaseWidget.fontHeight * 8 + 24, Emu.get(s, "boxHeight"));
		// Up from entry 0 wraps past disabled entry 4 to entry 3.
		s.moveUp();
		assertEquals("wraps to the last enabled entry", 3, Emu.get(s, "selected"));
		s.moveDown();
		assertEquals(0, Emu.get(s, "selected"));
		s.handleEvent(new Event(4, 18));
		assertEquals(10, last().arg);
		Emu.set(s, "selected", 4);
		s.handleEvent(new Event(4, 18));
		assertEquals("left soft on a disabled entry posts nothing", 1, BaseWidget.events.size());

		SelectMenu pages = new SelectMenu(120);
		pages.setItems(new String[] { "1\n2\n3\n4\n5\n6\n7", "x" });
		// Ticks move through the pages. The 2000 cap makes a page that never changes fail the
		// assertion instead of looping forever. The seven-line first page scrolls before moving
		// on, and the one-line second page starts at offset 0.
		for (int i = 0; i < 2000 && (Integer)Emu.get(pages, "currentPage") == 0; i++)
		{
			pages.tick();
		}
		assertEquals(1, Emu.get(pages, "currentPage"));
		assertEquals("a page that fits after a scrolled one is drawn in place", 0, Emu.get(pages, "scrollOffset"));
	}

	@Test
	public void selectMenuTimerAndCountdownPostTheirAction() throws Exception
	{
		SelectMenu s = new SelectMenu(120);
		s.addItem(1, "a");
		// In MODE_TIMER with action 55, both a key and the next tick post 55.
		s.start(SelectMenu.MODE_TIMER, 0, 55);
		s.handleEvent(new Event(2, 14));
		assertEquals("any key in timer mode posts the action", 55, last().arg);
		BaseWidget.events.removeAllElements();
		s.tick();
		assertEquals(55, last().arg);

		BaseWidget.events.removeAllElements();
		int height = (Integer)Emu.get(s, "boxHeight");
		// The countdown of 2 adds a row for the bar. lastTickTime is set a second back before each
		// timed tick: after one second progress is 50 with nothing posted, and after the second 56
		// is posted.
		s.start(SelectMenu.MODE_COUNTDOWN, 2, 56);
		assertEquals("the bar takes a row", height + BaseWidget.fontHeight, Emu.get(s, "boxHeight"));
		s.tick();
		Emu.set(s, "lastTickTime", System.currentTimeMillis() - 1000);
		s.tick();
		assertEquals(50, Emu.get(s, "progress"));
		assertTrue(BaseWidget.events.isEmpty());
		Emu.set(s, "lastTickTime", System.currentTimeMillis() - 1000);
		s.tick();
		assertEquals(56, last().arg);
	}

	@Test
	public void dialogWrapsSkipsDisabledAndItsTimerActs() throws Exception
	{
		Dialog d = new Dialog(120);
		d.addOption(1, "a");
		d.addOption(2, "b");
		d.addOption(3, "c");
		d.disableOption(2);
		// With option 2 disabled, up from 0 wraps to 1 and down wraps back to 0.
		d.moveUp();
		assertEquals("wraps past the disabled last option", 1, Emu.get(d, "selected"));
		d.moveDown();
		assertEquals(0, Emu.get(d, "selected"));
		// Left soft posts the dialog's command with the selected option as data. On disabled
		// option 2 the data is null.
		d.setLeftCommand(9, null);
		d.handleEvent(new Event(4, 18));
		assertEquals(9, last().arg);
		assertEquals(1, ((ui.MenuItem)last().data).action);
		Emu.set(d, "selected", 2);
		d.handleEvent(new Event(4, 18));
		assertNull("a disabled option is not handed on", last().data);
		assertFalse("unknown keys are left to the caller", d.handleEvent(new Event(2, 1)));

		d.setTextPages(new String[] { "one", "two" });
		// Two short pages move to page 1 within 42 ticks. A scrolled first page is followed by a
		// second page drawn at offset 0, as in SelectMenu.
		for (int i = 0; i < 42; i++)
		{
			d.tick();
		}
		assertEquals("pages cycle", 1, Emu.get(d, "pageIndex"));
		Dialog scrolled = new Dialog(120);
		scrolled.setTextPages(new String[] { "1\n2\n3\n4\n5\n6\n7", "x" });
		for (int i = 0; i < 2000 && (Integer)Emu.get(scrolled, "pageIndex") == 0; i++)
		{
			scrolled.tick();
		}
		assertEquals(1, Emu.get(scrolled, "pageIndex"));
		assertEquals("a page that fits after a scrolled one is drawn in place", 0, Emu.get(scrolled, "scrollOffset"));

		// In modeActive with action 77, a tick posts 77 and a key posts it again, giving two
		// events.
		d.startTimer(Dialog.modeActive, 0, 77);
		BaseWidget.events.removeAllElements();
		d.tick();
		assertEquals(77, last().arg);
		d.handleEvent(new Event(2, 17));
		assertEquals("keys post the timer action", 2, BaseWidget.events.size());
	}

	/**
	 * The timeout stops a wrap that never advances. Even a width of 1 puts one character on each
	 * line.
	 */
	@Test(timeout = 10000)
	public void wrapTextSplitsAtNewlinesAndAtTheWidth()
	{
		assertArrayEquals(new String[] { "ab", "cd" }, TextUtil.wrapText("ab\ncd", 500));
		int three = TextUtil.measureWidth("一二三");
		// At the width of three characters, five characters wrap as three and then two. A newline
		// also breaks, so 一二三四, a newline and 五 give three lines.
		assertArrayEquals(new String[] { "一二三", "四五" }, TextUtil.wrapText("一二三四五", three));
		assertArrayEquals(new String[] { "一二三", "四", "五" }, TextUtil.wrapText("一二三四\n五", three));
		assertArrayEquals("a line narrower than a character", new String[] { "一", "二" }, TextUtil.wrapText("一二", 1));
	}

	@Test
	public void readLongLEReadsBothWordsInOrder()
	{
		// Bytes are read lowest first: 1 to 8 give 0x0807060504030201. Four 0xff bytes followed by
		// zeros give 0xffffffff, with no sign carried into the high word.
		assertEquals(0x0807060504030201L, Util.readLongLE(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 0));
		assertEquals(0xffffffffL, Util.readLongLE(new byte[] { -1, -1, -1, -1, 0, 0, 0, 0 }, 0));
	}

	static int pixel(Image image, int x, int y)
	{
		// Reads one pixel and masks off alpha so it compares with plain 0xRRGGBB values.
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void spriteLoadsRegionsFramesAndSequencesAndDrawsFlippedParts() throws Exception
	{
		// flags 0: byte offsets, with anchors and extras per frame
		byte[] data = {
			0, 0, 2, 0, 0, 4, 4, 4, 0, 4, 4,
			2,
			1, 0, 0, -2, -3, 0, 0, 0, 0, 0, 0, 0, 0,
			2, 1, 0, 0, 0, 0, 1, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			2, 2, 0, 2, 1, 1, 1, 1, 1 };
		Sprite s = new Sprite();
		s.load(new DataInputStream(new ByteArrayInputStream(data)));
		// Sequence 0 reaches frame 1 after two ticks and returns to 0 on the third. Sequence 1,
		// set to play once, makes tickUntilEnd return false.
		assertEquals(1, s.getFrame(0, 1));
		s.setSequence(0, true);
		s.tick();
		s.tick();
		assertEquals(1, Emu.get(s, "frame"));
		s.tick();
		assertEquals("a sequence loops", 0, Emu.get(s, "frame"));
		s.setSequence(1, true);
		assertFalse("a sequence played once ends", s.tickUntilEnd());
		s.setSequence(0, false);
		assertEquals("switching without seeking", 0, s.getSequence());
		assertEquals(0, Emu.get(s, "frame"));
		// A copy flips on its own; the drawing below is the original's.
		s.copy().flipX();

		// The art is 8×4: white in column 0, red from 1 to 3 and blue from 4 to 7.
		Image art = Image.createImage(8, 4);
		Graphics a = art.getGraphics();
		a.setColor(0xff0000);
		a.fillRect(0, 0, 8, 4);
		a.setColor(0xffffff);
		a.fillRect(0, 0, 1, 4);
		a.setColor(0x0000ff);
		a.fillRect(4, 0, 4, 4);
		Image screen = Image.createImage(20, 20);
		s.setSequence(0, true);
		// Drawn at (10, 10), sequence 0 places the art's white column at x 8 and red at x 9 on row
		// 7. Sequence 1 draws blue at (10, 10) and then a mirrored part with red at x 14 and white
		// at x 17.
		s.draw(screen.getGraphics(), art, 10, 10);
		assertEquals(0xffffff, pixel(screen, 8, 7));
		assertEquals(0xff0000, pixel(screen, 9, 7));
		s.setSequence(1, true);
		s.draw(screen.getGraphics(), art, 10, 10);
		assertEquals(0x0000ff, pixel(screen, 10, 10));
		assertEquals("flipped", 0xff0000, pixel(screen, 14, 10));
		assertEquals("flipped", 0xffffff, pixel(screen, 17, 10));
	}

	@Test
	public void alignedTextPlacesDigitGlyphsFromTheAnchor()
	{
		// The 20×2 strip holds ten 2×2 glyphs. Glyph i is colored 0x100000 * (i + 1), so '1' is
		// 0x200000 and '2' is 0x300000.
		Image glyphs = Image.createImage(20, 2);
		Graphics gg = glyphs.getGraphics();
		for (int i = 0; i < 10; i++)
		{
			gg.setColor(0x100000 * (i + 1));
			gg.fillRect(2 * i, 0, 2, 2);
		}
		FrameSet font = new FrameSet(glyphs, 10);
		for (int i = 0; i < 10; i++)
		{
			font.addFrame(2 * i, 0, 2, 2);
		}
		// With the arguments 1 and 0, glyphs sit 3 pixels apart across: for LEFT at x 10, '1' is
		// at 10, 12 is a gap and '2' is at 13.
		UiDraw.setFont(font, 1, 0);
		Image screen = Image.createImage(40, 4);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 4);
		UiDraw.drawAlignedText(g, "12", 10, 0, Graphics.LEFT);
		assertEquals(0x200000, pixel(screen, 10, 0));
		assertEquals(0, pixel(screen, 12, 0));
		assertEquals(0x300000, pixel(screen, 13, 0));
		// RIGHT ends the six-pixel run, trailing gap included, before x 30. It starts at 24, so
		// '2' covers 27 to 28 and x 30 stays black.
		UiDraw.drawAlignedText(g, "12", 30, 2, Graphics.RIGHT);
		assertEquals(0x200000, pixel(screen, 24, 2));
		assertEquals(0x300000, pixel(screen, 28, 2));
		assertEquals(0, pixel(screen, 30, 2));
		// TOP stacks the glyphs down one column, 3 pixels apart.
		UiDraw.drawAlignedText(g, "12", 35, 0, Graphics.TOP);
		assertEquals("a column from the top", 0x200000, pixel(screen, 35, 0));
		assertEquals(0x300000, pixel(screen, 35, 3));
	}
}
