/*
 * Stand-in: Flutter's MethodCallHandler under the short name the release build gave it. Its
 * handlers may throw; a throw answers an error, as Flutter does.
 */
package f1;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public interface n_2 extends MethodChannel.MethodCallHandler {
    void i(m_2 call, e1.i_2 result) throws Exception;

    @Override
    default void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            i((m_2) call, (e1.i_2) result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }
}
