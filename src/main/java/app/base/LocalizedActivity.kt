/*
 * Base activity that applies the app's chosen language to its configuration and resources.
 * onCreate reads the incoming_source extra and, for notification or widget launches, runs a check
 * that can close the screen.
 */
package app.base

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import app.message.AdConsentHelper
import app.message.LanguageHelper
import com.ixdevex.notificationhistorylog.utils.CommonUtils
import com.ixdevex.notificationhistorylog.views.activity.BaseFinishOnBackActivity
import java.util.Locale

abstract class LocalizedActivity : BaseFinishOnBackActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val incomingSource = intent.getStringExtra("incoming_source")
        println("Incoming source: $incomingSource")
        // Only launches from a notification or the widget go through the app lock; any other
        // source, or none, skips it.
        when (incomingSource) {
            "incoming_source_notification", "incoming_source_widget" -> {
                checkLockOrFinish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    fun checkLockOrFinish() {
        if (
            AdConsentHelper.shouldShow(applicationContext, this)
        ) {
            AdConsentHelper().show(
                this,
                applicationContext,
                2,
            ) { unlocked ->
                // Close the screen when the check is not passed
                if (!unlocked) finish()
            }
        }
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (overrideConfiguration != null) {
            val uiMode = overrideConfiguration.uiMode
            // setTo overwrites every field, so uiMode is saved first and written back to keep the
            // requested mode.
            overrideConfiguration.setTo(resources.configuration)
            overrideConfiguration.uiMode = uiMode
        }
        // If overrideConfiguration is null, the !! throws inside the try, the exception is
        // swallowed, and super receives null.
        try {
            overrideConfiguration!!.setLocale(
                Locale(CommonUtils.getAppLanguage(applicationContext)),
            )
        } catch (e: Exception) {
        }

        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun getApplicationContext(): Context {
        return LanguageHelper.onAttach(super.getBaseContext())
    }

    /**
     * Every resource lookup goes through applicationContext, which wraps the base context with
     * LanguageHelper.onAttach on each call.
     */
    override fun getResources(): Resources {
        return applicationContext.getResources()
    }

    override fun attachBaseContext(base: Context?) {
        LanguageHelper.onAttach(base!!)
        super.attachBaseContext(base)
    }
}
