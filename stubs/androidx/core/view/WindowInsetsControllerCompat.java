/*
 * Stand-in for AndroidX core's WindowInsetsControllerCompat: its implementations below API 30
 * (Impl20, through the decor view's system UI visibility flags) and from API 30 (Impl30, through
 * the window's WindowInsetsController) set light status and navigation bar icons.
 */
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    private WindowInsetsControllerCompat() {}

    public abstract static class Impl {
        public abstract void setAppearanceLightNavigationBars(boolean light);

        public abstract void setAppearanceLightStatusBars(boolean light);
    }

    /**
     * In AndroidX, Impl20 leaves both appearances alone and its API 23 and 26 subclasses set the
     * light status and navigation flags, but this stub sets both flags from Impl20 itself.
     */
    @SuppressWarnings("deprecation")
    public static class Impl20 extends Impl {
        private final View decor;

        public Impl20(Window window) {
            this.decor = window.getDecorView();
        }

        @Override
        public void setAppearanceLightNavigationBars(boolean light) {
            set(light, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        @Override
        public void setAppearanceLightStatusBars(boolean light) {
            set(light, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        private void set(boolean light, int flag) {
            final int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(light ? flags | flag : flags & ~flag);
        }
    }

    public static class Impl30 extends Impl {
        private final WindowInsetsController controller;

        public Impl30(Window window) {
            this.controller = window.getInsetsController();
        }

        @Override
        public void setAppearanceLightNavigationBars(boolean light) {
            set(light, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }

        @Override
        public void setAppearanceLightStatusBars(boolean light) {
            set(light, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }

        private void set(boolean light, int appearance) {
            controller.setSystemBarsAppearance(light ? appearance : 0, appearance);
        }
    }
}
