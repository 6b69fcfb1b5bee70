/*
 * Shows one gallery image full screen from a GalleryModel passed in the intent, with info, delete,
 * share and set-as-wallpaper actions in the toolbar menu. onCreate reads the model, titles the
 * toolbar with the file's modification date, wires taps to toggle the app bar, and loads the image
 * with Glide into a zoomable PhotoView. Each menu selection calls one helper. Delete goes through
 * a confirmation dialog whose positive button calls deleteImage, which on success sets
 * GalleryFragment.pendingRemoval and finishes. Share and wallpaper build chooser intents around
 * the content URI from CommonUtils.getMediaUri.
 */
package com.ixdevex.notificationhistorylog.views.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.base.LocalizedActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.appbar.AppBarLayout;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.media.helpers.GalleryModel;
import com.ixdevex.notificationhistorylog.media.helpers.MediaInfo;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import app.gallery.GalleryFragment;

import r3.DocumentFileHelper;
import r3.PremiumUtils;

import logging.AppLogger;

import dialog.DialogBuilder;

/**
 * Fields are filled once in onCreate; the intent must carry the model under gallery_media_path,
 * because the Glide load calls its methods outside any try block.
 */
public class ImageViewerActivity extends LocalizedActivity {

	private Activity activity;
	private Context context;
	private GalleryModel mediaModel;
	private String screenName = "Image Viewer";

	private Toolbar toolbar;
	private PhotoView photoView;
	private AppBarLayout appBarLayout;
	private ConstraintLayout rootLayout;

