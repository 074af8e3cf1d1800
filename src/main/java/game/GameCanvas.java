/*
 * Drives the game's screens on one MIDP canvas: key presses become Event objects in the shared
 * BaseWidget.events queue, and each onFrame call drains that queue through a static stack of
 * screens, top first, then ticks, repaints and waits for the paint. Commands no screen takes fall
 * to dispatchCommand, which pushes and pops screens and swaps music. paint draws the top screen
 * and, while a transition runs, black cover and uncover shapes that advance one step per frame.
 * Settings and the five high scores live in static fields, loaded from a record store when the
 * canvas is built and written back by saveData.
 */
package game;

import ui.MidiPlayer;
import ui.UiDraw;
import ui.BaseWidget;
import ui.Event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import midlet.Azrael;

public class GameCanvas extends Canvas
{
	Azrael app;
	/**
	 * The top of the stack is the last element; the push and pop methods keep currentScreen equal
	 * to it, and events reach screens from the top down.
	 */
	static Vector screenStack = new Vector();
	public static boolean demoMode;
	public static boolean pendingExit;
	boolean repaintBlocked;
	public static BaseWidget currentScreen;
	/**
	 * Cached menu instance that showMenu reuses until disposeMenu drops it, after which the next
	 * showMenu builds a new one.
	 */
	GameScreen menuScreen;
	public static int difficulty;
	/**
	 * insertScore keeps this in descending order, and its length sets how many ints loadSave reads
	 * and writeState writes.
	 */
	public static int[] scores = new int[5];
	public static byte unlockLevel;
	public static int vibrateMode = 1;
	public static int soundMode = 2;
	public static final byte MUSIC_MENU = 0;
	public static final byte MUSIC_GAME = 1;
	public static final byte MUSIC_END = 2;
	public static final byte MUSIC_WIN = 3;
	public static final byte MUSIC_LOSE = 4;
	public static final byte MUSIC_ENDING = 5;
	public static MidiPlayer music;
	public static int musicTrack;
	public static boolean musicWasPlaying;
	int frameCount;
	int idleCount;
	/**
	 * Shares the value 3 with TRANS_DIAMOND_REV, so paint treats it as the diamond uncover.
	 */
	static final byte TRANS_SPLIT = 3;
	static final byte TRANS_DIAMOND = 0;
	static final byte TRANS_SLIDE = 1;
	static final byte TRANS_FADE = 2;
	static final byte TRANS_DIAMOND_REV = 3;
	static final byte TRANS_SLIDE_REV = 4;
	static final byte TRANS_NONE = 5;
	/**
	 * When false, paint skips the current screen so only the transition shapes are drawn; the
	 * cover phase turns it back on when it finishes.
	 */
	static boolean drawScreen = true;
	static boolean transitionActive;
	static int transitionType;
	/**
	 * Counts frames inside the current transition phase; paint increments it after every frame it
	 * draws.
	 */
	static int transitionStep;
	/**
	 * Set from the first paint call only; later calls do not replace it.
	 */
	public static Graphics screenGraphics;
	private static final String saveSlotName = "Bridal";

	public GameCanvas(Azrael app)
	{
		this.app = app;
		// Settings and scores are loaded before the canvas goes full screen, so the static fields
		// are filled as soon as the canvas exists.
		loadSave();
		setFullScreenMode(true);
	}

	public void showMenu()
	{
		if (menuScreen == null)
		{
			System.gc();
			menuScreen = new GameScreen(app);
		}
		// The menu is always pushed with a transition, whether it is new or reused.
		pushScreenAnimated(menuScreen, true);
	}

	public void disposeMenu()
	{
		if (menuScreen != null)
		{
			menuScreen.release();
			menuScreen = null;
			System.gc();
		}
	}

	/**
	 * An early return happens only when the same track is asked for and a player exists. Otherwise
	 * the old player is released and dropped before a new one is made, and the new one is made
	 * only when sound is on; resumeMusic builds it once sound is back on.
	 */
	public static void setMusic(int musicId)
	{
		if (musicTrack == musicId && music != null)
		{
			return;
		}
		musicTrack = musicId;
		if (music != null)
		{
			music.release();
			music = null;
		}
		if (soundMode > 0)
		{
			playTrack(musicId);
		}
	}

