// Stand-in: MicroEmulator 2.0.4 has no WMA, and no registry serves one. MicroEmulator opens a
// "sms://..." address with the class org.microemu.cldc.sms.Connection (ConnectorImpl looks up
// org.microemu.cldc.<protocol>.Connection), so this class is the phone's SMS service in the
// emulator: it sends nothing, it records each message sent in the list sent and prints it.
// It is kept out of game.jar and packed into target/game-stubs.jar for the emulator's class path.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	// Every message sent, oldest first, as {address, text}.
	public static final Vector sent = new Vector();

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type)
	{
		return new Text();
	}

	public void send(Message msg) throws IOException
	{
		if (address == null)
		{
			throw new IOException("connection closed");
		}
		String text = ((Text)msg).text;
		sent.addElement(new String[] { address, text });
		System.out.println("SMS to " + address + ": " + text);
	}

	public void close()
	{
		address = null;
	}

	static class Text implements TextMessage
	{
		String text;

		public void setPayloadText(String data)
		{
			text = data;
		}
	}
}
