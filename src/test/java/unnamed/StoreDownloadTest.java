package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.CatalogueServer;

/** A game's description and logo, and the catalogue update, come from the catalogue server. */
public class StoreDownloadTest
{
	private HttpServer server;

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	@Test
	public void fetchesDescriptionLogoAndUpdate() throws Exception
	{
		// The JAD's server property names this port.
		server = CatalogueServer.start(8765, "stubs/catalogue");
		Phone.toMainMenu();
		StorePhone.open();
		StorePhone.press(Phone.DOWN, 2);
		StorePhone.press(StorePhone.SELECT);
		StorePhone.await(9);
		StorePhone.press(StorePhone.SELECT);
		StorePhone.await(3);
		Object[] game = StorePhone.shown();
		assertEquals("Word Hunt", game[1]);
		assertEquals("Find the hidden words in a grid of letters, against the clock.", game[2]);
		long end = System.currentTimeMillis() + 10000;
		while (StorePhone.field("logo") == null && System.currentTimeMillis() < end)
		{
			Phone.sleep(100);
		}
		assertNotNull(StorePhone.field("logo"));
		assertTrue(game[5] instanceof byte[]);

		// The update row comes after the games; the notice has been seen, so it runs at once.
		StorePhone.press(StorePhone.BACK);
		StorePhone.await(2);
		StorePhone.press(Phone.DOWN);
		StorePhone.press(StorePhone.SELECT);
		StorePhone.await(2);
		String[][] list = (String[][])StorePhone.field("menuList");
		assertEquals("[PUZ, GAME1, GAME2, GAME3, GAME6]", Arrays.asList(list[0]).toString());
		assertEquals("Tile Quest", ((Object[])StorePhone.menu().gameTable.get("GAME6"))[1]);
	}
}