	/**
	 * Builds a player for musicId and sets its volume to 100. MUSIC_END and MUSIC_ENDING load the
	 * same file. An id outside the six MUSIC_ constants leaves music as it was, which from both
	 * callers is null, so setVolume is skipped.
	 */
	private static void playTrack(int musicId)
	{
		switch (musicId)
		{
		case MUSIC_MENU:
			music = new MidiPlayer("/snd/m.mid", -1);
			break;
		case MUSIC_GAME:
			music = new MidiPlayer("/snd/p.mid", -1);
			break;
		case MUSIC_END:
			music = new MidiPlayer("/snd/e.mid", 1);
			break;
		case MUSIC_WIN:
			music = new MidiPlayer("/snd/w.mid", 1);
			break;
		case MUSIC_LOSE:
			music = new MidiPlayer("/snd/f.mid", 1);
			break;
		case MUSIC_ENDING:
			music = new MidiPlayer("/snd/e.mid", 1);
			break;
		}
		if (music != null)
		{
			music.setVolume(100);
		}
	}

	/**
	 * With sound on, this rebuilds the player for musicTrack if setMusic skipped it or it was
	 * released, then starts it unless it is already playing; with sound off nothing happens.
	 */
	public static void resumeMusic()
	{
		if (soundMode > 0)
		{
			if (music == null)
			{
				playTrack(musicTrack);
			}
			if (music != null && !music.isPlaying())
			{
				music.start();
			}
		}
	}

	public static boolean isMusicPlaying()
	{
		return soundMode > 0 && music != null && music.isPlaying();
	}

	/**
	 * Stops the player but does not release it, so resumeMusic can start the same instance again.
	 */
	public static void rewindMusic()
	{
		if (soundMode > 0 && music != null && music.isPlaying())
		{
			music.stop();
		}
	}

	/**
	 * Maps device key codes to widget key ids and queues them; 48 to 57 are the digits 0 to 9, 35
	 * is '#' and 42 is '*' as MIDP defines them. Softkey codes queue a TYPE_SOFTKEY event instead,
	 * and a code not listed here queues nothing.
	 */
	protected void keyPressed(int keyCode)
	{
		int key = -1;
		switch (keyCode)
		{
		case -1:
			key = BaseWidget.KEY_UP;
			break;
		case -2:
			key = BaseWidget.KEY_DOWN;
			break;
		case -3:
			key = 15;
			break;
		case -4:
			key = 16;
			break;
		case -5:
			key = BaseWidget.KEY_FIRE;
			break;
		case -7:
		case -22:
			addEvent(Event.TYPE_SOFTKEY, Event.SOFTKEY_RIGHT);
			return;
		case -6:
		case -21:
			addEvent(Event.TYPE_SOFTKEY, Event.SOFTKEY_LEFT);
			return;
		case 48:
			key = 1;
			break;
		case 49:
			key = 2;
			break;
		case 50:
			key = BaseWidget.KEY_NUM2;
			break;
		case 51:
			key = 4;
			break;
		case 52:
			key = 5;
			break;
		case 53:
			key = BaseWidget.KEY_NUM5;
			break;
		case 54:
			key = 7;
			break;
		case 55:
			key = 8;
			break;
		case 56:
			key = BaseWidget.KEY_NUM8;
			break;
		case 57:
			key = 10;
			break;
		case 35:
			key = 11;
			break;
		case 42:
			key = 12;
			break;
		}
		if (key != -1)
		{
			addEvent(Event.TYPE_KEY, key);
		}
	}

	protected void keyReleased(int key)
	{
	}

	/**
	 * Runs only when no transition is active, because onFrame skips it then.
	 */
	private void tick()
	{
		if (demoMode)
		{
			// Posts CMD_QUIT each tick, the id dispatchCommand treats as quit when no screen
			// takes it.
			BaseWidget.postEvent(Event.TYPE_COMMAND, KeyCodes.CMD_QUIT);
			return;
		}
		frameCount++;
		idleCount++;
		// idleCount turns negative after passing Integer.MAX_VALUE; this puts it back to zero so
		// it stays non-negative.
		if (idleCount < 0)
		{
			idleCount = 0;
		}
	}

	private void paintScreen(Graphics g)
	{
		g.setFont(BaseWidget.font);
		if (currentScreen != null)
		{
			currentScreen.paint(g);
		}
	}

