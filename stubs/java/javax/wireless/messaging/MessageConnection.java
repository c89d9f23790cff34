// Stand-in for the WMA (JSR-120) interface of the same name, which no Maven Central artifact
// serves. It declares only what com.cyreria.gamestore.smssender.SmsSenderScreen uses; the phone
// supplies the real API.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	public static final String TEXT_MESSAGE = "text";

	public Message newMessage(String type);

	public void send(Message msg) throws IOException;
}
