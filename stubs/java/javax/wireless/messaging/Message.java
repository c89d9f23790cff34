// Stand-in for the WMA (JSR-120) interface of the same name, which no Maven Central artifact
// serves. It declares only what com.cyreria.gamestore.smssender.SmsSenderScreen uses; the phone
// supplies the real API.
package javax.wireless.messaging;

public interface Message
{
}
