/*
 * Stand-in for the SMS host of the charge (payment) window: MicroEmulator opens "sms://" addresses
 * with this class. There is no SMS network here, so every order is refused: the charge never goes
 * through and the game stays unpaid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public void setPayloadText(String payload) {
                text = payload;
            }

            public String getPayloadText() {
                return text;
            }

            public String getAddress() {
                return address;
            }
        };
    }

    public void send(Message message) throws IOException {
        throw new IOException("no SMS service: the order to " + address + " is not sent");
    }

    public void close() {
    }
}
