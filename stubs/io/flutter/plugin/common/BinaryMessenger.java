/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine is not here). One messenger carries
 * every channel of the app, Java and Kotlin alike. It plays the engine's part between the app and
 * a Dart side: send() calls a channel method as Dart would, and every call the app makes to Dart
 * is kept in sentToDart. Messages travel as Java objects instead of being encoded.
 */
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
    /** The answer to a message. */
    public interface BinaryReply {
        void reply(Object reply);
    }

    /** A call the app made to Dart. */
    public static final class ToDart {
        public final String channel;
        public final String method;
        public final Object arguments;

        ToDart(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public final List<ToDart> sentToDart = new CopyOnWriteArrayList<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void toDart(String channel, String method, Object arguments) {
        sentToDart.add(new ToDart(channel, method, arguments));
    }

    /**
     * Calls a channel method as Dart does. A channel without a handler answers not implemented, and
     * a handler that throws answers an error, as Flutter does.
     */
    public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        final MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        final MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                reply.success(value);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.error(code, message, details);
            }

            @Override
            public void notImplemented() {
                reply.notImplemented();
            }
        };
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }
}
