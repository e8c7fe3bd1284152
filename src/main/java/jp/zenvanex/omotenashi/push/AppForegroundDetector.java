/*
 * Decides whether this app is in the foreground by scanning the process list that ActivityManager
 * reports.
 */
package jp.zenvanex.omotenashi.push;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

final class AppForegroundDetector {
    private AppForegroundDetector() {
    }

    /**
     * Whether this app's process is the one the user sees.
     */
    static boolean isAppForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service or a null process list counts as background.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // A match needs foreground importance and a process name exactly equal to the package
            // name, so a process whose name adds a suffix never matches.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}
