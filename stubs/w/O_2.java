/*
 * Stand-in for AndroidX core's WindowInsetsControllerCompat from API 30: sets light status and
 * navigation bar icons through the window's WindowInsetsController.
 */
package w;

import android.view.Window;
import android.view.WindowInsetsController;

public class O_2 extends w0.a_2 {
    private final WindowInsetsController controller;

    public O_2(Window window) {
        this.controller = window.getInsetsController();
    }

    @Override
    public void p(boolean light) {
        set(light, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    @Override
    public void q(boolean light) {
        set(light, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    private void set(boolean light, int appearance) {
        controller.setSystemBarsAppearance(light ? appearance : 0, appearance);
    }
}
