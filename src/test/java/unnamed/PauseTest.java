/*
 * Checks pausing on a phone interruption and the key-repeat timing on one MIDlet, with its Display
 * kept from the boot. hide puts a Form over the canvas as an incoming call would. Name order runs
 * the pause test first, from the map; the repeat test hides the canvas again and shows it when
 * done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
	private static Display display;

	@BeforeClass
	public static void boot()
	{
		Phone.toMainMenu();
		display = HostGame.midlet.getDisplay();
	}

	/** A call hides the canvas and pauses the MIDlet; back on the map, the game shows its pause view until fire. */
	@Test
	public void aHiddenCanvasPausesPlayAndFireResumesIt() throws Exception
	{
		Phone.press(Phone.FIRE);
		Phone.await(9);
		MIDletAccess phone = MIDletBridge.getMIDletAccess(HostGame.midlet);

		hide();
		phone.pauseApp();
		long played = GameScreen.playTime;
		Phone.sleep(1000);
		assertTrue(GameScreen.gamePaused);
		// The play clock may move a little before the pause lands, but not across the whole
		// second.
		assertTrue(GameScreen.playTime - played < 200);
		phone.startApp();
		// startApp sets resuming; it is cleared once the canvas is current again, while the pause
		// view stays until fire.
		assertTrue(HostGame.resuming);
		display.setCurrent(HostGame.canvas);
		Phone.sleep(600);
		assertFalse(HostGame.resuming);
		assertTrue(GameScreen.gamePaused);
		assertEquals(9, GameScreen.screenState);

		Phone.press(Phone.FIRE);
		assertFalse(GameScreen.gamePaused);
		assertEquals(9, GameScreen.screenState);
	}

	/** A held key repeats on its press, after 6 more updates, then every 3 updates, until released. */
	@Test
	public void heldKeyRepeatsAfterSixUpdatesThenEveryThree()
	{
		hide();
		Phone.sleep(300);
		HostGame.canvas.keyPressed(Phone.DOWN);
		StringBuffer seen = new StringBuffer();
		for (int i = 0; i < 13; i++)
		{
			HostGame.canvas.update();
			// Slot 2 is where DOWN is counted: the press fires on update 1, again on update 7,
			// then on updates 10 and 13.
			seen.append(ResourceCanvas.keysTriggered[2] ? 'R' : '.');
		}
		HostGame.canvas.keyReleased(Phone.DOWN);
		HostGame.canvas.update();
		// The update after the release must show the key neither triggered nor held.
		seen.append(ResourceCanvas.keysTriggered[2] || ResourceCanvas.keysHeld[2] ? 'R' : '.');
		assertEquals("R.....R..R..R.", seen.toString());
		display.setCurrent(HostGame.canvas);
	}

	private static void hide()
	{
		display.setCurrent(new Form("Incoming call"));
		Phone.sleep(300);
	}
}
