/*
 * Calls game.GameCanvas's static score and save routines directly, with only the device prepared
 * through Emu.device. insertScore keeps a sorted table of five scores, while saveData and loadSave
 * write and read the Bridal record store.
 */
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import game.GameCanvas;

public class SaveAndScoresTest
{
	@BeforeClass
	public static void device() throws Exception
	{
		Emu.device();
	}

	@Test
	public void insertScoreKeepsTheFiveBestInOrder() throws Exception
	{
		GameCanvas.scores = new int[] { 50, 40, 30, 20, 10 };
		// insertScore returns true when a score enters the table. Here 35 lands between 40 and 30
		// and the lowest score drops out. A second 25 is refused because it does not beat the last
		// entry.
		assertTrue(GameCanvas.insertScore(35));
		assertArrayEquals(new int[] { 50, 40, 35, 30, 20 }, GameCanvas.scores);
		assertTrue("beating only the last still counts", GameCanvas.insertScore(25));
		assertArrayEquals(new int[] { 50, 40, 35, 30, 25 }, GameCanvas.scores);
		assertFalse(GameCanvas.insertScore(25));
		assertTrue(GameCanvas.insertScore(60));
		assertArrayEquals(new int[] { 60, 50, 40, 35, 30 }, GameCanvas.scores);
	}

	@Test
	public void saveRecordIsCreatedWithDefaultsAndRoundTrips() throws Exception
	{
		try
		{
			// The store is deleted first, if it exists, so that loadSave must create it. It writes
			// a 24-byte record and resets difficulty from 9 to 1.
			RecordStore.deleteRecordStore("Bridal");
		}
		catch (Exception none)
		{
		}
		GameCanvas.difficulty = 9;
		GameCanvas.loadSave();
		RecordStore rs = RecordStore.openRecordStore("Bridal", false);
		assertEquals(24, rs.getRecord(1).length);
		rs.closeRecordStore();
		assertEquals(1, GameCanvas.difficulty);

		// Every saved field is set, written, overwritten in memory and then loaded back. 900000
		// checks a score too large for two bytes.
		GameCanvas.vibrateMode = 0;
		GameCanvas.soundMode = 3;
		GameCanvas.difficulty = 7;
		GameCanvas.scores = new int[] { 900000, 5, 4, 3, 2 };
		GameCanvas.unlockLevel = 2;
		GameCanvas.saveData();
		GameCanvas.vibrateMode = 1;
		GameCanvas.soundMode = 0;
		GameCanvas.difficulty = 1;
		GameCanvas.scores = new int[5];
		GameCanvas.unlockLevel = 0;
		GameCanvas.loadSave();
		assertEquals(0, GameCanvas.vibrateMode);
		assertEquals(3, GameCanvas.soundMode);
		assertEquals(7, GameCanvas.difficulty);
		assertArrayEquals(new int[] { 900000, 5, 4, 3, 2 }, GameCanvas.scores);
		assertEquals(2, GameCanvas.unlockLevel);
	}
}
