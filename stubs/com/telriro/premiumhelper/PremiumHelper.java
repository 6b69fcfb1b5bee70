/*
 * Stand-in for the premium helper library (billing, ads, rate, consent), which no registry serves:
 * its entry point, set up once by r3.PremiumUtils.setupPremiumHelper through k0(...) and read back
 * with P(). This build sells nothing and loads no ads: the user is never premium, whatever the app
 * calls, unless a test says otherwise through setPremiumForTests(boolean). The static fields below
 * record what the app asked for, so tests can check it.
 */
package com.telriro.premiumhelper;

import android.app.Application;

import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;
import com.telriro.premiumhelper.util.p_2;

import ads.NativeAdBinder;

public class PremiumHelper {

    /**
     * The source of the last premium screen opened through b_2: the source given to b_2.i, or
     * "purchase" for b_2.p, "dialog" for b_2.l and "fragment" for b_2.m. Null until one is opened.
     */
    public static String lastPremiumScreenSource;

    /** How many premium screens b_2.p, b_2.i, b_2.l and b_2.m have opened. */
    public static int premiumScreenCount;

    /** How many rate dialogs b_2.c_2.a has opened. */
    public static int rateDialogCount;

    /** How many interstitial ads b_2.a_2.a and b_2.a_2.b were asked for (none is ever shown). */
    public static int interstitialRequestCount;

    private static PremiumHelper instance;
    private static boolean premiumForTests;

    private final Application application;
    private final PremiumHelperConfiguration configuration;

    private PremiumHelper(Application application, PremiumHelperConfiguration configuration) {
        this.application = application;
        this.configuration = configuration;
    }

    /**
     * Sets up the instance that P() returns. A later call replaces it.
     */
    public static void k0(Application application, PremiumHelperConfiguration configuration) {
        instance = new PremiumHelper(application, configuration);
    }

    /**
     * The instance set up by k0.
     *
     * @throws IllegalStateException when k0 has not been called yet
     */
    public static PremiumHelper P() {
        if (instance == null) {
            throw new IllegalStateException("PremiumHelper.k0(...) has not been called");
        }
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public PremiumHelperConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Takes two product ids with their display prices. Nothing is sold in this build, so they are
     * not used.
     */
    public void D(String firstProductId, String firstPrice, String secondProductId, String secondPrice) {
    }

    /**
     * Asks for a native ad laid out by the given binder. No ad is ever loaded: the request hands
     * its callback a failed result.
     */
    public NativeAdRequest q0(NativeAdBinder binder) {
        return new NativeAdRequest();
    }

    /**
     * For tests only (the app never calls it): the answer of b_2.e() and b_2.g(activity).
     */
    public static void setPremiumForTests(boolean premium) {
        premiumForTests = premium;
    }

    /**
     * For tests only: back to unpaid, and the recorded calls cleared. The instance set up by k0 is
     * kept.
     */
    public static void resetForTests() {
        premiumForTests = false;
        lastPremiumScreenSource = null;
        premiumScreenCount = 0;
        rateDialogCount = 0;
        interstitialRequestCount = 0;
    }

    static boolean isPremium() {
        return premiumForTests;
    }

    /**
     * A native ad request; e(...) delivers its result at once, on the calling thread.
     */
    public static class NativeAdRequest {

        private NativeAdRequest() {
        }

        /**
         * Calls back once with a failed result (never a p_2.c_2) and a null error.
         */
        public void e(NativeAdCallback callback) {
            try {
                callback.onResult(new p_2.Failure(new IllegalStateException("No ads in this build")), null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Receives the result of a native ad request.
     */
    public interface NativeAdCallback {
        void onResult(p_2 result, Throwable error) throws Exception;
    }
}
