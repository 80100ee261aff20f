/* Stand-in: Flutter's MethodCall under the short name the release build gave it. */
package f1;

public class m_2 extends io.flutter.plugin.common.MethodCall {
    public final String a;

    public m_2(String method, Object arguments) {
        super(method, arguments);
        this.a = method;
    }

    public <T> T a(String key) {
        return argument(key);
    }
}
