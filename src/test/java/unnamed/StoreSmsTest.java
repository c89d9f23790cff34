package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import com.cyreria.gamestore.common.GameCanvas;
import com.cyreria.gamestore.moregames.MoreGamesMenu;

/** Key 0 on a game's details sends its link by SMS to the number typed, and the result shows. */
public class StoreSmsTest
{
	@Test
	public void sendsTheLinkToTheNumberTyped()
	{
		Phone.toMainMenu();
		MoreGamesMenu menu = StorePhone.open();
		StorePhone.press(StorePhone.SELECT);
		StorePhone.await(3);
		StorePhone.press(StorePhone.ZERO);
		StorePhone.await(13);
		StorePhone.press(StorePhone.SELECT);
		StorePhone.await(10);
		assertSame(menu.textBox, GameCanvas.instance.host.getDisplay().getCurrent());
		menu.textBox.setString("5551234");
		// The number box's Ok, as the phone's soft key gives it.
		GameCanvas.instance.commandAction((Command)StorePhone.field("okCommand"), menu.textBox);
		StorePhone.await(12);
		assertSame(GameCanvas.instance, GameCanvas.instance.host.getDisplay().getCurrent());
		assertEquals(1, org.microemu.cldc.sms.Connection.sent.size());
		assertArrayEquals(new String[] {"sms://5551234", "Get this game:  http://127.0.0.1:8765/games/GAME1"},
				(String[])org.microemu.cldc.sms.Connection.sent.elementAt(0));
		assertEquals("Message sent.", ((String[])StorePhone.field("textLines"))[0]);
		StorePhone.press(StorePhone.BACK);
		StorePhone.await(3);
	}
}
