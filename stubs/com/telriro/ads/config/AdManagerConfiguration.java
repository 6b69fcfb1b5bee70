/*
 * Stand-in for the ad unit configuration of the premium helper library's ads module (served by no
 * registry), as r3.PremiumUtils builds it with its Builder. The unit ids are kept; no ad is loaded
 * in this build.
 */
package com.telriro.ads.config;

public class AdManagerConfiguration {

    private final String bannerAd;
    private final String interstitialAd;
    private final String rewardedAd;
    private final String nativeAd;
    private final String exitBannerAd;
    private final String exitNativeAd;

    private AdManagerConfiguration(Builder builder) {
        bannerAd = builder.bannerAd;
        interstitialAd = builder.interstitialAd;
        rewardedAd = builder.rewardedAd;
        nativeAd = builder.nativeAd;
        exitBannerAd = builder.exitBannerAd;
        exitNativeAd = builder.exitNativeAd;
    }

    public static class Builder {

        private String bannerAd;
        private String interstitialAd;
        private String rewardedAd;
        private String nativeAd;
        private String exitBannerAd;
        private String exitNativeAd;

        public Builder() {
        }

        public Builder bannerAd(String unitId) {
            this.bannerAd = unitId;
            return this;
        }

        public Builder interstitialAd(String unitId) {
            this.interstitialAd = unitId;
            return this;
        }

        public Builder rewardedAd(String unitId) {
            this.rewardedAd = unitId;
            return this;
        }

        public Builder nativeAd(String unitId) {
            this.nativeAd = unitId;
            return this;
        }

        public Builder exitBannerAd(String unitId) {
            this.exitBannerAd = unitId;
            return this;
        }

        public Builder exitNativeAd(String unitId) {
            this.exitNativeAd = unitId;
            return this;
        }

        public AdManagerConfiguration build() {
            return new AdManagerConfiguration(this);
        }
    }
}
