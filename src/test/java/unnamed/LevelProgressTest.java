package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelProgressTest
{
	/** Level 1 finished with every item: its star is full on the map, Statistics counts it and the save holds it. */
	@Test
	public void aFinishedLevelShowsOnTheMapInStatisticsAndInTheSave() throws Exception
	{
		LevelTest.toLevelOne();
		LevelTest.ray();
		LevelTest.ray();
		Phone.walk(Phone.RIGHT, 2);
		Phone.walk(Phone.DOWN, 2);
		Phone.walk(Phone.LEFT, 3);
		LevelTest.ray();
		Phone.walk(Phone.LEFT);
		Phone.walk(Phone.DOWN, 2);
		Phone.await(2);
		Phone.await(9, Phone.FIRE);

		// the map draws a full star where both records equal the level's totals
		assertEquals(GameScreen.levelItemTotals[0], GameScreen.bestItems[0]);
		assertEquals(GameScreen.levelFollowerTotals[0], GameScreen.bestFollowers[0]);
		Phone.quitMap();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(6);
		assertEquals(3, ((Integer) Phone.call("sumBestItems")).intValue());

		RecordStore store = RecordStore.openRecordStore("SYY2_Score", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(3, record[11]);
		assertEquals(5, record[11 + 72]);
		assertEquals(2, record[11 + 73]);
	}
}
