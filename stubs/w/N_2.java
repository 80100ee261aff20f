/*
 * Stand-in for AndroidX core's WindowInsetsControllerCompat below API 30: sets light status and
 * navigation bar icons through the decor view's system UI visibility flags.
 */
package w;

import android.view.View;
import android.view.Window;

@SuppressWarnings("deprecation")
public class N_2 extends w0.a_2 {
    private final View decor;

    public N_2(Window window) {
        this.decor = window.getDecorView();
    }

    @Override
    public void p(boolean light) {
        set(light, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Override
    public void q(boolean light) {
        set(light, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private void set(boolean light, int flag) {
        final int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | flag : flags & ~flag);
    }
}
