/*
 * Implements v_2 and holds a wrapped RewardedAd slot that starts as null, plus a value that f_2.b
 * builds from it.
 */
package app.ads

import Z6.H_2
import Z6.f_2
import N5.d_2
import com.google.android.gms.ads.rewarded.RewardedAd
import com.telriro.ads.v_2
import com.telriro.premiumhelper.util.p_2

class RewardedAdLoader : v_2 {

    private val rewardedAdState = H_2.a<p_2<RewardedAd>?>(null)
    private val rewardedAdFlow = f_2.b(rewardedAdState)
    private val log by d_2("PremiumHelper")
}
