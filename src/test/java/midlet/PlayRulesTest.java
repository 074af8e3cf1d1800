/*
 * Tests the play screen's rules on a fresh game.PlayScreen built by reflection before each test,
 * with its board cleared. Blocks are laid straight into cells and gridSprites. Time moves only
 * through frames(n), so every merge, fall and timer advances a known number of steps. Keys and
 * commands go straight to handleEvent as ui.Event objects, and lastCommand and firstCommand read
 * what the screen has posted.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The play screen's rules, on a game.PlayScreen of the running MIDlet's own classes. The MIDlet
 * waits at its sound prompt, so no frame loop runs: each frame is one paint here, and the commands
 * the screen posts stay in the queue.
 */
public class PlayRulesTest
{
	/**
	 * Shared by all tests: started once and left at the sound prompt.
	 */
	static Emu emu;
	Object play;
	/**
	 * The live board of play, so writes here change the screen's own state. It is indexed
	 * [row][column][attribute]; these tests use attribute 1 for the kind, 3 for the eaten count, 6
	 * for an item glow and 7 for the eating state.
	 */
	byte[][][] cells;
	/**
	 * The paint target for each frame: the Graphics of an off-screen 176×208 image.
	 */
	final Graphics g = Image.createImage(176, 208).getGraphics();

	@BeforeClass
	public static void startAtPrompt() throws Exception
	{
		emu = Emu.start();
		emu.awaitPrompt();
	}

	@AfterClass
	public static void quit() throws Exception
	{
		emu.quit();
	}

	@Before
	public void newGame() throws Exception
	{
		// Old events are dropped and difficulty is reset to 1 because both are static and would
		// otherwise carry over between tests.
		events().removeAllElements();
		emu.set("game.GameCanvas", "difficulty", 1);
		// The screen is built from classes obtained through emu.cls and given the running MIDlet
		// and false.
		play = emu.cls("game.PlayScreen").getConstructor(emu.cls("midlet.Azrael"), boolean.class)
			.newInstance(emu.midlet, false);
		// The board is cleared so that each test starts only with the blocks it places itself.
		clearBoard();
	}

	Vector<?> events() throws Exception
	{
		return (Vector<?>)emu.get("ui.BaseWidget", "events");
	}

	int lastCommand() throws Exception
	{
		return (Integer)Emu.get(events().lastElement(), "arg");
	}

	int firstCommand() throws Exception
	{
		return (Integer)Emu.get(events().firstElement(), "arg");
	}

	void clearBoard() throws Exception
	{
		// cells is fetched again because each test works on a newly built play screen.
		cells = (byte[][][])get("cells");
		Object[][] sprites = (Object[][])get("gridSprites");
		for (int r = 0; r < 4; r++)
		{
			for (int c = 0; c < 6; c++)
			{
				// clearCell empties each of the 4×6 cells, and the matching sprite slot is nulled
				// alongside it.
				Emu.call(play, "clearCell", r, c);
				sprites[r][c] = null;
			}
		}
	}

	/** Lays a block of a kind (1 small, 2 middle, 3 large) that has eaten a count. */
	Object put(int row, int col, int kind, int eaten) throws Exception
	{
		cells[row][col][1] = (byte)kind;
		cells[row][col][3] = (byte)eaten;
		// The sprite comes from calling copy on the tileSprites entry at index kind - 1, so kinds
		// 1 to 3 use entries 0 to 2.
		Object sprite = Emu.call(((Object[])get("tileSprites"))[kind - 1], "copy");
		((Object[][])get("gridSprites"))[row][col] = sprite;
		return sprite;
	}

	/** Lays a block as a merge leaves it: its eating animation has started. */
	void putEating(int row, int col, int kind, int eaten) throws Exception
	{
		Object sprite = put(row, col, kind, eaten);
		// Attribute 7 set to 2, together with sprite sequence 2, marks the block as already
		// eating. The next frames then finish its vanish.
		cells[row][col][7] = 2;
		Emu.call(sprite, "setSequence", 2, true);
	}

	Object get(String field) throws Exception
	{
		return Emu.get(play, field);
	}

	void set(String field, Object value) throws Exception
	{
		Emu.set(play, field, value);
	}

	void command(int type, int arg) throws Exception
	{
		// Builds a ui.Event of the given type and arg from the MIDlet's classes and passes it
		// straight to handleEvent, without going through the queue.
		Emu.call(play, "handleEvent", emu.cls("ui.Event").getConstructor(int.class, int.class).newInstance(type, arg));
	}

