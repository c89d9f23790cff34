package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import com.cyreria.gamestore.common.GameCanvas;
import com.cyreria.gamestore.moregames.MoreGamesMenu;

/** The "more games" store in the running MIDlet: opened from the main menu, driven by its canvas's keys. */
final class StorePhone
{
	static final int SELECT = Phone.FIRE, BACK = Phone.SOFT_RIGHT, ZERO = 48;

	/** From the game's main menu (state 5), opens row 43 "More games" (the fourth row) and waits for a list or the language list. */
	static MoreGamesMenu open()
	{
		Phone.press(Phone.DOWN, 3);
		return openAgain();
	}

	/** Opens the store again from the main menu, whose cursor stays on its row. */
	static MoreGamesMenu openAgain()
	{
		Phone.press(Phone.FIRE);
		MoreGamesMenu menu = menu();
		long end = System.currentTimeMillis() + 20000;
		while (menu.state != 1 && menu.state != 2)
		{
			if (System.currentTimeMillis() > end)
			{
				fail("store state " + menu.state);
			}
			Phone.sleep(100);
		}
		return menu;
	}

	static MoreGamesMenu menu()
	{
		return (MoreGamesMenu)GameCanvas.instance.getScreen(0);
	}

	/** Presses a key on the store canvas, which hands it on at its next 100 ms tick. */
	static void press(int key)
	{
		GameCanvas.instance.keyPressed(key);
		Phone.sleep(250);
	}

	static void press(int key, int times)
	{
		for (int i = 0; i < times; i++)
		{
			press(key);
		}
	}

	/** Waits until the store shows the state. */
	static void await(int state)
	{
		long end = System.currentTimeMillis() + 20000;
		while (menu().state != state)
		{
			if (System.currentTimeMillis() > end)
			{
				fail("store state " + menu().state + ", waited for " + state);
			}
			Phone.sleep(100);
		}
		Phone.sleep(200);
	}

	/** A private field of the store menu, read as the screen has it. */
	static Object field(String name)
	{
		try
		{
			Field f = MoreGamesMenu.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(menu());
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** The record of the game or group shown: menuList[group][item] in gameTable. */
	static Object[] shown()
	{
		String[][] list = (String[][])field("menuList");
		return (Object[])menu().gameTable.get(list[((Integer)field("group")).intValue()][((Integer)field("item")).intValue()]);
	}
}
