package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Groups left and right, rows up and down, a game's details with logo and scrolling text, back to the list. */
public class StoreBrowseTest
{
	@Test
	public void browsesGroupsGamesAndDetails()
	{
		Phone.toMainMenu();
		StorePhone.open();
		StorePhone.press(Phone.RIGHT);
		StorePhone.await(2);
		assertEquals("Action games", StorePhone.shown()[1]);
		StorePhone.press(Phone.DOWN);
		StorePhone.press(StorePhone.SELECT);
		StorePhone.await(3);
		assertEquals("Sky Raid", StorePhone.shown()[1]);
		assertNotNull(StorePhone.field("logo"));
		assertTrue(((Boolean)StorePhone.field("canScrollDown")).booleanValue());
		StorePhone.press(Phone.DOWN, 2);
		assertEquals(2, ((Integer)StorePhone.field("firstLine")).intValue());
		StorePhone.press(Phone.UP);
		assertEquals(1, ((Integer)StorePhone.field("firstLine")).intValue());
		// Left and right page through the group's games and wrap.
		StorePhone.press(Phone.RIGHT);
		StorePhone.await(3);
		assertEquals("Road Racer", StorePhone.shown()[1]);
		StorePhone.press(StorePhone.BACK);
		StorePhone.await(2);
		assertEquals(0, ((Integer)StorePhone.field("selectedRow")).intValue());
		StorePhone.press(Phone.LEFT);
		StorePhone.await(2);
		assertEquals("Puzzle games", StorePhone.shown()[1]);
	}
}
