// Not part of Flutter: the engine's side of the stand-in. One messenger carries messages between
// named channels in this process, so that the example and tests can play the engine and Dart.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InProcessMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

    /** Delivers on the caller's thread; with no handler on the channel the reply is null. */
    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null)
            callback.reply(null);
        else
            handler.onMessage(message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null)
            handlers.remove(channel);
        else
            handlers.put(channel, handler);
    }
}
