/*
 * Plays one gallery video or GIF, chosen by the incoming_source extra, in a VideoView with a seek
 * bar, tap controls and info, delete and share menu actions. A separate MediaPlayer only reads the
 * duration, which sets the seek bar range in milliseconds and the m:ss text in the toolbar. For
 * videos, taps toggle playback: startPlayback posts progressUpdater to refresh the seek bar and
 * title every second, and pausePlayback removes it and shows the controls overlay. GIFs get no
 * click listeners, seek bar or title updates, loop once prepared, and start from onResume.
 * position holds the playback point in milliseconds that all these paths share.
 */
package com.ixdevex.notificationhistorylog.views.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.base.LocalizedActivity;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.media.helpers.GalleryModel;
import com.ixdevex.notificationhistorylog.media.helpers.MediaInfo;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import app.gallery.GalleryFragment;

import r3.DocumentFileHelper;
import r3.PremiumUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import dialog.DialogBuilder;

public class VideoViewerActivity extends LocalizedActivity {

	/**
	 * Selects GIF handling when equal to gallery_fragment_type_gifs, and video wording in the
	 * delete dialog when equal to gallery_fragment_type_videos; it is dereferenced without a null
	 * check, so the intent must carry it.
	 */
	private String incomingSource;
	private Activity activity;
	private Context context;
	private GalleryModel mediaModel;
	private MediaPlayer mediaPlayer;
	private String screenName = "Video Viewer";

	private Toolbar toolbar;
	private VideoView videoView;
	private SeekBar seekBar;
	private RelativeLayout controlsLayout;
	private ConstraintLayout videoContainer;

	private boolean controlsShown = true;
	/**
	 * position and duration are in milliseconds, the same unit as the seek bar, so position passes
	 * unchanged to both seekTo and setProgress; durationText is the formatted total, computed once
	 * in onCreate.
	 */
	private String durationText;
	private int position;
	private int duration;

