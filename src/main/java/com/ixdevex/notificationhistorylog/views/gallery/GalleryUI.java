/*
 * Hosts the media gallery. Each bottom-navigation choice builds a fresh GalleryFragment, puts a
 * type string in its arguments and swaps it into the container. Before any fragment is shown,
 * onCreate checks storage permissions and, on Android 11 and later, a storage-tree grant.
 * onPermissionResult and onActivityResult resume that same flow and end in openFragmentType with
 * the type from the launching intent. A scope string saved through CommonUtils switches between
 * all files and only deleted files; toggling it reloads the fragment and rebuilds the menu, so
 * bulk delete appears only for deleted files.
 */
package com.ixdevex.notificationhistorylog.views.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.base.LocalizedActivity;
import app.gallery.GalleryFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.media.helpers.GalleryModel;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.views.activity.SettingsActivity;

import dialog.DialogBuilder;

import logging.AppLogger;

import permissions.PermissionManager;

import r3.DocumentFileHelper;
import r3.PremiumUtils;
import r3.StorageAccessHelper;

public class GalleryUI extends LocalizedActivity {

    /**
     * Holds "gallery_scope_all_files" or "gallery_scope_only_deleted_files" as loaded in onCreate.
     * onCreateOptionsMenu calls equals on it, so it must be set before the menu is built.
     */
    public String scope;
    private final String tag = "Gallery UI";
    private Activity activity;
    private Context context;
    /**
     * Replaced on every showFragment; null until the first fragment is shown.
     */
    private GalleryFragment mediaFragment;
    private Toolbar toolbar;
    /**
     * The type requested by the launching intent is kept here so the permission and storage
     * callbacks can open it later.
     */
    private String fragmentType;
    private BottomNavigationView bottomNav;
    private Button scopeButton;
    /**
     * Incremented only in toggleScope and reset to 0 in onCreate; it gates extra interstitial ads.
     */
    private int clickCount;

    private PermissionManager permissionManager;

    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    AppLogger.log("onNavigationItemSelected Called");

                    // Tab taps never change clickCount, so this shows an ad whenever the count is
                    // a multiple of 8, including 0 before any toggle. showFragment below also
                    // requests an ad.
                    if (clickCount % 8 == 0) {
                        PremiumUtils.showInterstitialAd2(GalleryUI.this);
                    }

