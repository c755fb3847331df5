// Stand-in for Flutter's BinaryMessenger: messages between named channels. Unlike Flutter's, it
// carries objects as they are, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message, BinaryReply callback);

    /** A null handler stops the channel's messages. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        /** A null reply means nobody handled the message. */
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }
}
