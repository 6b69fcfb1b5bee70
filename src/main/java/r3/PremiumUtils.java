/*
 * Static wrappers that let the app configure and call a premium, rating, ads and permissions
 * helper library. setupPremiumHelper builds a configuration from string resources, the home and
 * intro activities, a rating dialog and an ad configuration. It passes that configuration with the
 * application to PremiumHelper.k0 and then fetches the instance through PremiumHelper.P. Every
 * other method forwards to a single library call; the two interstitial methods first check the
 * same condition that isPremium returns.
 */
package r3;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.views.activity.HomeActivity;
import com.ixdevex.notificationhistorylog.views.activity.IntroSliderActivity;
import com.telriro.ads.config.AdManagerConfiguration;
import com.telriro.premiumhelper.PremiumHelper;
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;

public class PremiumUtils {

    /**
     * Builds the rating dialog settings for the configuration below; its title and message use the
     * same review strings that showRateDialog passes.
     */
    private static com.telriro.premiumhelper.ui.rate.d_2 buildRateDialog(Context context) {
        return new com.telriro.premiumhelper.ui.rate.d_2.a_2()
                .d(H5.b_2.f_2.STARS)
                .b(com.telriro.premiumhelper.ui.rate.e_2.b_2.VALIDATE_INTENT)
                .c(new com.telriro.premiumhelper.ui.rate.d_2.b_2.a_2()
                        .b(2131100407)
                        .a())
                .e(3)
                .f(context.getString(R.string.review_store_title))
                .g(context.getString(R.string.review_store_message))
                .a();
    }

    /**
     * The exit banner and exit native slots reuse the regular banner and native ids rather than
     * separate ones.
     */
    private static AdManagerConfiguration buildAdConfig(Context context) {
        return new AdManagerConfiguration.Builder()
                .bannerAd(context.getString(R.string.admob_banner_id))
                .interstitialAd(context.getString(R.string.admob_interstitial_id))
                .rewardedAd(context.getString(R.string.admob_rewarded_id))
                .nativeAd(context.getString(R.string.admob_native_id))
                .exitBannerAd(context.getString(R.string.admob_banner_id))
                .exitNativeAd(context.getString(R.string.admob_native_id))
                .build();
    }

    public static void setupPremiumHelper(Application application) {
        // The chained builder calls end in e(), which yields the configuration; the rating dialog
        // and ad settings are built fresh from the application on every call.
        PremiumHelperConfiguration premiumConfig = new PremiumHelperConfiguration.a_2(false)
                .h(HomeActivity.class)
                .u(2131558449)
                .l(2131558444)
                .k(2131558445)
                .f(application.getString(R.string.help_center_feedback_label))
                .j(buildRateDialog(application))
                .a(buildAdConfig(application))
                .q(20)
                .n(120)
                .t(true)
                .w(false)
                .v(application.getString(R.string.privacy_policy))
                .i(application.getString(R.string.licence))
                .g(IntroSliderActivity.class)
                .e();

        // The configuration is handed over first, and the instance used on the next line is
        // fetched only afterwards.
        PremiumHelper.k0(application, premiumConfig);
        PremiumHelper premiumHelper = PremiumHelper.P();
        // The same four literal strings are passed on every setup call.
        premiumHelper.D("test_premium_v1_trial_7d_yearly", "$123", "test_premium_v1_trial_7d", "$456");
        com.telriro.premiumhelper.b_2.b_3.a("asfds", "12");
    }

    /**
     * The same check that both interstitial methods negate before showing anything.
     */
    public static boolean isPremium() {
        return com.telriro.premiumhelper.b_2.e();
    }

    public static boolean isPremiumFor(Activity activity) {
        return com.telriro.premiumhelper.b_2.g(activity);
    }

    public static void showPurchaseScreen(Activity activity) {
        com.telriro.premiumhelper.b_2.p(activity);
    }

    public static void enableDebugPremium() {
        com.telriro.premiumhelper.b_2.h(true);
    }

    public static void refreshPremiumStatus() {
        com.telriro.premiumhelper.b_2.f();
    }

    /**
     * Passes the same review title and message strings that buildRateDialog uses, read from the
     * activity's resources.
     */
    public static void showRateDialog(Activity activity) {
        com.telriro.premiumhelper.b_2.c_2.a(activity, activity.getString(R.string.review_store_title), activity.getString(R.string.review_store_message));
    }

    /**
     * Logs the calling activity's simple class name through Timber, then skips the library call
     * whenever the premium check is true.
     */
    public static void showInterstitialAd2(Activity activity) {
        //Respect premium status and show interstitial ad
        timber.log.Timber.d("InterstitialAd: showInterstitialAd(): Activity=%s",
                activity.getClass().getSimpleName());
        if (!com.telriro.premiumhelper.b_2.e()) {
            com.telriro.premiumhelper.b_2.a_2.a(activity, null);
        }
    }

    /**
     * Uses the same log-then-guard steps as showInterstitialAd2 and differs only in the library
     * call made after the guard.
     */
    public static void showInterstitialAdOnNextActivity2(Activity activity) {
        //Respect premium status
        timber.log.Timber.d("InterstitialAd: showInterstitialAdOnNextActivity(): Activity=%s"
                , activity.getClass().getSimpleName());
        if (!com.telriro.premiumhelper.b_2.e()) {
            com.telriro.premiumhelper.b_2.a_2.b(activity);
        }
    }

    public static void showPremiumDialog(Activity activity) {
        com.telriro.premiumhelper.b_2.l(activity);
    }

    public static void showPremiumFragment(FragmentManager fragmentManager) {
        com.telriro.premiumhelper.b_2.m(fragmentManager);
    }

    public static void openPremiumActivity(Activity activity, String source) {
        com.telriro.premiumhelper.b_2.i(activity, source);
    }

    /**
     * The permission check is delegated to a library call instead of being done here.
     */
    public static boolean hasPermission(Context context, String permission) {
        return com.telriro.permissions.a_2.d(context, permission);
    }

}
