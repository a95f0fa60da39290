/*
 * Stand-in: the part of the Wireless Messaging API (JSR 120) that the game calls; see Message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
