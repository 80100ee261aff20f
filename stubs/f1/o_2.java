/* Stand-in: Flutter's MethodChannel.Result under the short name the release build gave it. */
package f1;

public interface o_2 extends io.flutter.plugin.common.MethodChannel.Result {
    default void a(String code, String message, Object details) {
        error(code, message, details);
    }

    default void b(Object value) {
        success(value);
    }

    default void c() {
        notImplemented();
    }
}
