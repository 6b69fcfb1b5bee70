/*
 * Stand-in for the static facade of the premium helper library (billing, ads, rate, consent), which
 * no registry serves, as r3.PremiumUtils calls it. The user is unpaid: e() and g(activity) answer
 * false (only PremiumHelper.setPremiumForTests changes that) and the debug switch h(true) changes
 * nothing. The premium screens (p, i, l, m) are a plain dialog saying premium is not available in
 * this build, the rate dialog is a plain dialog too, and ads load nothing and show nothing. Each
 * call is recorded in PremiumHelper's static fields.
 */
package com.telriro.premiumhelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public final class b_2 {

    private static final String UNAVAILABLE_TITLE = "Premium";
    private static final String UNAVAILABLE_MESSAGE = "Premium is not available in this build";

    private b_2() {
    }

    /** Whether the user is premium: false unless a test set it. */
    public static boolean e() {
        return PremiumHelper.isPremium();
    }

    /** Same answer as e(). */
    public static boolean g(Activity activity) {
        return PremiumHelper.isPremium();
    }

    /** The debug-premium switch: changes nothing in this build. */
    public static void h(boolean debugPremium) {
    }

    /** Refreshes the premium status: there are no purchases to read, so nothing changes. */
    public static void f() {
    }

    /** Opens the purchase screen. */
    public static void p(Activity activity) {
        showUnavailable(activity, "purchase");
    }

    /** Opens the premium screen, recording the source it was opened from. */
    public static void i(Activity activity, String source) {
        showUnavailable(activity, source);
    }

    /** Opens the premium dialog. */
    public static void l(Activity activity) {
        showUnavailable(activity, "dialog");
    }

    /** Shows the premium screen as a dialog fragment in the given manager. */
    public static void m(FragmentManager fragmentManager) {
        record("fragment");
        new UnavailableDialogFragment().show(fragmentManager, UnavailableDialogFragment.TAG);
    }

    private static void showUnavailable(Activity activity, String source) {
        record(source);
        buildUnavailableDialog(activity).show();
    }

    private static void record(String source) {
        PremiumHelper.lastPremiumScreenSource = source;
        PremiumHelper.premiumScreenCount++;
    }

    private static AlertDialog buildUnavailableDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(UNAVAILABLE_TITLE)
                .setMessage(UNAVAILABLE_MESSAGE)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * The premium screen shown by m(...).
     */
    public static class UnavailableDialogFragment extends DialogFragment {

        static final String TAG = "premium_unavailable";

        public UnavailableDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return buildUnavailableDialog(requireContext());
        }
    }

    /**
     * Called once at setup with two strings; nothing here reads them.
     */
    public static final class b_3 {

        private b_3() {
        }

        public static void a(String first, String second) {
        }
    }

    /**
     * The rate dialog.
     */
    public static final class c_2 {

        private c_2() {
        }

        /** Shows a plain dialog with the given title and message. */
        public static void a(Activity activity, String title, String message) {
            PremiumHelper.rateDialogCount++;
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Interstitial ads: requests are counted, nothing is loaded or shown.
     */
    public static final class a_2 {

        private a_2() {
        }

        /** Shows an interstitial now. The app passes null as the second argument; it is not used. */
        public static void a(Activity activity, Object callback) {
            PremiumHelper.interstitialRequestCount++;
        }

        /** Shows an interstitial when the next activity opens. */
        public static void b(Activity activity) {
            PremiumHelper.interstitialRequestCount++;
        }
    }
}
