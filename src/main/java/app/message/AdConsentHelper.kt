package app.message

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceManager
import callback.AuthCallback
import com.ixdevex.notificationhistorylog.R
import r3.PremiumUtils

/**
 * The app lock: screens opened from a notification or the widget ask for the device's own
 * authentication (its PIN, pattern, password or biometrics) while the lock is on, unless the last
 * unlock is more recent than the chosen re-lock timeout.
 */
class AdConsentHelper {

    /** Asks for the device authentication; [requestCode] tells the requests apart. */
    fun requestAuth(activity: Activity, context: Context, requestCode: Int, callback: AuthCallback) {
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        @Suppress("DEPRECATION")
        val intent = keyguard.createConfirmDeviceCredentialIntent(
            context.getString(R.string.title_app_lock), null
        )
        if (intent == null || activity !is ComponentActivity) {
            callback.onResult(false)
            return
        }
        var launcher: androidx.activity.result.ActivityResultLauncher<android.content.Intent>? = null
        launcher = activity.activityResultRegistry.register(
            "app_lock_$requestCode", ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher?.unregister()
            val success = result.resultCode == Activity.RESULT_OK
            if (success) saveLastUnlockTime(context, System.currentTimeMillis())
            callback.onResult(success)
        }
        launcher.launch(intent)
    }

    fun show(activity: Activity, context: Context, requestCode: Int, callback: AuthCallback) {
        requestAuth(activity, context, requestCode, callback)
    }

    /** Shows the rate dialog; the callback hears whether it was shown. */
    fun showReview(activity: Activity, context: Context, requestCode: Int, callback: AuthCallback) {
        PremiumUtils.showRateDialog(activity)
        callback.onResult(true)
    }

    companion object {
        private const val KEY_ENABLED = "app_lock_enabled"
        private const val KEY_TIMEOUT = "app_lock_timeout"
        private const val KEY_LAST_UNLOCK = "app_lock_last_unlock"
        private const val KEY_REVIEW_SHOWN = "in_app_review_last_shown"
        private const val REVIEW_INTERVAL = 7L * 24 * 60 * 60 * 1000

        private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

        fun isLockEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

        fun setLockEnabled(context: Context, enabled: Boolean) {
            // Turning the lock on counts as an unlock, so the screen in use is not locked at once
            prefs(context).edit().putBoolean(KEY_ENABLED, enabled)
                .putLong(KEY_LAST_UNLOCK, System.currentTimeMillis()).apply()
        }

        fun getLockTimeout(context: Context): Long = prefs(context).getLong(KEY_TIMEOUT, 0L)

        fun setLockTimeout(context: Context, timeout: Long) {
            prefs(context).edit().putLong(KEY_TIMEOUT, timeout).apply()
        }

        private fun saveLastUnlockTime(context: Context, time: Long) {
            prefs(context).edit().putLong(KEY_LAST_UNLOCK, time).apply()
        }

        /** Whether the device has a screen lock to authenticate with; tells the user if not. */
        fun canEnable(context: Context, activity: Activity, showMessage: Boolean): Boolean {
            val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            val secure = keyguard.isDeviceSecure
            if (!secure && showMessage) {
                Toast.makeText(activity, R.string.app_lock_no_screen_lock, Toast.LENGTH_LONG).show()
            }
            return secure
        }

        /** True while the lock is on and the last unlock is older than the re-lock timeout. */
        fun shouldShow(context: Context, activity: Activity): Boolean {
            if (!isLockEnabled(context) || !canEnable(context, activity, false)) return false
            val lastUnlock = prefs(context).getLong(KEY_LAST_UNLOCK, 0L)
            return System.currentTimeMillis() - lastUnlock >= getLockTimeout(context)
        }

        fun shouldShowReview(context: Context, activity: Activity): Boolean =
            System.currentTimeMillis() - prefs(context).getLong(KEY_REVIEW_SHOWN, 0L) >= REVIEW_INTERVAL

        fun saveLastShownTime(context: Context, time: Long) {
            prefs(context).edit().putLong(KEY_REVIEW_SHOWN, time).apply()
        }
    }
}
