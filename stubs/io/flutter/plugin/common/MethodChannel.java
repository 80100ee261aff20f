/* Stand-in for Flutter's MethodChannel: a named channel on the one messenger. */
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** The app's handlers may throw checked exceptions; a throw answers an error, as Flutter does. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result) throws Exception;
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** A call to Dart; the stand-in's Dart side keeps it and answers nothing. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.toDart(name, method, arguments);
    }
}
