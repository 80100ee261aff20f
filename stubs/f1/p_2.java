/* Stand-in: Flutter's MethodChannel under the short name the release build gave it. */
package f1;

public class p_2 extends io.flutter.plugin.common.MethodChannel {
    public p_2(e_2 messenger, String name) {
        super(messenger, name);
    }

    public void b(n_2 handler) {
        setMethodCallHandler(handler);
    }

    public void a(String method, Object arguments, o_2 callback) {
        invokeMethod(method, arguments, callback);
    }
}
