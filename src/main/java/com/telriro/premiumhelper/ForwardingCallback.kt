/*
 * Relays each ad lifecycle event from BaseAdCallback to an optional AdEventListener, and silently
 * drops events when no listener was given.
 */
package com.telriro.premiumhelper

import com.telriro.ads.AdError
import com.telriro.ads.AdEventListener
import com.telriro.ads.AdLoadFailure
import com.telriro.ads.BaseAdCallback
import com.telriro.premiumhelper.util.Stopwatch

/**
 * Forwards ad callback events to an optional listener.
 */
class ForwardingCallback(
    isEnabled: Boolean,
    stopwatch: Stopwatch,
    private val delegate: AdEventListener?,
    timeout: Long
) : BaseAdCallback(isEnabled, stopwatch, timeout) {

    public override fun onStarted() {
        delegate?.onStarted()
    }

    public override fun onFinished() {
        delegate?.onFinished()
    }

    public override fun onFailed(error: AdLoadFailure) {
        // The failure is rebuilt as an AdError with the fixed code -1 and the fixed third value
        // "undefined", so only its message reaches the listener.
        delegate?.onFailed(AdError(-1, error.errorMessage(), "undefined"))
    }

    public override fun onSkipped() {
        delegate?.onSkipped()
    }

    public override fun onCompleted() {
        delegate?.onCompleted()
    }
}
