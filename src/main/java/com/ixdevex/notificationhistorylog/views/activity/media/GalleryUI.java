/*
 * Runs a media gallery screen that shows one category of saved files at a time (images, videos,
 * audios, GIFs or documents). It also lets the user toggle the stored gallery scope, delete the
 * listed files and open settings. onCreate first requests storage permission. Only after access is
 * granted does selectFragmentType pick the starting tab from the intent extra; later
 * bottom-navigation taps swap in a new MediaFragment. A shared navigationCount, raised by tab
 * switches and scope toggles, gates interstitial ads for non-premium users, as do the delete
 * action and the back press, while the banner follows the activity lifecycle. Most user actions
 * are reported through Utils.trackEvent under the "Gallery UI" category.
 */
package com.ixdevex.notificationhistorylog.views.activity.media;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.k;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.ads.AdManager;
import com.ixdevex.notificationhistorylog.custom.dialog.ButtonGravity;
import com.ixdevex.notificationhistorylog.custom.dialog.CustomDialog;
import com.ixdevex.notificationhistorylog.custom.dialog.TextGravity;
import com.ixdevex.notificationhistorylog.fragments.media.MediaFragment;
import com.ixdevex.notificationhistorylog.interfaces.AdsLoadListener;
import com.ixdevex.notificationhistorylog.models.media.MediaItem;
import com.ixdevex.notificationhistorylog.utils.Utils;
import com.ixdevex.notificationhistorylog.views.activity.SettingsActivity;
import com.ixdevex.notificationhistorylog.views.activity.BaseActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.util.List;

