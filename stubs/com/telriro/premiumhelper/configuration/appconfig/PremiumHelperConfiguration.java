/*
 * Stand-in for the premium helper library's app configuration and its builder a_2 (the library is
 * served by no registry), as r3.PremiumUtils.setupPremiumHelper builds it. It keeps every value it
 * is given. The getters are named after what the call site passes; where the call site does not
 * say what a value is for, the getter is named after its builder method.
 */
package com.telriro.premiumhelper.configuration.appconfig;

import android.app.Activity;

import com.telriro.ads.config.AdManagerConfiguration;
import com.telriro.premiumhelper.ui.rate.d_2;

public class PremiumHelperConfiguration {

    private final boolean builderFlag;
    private final Class<? extends Activity> mainActivityClass;
    private final Class<? extends Activity> introActivityClass;
    private final int idU, idL, idK;
    private final String feedbackLabel;
    private final d_2 rateDialogConfiguration;
    private final AdManagerConfiguration adConfiguration;
    private final int valueQ, valueN;
    private final boolean flagT, flagW;
    private final String privacyPolicyUrl;
    private final String termsUrl;

    private PremiumHelperConfiguration(a_2 builder) {
        builderFlag = builder.builderFlag;
        mainActivityClass = builder.mainActivityClass;
        introActivityClass = builder.introActivityClass;
        idU = builder.idU;
        idL = builder.idL;
        idK = builder.idK;
        feedbackLabel = builder.feedbackLabel;
        rateDialogConfiguration = builder.rateDialogConfiguration;
        adConfiguration = builder.adConfiguration;
        valueQ = builder.valueQ;
        valueN = builder.valueN;
        flagT = builder.flagT;
        flagW = builder.flagW;
        privacyPolicyUrl = builder.privacyPolicyUrl;
        termsUrl = builder.termsUrl;
    }

    /** The flag given to the builder's constructor. */
    public boolean getBuilderFlag() {
        return builderFlag;
    }

    /** The activity opened after the splash screen (h). */
    public Class<? extends Activity> getMainActivityClass() {
        return mainActivityClass;
    }

    /** The activity opened after the splash screen on the first run (g). */
    public Class<? extends Activity> getIntroActivityClass() {
        return introActivityClass;
    }

    /** The id given to u(int). */
    public int getIdU() {
        return idU;
    }

    /** The id given to l(int). */
    public int getIdL() {
        return idL;
    }

    /** The id given to k(int). */
    public int getIdK() {
        return idK;
    }

    /** The help-center feedback label (f). */
    public String getFeedbackLabel() {
        return feedbackLabel;
    }

    /** The rate dialog configuration (j). */
    public d_2 getRateDialogConfiguration() {
        return rateDialogConfiguration;
    }

    /** The ad unit configuration (a). */
    public AdManagerConfiguration getAdConfiguration() {
        return adConfiguration;
    }

    /** The number given to q(int). */
    public int getValueQ() {
        return valueQ;
    }

    /** The number given to n(int). */
    public int getValueN() {
        return valueN;
    }

    /** The flag given to t(boolean). */
    public boolean getFlagT() {
        return flagT;
    }

    /** The flag given to w(boolean). */
    public boolean getFlagW() {
        return flagW;
    }

    /** The privacy policy URL (v). */
    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    /** The terms URL (i). */
    public String getTermsUrl() {
        return termsUrl;
    }

    /**
     * Builder: each setter keeps its value and returns this builder; e() builds.
     */
    public static class a_2 {

        private final boolean builderFlag;
        private Class<? extends Activity> mainActivityClass;
        private Class<? extends Activity> introActivityClass;
        private int idU, idL, idK;
        private String feedbackLabel;
        private d_2 rateDialogConfiguration;
        private AdManagerConfiguration adConfiguration;
        private int valueQ, valueN;
        private boolean flagT, flagW;
        private String privacyPolicyUrl;
        private String termsUrl;

        public a_2(boolean builderFlag) {
            this.builderFlag = builderFlag;
        }

        public a_2 h(Class<? extends Activity> mainActivityClass) {
            this.mainActivityClass = mainActivityClass;
            return this;
        }

        public a_2 g(Class<? extends Activity> introActivityClass) {
            this.introActivityClass = introActivityClass;
            return this;
        }

        public a_2 u(int id) {
            this.idU = id;
            return this;
        }

        public a_2 l(int id) {
            this.idL = id;
            return this;
        }

        public a_2 k(int id) {
            this.idK = id;
            return this;
        }

        public a_2 f(String feedbackLabel) {
            this.feedbackLabel = feedbackLabel;
            return this;
        }

        public a_2 j(d_2 rateDialogConfiguration) {
            this.rateDialogConfiguration = rateDialogConfiguration;
            return this;
        }

        public a_2 a(AdManagerConfiguration adConfiguration) {
            this.adConfiguration = adConfiguration;
            return this;
        }

        public a_2 q(int value) {
            this.valueQ = value;
            return this;
        }

        public a_2 n(int value) {
            this.valueN = value;
            return this;
        }

        public a_2 t(boolean flag) {
            this.flagT = flag;
            return this;
        }

        public a_2 w(boolean flag) {
            this.flagW = flag;
            return this;
        }

        public a_2 v(String privacyPolicyUrl) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public a_2 i(String termsUrl) {
            this.termsUrl = termsUrl;
            return this;
        }

        public PremiumHelperConfiguration e() {
            return new PremiumHelperConfiguration(this);
        }
    }
}
