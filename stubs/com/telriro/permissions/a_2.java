/*
 * Stand-in for the permission check of the premium helper library's permissions module (served by
 * no registry), as r3.PremiumUtils.hasPermission calls it: a real check through ContextCompat.
 */
package com.telriro.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class a_2 {

    private a_2() {
    }

    /** Whether the permission is granted to this app. */
    public static boolean d(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
