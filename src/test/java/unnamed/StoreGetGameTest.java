/*
 * Opens the store from the main menu, selects the first game, Block Drop, and confirms on state 4.
 * The address is checked in MicroEmulator's messages, where the listener catches the platform
 * request's text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The launch confirmation, then the game's address goes to the phone (platformRequest) and the MIDlet ends. */
public class StoreGetGameTest
{
	@Test
	public void confirmsThenOpensTheAddressAndEnds()
	{
		final Vector messages = new Vector();
		// Registered before the boot so that no message from the launch is missed.
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				messages.addElement(text);
			}
		});
		Phone.toMainMenu();
		StorePhone.open();
		StorePhone.press(StorePhone.SELECT);
		StorePhone.await(3);
		assertEquals("Block Drop", StorePhone.shown()[1]);
		StorePhone.press(StorePhone.SELECT);
		StorePhone.await(4);
		StorePhone.press(StorePhone.SELECT);
		// Waits up to ten seconds for the MIDlet to be replaced, then checks both the address and
		// the end.
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == HostGame.midlet && System.currentTimeMillis() < end)
		{
			Phone.sleep(100);
		}
		assertTrue(messages.toString(), messages.toString().indexOf("http://127.0.0.1:8765/games/GAME1") >= 0);
		assertNotSame(HostGame.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
