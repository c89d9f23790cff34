package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Back from a group list or the language list returns to the game's main menu, the game still running. */
public class StoreLeaveTest
{
	@Test
	public void backReturnsToTheRunningGame()
	{
		Phone.toMainMenu();
		StorePhone.open();
		StorePhone.press(StorePhone.BACK);
		Phone.await(5);
		assertSame(HostGame.canvas, HostGame.midlet.getDisplay().getCurrent());
		assertSame(HostGame.midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals(15, StorePhone.menu().state);

		HostGame.midlet.language = null;
		com.cyreria.gamestore.common.GameCanvas.locale = null;
		StorePhone.openAgain();
		assertEquals(1, StorePhone.menu().state);
		StorePhone.press(StorePhone.BACK);
		Phone.await(5);
		assertSame(HostGame.canvas, HostGame.midlet.getDisplay().getCurrent());
		assertSame(HostGame.midlet, MIDletBridge.getCurrentMIDlet());

		// Shown again while its canvas is up, the store still goes back to the game.
		StorePhone.openAgain();
		com.cyreria.gamestore.common.GameCanvas.instance.showScreen(0, null);
		StorePhone.await(1);
		StorePhone.press(StorePhone.BACK);
		Phone.await(5);
		assertSame(HostGame.canvas, HostGame.midlet.getDisplay().getCurrent());
	}
}
