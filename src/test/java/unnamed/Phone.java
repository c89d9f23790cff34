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

	/** First launch: English, sound off, then through the logos, the intro (skipped) and the title to the main menu. */
	static void toMainMenu()
	{
		start();
		await(24);
		press(FIRE);
		await(26);
		press(DOWN);
		press(FIRE);
		await(17);
		press(SOFT_RIGHT);
		await(4);
		press(FIRE);
		await(5);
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

	/** A static field of GameScreen (or of ResourceCanvas), private ones included. */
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

	/** Runs one of the game's methods that take no argument or one boolean, on the game's canvas. */
	static Object call(String name, Object... args)
	{
		try
		{
			Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++)
			{
				types[i] = args[i] instanceof Boolean ? boolean.class : args[i].getClass();
			}
			java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(HostGame.canvas, args);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