	/**
	 * Tracks the app bar's visibility as last set by toggleToolbar; it starts true and flips after
	 * every change, so each tap switches between GONE and VISIBLE.
	 */
	private boolean toolbarVisible = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);

		activity = this;
		// The application context outlives this screen, so Glide loads bound to it are not paused
		// or cleared with the activity's lifecycle.
		context = this.getApplicationContext();
		toolbar = findViewById(R.id.toolbar);
		appBarLayout = findViewById(R.id.app_bar_layout);
		photoView = findViewById(R.id.photo_view);
		rootLayout = findViewById(R.id.rootLayout);
		mediaModel = getIntent().getParcelableExtra("gallery_media_path");

		setSupportActionBar(toolbar);
		// Any exception while setting up the action bar or formatting the date is swallowed and
		// the default title stays; the pattern is "dd MMM yyyy " followed by the time pattern from
		// CommonUtils.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar()
				.setTitle(CommonUtils.formatDate(mediaModel.getLastModified(), ("dd MMM yyyy " + CommonUtils
					.getTimePattern(context))));
		} catch (Exception e) {
		}

		setClickListeners();

		// load image into photoView
		Glide.with(context).load(mediaModel.getMediaPath()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
			.apply(new RequestOptions()).transition(DrawableTransitionOptions.withCrossFade()).into(photoView);

		CommonUtils.logEvent(screenName, "Visit", "Image Viewer");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_image_viewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Each known id calls one helper, and the method returns true for every id, unknown ones
		// included, so no selection reaches the superclass handler.
		switch (id) {
			case R.id.effects: {
				showMediaInfo();
			}
			break;

			case R.id.delete: {
				showDeleteDialog();
			}
			break;

			case android.R.id.home: {
				goBack();
			}
			break;

			case R.id.share: {
				shareImage();
			}
			break;

			case R.id.set_wallpaper: {
				setAsWallpaper();
			}
			break;

		}

		return true;
	}

	/**
	 * Attach click listeners
	 */
	private void setClickListeners() {
		// Both the image and the root layout behind it toggle the app bar, so a tap outside the
		// scaled picture also shows or hides it.
		rootLayout.setOnClickListener(this::onRootClick);
		photoView.setOnClickListener(this::onPhotoClick);
	}

	private void onRootClick(View v) {
		toggleToolbar();
	}

	private void onPhotoClick(View v) {
		toggleToolbar();
	}

	/**
	 * Show media fileInfo as dialog
	 */
	private void showMediaInfo() {

		// show media details
		MediaInfo info = new MediaInfo(activity);
		// onInfoClosed is handed to the info dialog as its callback.
		info.show(mediaModel, this::onInfoClosed);

		CommonUtils.logEvent(screenName, "Click", "Image Info");
	}

	private void onInfoClosed() {
		// Runs once the info dialog closes: it logs, then calls PremiumUtils.showInterstitialAd2
		// with this activity.
		AppLogger.log("closed");
		PremiumUtils.showInterstitialAd2(this);
	}

	/**
	 * Show/hide the toolbar
	 */
	private void toggleToolbar() {
		if (toolbarVisible) {
			appBarLayout.setVisibility(View.GONE);
			CommonUtils.logEvent(screenName, "Event", "Hiding the toolbar");
		} else {
			appBarLayout.setVisibility(View.VISIBLE);
			CommonUtils.logEvent(screenName, "Event", "Showing the toolbar");
		}

		toolbarVisible = !toolbarVisible;
	}

	/**
	 * Ask for confirmation before deleting the image
	 */
	private void showDeleteDialog() {

		// show only displays the dialog; deletion happens later when the positive button calls
		// deleteImage, while the negative button just dismisses it and setCancelable(true) also
		// lets the user cancel it.
		new DialogBuilder.Builder(activity).setIcon(AppCompatResources.getDrawable(context,
			R.drawable.warning))
			.setBackgroundColor(R.color.dialog_background)
			.setTitle(context.getResources().getString(R.string.delete_exclamation))
			.setMessage(context.getResources().getString(R.string.confirm_delete_image))
			.setTitleColor(R.color.colorWhite)
			.setMessageColor(R.color.colorWhite)
			.setPositiveText(context.getResources().getString(R.string.yes_delete))
			.setPositiveBackground(R.color.positive_button_background)
			.setPositiveListener(this::deleteImage)
			.setNegativeText(context.getResources().getString(R.string.dont_delete))
			.setNegativeBackground(R.color.negative_button_background)
			.setNegativeListener(ImageViewerActivity::dismissDialog)
			.setTitleGravity(DialogBuilder.DialogGravity.CENTER)
			.setMessageGravity(DialogBuilder.DialogGravity.CENTER)
			.setCancelable(true)
			.setPosition(DialogBuilder.DialogPosition.CENTER)
			.show();

		CommonUtils.logEvent(screenName, "Click", "Image Delete");
	}

	/**
	 * Delete the image when confirmed
	 */
	private void deleteImage(View view, Dialog dialog) {

		// try to delete image

		if (DocumentFileHelper.deleteMedia(this, mediaModel)) {

			// deleted successfully, so show toast

			Toast.makeText(context, context.getResources().getString(R.string.delete_image_success),
				Toast.LENGTH_SHORT).show();

			// After a successful delete the static GalleryFragment.pendingRemoval flag is set for
			// the gallery to pick up, and finish closes the viewer so the deleted file is not
			// shown here again.
			PremiumUtils.showInterstitialAd2(this);
			// mark to update the gallery
			GalleryFragment.pendingRemoval = true;
			finish();
			CommonUtils.logEvent(screenName, "Event", "Image deleted");
		} else {

			// failed to delete, so show toast

			Toast.makeText(context,
				context.getResources().getString(R.string.delete_image_fail),
				Toast.LENGTH_SHORT).show();
			CommonUtils.logEvent(screenName, "Error", "Unable to delete image");
			// On failure the viewer stays open on the same image and only the dialog is dismissed.
			dialog.dismiss();
		}
	}

	/**
	 * Dismiss the dialog
	 */
	private static void dismissDialog(View view, Dialog dialog) {
		dialog.dismiss();
	}

	/**
	 * Send the image to handler chooser
	 */
	private void shareImage() {

		// send image for sharing

		Intent intent = new Intent(Intent.ACTION_SEND);
		// The stream is the content URI from CommonUtils.getMediaUri; the read-grant flag lets
		// whichever app the user picks open it.
		intent.putExtra(Intent.EXTRA_STREAM, CommonUtils.getMediaUri(this.context, mediaModel));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("image/*");

		String textToShare =
			context.getResources().getString(R.string.app_share_text2);
		intent.putExtra(Intent.EXTRA_SUBJECT, "WA Delete for Everyone");
		intent.putExtra(Intent.EXTRA_TEXT, textToShare);
		startActivity(Intent.createChooser(intent,
			context.getResources().getString(R.string.share_using)));

		CommonUtils.logEvent(screenName, "Click", "Share");
	}

	/**
	 * Set current image as wallpaper
	 */
	private void setAsWallpaper() {

		// start setAsWallpaper handler chooser

		Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
		wallpaperIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// add uri path with jpg mimeType
		wallpaperIntent.setDataAndType(CommonUtils.getMediaUri(this.context, mediaModel), "image/*");
		wallpaperIntent.putExtra("mime_type", "image/jpg");
		// NEW_TASK starts the chosen handler in its own task, and the read-grant flag lets it open
		// the content URI.
		wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(wallpaperIntent,
			getResources().getString(R.string.menu_set_wall)));

		CommonUtils.logEvent(screenName, "Click", "Set as wallpaper");
	}
}
