package unnamed;

import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/** Runs the built MIDlet in MicroEmulator's headless launcher and presses its keys, as a player would. */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet from the JAR's classes with the properties of the built JAD, on an empty record store. */
	static void start()
	{
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", System.getProperty("game.jad", "target/game.jad"), "unnamed.HostGame"});
		long end = System.currentTimeMillis() + 20000;
		while (HostGame.canvas == null && System.currentTimeMillis() < end)
		{
			sleep(50);
		}
	}

	/** Presses and releases a key, holding it for a few frames. */
	static void press(int key)
	{
		HostGame.canvas.keyPressed(key);
		sleep(130);
		HostGame.canvas.keyReleased(key);
		sleep(130);
	}

	static void press(int key, int times)
	{
		for (int i = 0; i < times; i++)
		{
			press(key);
		}
	}

	/** Waits until the game shows the screen state, pressing the key every half second when it is not 0. */
	static void await(int state, int key)
	{
		long end = System.currentTimeMillis() + 30000;
		while (GameScreen.screenState != state)
		{
			if (System.currentTimeMillis() > end)
			{
				fail("screen state " + GameScreen.screenState + ", waited for " + state);
			}
			if (key != 0)
			{
				press(key);
			}
			sleep(300);
		}
		sleep(200);
	}

	static void await(int state)
	{
		await(state, 0);
	}

	/** First launch: English, sound off, then through the logos into the intro scene. */
	static void toIntro()
	{
		start();
		await(24);
		press(FIRE);
		await(26);
		press(DOWN);
		press(FIRE);
		await(17);
	}

	/** The intro skipped, and the title to the main menu. */
	static void toMainMenu()
	{
		toIntro();
		press(SOFT_RIGHT);
		await(4);
		press(FIRE);
		await(5);
	}

	/** From the world map: its menu's Quit, Yes, to the main menu. */
	static void quitMap()
	{
		press(SOFT_RIGHT);
		await(10);
		press(DOWN, 2);
		press(FIRE);
		await(27);
		press(FIRE);
		await(5);
	}

	/** Presses the keys of a code, such as "*#2009". */
	static void type(String keys)
	{
		for (int i = 0; i < keys.length(); i++)
		{
			press(keys.charAt(i));
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Starts the MIDlet like start(), with the record store kept in files under home, as a phone keeps it between launches. */
	static void startKeepingStore(String home)
	{
		System.setProperty("user.home", home);
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
				"--propertiesjad", System.getProperty("game.jad", "target/game.jad"), "unnamed.HostGame"});
		long end = System.currentTimeMillis() + 20000;
		while (HostGame.canvas == null && System.currentTimeMillis() < end)
		{
			sleep(50);
		}
	}

	/** Presses a direction until the player's cell changes (the first press may only turn it), and returns the new cell. */
	static int[] walk(int key)
	{
		int col = GameScreen.entityCol[0], row = GameScreen.entityRow[0];
		for (int i = 0; i < 6 && col == GameScreen.entityCol[0] && row == GameScreen.entityRow[0]; i++)
		{
			press(key);
			sleep(250);
		}
		return new int[] {GameScreen.entityCol[0], GameScreen.entityRow[0]};
	}

	static void walk(int key, int cells)
	{
		for (int i = 0; i < cells; i++)
		{
			walk(key);
		}
	}

	/** Reads or calls a GameScreen member the game keeps private (its own rules and progress). */
	static Object get(String name)
	{
		try
		{
			java.lang.reflect.Field f;
			try
			{
				f = GameScreen.class.getDeclaredField(name);
			}
			catch (NoSuchFieldException e)
			{
				f = ResourceCanvas.class.getDeclaredField(name);
			}
			f.setAccessible(true);
			return f.get(HostGame.canvas);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value)
	{
		try
		{
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static Object call(String name, Object... args)
	{
		try
		{
			for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods())
			{
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
					m.setAccessible(true);
					return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : HostGame.canvas, args);
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(name);
	}
}
