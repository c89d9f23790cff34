package com.cyreria.gamestore.moregames;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.cyreria.gamestore.common.GameCanvas;

/**
 * The store's worker thread. It runs one task at a time, taken from a single pending slot under
 * the menu's lock: 4 runs the menu's load(), 0 updates the catalogue, 1 fetches a game's
 * description and 2 downloads a game's logo. Tasks 0 to 2 ask the server with
 * GET server?task=N&channel=C&lang=L[&game=CODE]; the reply body is one object in the format of
 * the resource files (type byte, int length, data). Results go back through resultTask and
 * taskResult, which update reads on the game thread.
 */
final class MenuWorker extends Thread
{
	// Milliseconds a task may take; update takes 100 from it per tick and cancels the task at 0.
	private static final int TIMEOUT = 30000;

	// Task now running, or -1 when idle.
	static int activeTask = -1;

	// The waiting request, {Byte task, Object[] record}; a newer request replaces it.
	Object pending;
	boolean running = true;
	boolean cancelled;
	int timeout;
	// Bytes of the current download: its length (0 when the server gives none) and the part read.
	int total, loaded;

	private final MoreGamesMenu menu;
	private String server;
	private String channel;
	private String cacheMode;
	private HttpConnection connection;
	private InputStream input;

	MenuWorker(MoreGamesMenu menu)
	{
		this.menu = menu;
	}

	/**
	 * Server address, a host name or a URL; "http://" is added when no scheme is given.
	 */
	void setServer(String server)
	{
		this.server = server;
	}

	/**
	 * Channel name passed to the server with every request.
	 */
	void setChannel(String channel)
	{
		this.channel = channel;
	}

	/**
	 * "off" keeps only the logo shown: the other downloaded logos are dropped before each new one.
	 */
	void setCacheMode(String cacheMode)
	{
		this.cacheMode = cacheMode;
	}

	/**
	 * Queues a task and returns at once. It is also called from the worker thread itself, when
	 * load() or a result leads to a new request.
	 */
	void request(byte task, Object[] data)
	{
		synchronized (menu.sync)
		{
			pending = new Object[]{ new Byte(task), data };
			menu.sync.notify();
		}
	}

	/**
	 * Ends the thread: the running task is cancelled and its connection closed, which makes a
	 * blocked read fail.
	 */
	void shutdown()
	{
		running = false;
		cancelled = true;
		close();
	}

	public void run()
	{
		while (running)
		{
			Object[] job;
			synchronized (menu.sync)
			{
				while (running && pending == null)
				{
					try
					{
						menu.sync.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				job = (Object[])pending;
				pending = null;
			}
			if (job != null)
			{
				perform(((Byte)job[0]).byteValue(), (Object[])job[1]);
			}
		}
	}

	private void perform(byte task, Object[] rec)
	{
		timeout = TIMEOUT;
		cancelled = false;
		total = 0;
		loaded = 0;
		activeTask = task;
		byte result = 1;
		try
		{
			if (task == 4)
			{
				menu.load();
				return;
			}
			if (task == 2)
			{
				if (cacheMode != null && "off".equals(cacheMode.toLowerCase()))
				{
					menu.clearCache();
				}
				// Focus also lets the logo frame show the progress of the download.
				menu.updateFocus(task, rec);
			}
			Object reply = fetch(task, rec);
			if (!cancelled)
			{
				result = 0;
				if (task == 0)
				{
					Object[] catalogue = (Object[])reply;
					menu.mergeGames((Object[])catalogue[0], (Object[])catalogue[1], (String)catalogue[2], (Object[])catalogue[3]);
				}
				else if (task == 1)
				{
					// An empty description would only be asked for again; the store goes back
					// instead.
					if (((String)reply).length() == 0)
					{
						result = 2;
					}
					else
					{
						rec[2] = reply;
					}
				}
				else
				{
					rec[5] = (byte[])reply;
				}
			}
		}
		catch (Throwable t)
		{
			result = 1;
		}
		finally
		{
			close();
			activeTask = -1;
		}
		// A cancelled catalogue or description is dropped, as the store has already left its
		// progress screen. A logo download has no way back, so a cancelled one is reported as
		// failed and the placeholder is shown.
		if (!running || cancelled && task != 2)
		{
			return;
		}
		try
		{
			if (task != 0)
			{
				menu.updateFocus(task, rec);
			}
		}
		catch (Exception e)
		{
		}
		// resultTask first: update takes a result once taskResult is 0 or more.
		menu.resultTask = task;
		menu.taskResult = result;
	}

	/**
	 * Asks the server for task's data and returns the object the reply holds, or null when the
	 * task was cancelled during the download.
	 */
	private Object fetch(byte task, Object[] rec)
			throws IOException
	{
		StringBuffer url = new StringBuffer();
		if (server.indexOf("://") < 0)
		{
			url.append("http://");
		}
		url.append(server).append(server.indexOf('?') < 0 ? '?' : '&');
		url.append("task=").append(task);
		url.append("&channel=").append(encode(channel));
		url.append("&lang=").append(encode(GameCanvas.locale));
		if (rec != null)
		{
			url.append("&game=").append(encode((String)rec[0]));
		}

		connection = (HttpConnection)Connector.open(url.toString());
		connection.setRequestMethod(HttpConnection.GET);
		if (connection.getResponseCode() != HttpConnection.HTTP_OK)
		{
			throw new IOException(new StringBuffer().append("HTTP ").append(connection.getResponseCode()).toString());
		}
		int length = (int)connection.getLength();
		total = length > 0 ? length : 0;
		input = connection.openInputStream();

		ByteArrayOutputStream body = new ByteArrayOutputStream(total > 0 ? total : 1024);
		byte[] buffer = new byte[1024];
		int read;
		while (!cancelled && (read = input.read(buffer)) >= 0)
		{
			body.write(buffer, 0, read);
			loaded += read;
		}
		if (cancelled)
		{
			return null;
		}
		return GameCanvas.readObject(new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
	}

	private void close()
	{
		InputStream in = input;
		HttpConnection http = connection;
		input = null;
		connection = null;
		try
		{
			if (in != null)
			{
				in.close();
			}
			if (http != null)
			{
				http.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Escapes a query value: letters, digits and "-_.~" stay, other characters become %XX of their
	 * UTF-8 bytes. null becomes "".
	 */
	private static String encode(String value)
	{
		StringBuffer out = new StringBuffer();
		if (value == null)
		{
			return "";
		}
		try
		{
			byte[] bytes = value.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++)
			{
				int b = bytes[i] & 0xff;
				if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0)
				{
					out.append((char)b);
				}
				else
				{
					out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
				}
			}
		}
		catch (IOException e)
		{
		}
		return out.toString();
	}
}
