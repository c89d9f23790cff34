package com.cyreria.gamestore.smssender;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.cyreria.gamestore.common.GameCanvas;
import com.cyreria.gamestore.common.GameScreen;
import com.cyreria.gamestore.moregames.MoreGamesMenu;

/**
 * Screen 2 of the store canvas: sends one text message and reports the result to the screen that
 * started it. It is started with {Integer callerScreenId, String number, String text}, where the
 * number may end in ":port". The caller stays current, so this screen draws nothing; the sending
 * runs on its own thread because send blocks and may ask the user for permission.
 * Results given to the caller's setSmsResult: 1 sent, 2 failed.
 */
public class SmsSenderScreen extends GameScreen implements Runnable
{
	private int callerId;
	private String number;
	private String text;
	private MessageConnection connection;

	/**
	 * State 1 while a message is being sent, 0 otherwise. A start during a send is refused, so the
	 * caller goes back without waiting.
	 */
	public boolean begin(Object[] args)
	{
		if (state == 1)
		{
			return false;
		}
		callerId = ((Integer)args[0]).intValue();
		number = (String)args[1];
		text = (String)args[2];
		state = 1;
		(new Thread(this)).start();
		return true;
	}

	public void run()
	{
		int result = 2;
		try
		{
			connection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(number).toString());
			TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			result = 1;
		}
		catch (Throwable t)
		{
			// No messaging on the phone, a bad number, a refused permission or a failed send.
		}
		releaseResources();
		state = 0;
		((MoreGamesMenu)GameCanvas.instance.getScreen(callerId)).setSmsResult(result);
	}

	/**
	 * Closes the message connection, which also ends a send still waiting.
	 */
	public void releaseResources()
	{
		MessageConnection open = connection;
		connection = null;
		if (open != null)
		{
			try
			{
				open.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public boolean drawsOnCanvas()
	{
		return false;
	}
}