public class GalleryUI extends BaseActivity implements AdsLoadListener {
    /**
     * Counts tab switches and scope toggles together, and each multiple of 8 reaches the
     * interstitial check. For example, after 6 tab picks and 1 toggle, the next tab pick makes 8
     * and passes. onCreate resets it to 0.
     */
    private int navigationCount;
    /**
     * Read once from Utils.isPremiumUser in onCreate. When true, onCreate skips initializeAds and
     * every show, pause, resume and destroy call on the ads is skipped.
     */
    private boolean isPremium = false;
    /**
     * True from onCreate until the listener's first invocation, which it absorbs without showing a
     * fragment or raising navigationCount.
     */
    private boolean skipNavigation;
    /**
     * Application context, used for resources, Utils calls and toasts; activity holds this
     * Activity for dialogs, Dexter and intents.
     */
    private Context context;
    /**
     * Compared against "gallery_scope_all_files" and "gallery_scope_only_deleted_files".
     * onScopeClicked keeps it in step with Utils.setGalleryScope, and the options menu reads it to
     * decide whether delete is shown.
     */
    public String scope;
    private Button scopeButton;
    private Activity activity;
    private Toolbar toolbar;
    private CoordinatorLayout container;
    /**
     * Latest fragment built by showMediaFragment. It stays null until permission is granted and a
     * type is shown, which is why delete and reload test it first.
     */
    private MediaFragment mediaFragment;
    /**
     * bannerAd and interstitialAd stay null until loadAds runs, so each place that uses them tests
     * for null.
     */
    private AdView bannerAd;
    private AdManager adManager;
    private BottomNavigationView bottomNavigation;
    private k interstitialAd;
    /**
     * Raw intent extra "gallery_fragment_type", kept so the permission callback can open the
     * requested tab once access is granted.
     */
    private String fragmentType;
    /**
     * Swaps the shown category when a bottom tab is picked. selectFragmentType shows its fragment
     * itself and then calls setSelectedItemId, and skipNavigation absorbs that first listener call
     * so the fragment is not replaced a second time.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            if (!skipNavigation) {
                h.a.a_2.a("onNavigationItemSelected Called");
                navigationCount++;
                // Only genuine tab picks reach this point, because the absorbed first call returns
                // before the count is raised.
                if (navigationCount % 8 == 0) {
                    if (!isPremium) {
                        if (adManager.isAdsEnabled()) {
                            // Show interstitial ad
                            if (interstitialAd != null && interstitialAd.b()) {
                                interstitialAd.i();
                                loadInterstitialAd();
                            }
                        }
                    }
                }

                String pageName = null;
                // Each known tab sets the title, records a page name and shows a new fragment of
                // the matching type. An unknown id returns false before tracking, so that
                // selection is not kept.
                switch (menuItem.getItemId()) {
                    case R.id.navigation_images:
                        setToolbarTitle(context.getResources().getString(R.string.menu_images));
                        pageName = "Images";
                        showMediaFragment("gallery_fragment_type_images");
                        break;

                    case R.id.navigation_videos:
                        setToolbarTitle(context.getResources().getString(R.string.menu_videos));
                        pageName = "Videos";
                        showMediaFragment("gallery_fragment_type_videos");
                        break;

                    case R.id.navigation_audios:
                        setToolbarTitle(context.getResources().getString(R.string.menu_audios));
                        pageName = "Audios";
                        showMediaFragment("gallery_fragment_type_audios");
                        break;

                    case R.id.navigation_gifs:
                        setToolbarTitle(context.getResources().getString(R.string.menu_gifs));
                        pageName = "GIFs";
                        showMediaFragment("gallery_fragment_type_gifs");
                        break;
                    case R.id.navigation_documents:
                        setToolbarTitle(context.getResources().getString(R.string.menu_documents));
                        pageName = "Documents";
                        showMediaFragment("gallery_fragment_type_documents");
                        break;

                    default:
                        return false;
                }

                Utils.trackEvent("Gallery UI", "Click", pageName);
                return true;
            }

            // Reached only once, for the selection that follows onCreate. Returning true here
            // keeps that selection but does not show a fragment; later selections take the branch
            // above.
            skipNavigation = false;
            return true;
        }
    };

    /**
     * Asks for read and write external storage together. If all are granted, the requested tab
     * opens. If any is permanently denied, the settings dialog appears with request code 137. Any
     * other denial closes the activity with a toast.
     */
    private void requestStoragePermission() {
        Dexter.withActivity(activity)
                .withPermissions
                        (android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            selectFragmentType(fragmentType);
                        } else if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            // 137 is the request code that onActivityResult matches, so the
                            // permission check runs again when the user comes back from the
                            // settings screen.
                            showPermanentlyDeniedDialog(137);
                            Utils.trackEvent("Gallery UI", "Error", "Permission Permanently denied");
                        } else {
                            finish();
                            Toast.makeText(context, R.string.storage_permission_gallery_description, Toast.LENGTH_SHORT).show();
                            Utils.trackEvent("Gallery UI", "Message", "Permission Denied");
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // Continues straight to the system prompt without showing any rationale of
                        // its own.
                        permissionToken.continuePermissionRequest();
                    }
                })

                .withErrorListener(this::onPermissionError)
                .onSameThread()
                .check();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code is accepted. Coming back with request code 137 reruns the whole check,
        // which then opens the gallery, shows the dialog again or finishes, depending on the new
        // grant state.
        if (requestCode == 137) {
            requestStoragePermission();
            Utils.trackEvent("Gallery UI", "Message", "Permission Result from Settings");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same premium, enabled and readiness guard as the other ad sites, but unlike them no new
        // interstitial is loaded here.
        if (!isPremium) {
            if (adManager.isAdsEnabled()) {
                // Show interstitial ad
                if (interstitialAd != null && interstitialAd.b()) {
                    interstitialAd.i();
                }
            }
        }
    }

    /**
     * Dexter error callback: it shows a generic toast and leaves the activity open, and because
     * selectFragmentType is not called, no fragment is shown.
     */
    public void onPermissionError(DexterError dexterError) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_is_wrong), Toast.LENGTH_SHORT).show();
        Utils.trackEvent("Gallery UI", "Error", "Permission Error");
    }

    /**
     * Builds a confirmation dialog whose message names the current category through the toolbar
     * title set by the last tab or selectFragmentType. Confirming deletes the listed files and
     * empties the fragment's list.
     */
    private void
    showDeleteDialog() {
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_trash));
        dialog.setBackgroundColor(R.color.colorWhite);
        dialog.setTitle(context.getResources().getString(R.string.are_you_sure));
        dialog.setMessage(context.getResources().getString(R.string.delete_entire_media, toolbar.getTitle().toString()));
        dialog.setPositiveText(context.getResources().getString(R.string.delete));
        dialog.setTitleColor(R.color.colorMaterialBlack);
        dialog.setMessageColor(R.color.colorMaterialBlack);
        dialog.setPositiveColor(R.color.log_enabled_button_color);
        dialog.setOnPositiveClicked((view, dialog1) -> {
            // The size is read once before the loop. Each entry's path is deleted only when it
            // names a regular file, so directories and missing paths are skipped.
            int size = mediaFragment.getMediaList().size();
            for (int i = 0; i < size; i++) {
                MediaItem item = mediaFragment.getMediaList().get(i);
                File file = new File(item.getFilePath());
                if (file.isFile()) {
                    file.delete();
                }
            }

            // Empty file list from fragment
            mediaFragment.clearMediaList();

            // Check for premium/ban ad enabled
            if (!isPremium) {
                if (adManager.isAdsEnabled()) {
                    // Show interstitial ad
                    if (interstitialAd != null && interstitialAd.b()) {
                        interstitialAd.i();
                        loadInterstitialAd();
                    }
                }
            }

            // The label is "Media Deleted - " followed by the toolbar title, so it names the
            // category that was cleared.
            Utils.trackEvent("Gallery UI", "Message", "Media Deleted - " + toolbar.getTitle().toString());
        });
        dialog.setNegativeText(context.getResources().getString(R.string.cancel));
        dialog.setNegativeColor(R.color.notificationMessageTextColor);
        // Cancel only dismisses the dialog and leaves every file in place.
        dialog.setOnNegativeClicked((view, dialog1) -> dialog1.dismiss());
        dialog.setTitleGravity(TextGravity.CENTER);
        dialog.setMessageGravity(TextGravity.CENTER);
        dialog.setCancelable(true);
        dialog.setButtonsGravity(ButtonGravity.CENTER);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_ui);

        activity = this;
        context = getApplicationContext();
        // Set before the listener is attached, so the listener's first call, triggered by the
        // initial tab selection, is absorbed.
        skipNavigation = true;

        // Define Toolbar
        toolbar = findViewById(R.id.toolbar);

        // Container
        container = findViewById(R.id.container);

        scopeButton = findViewById(R.id.media_scope);

        // Set up the actionbar
        setSupportActionBar(toolbar);

        // Display back icon in Toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Define Bottom Navigation Controller
        bottomNavigation = findViewById(R.id.navigation);
        // The listener is attached before any tab is selected in code, so selectFragmentType's
        // setSelectedItemId call reaches it.
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

        // Set up Default Toolbar name
        getSupportActionBar().setTitle(context.getResources().getString(R.string.menu_images));

        // Check for premium purchase
        isPremium = Utils.isPremiumUser(context);

        // Load Ads
        adManager = new AdManager(activity, context, this, "Gallery UI");
        // Ads are initialized only for non-premium users. AdManager receives this activity as the
        // AdsLoadListener whose loadAds builds the banner and the interstitial.
        if (!isPremium) {
            adManager.initializeAds();
        }

        // Select Fragment Type
        fragmentType = getIntent().getStringExtra("gallery_fragment_type");

        // Get Media scope to choose
        scope = Utils.getGalleryScope(context);

        // Needs scope to be read first, since the button text is chosen from it.
        setupScopeButton();

        // No fragment is shown until this check grants access; the starting tab then comes from
        // fragmentType through the permission callback.
        requestStoragePermission();

        // Reset here so the first eight navigations or toggles of this activity make up the first
        // ad interval.
        navigationCount = 0;

        Utils.trackEvent("Gallery UI",
                "Visit", "Media Gallery");
    }

    /**
     * Finds the banner view, calls b() with adManager's request and attaches a listener in which
     * only k() has a body.
     */
    private void loadBannerAd() {
        // Define banner ad control
        bannerAd = findViewById(R.id.bannerAd);
        bannerAd.b(adManager.getAdRequest());

        bannerAd.setAdListener(new c_2() {
            @Override
            public void f() {
            }

            @Override
            public void g(int errorCode) {
            }

            @Override
            public void j() {
            }

            @Override
            public void k() {
                // Pads the bottom of the content frame by the value f_2.m.b returns for this
                // activity, then makes the banner visible.
                FrameLayout frameLayout = findViewById(R.id.frame);
                frameLayout.setPadding(0, 0, 0,
                        com.google.android.gms.ads.f_2.m.b(activity));
                bannerAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void l() {
            }
        });
    }

    public void onFragmentTypeChanged(String fragmentType) {

    }

    /**
     * Creates a new interstitial on every call, sets its unit id from the
     * google_admob_gallery_interestial string and passes adManager's request to c().
     */
    private void loadInterstitialAd() {
        interstitialAd = new k(this);
        interstitialAd.f(context.getResources().getString(R.string.google_admob_gallery_interestial));
        interstitialAd.c(adManager.getAdRequest());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_ui, menu);

        MenuItem item = menu.findItem(R.id.action_delete);
        // Delete is hidden only in the all-files scope, and any other scope value shows it.
        // onScopeClicked calls invalidateOptionsMenu, so this runs again after each toggle.
        if (scope.equals("gallery_scope_all_files")) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String label = null;

        // Every item returns true, unknown ones included. Home goes through onBackPressed, so it
        // can show an interstitial just like the back key, and it sets no label, so nothing is
        // tracked for it.
        switch (item.getItemId()) {
            case R.id.action_delete:
                if (mediaFragment != null) {
                    // With no fragment yet, delete does nothing but is still tracked under "Delete
                    // Media".
                    showDeleteDialog();
                }
                label = "Delete Media";
                break;

            case R.id.action_media_settings:
                startActivity(new Intent(activity, SettingsActivity.class));
                label = "Settings";
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }

        if (label != null) {
            Utils.trackEvent("Gallery UI", "Click", label);
        }

        return true;
    }

    /**
     * Flips between the two scope values, stores the new one with Utils.setGalleryScope and
     * changes the button text to offer the other. A scope that matches neither value is left as it
     * is, yet the fragment still reloads, the menu is rebuilt and the count still rises.
     */
    public void onScopeClicked(View view) {
        String pageName = null;
        if (scope.equals("gallery_scope_all_files")) {
            Utils.setGalleryScope(context, "gallery_scope_only_deleted_files");
            scope = "gallery_scope_only_deleted_files";
            scopeButton.setText(context.getResources().getString(R.string.show_all_media));
            pageName = "Show Deleted";
            Utils.trackEvent("Gallery UI", "Clicked", pageName);
        } else if (scope.equals("gallery_scope_only_deleted_files")) {
            Utils.setGalleryScope(context, "gallery_scope_all_files");
            scope = "gallery_scope_all_files";
            scopeButton.setText(context.getResources().getString(R.string.show_deleted_media));
            pageName = "Show All";
            Utils.trackEvent("Gallery UI", "Clicked", pageName);
        }

        // Reload Gallery Data
        if (mediaFragment != null) {
            // reloadMedia runs only after Utils.setGalleryScope has stored the new value.
            mediaFragment.reloadMedia();
        }

        // Renew Delete Menu Item
        invalidateOptionsMenu();

        // Increment navigation count
        navigationCount++;

        // The count is raised before the test, so starting from 0 the check passes on the 8th,
        // 16th, ... toggle or tab switch.
        if (navigationCount % 8 == 0) {
            if (!isPremium) {
                if (adManager.isAdsEnabled()) {
                    // Show interstitial ad
                    if (interstitialAd != null && interstitialAd.b()) {
                        interstitialAd.i();
                        loadInterstitialAd();
                    }
                }
            }
        }
    }

    /**
     * The literal is compared first, so a null scope falls into the else branch. Any value other
     * than the deleted-files one, null included, gets the show-deleted text and the "Show All"
     * event.
     */
    private void setupScopeButton() {
        String pageName = null;
        if ("gallery_scope_only_deleted_files".equals(scope)) {
            scopeButton.setText(context.getResources().getString(R.string.show_all_media));
            pageName = "Show Deleted";
        } else {
            scopeButton.setText(context.getResources().getString(R.string.show_deleted_media));
            pageName = "Show All";
        }

        Utils.trackEvent("Gallery UI", "View", pageName);

        // Tapping the button runs onScopeClicked, which also keeps this text in step afterwards.
        scopeButton.setOnClickListener(this::onScopeClicked);
    }

    /**
     * AdsLoadListener callback. It builds both ads and so sets the bannerAd and interstitialAd
     * fields that the other methods test for null.
     */
    @Override
    public void loadAds() {
        // Add Banner Ad
        loadBannerAd();

        // Load Interstitial ad
        loadInterstitialAd();
    }

    private void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause, onResume and onDestroy each pass to bannerAd under the same premium, enabled
        // and non-null guard, calling c() on pause, d() on resume and a() on destroy.
        if (!isPremium) {
            if (adManager.isAdsEnabled()) {
                // Pause Ad
                if (bannerAd != null) {
                    bannerAd.c();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!isPremium) {
            if (adManager.isAdsEnabled()) {
                if (bannerAd != null) {
                    bannerAd.a();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isPremium) {
            if (adManager.isAdsEnabled()) {
                // Resume Ad
                if (bannerAd != null) {
                    bannerAd.d();
                }
            }
        }
    }

    private void openAppSettings(int requestCode) {
        // Opens the system application-details settings screen for the package URI built here,
        // started for a result so onActivityResult gets requestCode back when the user returns.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "com.example.notificationhistorylog", null);
        intent.setData(uri);
        startActivityForResult(intent, requestCode);
    }

    /**
     * On Click Listener For permission Settings Dialog
     *
     * @param dialog Alert to Show for permission Settings
     */
    public void onSettingsDialogOk(int requestCode, DialogInterface dialog, int which) {
        // Cancels the dialog before leaving for settings. requestCode is passed through unchanged,
        // which is 137 on the permission path.
        dialog.cancel();
        openAppSettings(requestCode);
        Utils.trackEvent("Gallery UI", "Message", "Open Settings for storage permission");
    }

    /**
     * On Click Listener For permission Settings Dialog
     *
     * @param dialog Alert to Show for permission Settings
     */
    public void onSettingsDialogCancel(DialogInterface dialog, int which) {
        // Declining here ends the gallery with the same toast as a plain denial.
        dialog.cancel();
        Toast.makeText(context, R.string.storage_permission_gallery_description, Toast.LENGTH_SHORT).show();
        finish();
        Utils.trackEvent("Gallery UI", "Error", "Declined to enable permission even in settings");
    }

    /**
     * Replace the gallery frame with a media fragment of the given type
     *
     * @param type Fragment type of the media to be displayed
     */
    private void showMediaFragment(String type) {
        // A new fragment replaces the field on each call, so delete and reload act on the one
        // shown last.
        mediaFragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putString("gallery_fragment_type", type);
        mediaFragment.setArguments(args);
        // The transaction n receives the platform fade_in and fade_out animations and R.id.frame
        // with the new fragment before f() is called.
        androidx.fragment.app.n n = z().a();
        n.l(android.R.anim.fade_in, android.R.anim.fade_out);
        n.j(R.id.frame, mediaFragment);
        n.f();
    }

    private void showPermanentlyDeniedDialog(int requestCode) {
        // The positive button goes to settings with requestCode; the negative button shows a toast
        // and finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.storage_permission_gallery_permanent_disabled_title);
        builder.setMessage(R.string.storage_permission_gallery_permanent_disabled_description);
        builder.setPositiveButton(R.string.go_to_settings, (dialog, which) -> onSettingsDialogOk(requestCode, dialog, which));
        builder.setNegativeButton(context.getResources().getText(R.string.cancel), this::onSettingsDialogCancel);
        builder.show();
    }

    /**
     * Shows the tab named by the intent extra. For "gallery_fragment_type_gifs" it sets the GIFs
     * title, shows a gifs fragment, selects the GIFs tab and tracks "GIFs".
     */
    private void selectFragmentType(String fragmentType) {
        String pageName = null;

        // A missing extra falls back to images and returns early, so only the error event is
        // tracked.
        if (fragmentType == null) {
            setToolbarTitle(context.getResources().getString(R.string.menu_images));
            showMediaFragment("gallery_fragment_type_images");
            bottomNavigation.setSelectedItemId(R.id.navigation_images);
            Utils.trackEvent("Gallery UI", "Error", "Unauthorized fragment type to show media");
            return;
        }

        // Select navigation button
        switch (fragmentType) {
            case "gallery_fragment_type_images":
                setToolbarTitle(context.getResources().getString(R.string.menu_images));
                showMediaFragment("gallery_fragment_type_images");
                bottomNavigation.setSelectedItemId(R.id.navigation_images);
                pageName = "Images";
                break;

            case "gallery_fragment_type_videos":
                setToolbarTitle(context.getResources().getString(R.string.menu_videos));
                showMediaFragment("gallery_fragment_type_videos");
                bottomNavigation.setSelectedItemId(R.id.navigation_videos);
                pageName = "Videos";
                break;

            case "gallery_fragment_type_audios":
                setToolbarTitle(context.getResources().getString(R.string.menu_audios));
                showMediaFragment("gallery_fragment_type_audios");
                bottomNavigation.setSelectedItemId(R.id.navigation_audios);
                pageName = "Audios";
                break;

            case "gallery_fragment_type_gifs":
                setToolbarTitle(context.getResources().getString(R.string.menu_gifs));
                showMediaFragment("gallery_fragment_type_gifs");
                bottomNavigation.setSelectedItemId(R.id.navigation_gifs);
                pageName = "GIFs";
                break;
            case "gallery_fragment_type_documents":
                setToolbarTitle(context.getResources().getString(R.string.menu_documents));
                showMediaFragment("gallery_fragment_type_documents");
                bottomNavigation.setSelectedItemId(R.id.navigation_documents);
                pageName = "Documents";
                break;

            // Any unrecognized string also falls back to images, under a different error label,
            // and returns before the final event.
            default:
                setToolbarTitle(context.getResources().getString(R.string.menu_images));
                showMediaFragment("gallery_fragment_type_images");
                bottomNavigation.setSelectedItemId(R.id.navigation_images);
                Utils.trackEvent("Gallery UI", "Error", "Unable to detect fragment type to show media");
                return;
        }

        // Reached only for the five known types, with pageName set by their case.
        Utils.trackEvent("Gallery UI", "Event", pageName);
    }
}
