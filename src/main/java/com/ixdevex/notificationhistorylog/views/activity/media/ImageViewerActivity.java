/*
 * Shows one image file, whose path comes from the "gallery_media_path" intent extra, in a zoomable
 * PhotoView loaded through Glide, with a toolbar titled by the file's last-modified time. Toolbar
 * menu items lead to the delete, set-as-wallpaper, share and info actions, and every one of them
 * works from the same mediaPath field. Taps on the image or the background hide and show the app
 * bar. AdManager receives this activity as its AdsHost, and bannerAd and interstitialAd stay null
 * until setUpAds runs, which is why each later ad call checks for null. A successful delete sets
 * MediaFragment.mediaDeleted, tries an interstitial and closes the screen.
 */
package com.ixdevex.notificationhistorylog.views.activity.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.ads.AdManager;
import com.ixdevex.notificationhistorylog.custom.GlideApp;
import com.ixdevex.notificationhistorylog.custom.dialog.ButtonGravity;
import com.ixdevex.notificationhistorylog.custom.dialog.CustomDialogBuilder;
import com.ixdevex.notificationhistorylog.custom.dialog.Gravity;
import com.ixdevex.notificationhistorylog.dialogs.info.MediaInfoDialog;
import com.ixdevex.notificationhistorylog.fragments.gallery.MediaFragment;
import com.ixdevex.notificationhistorylog.interfaces.AdsHost;
import com.ixdevex.notificationhistorylog.utils.AppUtils;
import com.ixdevex.notificationhistorylog.views.activity.BaseActivity;

import java.io.File;

public class ImageViewerActivity extends BaseActivity implements AdsHost {

    private RelativeLayout rootLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private PhotoView photoView;

    private Activity activity;
    private Context appContext;
    /**
     * Label sent with every trackEvent call in this class and passed to AdManager.
     */
    private String screenName = "Image Viewer";
    /**
     * Tracks the app bar's visibility and starts true, so the first tap hides the bar; after
     * creation only toggleToolbar changes it.
     */
    private boolean toolbarVisible = true;