	/**
	 * Created while the activity is constructed on the main thread, so progressUpdater runs on the
	 * thread that may touch views.
	 */
	private Handler handler = new Handler();
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Each run copies the current video position into position, the seek bar and the
			// title, then reposts itself one second later; it keeps running until a
			// removeCallbacks call takes it off the queue.
			position = VideoViewerActivity.this.videoView.getCurrentPosition();
			seekBar.setProgress(position);
			updateToolbarTitle(formatTime(position), durationText);
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_viewer);

		activity = this;
		context = this.getApplicationContext();
		toolbar = findViewById(R.id.toolbar);
		videoContainer = findViewById(R.id.rootLayout);
		videoView = findViewById(R.id.video);
		seekBar = findViewById(R.id.seekbar);
		controlsLayout = findViewById(R.id.controls_layout);

		setSupportActionBar(toolbar);
		mediaModel = getIntent().getParcelableExtra("gallery_media_path");
		incomingSource = getIntent().getStringExtra("incoming_source");

		// set title bar details
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(" ");
		} catch (Exception e) {
		}

		// prepare a media player to read the duration

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// This player only reads the duration; playback goes through the VideoView.
		// MediaPlayer.create returns null when the media cannot be opened, and getDurationMs then
		// returns 0. The player made above is released before create replaces it.
		mediaPlayer.release();
		mediaPlayer = MediaPlayer.create(VideoViewerActivity.this,
			Uri.parse(mediaModel.getMediaPath()));

		// For example, a 125000 ms clip gives duration 125000, seek bar max 125000 and
		// durationText 2:05; a 0 from getDurationMs gives 0:00 and an empty seek range.
		durationText = formatTime((duration = (int) this.getDurationMs()));
		seekBar.setMax(duration);
		updateToolbarTitle(formatTime(0), durationText);

		// initial seek position in milliseconds
		position = 100;

		// handle 'GIF' and resume playback
		if (incomingSource.equals("gallery_fragment_type_gifs")) {

			// Looping is switched on once the VideoView has prepared the file.
			seekBar.setVisibility(View.GONE);
			this.videoView.setOnPreparedListener(mp -> enableLooping(mp));
			CommonUtils.logEvent(screenName, "Media Type", "GIF");
		} else {
			// For videos resumePlayback only seeks to 100 ms and pauses, so the first frame shows
			// without playing; removing the updater keeps the title at 0:00 until the user starts
			// playback.
			setupListeners();
			resumePlayback();
			handler.removeCallbacks(progressUpdater);
			CommonUtils.logEvent(screenName, "Media Type", "Video");
		}

		// The prepared listener for GIFs is registered above, before the path is set and the
		// VideoView starts preparing the file.
		videoView.setVideoPath(mediaModel.getMediaPath());

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// progressUpdater's setProgress calls arrive with fromUser false and are ignored
				// here, so only drags seek the video; position keeps the dragged value for the
				// next startPlayback.
				if (fromUser) {
					position = progress;
					videoView.seekTo(position);
					updateToolbarTitle(formatTime(position), durationText);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		CommonUtils.logEvent(screenName, "Visit", "Video Viewer");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_video_viewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.effects: {
				// Videos are paused before the info dialog, delete dialog or share chooser opens,
				// while GIFs keep looping.
				if (!incomingSource.equalsIgnoreCase("gallery_fragment_type_gifs")) {
					pausePlayback();
				}
				showMediaInfo();
			}
			break;

			case R.id.delete: {
				if (!incomingSource.equalsIgnoreCase("gallery_fragment_type_gifs")) {
					pausePlayback();
				}
				showDeleteDialog();
			}
			break;

			case android.R.id.home: {
				goBack();
			}
			break;

			case R.id.share: {
				if (!incomingSource.equalsIgnoreCase("gallery_fragment_type_gifs")) {
					pausePlayback();
				}
				shareVideo();
			}
			break;

			default: {

			}
			break;
		}

		// true is returned for every id, including the empty default branch.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// release the player and stop progress updates
		if (!incomingSource.equals("gallery_fragment_type_gifs")) {
			try {
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
				handler.removeCallbacks(progressUpdater);
			} catch (Exception e) {
			}
		} else if (mediaPlayer != null) {
			// A GIF has no progress updates, but its duration player is released too.
			mediaPlayer.release();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing stops the updater and, for videos, shows the controls; position keeps the last
		// value that the updater or the seek bar stored.
		pausePlayback();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreate on first launch too, so a GIF starts playing here, while a video is
		// sought back to position and left paused.
		resumePlayback();
	}

	private long getDurationMs() {
		try {
			return mediaPlayer.getDuration();
		} catch (Exception e) {
			return 0;
		}
	}

	private void setupListeners() {

		// Only videos get these listeners, since onCreate calls setupListeners in the non-GIF
		// branch alone.
		videoView.setOnCompletionListener(mp -> onVideoCompletion(mp));
		videoView.setOnClickListener(v -> onVideoClick(v));
		videoView.setOnLongClickListener(v -> onVideoLongClick(v));
		videoContainer.setOnClickListener(v -> onContainerClick(v));
		// A view keeps one click listener, so this later registration replaces the one set three
		// lines up; both toggle playback.
		videoView.setOnClickListener(v -> onVideoTap(v));
		controlsLayout.setOnClickListener(v -> onControlsClick(v));
	}

	private void onVideoCompletion(MediaPlayer mp) {
		// Resetting to 100 ms makes the next start begin near the top instead of at the end.
		position = 100;

		if (incomingSource.equals("gallery_fragment_type_gifs")) {
			startPlayback();
		} else {
			pausePlayback();
		}
	}

	private void onVideoClick(View v) {
		togglePlayback();
	}

	private boolean onVideoLongClick(View v) {
		pausePlayback();
		// Returning true consumes the long press, so no click toggle follows it.
		return true;
	}

	private void onContainerClick(View v) {
		togglePlayback();
	}

	private void onVideoTap(View v) {
		togglePlayback();
	}

	private void onControlsClick(View v) {
		// Tapping the overlay starts playback, and startPlayback then hides the overlay.
		startPlayback();
	}

	/**
	 * Minutes are whole minutes and seconds are total seconds minus those minutes, zero-padded to
	 * two digits: 61500 ms gives 1 and 61 - 60 = 1, so 1:01. Minutes are not capped at 59, so
	 * 3725000 ms gives 62:05.
	 */
	private String formatTime(long durationMs) {
		return String.format(Locale.getDefault(), "%d:%02d",
			TimeUnit.MILLISECONDS.toMinutes(durationMs),
			TimeUnit.MILLISECONDS.toSeconds(durationMs) - TimeUnit.MINUTES.toSeconds(
				TimeUnit.MILLISECONDS.toMinutes(durationMs)));
	}

	private static void enableLooping(MediaPlayer mp) {

		mp.setLooping(true);
	}

	private void resumePlayback() {
		if (incomingSource.equals("gallery_fragment_type_gifs")) {

			startPlayback();
		} else {

			// A video seeks and stays paused, so the user must tap to continue.
			videoView.seekTo(position);
			videoView.pause();
		}
	}

	private void pausePlayback() {
		videoView.pause();
		handler.removeCallbacks(progressUpdater);
		showControls();
	}

	private void startPlayback() {
		// Seeking first resumes from position, and posting the updater with no delay refreshes the
		// seek bar and title at once.
		videoView.seekTo(position);
		videoView.start();
		hideControls();
		handler.postDelayed(progressUpdater, 0);
	}

	private void togglePlayback() {
		// The VideoView's own isPlaying state decides the direction of the toggle.
		if (videoView.isPlaying()) {
			pausePlayback();
			CommonUtils.logEvent(screenName, "Event", "Video Paused");
		} else {
			startPlayback();
			CommonUtils.logEvent(screenName, "Event", "Video Played");
		}
	}

	private void hideControls() {
		controlsLayout.setVisibility(View.GONE);
	}

	private void showControls() {
		// GIFs never show the overlay.
		if (!incomingSource.equals("gallery_fragment_type_gifs")) {
			controlsLayout.setVisibility(View.VISIBLE);
		}
	}

	private void updateToolbarTitle(String current, String duration) {
		// GIFs keep the blank title set in onCreate.
		if (!incomingSource.equals("gallery_fragment_type_gifs")) {
			toolbar.setTitle(current + "/" + duration);
		}
	}

	/**
	 * Show media fileInfo as dialog
	 */
	private void showMediaInfo() {

		// show media details
		MediaInfo info = new MediaInfo(activity);
		info.show(mediaModel, this::onInfoClosed);

		CommonUtils.logEvent(screenName, "Click", "Media Info");
	}

	private void onInfoClosed() {
		PremiumUtils.showInterstitialAd2(this);
	}

	/**
	 * Ask for confirmation before deleting the media
	 */
	private void showDeleteDialog() {

		// pick confirmation and success texts for the media type
		String message;
		String toastMessage;

		// Only the videos source gets video wording; any other source, GIFs included, gets the GIF
		// texts.
		if (incomingSource.equals("gallery_fragment_type_videos")) {
			message = context.getResources().getString(R.string.confirm_delete_video);
			toastMessage = context.getResources().getString(R.string.delete_video_success);
		} else {
			message = context.getResources().getString(R.string.confirm_delete_gif);
			toastMessage = context.getResources().getString(R.string.delete_gif_success);
		}

		new DialogBuilder.Builder(activity).setIcon(AppCompatResources.getDrawable(context,
			R.drawable.warning))
			.setBackgroundColor(R.color.dialog_background)
			.setTitle(context.getResources().getString(R.string.delete_exclamation))
			.setMessage(message)
			.setDescription("")
			.setPositiveText(context.getResources().getString(R.string.yes_delete))
			.setPositiveBackground(R.color.positive_button_background)
			.setTitleColor(R.color.colorWhite)
			.setMessageColor(R.color.colorWhite)
			.setPositiveListener((view, dialog) -> deleteVideo(toastMessage, view, dialog))
			.setNegativeText(context.getResources().getString(R.string.dont_delete))
			.setNegativeBackground(R.color.negative_button_background)
			.setNegativeListener(VideoViewerActivity::dismissDialog)
			.setTitleGravity(DialogBuilder.DialogGravity.CENTER)
			.setMessageGravity(DialogBuilder.DialogGravity.CENTER)
			.setCancelable(true)
			.setPosition(DialogBuilder.DialogPosition.CENTER)
			.show();

		CommonUtils.logEvent(screenName, "Click", "Delete");
	}

	/**
	 * Delete the media when confirmed
	 */
	private void deleteVideo(String toastMessage, View view, Dialog dialog) {

		// try to delete media

		if (DocumentFileHelper.deleteMedia(this, mediaModel)) {

			// deleted successfully, so show toast
			PremiumUtils.showInterstitialAd2(this);
			Toast.makeText(this.context, toastMessage, Toast.LENGTH_SHORT).show();

			// mark to update the gallery
			GalleryFragment.pendingRemoval = true;

			// finish closes the viewer; onPause and onDestroy then pause playback and release the
			// duration player.
			finish();
			CommonUtils.logEvent(screenName, "Event", "Deleted");
		} else {

			// failed to delete, so show toast

			Toast.makeText(context,
				context.getResources().getString(R.string.delete_image_fail),
				Toast.LENGTH_SHORT).show();
			// On failure the same delete_image_fail text is shown for both media types, and the
			// viewer stays open.
			dialog.dismiss();
			CommonUtils.logEvent(screenName, "Error", "Unable to Delete");
		}
	}

	/**
	 * Dismiss the dialog
	 */
	private static void dismissDialog(View view, Dialog dialog) {
		dialog.dismiss();
	}

	/**
	 * Send the media to handler chooser
	 */
	private void shareVideo() {

		// send media for sharing

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, CommonUtils.getMediaUri(this.context, mediaModel));
		// The read-grant flag lets the chosen app open the content URI from
		// CommonUtils.getMediaUri.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		intent.setType("video/*");

		String textToShare =
			context.getResources().getString(R.string.app_share_text2);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Notification History Log");
		intent.putExtra(Intent.EXTRA_TEXT, textToShare);
		startActivity(Intent.createChooser(intent,
			context.getResources().getString(R.string.share_using)));

		CommonUtils.logEvent(screenName, "Click", "Share");
	}
}
