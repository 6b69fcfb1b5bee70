/*
 * Builds and fills AdMob native ad views from the ids and context held by a NativeAdBinder.
 * createAdView runs first: it inflates the layout with the loading view shown and the content
 * hidden. bindAd then copies each asset into its view, registers those views on the NativeAdView,
 * and swaps loading for content.
 */
package app.ads

import F5.AdThemeRes
import B5.NativeAdBinder
import B5.StoreAdChecker
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

object NativeAdBinderHelper {

    fun createAdView(binder: NativeAdBinder): NativeAdView {
        val adView = NativeAdView(binder.context)
        // Cloning the inflater with AdThemeRes.theme makes the layout resolve against that theme.
        // With attachToRoot true, inflate returns adView itself, so the loading lookup searches
        // the whole layout.
        val loadingView = LayoutInflater.from(binder.context).cloneInContext(
            ContextThemeWrapper(
                binder.context,
                AdThemeRes.theme
            )
        )
            .inflate(binder.layoutId, adView, true)
            .findViewById<View>(binder.loadingId)
        loadingView?.visibility = View.VISIBLE

        // Content stays INVISIBLE, which keeps its space in the layout, until bindAd shows it.
        adView.findViewById<View>(binder.contentId)?.visibility = View.INVISIBLE
        return adView
    }

    fun bindAd(
        binder: NativeAdBinder,
        nativeAdView: NativeAdView,
        nativeAd: NativeAd
    ) {
        (nativeAdView.findViewById(binder.headlineId) as TextView?)?.let {
            it.text = nativeAd.headline
            nativeAdView.headlineView = it
        }
        (nativeAdView.findViewById(binder.advertiserId) as TextView?)?.let {
            // A store ad shows the store name as storeView. Otherwise a non-empty advertiser is
            // shown. When neither applies, the text is cleared and no view is registered.
            if (StoreAdChecker.isStoreAd(nativeAd)) {
                it.text = nativeAd.store
                nativeAdView.storeView = it
            } else if (!TextUtils.isEmpty(nativeAd.advertiser)) {
                it.text = nativeAd.advertiser
                nativeAdView.advertiserView = it
            } else {
                it.text = ""
            }
        }
        (nativeAdView.findViewById(binder.bodyId) as TextView?)?.let {
            it.text = nativeAd.body
            nativeAdView.bodyView = it
        }
        (nativeAdView.findViewById(binder.ratingId) as RatingBar?)?.let {
            // A missing rating counts as 0, so the bar is hidden; a rating of 4.5 shows and
            // registers it.
            val rating = nativeAd.starRating?.toFloat() ?: 0f
            if (rating > 0) {
                it.visibility = View.VISIBLE
                it.rating = rating
                nativeAdView.starRatingView = it
            } else {
                it.visibility = View.GONE
            }
        }
        // The icon view is looked up only when the ad has an icon, and the non-null cast then
        // needs iconId in the layout.
        nativeAd.icon?.let { icon ->
            (nativeAdView.findViewById(binder.iconId) as ImageView).let {
                it.visibility = View.VISIBLE
                it.setImageDrawable(icon.drawable)
                nativeAdView.iconView = it
            }
        }
        nativeAdView.findViewById<ViewGroup?>(binder.mediaContainerId)?.let { mediaContainer ->
            val mediaView = MediaView(binder.context)
            mediaView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            mediaView.foregroundGravity = Gravity.CENTER
            mediaContainer.addView(mediaView)
            nativeAdView.mediaView = mediaView
        }
        (nativeAdView.findViewById(binder.ctaId) as Button).let {
            if (nativeAd.callToAction != null) {
                it.visibility = View.VISIBLE
                it.text = nativeAd.callToAction
                nativeAdView.callToActionView = it
            } else {
                it.visibility = View.GONE
            }
        }
        nativeAdView.findViewById<View>(binder.contentId)?.visibility = View.VISIBLE
        nativeAdView.findViewById<View>(binder.loadingId)?.visibility = View.GONE
        // The ad is attached only after every asset view above has been registered.
        nativeAdView.nativeAd = nativeAd
    }
}
