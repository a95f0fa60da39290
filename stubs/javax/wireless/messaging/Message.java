/*
 * Stand-in: the part of the Wireless Messaging API (JSR 120, javax.wireless.messaging) that the game
 * calls. MicroEmulator serves no WMA, so the game compiles against this and the SMS host in
 * org.microemu.cldc.sms stands in for the network.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