	/**
	 * Paints the screen unless the cover phase has hidden it, then overlays the running
	 * transition. Each call advances transitionStep by one, and onFrame waits for the paint, so
	 * one frame is one step.
	 */
	protected void paint(Graphics g)
	{
		if (screenGraphics == null)
		{
			screenGraphics = g;
		}
		if (drawScreen)
		{
			paintScreen(g);
		}
		UiDraw.setScreenClip(g);
		if (transitionActive)
		{
			g.setColor(0);
			// types 0 and 1 cover the screen, then switch to the matching uncover type (+3)
			switch (transitionType)
			{
			default:
				break;
			case TRANS_DIAMOND:
				// Cover phase on a 32-pixel grid: each cell gets a black square centred at 16 + 32
				// times its index, with half-size 4, 8, 12 or 16 as transitionStep passes the
				// column index, so columns fill left to right one step apart. On a 240-wide screen
				// the columns are 0 to 7, and column 7 is full at step 10.
				for (int x = BaseWidget.screenWidth >> 5; x >= 0; x--)
				{
					for (int y = BaseWidget.screenHeight >> 5; y >= 0; y--)
					{
						int diff = -x + transitionStep;
						if (diff >= 0)
						{
							if (diff > 3)
							{
								diff = 3;
							}
							int radius = (diff + 1) << 2;
							g.fillRect(16 + (x << 5) - radius, 16 + (y << 5) - radius, radius << 1, radius << 1);
						}
					}
				}
				// The phase ends once the last column has had its full square, which takes the
				// column count plus 3 steps; setting drawScreen brings the new screen back under
				// the shapes. Because transitionStep++ runs after this switch, the next phase
				// starts at step 1.
				if (transitionStep >= (BaseWidget.screenWidth >> 5) + 3)
				{
					transitionType += 3;
					transitionStep = 0;
					drawScreen = true;
				}
				break;
			case TRANS_SLIDE:
				// Two black screen-sized rectangles move in from the top-right and the bottom-left
				// by an eighth of the screen per step, and at step 8 both sit at the origin. On a
				// 240-wide screen, step 4 puts the first one's left edge at x = 120.
				g.fillRect(BaseWidget.screenWidth - transitionStep * (BaseWidget.screenWidth >> 3), transitionStep * (BaseWidget.screenHeight >> 3) - BaseWidget.screenHeight, BaseWidget.screenWidth, BaseWidget.screenHeight);
				g.fillRect(transitionStep * (BaseWidget.screenWidth >> 3) - BaseWidget.screenWidth, BaseWidget.screenHeight - transitionStep * (BaseWidget.screenHeight >> 3), BaseWidget.screenWidth, BaseWidget.screenHeight);
				// True only from step 9, one frame after full coverage.
				if ((transitionStep << 1) > 16)
				{
					transitionType += 3;
					transitionStep = 0;
					drawScreen = true;
				}
				break;
			case TRANS_DIAMOND_REV:
				for (int x = BaseWidget.screenWidth >> 5; x >= 0; x--)
				{
					for (int y = BaseWidget.screenHeight >> 5; y >= 0; y--)
					{
						// Mirrors the cover phase: diff starts at 3 plus the column index, so
						// every cell is full at first, and the squares shrink from column 0
						// rightward; once a column's diff drops below 0 it is no longer drawn.
						int diff = 3 + x - transitionStep;
						if (diff >= 0)
						{
							if (diff > 3)
							{
								diff = 3;
							}
							int radius = (diff + 1) << 2;
							g.fillRect(16 + (x << 5) - radius, 16 + (y << 5) - radius, radius << 1, radius << 1);
						}
					}
				}
				// Ends the whole transition; on the next frame onFrame resumes event handling and
				// ticking.
				if (transitionStep >= (BaseWidget.screenWidth >> 5) + 3)
				{
					transitionActive = false;
					transitionStep = 0;
				}
				break;
			case TRANS_SLIDE_REV:
				// The rectangles move back from the origin toward the bottom-right and top-left;
				// at step 8 they are a full screen away and the phase ends.
				g.fillRect(BaseWidget.screenWidth - (BaseWidget.screenWidth >> 3) * (8 - transitionStep), BaseWidget.screenHeight - (BaseWidget.screenHeight >> 3) * (8 - transitionStep), BaseWidget.screenWidth, BaseWidget.screenHeight);
				g.fillRect((BaseWidget.screenWidth >> 3) * (8 - transitionStep) - BaseWidget.screenWidth, (BaseWidget.screenHeight >> 3) * (8 - transitionStep) - BaseWidget.screenHeight, BaseWidget.screenWidth, BaseWidget.screenHeight);
				if ((transitionStep << 1) >= 16)
				{
					transitionActive = false;
					transitionStep = 0;
				}
				break;
			}
			transitionStep++;
		}
	}

