package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates and shows the GameScreen, runs its frame loop on a thread of its own and
 * serves the "more games" store as its host (display, application properties, opening a target).
 */
public class HostGame extends MIDlet
{
	public static HostGame midlet;
	public static GameScreen canvas;
	// Set when the MIDlet is started again after pauseApp; runLoop clears it once the canvas shows.
	public static boolean resuming = false;
	public static String version;
	// Adds the store row to the main menu; taken from the application properties.
	public static boolean moreGamesEnabled = false;

	// Language code the game has chosen ("en", "fr", ...), null until then.
	String language;

	private boolean started = false;

	public HostGame()
	{
		midlet = this;
	}

	protected void startApp()
	{
		if (started)
		{
			resuming = true;
			return;
		}
		started = true;
		version = getAppProperty("MIDlet-Version");
		moreGamesEnabled = "Y".equalsIgnoreCase(getAppProperty("MoreGames-Enabled"));
		canvas = new GameScreen();
		GameScreen.display = getDisplay();
		getDisplay().setCurrent(canvas);
		com.cyreria.gamestore.common.GameCanvas.instance.host = this;
		new Thread()
		{
			public void run()
			{
				GameScreen.runLoop();
			}
		}.start();
		canvas.changeState(15);
	}

	protected void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		GameScreen.exitGame();
		notifyDestroyed();
	}

	// Each of these runs right after the game dropped references, so that memory can be reclaimed.
	public static void resetHost()
	{
		System.gc();
	}

	public static void cleanup()
	{
		System.gc();
	}

	public static void freeMemory()
	{
		System.gc();
	}

	public static void notifyReady()
	{
		System.gc();
	}

	public Display getDisplay()
	{
		return Display.getDisplay(this);
	}

	// Opens a store target (a URL) on the phone.
	public void startGame(String path) throws Exception
	{
		platformRequest(path);
	}

	public void finish()
	{
		destroyApp(true);
	}

	public String getText(String key)
	{
		return getProperty(key);
	}

	public String getProperty(String key)
	{
		return key == null ? null : getAppProperty(key);
	}

	public String getLanguage()
	{
		return language;
	}

	// Leaving the store returns to the game, which keeps running.
	public void exit(int code)
	{
	}
}
