package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MenuBootTest
{
	/** First launch: seven languages, the chosen one loads its strings and title overlay, then sound, intro, title, menu. */
	@Test
	public void firstLaunchAsksLanguageAndSoundThenReachesTheMenu()
	{
		Phone.start();
		Phone.await(24);
		assertArrayEquals(new int[] {11, 12, 13, 14, 15, 34, 35}, rows());
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Phone.await(26);
		assertArrayEquals(new int[] {17, 18}, rows());
		assertEquals("it", HostGame.midlet.language);
		assertEquals(2, ((Integer) Phone.get("selectedLanguage")).intValue());
		assertNotNull(ResourceCanvas.strings);
		Phone.press(Phone.FIRE);
		Phone.await(17);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(4);
		// Italian picks title overlay image 28, drawn once over the title background.
		assertEquals(28, ((Integer) Phone.get("overlayImageId")).intValue());
		Phone.press(Phone.FIRE);
		Phone.await(5);
		// The shipped JAD turns the store on, which adds its row 43.
		assertArrayEquals(new int[] {0, 1, 2, 43, 3, 4, 5}, rows());
	}

	/** The row ids the current menu screen pushed, as handleInput sees them, once it has pushed some. */
	static int[] rows()
	{
		Phone.sleep(200);
		int last = -1;
		// A frame may be between clearing the rows and pushing them again.
		for (long end = System.currentTimeMillis() + 5000; last < 0 && System.currentTimeMillis() < end; Phone.sleep(50))
		{
			last = ((Integer) Phone.get("lastMenuIndex")).intValue();
		}
		int[] ids = (int[]) Phone.get("menuRowIds");
		int[] shown = new int[last + 1];
		System.arraycopy(ids, 0, shown, 0, last + 1);
		return shown;
	}
}