	/**
	 * Starts with the diamond cover; drawScreen stays off until that phase hands over to the
	 * uncover.
	 */
	public static void startTransition()
	{
		transitionActive = true;
		drawScreen = false;
		transitionType = TRANS_DIAMOND;
	}

	public static void startTransitionOf(int transitionId)
	{
		transitionActive = true;
		drawScreen = false;
		transitionType = transitionId;
	}

	/**
	 * Pushes with no transition; onShow runs after the new screen has become currentScreen.
	 */
	public static void pushScreen(BaseWidget screen)
	{
		screenStack.addElement(screen);
		currentScreen = screen;
		currentScreen.onShow();
		System.out.println("PUSH---num-->" + screenStack.size() + "; Mem:" + Runtime.getRuntime().freeMemory());
	}

	public static void pushScreenAnimated(BaseWidget screen, boolean animated)
	{
		if (animated)
		{
			startTransition();
		}
		screenStack.addElement(screen);
		currentScreen = screen;
		currentScreen.onShow();
		System.out.println("PUSH---num-->" + screenStack.size() + "; Mem:" + Runtime.getRuntime().freeMemory());
	}

	/**
	 * Calls release on the leaving screen before it is removed. If the stack empties, currentScreen
	 * becomes null and no menu is shown. drawScreen is forced back on so the next screen is not
	 * left hidden.
	 */
	public static void popScreenQuiet()
	{
		drawScreen = true;
		if (screenStack.size() > 0)
		{
			// Relies on currentScreen being the top element, which the push and pop methods keep
			// true.
			currentScreen.release();
			screenStack.removeElementAt(screenStack.size() - 1);
			if (screenStack.size() > 0)
			{
				currentScreen = (BaseWidget)screenStack.elementAt(screenStack.size() - 1);
			}
			else
			{
				currentScreen = null;
			}
			System.out.println("POP---num-->" + screenStack.size() + "; Mem:" + Runtime.getRuntime().freeMemory());
			System.gc();
		}
	}

	/**
	 * Like popScreenQuiet, but it can start a transition, and when the last screen goes it shows
	 * the menu instead of leaving currentScreen null. It does not reset drawScreen, so an animated
	 * pop depends on the cover phase to turn it back on.
	 */
	public void popScreen(boolean animated)
	{
		if (animated)
		{
			startTransition();
		}
		if (screenStack.size() > 0)
		{
			currentScreen.release();
			screenStack.removeElementAt(screenStack.size() - 1);
			if (screenStack.size() > 0)
			{
				currentScreen = (BaseWidget)screenStack.elementAt(screenStack.size() - 1);
			}
			else
			{
				showMenu();
			}
			System.out.println("POP---num-->" + screenStack.size() + "; Mem:" + Runtime.getRuntime().freeMemory());
			System.gc();
		}
	}

	/**
	 * saveData runs before anything is torn down. After it come music, every stacked screen, all
	 * queued events, the menu and the font.
	 */
	public void exitGame()
	{
		saveData();
		if (music != null)
		{
			music.release();
			music = null;
		}
		screenStack.removeAllElements();
		BaseWidget.events.removeAllElements();
		disposeMenu();
		currentScreen = null;
		UiDraw.releaseFont();
		System.gc();
	}

	/**
	 * MIDP calls this when the canvas leaves the display. It records whether music was playing,
	 * stops it only on a GameScreen, and on a PlayScreen asks that screen to show its menu.
	 */
	public void hideNotify()
	{
		if (isMusicPlaying())
		{
			musicWasPlaying = true;
			if (currentScreen instanceof GameScreen)
			{
				rewindMusic();
			}
		}
		else
		{
			musicWasPlaying = false;
		}
		if (currentScreen instanceof PlayScreen)
		{
			((PlayScreen)currentScreen).showMenu();
		}
	}

	/**
	 * Resumes music if it was playing when the canvas was hidden and the current screen is not a
	 * PlayScreen, or whenever the current screen is a GameScreen; otherwise nothing is resumed.
	 */
	public void showNotify()
	{
		System.gc();
		if (musicWasPlaying && !(currentScreen instanceof PlayScreen))
		{
			resumeMusic();
		}
		else
		{
			if (currentScreen instanceof GameScreen)
			{
				resumeMusic();
			}
		}
	}