    private String mediaPath;
    /**
     * Set once in onCreate from AppUtils.isAdFree; when true, loadAds is skipped and the guards in
     * showInterstitialAd, onPause, onResume and onDestroy bypass every ad call.
     */
    private boolean adsDisabled = false;
    private com.google.android.gms.ads.k interstitialAd;
    private AdManager adsManager;
    private AdView bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_image_viewer);
        activity = this;
        appContext = getApplicationContext();

        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.appbarLayout);
        photoView = findViewById(R.id.image);
        rootLayout = findViewById(R.id.rootlayout);

        // Null when the extra is missing; new File(null) then throws NullPointerException inside
        // the try below, and the title is left unset.
        mediaPath = getIntent().getStringExtra("gallery_media_path");

        setSupportActionBar(toolbar);

        // Any failure here, including getSupportActionBar returning null, is swallowed so the
        // image load and ad setup further down still run.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            File mediaFile = new File(mediaPath);
            // The title is the file's last-modified time in "dd MMM yyyy" plus the device time
            // pattern. File.lastModified returns 0 for a missing file, so no exception comes from
            // that case.
            getSupportActionBar().setTitle(AppUtils.formatDate(mediaFile.lastModified(), "dd MMM yyyy " + AppUtils.getTimeFormat(appContext)));
        } catch (Exception e) {
        }

        setListeners();

        // Glide loads the path asynchronously, lets its automatic strategy decide disk caching and
        // crossfades into the PhotoView; the application context ties the request to the app's
        // lifecycle rather than this activity's.
        GlideApp.with(appContext)
                .load(mediaPath)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .apply(new RequestOptions())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(photoView);

        adsDisabled = AppUtils.isAdFree(appContext);
        // This activity is passed as the AdsHost whose setUpAds builds the banner and
        // interstitial; loadAds is requested only when the app is not ad-free.
        adsManager = new AdManager(activity, appContext, this, screenName);

        if (!adsDisabled) {
            adsManager.loadAds();
        }

        AppUtils.trackEvent(screenName, "Visit", "Image Viewer");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, including ids not listed here, falls through to return true, so the item
        // is always reported as handled.
        switch (item.getItemId()) {
            case R.id.action_delete:
                showDeleteDialog();
                break;

            case R.id.action_wallpaper:
                setAsWallpaper();
                break;

            case R.id.action_share:
                shareImage();
                break;

            case R.id.action_info:
                showImageInfo();
                break;

            // The Up arrow enabled in onCreate acts like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    private void showDeleteDialog() {
        // Build and show the delete confirmation dialog
        final CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        builder.setIcon(AppCompatResources.getDrawable(appContext, R.drawable.ic_trash));
        builder.setIconColor(R.color.colorWhite);
        builder.setTitle(appContext.getResources().getString(R.string.are_you_sure));
        builder.setMessage(appContext.getResources().getString(R.string.delete_single_media_image));
        builder.setTitleColor(R.color.colorMaterialBlack);
        builder.setMessageColor(R.color.colorMaterialBlack);

        builder.setPositiveText(appContext.getResources().getString(R.string.delete));
        builder.setPositiveColor(R.color.log_enabled_button_color);
        // Confirming removes the file from disk directly; dismiss is called only on the failure
        // branch, while success finishes the activity instead.
        builder.setPositiveListener((view, dialog) -> {
            if ((new File(mediaPath)).delete()) {
                Toast.makeText(appContext, appContext.getResources().getString(R.string.image_deleted_successfully), Toast.LENGTH_SHORT).show();
                // The interstitial is tried before finish so it starts from a running activity;
                // the toast above uses the application context, so it is not tied to this screen.
                showInterstitialAd();
                // Static flag on MediaFragment that this class only ever sets to true.
                MediaFragment.mediaDeleted = true;
                finish();
                AppUtils.trackEvent(screenName, "Event", "Image deleted");
            } else {
                Toast.makeText(appContext, appContext.getResources().getString(R.string.something_is_wrong), Toast.LENGTH_SHORT).show();
                AppUtils.trackEvent(screenName, "Error", "Unable to delete image");
                dialog.dismiss();
            }
        });

        builder.setNegativeText(appContext.getResources().getString(R.string.cancel));
        builder.setNegativeColor(R.color.notificationMessageTextColor);
        builder.setNegativeListener((view, dialog) -> dialog.dismiss());

        builder.setTitleGravity(Gravity.CENTER);
        builder.setMessageGravity(Gravity.CENTER);

        builder.setCancelable(true);
        builder.setButtonsGravity(ButtonGravity.CENTER);

        builder.show();
        AppUtils.trackEvent(screenName, "Click", "Image Delete");
    }

    private void showImageInfo() {
        // onAdClosed is handed to MediaInfoDialog as its callback, so closing the info dialog can
        // lead to an interstitial.
        new MediaInfoDialog(activity, appContext, rootLayout).show(mediaPath, () -> onAdClosed());
        AppUtils.trackEvent(screenName, "Click", "Image Info");
    }

    @Override
    public void setUpAds() {
        // Banner first, then interstitial; nothing in this class calls setUpAds itself, so both ad
        // fields stay null until it runs.
        setupBannerAd();
        setupInterstitialAd();
    }

    private void setupInterstitialAd() {
        interstitialAd = new com.google.android.gms.ads.k(this);
        interstitialAd.f(appContext.getResources().getString(R.string.google_admob_gallery_interestial));
        interstitialAd.c(adsManager.getAdRequest());
    }

    private void setupBannerAd() {
        bannerAd = findViewById(R.id.bannerAd);
        bannerAd.b(adsManager.getAdRequest());
        // Of the listener overrides only k has a body, and it makes the banner visible; the other
        // four are empty.
        bannerAd.setAdListener(new com.google.android.gms.ads.c_2() {
            @Override
            public void f() {

            }

            @Override
            public void g(int i) {

            }

            @Override
            public void j() {

            }

            @Override
            public void k() {
                // Make the banner visible
                bannerAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void l() {

            }
        });
    }

    private void setListeners() {
        // The background and the image share the same handler, so a tap anywhere on the screen
        // flips the app bar.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbar();
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbar();
            }
        });
    }

    private void setAsWallpaper() {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // AppUtils.getMediaUri turns the file path into the Uri given to other apps, and the
        // read-permission flag below lets the chosen app open it.
        Uri contentUri = AppUtils.getMediaUri(appContext, mediaPath);
        intent.setDataAndType(contentUri, "image/*");
        intent.putExtra("mime_type", "image/jpg");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.set_image_as_wallpaper)));

        AppUtils.trackEvent(screenName, "Click", "Set as wallpaper");
    }

    private void shareImage() {
        Intent share = new Intent(Intent.ACTION_SEND);

        // Same path-to-Uri conversion as setAsWallpaper; the stream extra plus the read grant let
        // the receiving app open the file.
        Uri contentUri = AppUtils.getMediaUri(appContext, mediaPath);
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        share.setType("image/*");

        String shareMessage = appContext.getResources().getString(R.string.share_media_message);

        share.putExtra(Intent.EXTRA_SUBJECT, "WA Delete for Everyone");
        share.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(Intent.createChooser(share, appContext.getResources().getString(R.string.action_share)));

        AppUtils.trackEvent(screenName, "Click", "Share");
    }

    private void toggleToolbar() {
        // The flag is flipped first, and the new value decides visibility; GONE, unlike INVISIBLE,
        // also removes the bar's space from the layout.
        toolbarVisible = !toolbarVisible;

        if (toolbarVisible) {
            appBarLayout.setVisibility(View.VISIBLE);

            AppUtils.trackEvent(screenName, "Event", "Showing the toolbar");
        } else {
            appBarLayout.setVisibility(View.GONE);

            AppUtils.trackEvent(screenName, "Event", "Hiding the toolbar");
        }
    }

    private void showInterstitialAd() {
        // An interstitial is shown only when ads are on, AdManager allows them, setUpAds has
        // created it, and its b() check passes.
        if (!adsDisabled && adsManager.canShowAds()) {
            if (interstitialAd != null && interstitialAd.b()) {
                interstitialAd.i();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // super runs first; the banner's a() is then called under the same ad guards used in
        // onPause and onResume.
        super.onDestroy();

        if (!adsDisabled && adsManager.canShowAds()) {
            if (bannerAd != null) {
                bannerAd.a();
            }
        }
    }

    // Called when the media info dialog is closed
    public void onAdClosed() {
        // Runs from the info dialog's callback; its only ad effect is the guarded
        // showInterstitialAd call.
        h.a.a_2.a("closed");
        showInterstitialAd();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The banner's c() here and d() in onResume sit behind identical guards, so they are
        // skipped together.
        if (!adsDisabled && adsManager.canShowAds()) {
            if (bannerAd != null) {
                bannerAd.c();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!adsDisabled && adsManager.canShowAds()) {
            if (bannerAd != null) {
                bannerAd.d();
            }
        }
    }
}
