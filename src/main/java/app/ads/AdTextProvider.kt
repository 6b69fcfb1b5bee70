/*
 * Supplies text for the e_2 overrides. On a cold start every method returns an empty string;
 * otherwise each reads the string PremiumHelper.C.a().N().j returns for its own b_2 key.
 */
package app.ads

import H5.b_2
import com.telriro.ads.e_2
import com.telriro.premiumhelper.PremiumHelper

class AdTextProvider : e_2() {

    override fun f(forColdStart: Boolean): String = if (forColdStart) "" else
        PremiumHelper.C.a().N().j(b_2.p)

    override fun c(forColdStart: Boolean): String = if (forColdStart) "" else
        PremiumHelper.C.a().N().j(b_2.o)

    override fun d(forColdStart: Boolean): String = if (forColdStart) "" else
        PremiumHelper.C.a().N().j(b_2.s)

    override fun e(forColdStart: Boolean): String = if (forColdStart) "" else
        PremiumHelper.C.a().N().j(b_2.t)

    override fun h(forColdStart: Boolean): String = if (forColdStart) "" else
        PremiumHelper.C.a().N().j(b_2.q)

    override fun i(forColdStart: Boolean): String = if (forColdStart) "" else
        PremiumHelper.C.a().N().j(b_2.r)

    /**
     * g takes no key of its own and returns exactly what c returns.
     */
    override fun g(forColdStart: Boolean): String = c(forColdStart)

    companion object
}