	/**
	 * Record 1 layout: byte vibrateMode, byte soundMode, byte difficulty, scores.length ints, byte
	 * unlockLevel. That is 24 bytes with 5 scores. Any failure, including a short record, leaves
	 * the fields read so far and is ignored.
	 */
	public static final void loadSave()
	{
		RecordStore rs = null;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try
		{
			rs = RecordStore.openRecordStore(saveSlotName, true);
			byte[] buffer = null;
			// An empty store means a first run: defaults are set and written as record 1, while
			// vibrateMode and soundMode keep their current values and are saved as they are.
			if (rs.getNumRecords() < 1)
			{
				// first run: write the default record
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				difficulty = 1;
				scores = new int[5];
				scores[0] = 0;
				scores[1] = 0;
				scores[2] = 0;
				scores[3] = 0;
				scores[4] = 0;
				unlockLevel = 0;
				writeState(dos);
				buffer = bos.toByteArray();
				rs.addRecord(buffer, 0, buffer.length);
			}
			else
			{
				// Record 1 is the one added on the first run, because RMS numbers records from 1.
				buffer = rs.getRecord(1);
				bis = new ByteArrayInputStream(buffer);
				dis = new DataInputStream(bis);
				vibrateMode = dis.readByte();
				soundMode = dis.readByte();
				difficulty = dis.readByte();
				for (int i = 0; i < scores.length; i++)
				{
					scores[i] = dis.readInt();
				}
				unlockLevel = dis.readByte();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
				if (bos != null)
				{
					bos.close();
				}
				if (dos != null)
				{
					dos.close();
				}
				if (bis != null)
				{
					bis.close();
				}
				if (dis != null)
				{
					dis.close();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Serialises state with writeState and stores it as record 1. The store is opened without
	 * create, so if it does not exist RecordStore throws and nothing is saved; every failure is
	 * swallowed.
	 */
	public static final void saveData()
	{
		RecordStore rs = null;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		try
		{
			rs = RecordStore.openRecordStore(saveSlotName, false);
			byte[] buffer = null;
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			writeState(dos);
			buffer = bos.toByteArray();
			if (rs.getNumRecords() < 1)
			{
				rs.addRecord(buffer, 0, buffer.length);
			}
			else
			{
				rs.setRecord(1, buffer, 0, buffer.length);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
				if (bos != null)
				{
					bos.close();
				}
				if (dos != null)
				{
					dos.close();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * writeByte keeps only the low 8 bits and loadSave reads them back with readByte, so
	 * vibrateMode, soundMode and difficulty round-trip only within -128 to 127.
	 */
	public static final void writeState(DataOutputStream dos)
		throws Exception
	{
		dos.writeByte(vibrateMode);
		dos.writeByte(soundMode);
		dos.writeByte(difficulty);
		for (int i = 0; i < scores.length; i++)
		{
			dos.writeInt(scores[i]);
		}
		dos.writeByte(unlockLevel);
	}

	/**
	 * Returns true when score beats at least one entry. With scores in descending order the last
	 * slot is the lowest, so {50,40,30,20,10} given 35 becomes {50,40,30,20,35} and then sorts to
	 * {50,40,35,30,20}. A score equal to or below every entry is not inserted.
	 */
	public static final boolean insertScore(int score)
	{
		boolean canInsert = false;
		for (int i = 0; i < scores.length; i++)
		{
			if (scores[i] < score)
			{
				canInsert = true;
			}
		}
		if (canInsert)
		{
			// replace the lowest entry and sort descending
			scores[scores.length - 1] = score;
			for (int i = 0; i < scores.length - 1; i++)
			{
				for (int j = i + 1; j < scores.length; j++)
				{
					if (scores[i] < scores[j])
					{
						int temp = scores[i];
						scores[i] = scores[j];
						scores[j] = temp;
					}
				}
			}
		}
		return canInsert;
	}

	public static void setPendingExit()
	{
		pendingExit = true;
	}

	/**
	 * While a transition is active, events stay queued and tick is skipped, so input waits until
	 * it ends. serviceRepaints blocks until paint returns, so each call advances the transition by
	 * exactly one step.
	 */
	public void onFrame()
	{
		if (!transitionActive)
		{
			processEvents();
			tick();
		}
		if (!repaintBlocked)
		{
			repaint();
			serviceRepaints();
		}
	}

	public static boolean isExpired()
	{
		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.YEAR) < 2007)
		{
			return true;
		}
		if (now.get(Calendar.MONTH) < 7)
		{
			return true;
		}
		return false;
	}

	/**
	 * Appends to the queue shared with BaseWidget; the event is handled on the next processEvents
	 * pass, not at once.
	 */
	public void addEvent(int type, int id)
	{
		BaseWidget.events.addElement(new Event(type, id));
	}

	public void addEventWithData(int type, int id, Object data)
	{
		BaseWidget.events.addElement(new Event(type, id, data));
	}

	/**
	 * Drains the queue in arrival order, and it also handles events that handlers add during the
	 * drain, because the loop checks the size again on each pass.
	 */
	void processEvents()
	{
		if (BaseWidget.events.size() <= 0)
		{
			return;
		}
		int lastType = -1;
		int lastId = -1;
		while (BaseWidget.events.size() > 0)
		{
			Event event = (Event)BaseWidget.events.elementAt(0);
			boolean handled = false;
			// a command repeated right after itself is dropped
			if (event.type == Event.TYPE_COMMAND && lastType == event.type && event.arg == lastId)
			{
				handled = true;
			}
			// These are updated even for a dropped event, so a run of identical commands keeps
			// only its first.
			lastType = event.type;
			lastId = event.arg;
			if (!handled)
			{
				// The first screen that returns true ends the search.
				for (int i = screenStack.size() - 1; i >= 0; i--)
				{
					if (((BaseWidget)screenStack.elementAt(i)).handleEvent(event))
					{
						handled = true;
						break;
					}
				}
			}
			// Events that no screen takes fall back to this canvas; any type other than key,
			// command and 7 is discarded.
			if (!handled)
			{
				if (event.type == Event.TYPE_KEY)
				{
					handleEvent(event);
				}
				else if (event.type == Event.TYPE_COMMAND)
				{
					dispatchCommand(event);
				}
				else if (event.type == 7)
				{
					handleExtra(event);
				}
			}
			BaseWidget.events.removeElementAt(0);
			event.data = null;
			event = null;
		}
	}

	void handleEvent(Event event)
	{
	}

	/**
	 * Handles commands that no screen took. Before pushing a new screen, the opening commands
	 * release the music.
	 */
	void dispatchCommand(Event event)
	{
		switch (event.arg)
		{
		default:
			System.out.println("Cmd Default : eventID = " + event.arg);
			break;
		// Replaces the top screen with a CodeScreen after dropping the music.
		case KeyCodes.CMD_SHOW_SCORES:
			if (music != null)
			{
				music.release();
			}
			music = null;
			popScreenQuiet();
			pushScreenAnimated(new CodeScreen(app), true);
			break;
		case KeyCodes.CMD_CLOSE:
		case KeyCodes.CMD_CLOSE_ALT:
			// If that pop emptied the stack, the menu is shown again.
			popScreenQuiet();
			if (screenStack.size() < 1)
			{
				screenStack.removeAllElements();
				System.gc();
				showMenu();
			}
			break;
		// Only sets the two flags; nothing is torn down here.
		case KeyCodes.CMD_QUIT:
			setPendingExit();
			Azrael.quitRequested = true;
			break;
		case KeyCodes.CMD_MAIN_MENU:
			// Pops once per stacked screen so each one gets release, then shows the menu.
			for (int i = screenStack.size() - 1; i >= 0; i--)
			{
				popScreenQuiet();
			}
			screenStack.removeAllElements();
			System.gc();
			showMenu();
			break;
		case KeyCodes.CMD_REOPEN_SCREEN:
			// Falls through into CMD_OPEN_SCREEN after dropping the top screen.
			popScreenQuiet();
		case KeyCodes.CMD_OPEN_SCREEN:
			if (music != null)
			{
				music.release();
			}
			music = null;
			disposeMenu();
			System.gc();
			// event.data must be an Integer: 0 opens a PlayScreen and 1 a CodeScreen. Any other
			// value pushes nothing, though the music and the menu have already been released.
			switch (((Integer)event.data).intValue())
			{
			case 0:
				pushScreenAnimated(new PlayScreen(app, ((Integer)event.data).intValue() == 1), true);
				break;
			case 1:
				pushScreenAnimated(new CodeScreen(app), true);
				break;
			}
			break;
		}
	}

	void handleExtra(Event event)
	{
	}
}