	void key(int arg) throws Exception
	{
		command(2, arg);
	}

	void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			Emu.call(play, "paint", g);
		}
	}

	/** Pulls the nearest block of the player's column, or places the held one, and lets it finish. */
	void act() throws Exception
	{
		// Key 13 pulls or places a block, and ten frames let the move finish.
		key(13);
		frames(10);
	}

	void walk(int steps) throws Exception
	{
		for (int i = 0; i < Math.abs(steps); i++)
		{
			// Key 15 steps left and key 16 steps right. Four frames are painted after each step.
			key(steps < 0 ? 15 : 16);
			frames(4);
		}
	}

	@Test
	public void pullTakesTheNearestBlockAndPlacingStacksMergesOrIsRefused() throws Exception
	{
		put(0, 5, 3, 0);
		put(1, 5, 1, 0);
		// The player starts at column 5, so a step to the right is refused.
		walk(1);
		assertEquals("no step past the right edge", 5, get("standCol"));
		// The first act takes the small block at row 1, the nearer of the two. The second act puts
		// it back on the large block at row 0, whose eaten count stays 0.
		act();
		assertEquals(true, get("pullFlag"));
		assertEquals(1, ((byte[])get("heldCell"))[1]);
		assertEquals(0, cells[1][5][1]);
		act();
		assertEquals("small on large stacks below", 1, cells[1][5][1]);
		assertEquals(0, cells[0][5][3]);

		// A middle block with eaten 1 placed on a large block is eaten instead: its cell empties,
		// the large block's count becomes 3, and no sprite is left held.
		put(0, 4, 3, 0);
		put(1, 4, 2, 1);
		walk(-1);
		act();
		act();
		assertEquals("middle on large is eaten", 0, cells[1][4][1]);
		assertEquals(3, cells[0][4][3]);
		assertNull(get("heldSprite"));

		// Column 3 is full up to row 3. The pull at column 4 leaves a block held, and placing it
		// in column 3 is refused, so pullFlag stays true.
		for (int r = 0; r < 4; r++)
		{
			put(r, 3, 1, 0);
		}
		act();
		walk(-1);
		act();
		assertEquals("no place below a full column", true, get("pullFlag"));
	}

	@Test
	public void fedBlocksVanishWithTheirGroupScoreAndDropTreasure() throws Exception
	{
		// Two adjacent middle blocks are fed the small block from row 1. remaining then reads 50,
		// worked as 10 for the middle plus 20 for each of the group's 2 blocks.
		put(0, 5, 2, 1);
		put(0, 4, 2, 0);
		put(1, 5, 1, 0);
		act();
		act();
		assertEquals("middle + group of 2: 10 + 2*20", 50, get("remaining"));
		Object[] items = (Object[])get("itemSprites");
		// The group's treasure goes to itemSprites slot 0 with tag 2. After 20 more frames both
		// middle blocks have vanished.
		assertEquals("a group drops treasure 2", 2, Emu.get(items[0], "tag"));
		frames(20);
		assertEquals(0, cells[0][5][1]);
		assertEquals(0, cells[0][4][1]);

		newGame();
		// Two large blocks are already eating. The message works out their scores as 40 + 50 = 90
		// and 40 + 5*2 + 50 = 100, so eaten 6 earns an extra 10 that eaten 4 does not.
		putEating(0, 0, 3, 4);
		putEating(0, 3, 3, 6);
		frames(5);
		assertEquals("large: 40 + 50, 40 + 5*2 + 50", 90 + 100, get("remaining"));

		newGame();
		// A fed middle block above a large one is taken into it, raising the large block's count
		// to 11. The large block then vanishes on its own and drops treasure with tag 1 into slot
		// 1.
		put(0, 1, 3, 0);
		putEating(1, 1, 2, 1);
		frames(3);
		assertEquals("a fed middle under a large is absorbed", 0, cells[1][1][1]);
		assertEquals(11, cells[0][1][3]);
		frames(3);
		items = (Object[])get("itemSprites");
		assertEquals("a lone large that absorbed drops treasure 1", 1, Emu.get(items[1], "tag"));
		frames(15);
		assertEquals(0, cells[0][1][1]);
	}

	@Test
	public void risingBlocksCloseTheGapAVanishLeaves() throws Exception
	{
		// After the middle block at row 0 vanishes, the small and large blocks move down to rows 0
		// and 1, leaving row 2 empty.
		putEating(0, 0, 2, 2);
		put(1, 0, 1, 0);
		put(2, 0, 3, 0);
		frames(40);
		assertEquals(1, cells[0][0][1]);
		assertEquals(3, cells[1][0][1]);
		assertEquals(0, cells[2][0][1]);
	}

	/** Turns sound on or off from the pause menu and resumes, as a player does. */
	void toggleSound() throws Exception
	{
		// Nothing forwards the queue here, so the command the left soft posts is fed back as a
		// type 5 event. 1028 and 1026 then follow in the same way.
		command(4, 18);
		command(5, lastCommand());
		command(5, 1028);
		command(5, 1026);
	}

	@Test
	public void reachingTheTargetEndsTheLevelSavesTheUnlockAndStartsTheNext() throws Exception
	{
		// soundMode 3 and one toggle leave sound off during the level change, so the track
		// switches while silent. The toggle at the end turns sound on again.
		emu.set("game.GameCanvas", "soundMode", 3);
		toggleSound();
		set("remaining", 490);
		// With remaining at 490, the eating middle block's score ends the level.
		putEating(0, 0, 2, 2);
		// An idle block's item glow does not hold the ending.
		put(0, 5, 3, 0);
		// Row 0, column 5 gets a large block with its glow flag and an effect sprite. The ending
		// must still come within 40 frames.
		cells[0][5][6] = 1;
		((Object[][])get("effectGrid"))[0][5] = Emu.call(((Object[])get("effectSprites"))[2], "copy");
		frames(40);
		// state 1 with nextState 1 is a won level, which stores difficulty 2. Thirty-one more
		// frames post 1035, and replaying it starts level 1 in state 0 with a target of 1000.
		assertEquals(1, get("state"));
		assertEquals(1, get("nextState"));
		assertEquals(2, emu.get("game.GameCanvas", "difficulty"));
		frames(31);
		assertEquals(1035, lastCommand());
		command(5, 1035);
		assertEquals(1, get("level"));
		assertEquals(0, get("state"));
		assertEquals(1000, get("targetCount"));
		toggleSound();
		assertEquals("the track changed while sound was off plays once it is on",
			true, emu.cls("game.GameCanvas").getMethod("isMusicPlaying").invoke(null));
	}

	@Test
	public void rowsDropOnTheTimerAndADropOntoAFullBottomRowEndsTheGame() throws Exception
	{
		// idleTimer at 299 drops a row on the next frame. A shake between 1 and 99 starts, the
		// block at row 0 moves to row 1, and row 0 fills with blocks of kinds 1 to 3.
		put(0, 0, 1, 0);
		set("idleTimer", 299);
		frames(1);
		int shake = (Integer)get("shakeTimer");
		assertTrue("a drop shakes the board", shake > 0 && shake < 100);
		frames(5);
		assertEquals(1, cells[1][0][1]);
		for (int c = 0; c < 6; c++)
		{
			assertTrue(cells[0][c][1] >= 1 && cells[0][c][1] <= 3);
		}

		set("needsDrop", true);
		set("totalScore", 120);
		// The score table is emptied, so a total of 120 becomes a new top score. With needsDrop
		// set, the drop gives shakeTimer 101, and 60 frames later nextState is 2 and 1041 heads
		// the queue.
		emu.set("game.GameCanvas", "scores", new int[5]);
		set("idleTimer", 299);
		frames(1);
		assertEquals("a fatal drop shakes hard", 101, get("shakeTimer"));
		frames(60);
		assertEquals(2, get("nextState"));
		assertEquals("a new high score opens the score screen", 1041, firstCommand());
		assertEquals(120, ((int[])emu.get("game.GameCanvas", "scores"))[0]);

		newGame();
		set("needsDrop", true);
		set("totalScore", 0);
		set("idleTimer", 299);
		// With a total of 0 the game still ends, and 132 heads the queue instead.
		frames(61);
		assertEquals("no high score: main menu", 132, firstCommand());
	}

	/** Pulls a large block and places it back, which stacks, as many times as the level allows. */
	void useAllPlacements(int placements) throws Exception
	{
		for (int c = 0; c < placements; c++)
		{
			// Each round refills column 5 with two large blocks so that the pull and the place
			// always stack, using up one placement.
			put(0, 5, 3, 0);
			put(1, 5, 3, 0);
			act();
			act();
		}
	}

	@Test
	public void bonusLevelsCountPlacementsAndAreWonByClearingTheBoard() throws Exception
	{
		set("level", 3);
		// Level 3 is a bonus level whose remaining counts placements, 3 here. setState(0) applies
		// the level, and clearBoard follows because setState lays its own board.
		Emu.call(play, "setState", 0);
		assertEquals(true, get("bonusLevel"));
		assertEquals(3, get("remaining"));
		clearBoard();
		useAllPlacements(3);
		assertEquals(0, get("remaining"));
		assertEquals("the last placement ends the game", 2, get("nextState"));

		newGame();
		set("level", 11);
		// At level 11 the four placements run out without the board being cleared. The level ends
		// as a loss, and difficulty stays at 1.
		Emu.call(play, "setState", 0);
		clearBoard();
		useAllPlacements(4);
		frames(30);
		assertEquals(1, get("state"));
		assertEquals("running out at the last level is still a loss", 2, get("nextState"));
		assertEquals("and unlocks nothing", 1, emu.get("game.GameCanvas", "difficulty"));

		newGame();
		set("level", 3);
		Emu.call(play, "setState", 0);
		clearBoard();
		// The only block on the board eats and vanishes, leaving the board cleared, which wins.
		putEating(0, 3, 2, 2);
		frames(40);
		assertEquals("a cleared board wins", 1, get("nextState"));
	}

	@Test
	public void treasureFallsAndIsCollectedOrStruckAndItemsAreUsed() throws Exception
	{
		// Item positions are in pixels: 25 + 12 + 24 * column across and 54 + 15 down. Column 5,
		// where the player stands, is at x 157, and column 0 is at x 37.
		Object[] items = (Object[])get("itemSprites");
		Object[] templates = (Object[])get("itemTemplates");
		items[0] = Emu.call(templates[0], "copy");
		Emu.call(items[0], "setPosition", 25 + 12 + 24 * 5, 54 + 15);
		// Item 0 falls to the player at column 5 and is collected for 10. Item 1 lies at column 0
		// until 30 more frames remove it.
		Emu.call(items[0], "setSpeed", 0, -10);
		items[1] = Emu.call(templates[1], "copy");
		Emu.call(items[1], "setPosition", 25 + 12, 54 + 15);
		frames(25);
		assertEquals("collected under the player", 10, get("totalScore"));
		assertNull(items[0]);
		assertNotNull(items[1]);
		frames(30);
		assertNull("left lying, it goes", items[1]);

		// Treasure from template 2 is struck by an act while falling, adding 50 for a total of 60.
		items[0] = Emu.call(templates[2], "copy");
		Emu.call(items[0], "setPosition", 25 + 12 + 24 * 5, 54 + 15);
		Emu.call(items[0], "setSpeed", 0, -10);
		act();
		assertEquals("struck while falling", 60, get("totalScore"));

		// Key 17 uses carriedItem on column 5: the nearest block, the middle one at row 1, is
		// removed, and the small block at row 0 stays.
		put(0, 5, 1, 0);
		put(1, 5, 2, 0);
		set("carriedItem", Emu.call(((Object[])get("itemTypes"))[1], "copy"));
		key(17);
		frames(6);
		assertEquals("the carried item removes the nearest block", 0, cells[1][5][1]);
		assertEquals(1, cells[0][5][1]);
		assertNull(get("carriedItem"));

		newGame();
		// On an empty board a pull finds no block and aimRow is -1. The carried item is still used
		// up.
		act();
		assertEquals("nothing to pull in an empty column", -1, get("aimRow"));
		set("carriedItem", Emu.call(((Object[])get("itemTypes"))[1], "copy"));
		key(17);
		frames(6);
		assertNull(get("carriedItem"));
	}

	@Test
	public void pauseMenuOpensHelpAndResumes() throws Exception
	{
		command(4, 18);
		// The pause menu's entries are commands. 1033 opens a ui.TextView, and 1030 closes it
		// again, leaving no subScreen.
		command(5, lastCommand());
		Object menu = get("subScreen");
		assertEquals("ui.Menu", menu.getClass().getName());
		command(5, 1033);
		Object help = get("subScreen");
		assertEquals("ui.TextView", help.getClass().getName());
		assertEquals("操作说明", ((String[])Emu.get(help, "lines"))[0]);
		command(5, 1030);
		assertNull(get("subScreen"));
	}
}
