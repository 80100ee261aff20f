package Y;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** The API 30 call the release build outlined: this process's latest exit record. */
public final class a_2 {
    private a_2() {}

    public static List<ApplicationExitInfo> q(ActivityManager activityManager) {
        return activityManager.getHistoricalProcessExitReasons(null, 0, 1);
    }
}
