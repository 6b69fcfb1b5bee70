/*
 * Shows a screen for turning an app lock on or off and choosing its timeout, and stores both
 * choices through AdConsentHelper. onCreate inflates the binding and then calls init, which fills
 * the lateinit fields that every setup step reads. Each control is first set from the stored value
 * and only then given its listener, so opening the screen writes nothing and asks for no auth.
 * Turning the switch on first goes through an auth request, while turning it off is saved at once.
 */
package com.ixdevex.notificationhistorylog.views.activity

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.MenuItem
import app.base.LocalizedActivity
import app.message.AdConsentHelper
import callback.AuthCallback
import com.ixdevex.notificationhistorylog.R
import com.ixdevex.notificationhistorylog.utils.CommonUtils
import databinding.AppLockBinding
import java.util.concurrent.TimeUnit
import r3.PremiumUtils

class AppLockActivity : LocalizedActivity() {

    /**
     * These are set only in init, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: Activity
    private lateinit var mContext: Context
    private lateinit var mResources: Resources
    private lateinit var binding: AppLockBinding

    private fun updateActionBarTitle() {
        supportActionBar?.title = mResources.getString(R.string.title_app_lock)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun init() {
        mActivity = this
        mContext = applicationContext
        mResources = resources

        updateActionBarTitle()
        setupLockSwitch()
        setupTimeoutOptions()
    }

    private fun setupTimeoutOptions() {
        // restore current selection
        val current = AdConsentHelper.getLockTimeout(mContext)
        // If the stored value matches none of these seven millisecond values, no button is
        // checked. Because the listener is attached only afterwards, this restore does not write
        // the value back.
        when (current) {
            0L -> binding.timeoutGroup.check(R.id.timeoutImmediately)
            // For example, a stored 30000 matches here, since 30 seconds becomes 30000 ms.
            TimeUnit.SECONDS.toMillis(30) -> binding.timeoutGroup.check(R.id.timeout30s)
            TimeUnit.MINUTES.toMillis(1) -> binding.timeoutGroup.check(R.id.timeout1m)
            TimeUnit.MINUTES.toMillis(5) -> binding.timeoutGroup.check(R.id.timeout5m)
            TimeUnit.MINUTES.toMillis(15) -> binding.timeoutGroup.check(R.id.timeout15m)
            TimeUnit.MINUTES.toMillis(30) -> binding.timeoutGroup.check(R.id.timeout30m)
            TimeUnit.HOURS.toMillis(1) -> binding.timeoutGroup.check(R.id.timeout1h)
        }

        // Each choice stores its length in milliseconds, so 5 minutes is saved as 300000.
        binding.timeoutGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.timeoutImmediately -> AdConsentHelper.setLockTimeout(mContext, 0)
                R.id.timeout30s -> AdConsentHelper.setLockTimeout(
                    mContext,
                    TimeUnit.SECONDS.toMillis(30)
                )

                R.id.timeout1m -> AdConsentHelper.setLockTimeout(
                    mContext,
                    TimeUnit.MINUTES.toMillis(1)
                )

                R.id.timeout5m -> AdConsentHelper.setLockTimeout(
                    mContext,
                    TimeUnit.MINUTES.toMillis(5)
                )

                R.id.timeout15m -> AdConsentHelper.setLockTimeout(
                    mContext,
                    TimeUnit.MINUTES.toMillis(15)
                )

                R.id.timeout30m -> AdConsentHelper.setLockTimeout(
                    mContext,
                    TimeUnit.MINUTES.toMillis(30)
                )

                R.id.timeout1h -> AdConsentHelper.setLockTimeout(
                    mContext,
                    TimeUnit.HOURS.toMillis(1)
                )
            }
        }
    }

    /**
     * The switch starts on only if the lock is stored as enabled and canEnable, called with false,
     * also allows it.
     */
    private fun setupLockSwitch() {
        // Initialize switch state
        binding.lockSwitch.isChecked = AdConsentHelper.isLockEnabled(mContext) && AdConsentHelper
            .canEnable(
                mContext,
                mActivity,
                false
            )

        // Toggle listener
        binding.lockSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // request auth each time before enabling
                if (AdConsentHelper.canEnable(mContext, mActivity, true)) {
                    // The switch already shows on while the auth runs, and the callback result
                    // decides what is stored. On failure, setting isChecked to false fires this
                    // listener again, which then takes the off branch and stores false a second
                    // time.
                    AdConsentHelper().requestAuth(mActivity, mContext, 1, object : AuthCallback {
                        override fun onResult(success: Boolean) {
                            if (success) {
                                AdConsentHelper.setLockEnabled(mContext, true)
                                binding.lockSwitch.isChecked = true
                            } else {
                                AdConsentHelper.setLockEnabled(mContext, false)
                                binding.lockSwitch.isChecked = false
                            }
                        }
                    })
                } else {
                    // cannot enable; keep the lock off
                    binding.lockSwitch.isChecked = false
                    // Unchecking the switch above has already fired the off branch, so false is
                    // written twice here.
                    AdConsentHelper.setLockEnabled(mContext, false)
                }
            } else {
                // isChecked is always false in this branch, so the lock is stored as disabled.
                AdConsentHelper.setLockEnabled(mContext, isChecked)
            }
        }

        // Tapping the row forwards the click to the switch
        binding.lockRow.setOnClickListener { binding.lockSwitch.performClick() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CommonUtils.applyNightMode(this)

        binding = AppLockBinding.inflate(layoutInflater)
        setContentView(binding.root)

        PremiumUtils.showInterstitialAd2(this@AppLockActivity)

        // init runs after setContentView because its setup steps use binding.
        init()
    }

    /**
     * Returns true for every item, so each one counts as handled even though only home closes the
     * screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            closeActivity()
        }
        return true
    }
}
