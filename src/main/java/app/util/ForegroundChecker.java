/*
 * Answers whether a package is on screen by scanning the running app processes for one of
 * foreground importance whose package list holds that name. The app check passes its own package,
 * and the home check passes the package of the activity resolved for the home intent. The keyguard
 * check asks the keyguard service directly.
 */
package app.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/** Whether this app, or the home screen, is what the user sees now. */
public final class ForegroundChecker {

    private ForegroundChecker() {
    }

    public static boolean isAppInForeground(Context context) {
        return isForeground(context, context.getPackageName());
    }

    public static boolean isHomeInForeground(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, 0);
        // When no activity resolves for the home intent, the answer is false and no processes are
        // scanned.
        return info != null && info.activityInfo != null
                && isForeground(context, info.activityInfo.packageName);
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    private static boolean isForeground(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only foreground importance counts, and one process can carry several packages, so
            // each name in its list is compared.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.pkgList != null) {
                for (String name : process.pkgList) {
                    if (name.equals(packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
