/*
 * Turns a package name into a display label. One fixed package name maps to a string resource, an
 * installed package gets its label from the PackageManager, and a package that cannot be found
 * yields the removed-app string.
 */
package app.message;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixdevex.notificationhistorylog.R;

public class AppLabelResolver {
    private PackageManager packageManager;
    private Context context;

    public AppLabelResolver(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    public String getAppLabel(String packageName) {
        // equals is called on packageName, so a null argument throws NullPointerException here.
        if(packageName.equals("com.ixdevex.nhl.ussd.messages")) {
            return context.getResources().getString(R.string.ussd_messages_plugin);
        }

        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getResources().getString(R.string.removed_app);
        }
    }
}