                    // Each known item sets the title, swaps the fragment and returns true so the
                    // tab is shown as selected; an unknown id returns false and the selection is
                    // not applied.
                    switch (item.getItemId()) {
                        case R.id.gallery_nav_image:
                            setToolbarTitle(context.getResources()
                                    .getString(R.string.property_image_title));
                            showFragment("gallery_fragment_type_images");
                            CommonUtils.logEvent(tag, "Click", "Images");
                            return true;
                        case R.id.gallery_nav_vedio:
                            setToolbarTitle(context.getResources()
                                    .getString(R.string.property_video_title));
                            showFragment("gallery_fragment_type_videos");
                            CommonUtils.logEvent(tag, "Click", "Videos");
                            return true;
                        case R.id.gallery_nav_audio:
                            setToolbarTitle(context.getResources()
                                    .getString(R.string.property_audio_title));
                            showFragment("gallery_fragment_type_audios");
                            CommonUtils.logEvent(tag, "Click", "Audios");
                            return true;
                        case R.id.gallery_nav_gif:
                            setToolbarTitle(context.getResources()
                                    .getString(R.string.property_gif_title));
                            showFragment("gallery_fragment_type_gifs");
                            CommonUtils.logEvent(tag, "Click", "GIFs");
                            return true;
                        case R.id.gallery_nav_documents:
                            setToolbarTitle(context.getResources()
                                    .getString(R.string.property_documents_title));
                            showFragment("gallery_fragment_type_documents");
                            CommonUtils.logEvent(tag, "Click", "Documents");
                            return true;
                    }
                    return false;
                }
            };

    public void onTypeSelected(String type) {
    }

    /**
     * Shows the loaded fragment's item count under the toolbar title.
     */
    public void setResultCount(String resultCount) {
        toolbar.setSubtitle(resultCount);
    }

    /**
     * The message embeds the current toolbar title, which names the media type being shown.
     */
    private void showDeleteConfirm() {

        new DialogBuilder.Builder(this.activity)
                .setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_info_outline_white_24dp))
                .setHeaderColor(R.color.blueMain)
                .setTitle(context.getResources().getString(R.string.delete_title))
                .setMessage(context.getResources().getString(R.string.delete_content, toolbar.getTitle().toString()))
                .setPositiveText(context.getResources().getString(R.string.delete))
                .setTitleColor(R.color.popup_title)
                .setMessageColor(R.color.popup_title)
                .setPositiveColor(R.color.red)
                .setPositiveListener((view, dialog) -> deleteShownMedia(view, dialog))
                .setNegativeText(context.getResources().getString(R.string.cancel))
                .setNegativeColor(R.color.red_dark)
                .setNegativeListener((view, dialog) -> dismissDialog(view, dialog))
                .setTitleGravity(DialogBuilder.DialogGravity.CENTER)
                .setMessageGravity(DialogBuilder.DialogGravity.CENTER)
                .setCancelable(true)
                .setPosition(DialogBuilder.DialogPosition.CENTER)
                .show();
    }

    /**
     * Deletes every item in the fragment's current list and ignores each delete's boolean result.
     * The size is read once before the loop, and each item is fetched by index from getMediaList.
     */
    private void deleteShownMedia(View view, Dialog dialog) {

        GalleryModel model;

        int mediaCount = mediaFragment.getMediaList().size();

        for (int i = 0; i < mediaCount; i++) {
            model = mediaFragment.getMediaList().get(i);
            DocumentFileHelper.deleteMedia(this, model);
        }

        // Reloads the fragment so its list reflects the deletions.
        mediaFragment.refreshMedia();

        PremiumUtils.showInterstitialAd2(this);

        CommonUtils.logEvent(tag, "Message", "Media Deleted - " +
                toolbar.getTitle().toString());
    }

    private static void dismissDialog(View view, Dialog dialog) {
        dialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_ui);

        activity = this;
        context = getApplicationContext();

        toolbar = findViewById(R.id.toolbar);
        scopeButton = findViewById(R.id.galleryScopeBtn);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Checks the storage permissions that CommonUtils requires; the outcome of a request
        // arrives in onPermissionResult.
        permissionManager = new PermissionManager(
                this,
                CommonUtils.getRequiredStoragePermissions(),
                this::onPermissionResult
        );

        bottomNav = findViewById(R.id.gallery_nav);
        // The listener is attached before openFragmentType calls setSelectedItemId.
        bottomNav.setOnNavigationItemSelectedListener(this.navListener);

        getSupportActionBar().setTitle(this.context
                .getResources().getString(R.string.property_image_title));

        // May be null; openFragmentType falls back to images in that case.
        fragmentType = getIntent().getStringExtra("gallery_fragment_type");

        // Must be loaded before updateScopeButton and before the options menu is created.
        scope = CommonUtils.getGalleryMediaScope(context);

        // Three paths: request permissions, or on Android 11+ request storage-tree access, or open
        // the fragment now. The first two continue in onPermissionResult or onActivityResult.
        if (!permissionManager.hasPermissions())
            permissionManager.requestPermissions();

        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !StorageAccessHelper.hasStorageAccess(this)) {
            StorageAccessHelper.requestStorageAccess(this);
        } else
            openFragmentType(fragmentType);

        // Runs whatever the permission state is, so the button label matches the saved scope from
        // the start.
        updateScopeButton();

        clickCount = 0;

        //Analytics event for visits to the Media Gallery
        CommonUtils.logEvent(tag, "Visit", "Media Gallery");
    }

    /**
     * Flips between the two known scope values, saving the new one before updating the field. Any
     * other value leaves scope unchanged but still reloads, rebuilds the menu and counts the
     * click.
     */
    private void toggleScope(View view) {
        if (scope.equals("gallery_scope_all_files")) {
            CommonUtils.saveGalleryMediaScope(context, "gallery_scope_only_deleted_files");
            scope = "gallery_scope_only_deleted_files";
            scopeButton.setText(context.getResources().getString(R.string.gallery_behaviour_show_deleted));

            CommonUtils.logEvent(tag, "Clicked", "Show Deleted");

        } else if (scope.equals("gallery_scope_only_deleted_files")) {
            CommonUtils.saveGalleryMediaScope(context, "gallery_scope_all_files");
            scope = "gallery_scope_all_files";
            scopeButton.setText(context.getResources().getString(R.string.gallery_behaviour_show_all));

            CommonUtils.logEvent(tag, "Clicked", "Show All");
        }

        // Null while no fragment has been shown yet, for example while permissions are pending.
        if (mediaFragment != null)
            mediaFragment.loadMedia();

        //Make options ui change according to updated scope
        invalidateOptionsMenu();

        // An ad appears on the 8th, 16th, 24th toggle and so on.
        clickCount++;
        if (clickCount % 8 == 0) {
            PremiumUtils.showInterstitialAd2(this);
        }
    }

    //Show Fragment
    private void showFragment(String fragmentType) {

        // An ad is requested on every fragment switch, whether from a tab or from
        // openFragmentType.
        PremiumUtils.showInterstitialAd2(this);

        // A new fragment is created each time with the type in its arguments; replace discards the
        // previous instance.
        mediaFragment = new GalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("gallery_fragment_type", fragmentType);
        mediaFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.gallery_frag_container, mediaFragment);
        // commitAllowingStateLoss lets the swap happen even after state is saved, such as when
        // called from onActivityResult, at the cost of the transaction possibly being lost on
        // restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void onPermissionResult(PermissionManager.PermissionResult result) {
        // GRANTED continues the same chain as onCreate; any other result closes the gallery.
        if (result == PermissionManager.PermissionResult.GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && !StorageAccessHelper.hasStorageAccess(this))
                StorageAccessHelper.requestStorageAccess(this);
            else
                openFragmentType(fragmentType);
        } else
            finish();
    }

    private void updateScopeButton() {
        // Calling equals on the constant tolerates a null scope; any value other than deleted-only
        // gets the "show all" label.
        if ("gallery_scope_only_deleted_files".equals(this.scope)) {
            scopeButton.setText(context.getResources().getString(R.string.gallery_behaviour_show_deleted));

            CommonUtils.logEvent(tag, "View", "Show Deleted");

        } else {
            scopeButton.setText(context.getResources().getString(R.string.gallery_behaviour_show_all));

            CommonUtils.logEvent(tag, "View", "Show All");
        }

        scopeButton.setOnClickListener(this::toggleScope);
    }

    private void setToolbarTitle(String title) {
        this.toolbar.setTitle(title);
    }

    /**
     * Maps the intent type to a title, a fragment and a selected tab. An unknown type and a null
     * type both fall back to images, each with a different log message.
     */
    private void openFragmentType(String fragmentType) {
        if (fragmentType != null) {
            switch (fragmentType) {
                case "gallery_fragment_type_documents":
                    setToolbarTitle(this.context
                            .getResources().getString(R.string.property_documents_title));
                    this.showFragment("gallery_fragment_type_documents");
                    bottomNav.setSelectedItemId(R.id.gallery_nav_documents);

                    CommonUtils.logEvent(tag, "Event", "Documents");
                    break;
                case "gallery_fragment_type_videos":
                    setToolbarTitle(this.context
                            .getResources().getString(R.string.property_video_title));
                    this.showFragment("gallery_fragment_type_videos");
                    bottomNav.setSelectedItemId(R.id.gallery_nav_vedio);

                    CommonUtils.logEvent(tag, "Event", "Videos");
                    break;
                case "gallery_fragment_type_audios":
                    setToolbarTitle(this.context
                            .getResources().getString(R.string.property_audio_title));
                    this.showFragment("gallery_fragment_type_audios");
                    bottomNav.setSelectedItemId(R.id.gallery_nav_audio);

                    CommonUtils.logEvent(tag, "Event", "Audios");
                    break;
                case "gallery_fragment_type_gifs":
                    setToolbarTitle(this.context
                            .getResources().getString(R.string.property_gif_title));
                    this.showFragment("gallery_fragment_type_gifs");
                    bottomNav.setSelectedItemId(R.id.gallery_nav_gif);

                    CommonUtils.logEvent(tag, "Event", "GIFs");
                    break;
                case "gallery_fragment_type_images":
                    setToolbarTitle(this.context
                            .getResources().getString(R.string.property_image_title));
                    this.showFragment("gallery_fragment_type_images");
                    bottomNav.setSelectedItemId(R.id.gallery_nav_image);

                    CommonUtils.logEvent(tag, "Event", "Images");
                    break;
                default:
                    setToolbarTitle(this.context
                            .getResources().getString(R.string.property_image_title));
                    this.showFragment("gallery_fragment_type_images");
                    bottomNav.setSelectedItemId(R.id.gallery_nav_image);

                    CommonUtils.logEvent(tag, "Error", "Unable to detect fragment type to show media");
                    break;
            }
        } else {
            setToolbarTitle(this.context
                    .getResources().getString(R.string.property_image_title));
            this.showFragment("gallery_fragment_type_images");
            bottomNav.setSelectedItemId(R.id.gallery_nav_image);

            CommonUtils.logEvent(tag, "Error", "Unauthorized fragment type to show media");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If permissions are still missing they are requested again; if they are now granted,
        // nothing else happens on this path.
        if (requestCode == 137) { // returning from the app settings screen
            if (!permissionManager.hasPermissions())
                permissionManager.requestPermissions();

            CommonUtils.logEvent(tag, "Message", "Permission Result from Settings");

        } else if (requestCode == StorageAccessHelper.OPEN_TREE_REQUEST_CODE && data != null && data.getData() != null) {
            if (!StorageAccessHelper.takeUriPermission(this, data.getData()))
                StorageAccessHelper.showStorageDialog(this, false);
            else
                openFragmentType(fragmentType);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_ui_menu, menu);

        MenuItem deleteItem = menu.findItem(R.id.gallery_menu_delete);

        // Delete stays hidden for the all-files scope; toggleScope calls invalidateOptionsMenu so
        // this check runs again after each switch.
        if (scope.equals("gallery_scope_all_files"))
            deleteItem.setVisible(false);

        else
            deleteItem.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.gallery_menu_settings: {
                startActivity(new Intent(activity, SettingsActivity.class));

                CommonUtils.logEvent(tag, "Click", "Settings");
                break;
            }
            case R.id.gallery_menu_delete: {
                // mediaFragment is null until a fragment has been shown, for example while storage
                // access is still pending; there is then nothing to delete.
                if (mediaFragment != null)
                    showDeleteConfirm();

                CommonUtils.logEvent(tag, "Click", "Delete Media");
                break;
            }
            case android.R.id.home:
                goBack();
                break;
        }
        // Returns true for every id, including ones not handled here.
        return true;
    }
}
