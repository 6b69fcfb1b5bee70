/*
 * Builds a "#"-separated list of installed package names that have no launch intent, leaving out
 * three hard-coded packages. Two of them are logged through CommonUtils.logEvent before being
 * skipped, and the third is dropped without logging.
 */
package r3;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.util.List;

public class NonLaunchableApps {

    public static String listNonLaunchablePackages(PackageManager pm) {
        StringBuilder packages = new StringBuilder();
        @SuppressLint("QueryPermissionsNeeded") List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : installedApplications) {
            // A failure for one package is printed and skipped, so the rest of the list is still
            // built.
            try {
                Intent launchIntent = pm.getLaunchIntentForPackage(appInfo.packageName);
                if (launchIntent == null) {
                    if (!appInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
                        if (appInfo.packageName.equalsIgnoreCase("com.whatsApp")
                                || appInfo.packageName.equalsIgnoreCase("com.whatsapp.w4b")) {
                            CommonUtils.logEvent("Splash Screen", "System Apps", "Ignored: " + appInfo.packageName);
                            continue;
                        }
                        // Each name gets a trailing "#", so two matches give "a.b#c.d#", and no
                        // matches give an empty string.
                        packages.append(appInfo.packageName).append("#");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return packages.toString();
    }
}
