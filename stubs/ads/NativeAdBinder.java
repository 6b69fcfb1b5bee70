/*
 * Stand-in for the premium helper library's native ad layout binder (the library is served by no
 * registry), as app.history.adapter.NotificationHistoryAdapter builds it with its Builder: the
 * layout and the ids of the views an ad would fill. The ids are kept; no ad is loaded in this
 * build, so nothing is ever inflated from them.
 */
package ads;

import android.content.Context;

public class NativeAdBinder {

    private final int layoutId;
    private final int containerId;
    private final int headlineId;
    private final int mediaViewId;
    private final int callToActionId;
    private final int storeId;
    private final int advertiserId;
    private final int deviceId;
    private final int priceId;
    private final int bodyId;

    private NativeAdBinder(Builder builder) {
        layoutId = builder.layoutId;
        containerId = builder.containerId;
        headlineId = builder.headlineId;
        mediaViewId = builder.mediaViewId;
        callToActionId = builder.callToActionId;
        storeId = builder.storeId;
        advertiserId = builder.advertiserId;
        deviceId = builder.deviceId;
        priceId = builder.priceId;
        bodyId = builder.bodyId;
    }

    public static class Builder {

        private int layoutId;
        private int containerId;
        private int headlineId;
        private int mediaViewId;
        private int callToActionId;
        private int storeId;
        private int advertiserId;
        private int deviceId;
        private int priceId;
        private int bodyId;

        public Builder(Context context) {
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setContainerId(int containerId) {
            this.containerId = containerId;
            return this;
        }

        public Builder setHeadlineId(int headlineId) {
            this.headlineId = headlineId;
            return this;
        }

        public Builder setMediaViewId(int mediaViewId) {
            this.mediaViewId = mediaViewId;
            return this;
        }

        public Builder setCallToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public Builder setStoreId(int storeId) {
            this.storeId = storeId;
            return this;
        }

        public Builder setAdvertiserId(int advertiserId) {
            this.advertiserId = advertiserId;
            return this;
        }

        public Builder setDeviceId(int deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setPriceId(int priceId) {
            this.priceId = priceId;
            return this;
        }

        public Builder setBodyId(int bodyId) {
            this.bodyId = bodyId;
            return this;
        }

        public NativeAdBinder build() {
            return new NativeAdBinder(this);
        }
    }
}
