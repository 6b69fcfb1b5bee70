/*
 * Plays one gallery audio item through a VideoView, with a seek bar and a toolbar title that shows
 * elapsed and total time. onCreate reads a GalleryModel from the intent and creates a separate
 * MediaPlayer that is used here only to read the duration. The same path is then handed to the
 * VideoView for playback. The fields playing and position are shared by the menu, the seek bar
 * listener, the completion listener and progressUpdater. startPlayback seeks to position and posts
 * progressUpdater, which reschedules itself every second until pausePlayback removes it; onResume
 * toggles playback, onPause pauses it, and onDestroy releases the MediaPlayer.
 */
package com.ixdevex.notificationhistorylog.views.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import app.base.LocalizedActivity;
import app.gallery.GalleryFragment;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.media.helpers.GalleryModel;
import com.ixdevex.notificationhistorylog.media.helpers.MediaInfo;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import dialog.DialogBuilder;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import r3.DocumentFileHelper;
import r3.PremiumUtils;

public class AudioPlayerUI extends LocalizedActivity {

    /**
     * Category passed to every CommonUtils.logEvent call in this activity.
     */
    private String tag = AudioPlayerUI.class.getSimpleName();
    private Context context;
    private Activity activity;
    private Toolbar toolbar;
    private RelativeLayout layout;
    private VideoView videoView;
    /**
     * Only getDuration reads this player; the audio itself plays through videoView, and onDestroy
     * releases this instance.
     */
    private MediaPlayer player;
    private SeekBar seekBar;
    /**
     * A Handler built with no Looper binds to the thread that constructs the activity, which is
     * the main thread, so progressUpdater can safely update views.
     */
    private Handler handler = new Handler();

    /**
     * Both values are milliseconds; position is the point that startPlayback seeks to before it
     * starts.
     */
    private int duration, position;
    /**
     * Starts true, so the first menu shows the pause icon; onPrepareOptionsMenu reads this flag
     * each time the menu is invalidated.
     */
    private boolean playing = true;
    /**
     * The total time is formatted once and reused on every title update.
     */
    private String durationText;

    private GalleryModel media;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_player);

        activity = this;
        context = getApplicationContext();
        toolbar = findViewById(R.id.toolbar);
        layout = findViewById(R.id.videoUILayout);
        videoView = findViewById(R.id.videoView);
        seekBar = findViewById(R.id.videoSeekBar);

        setSupportActionBar(toolbar);

        // The extra holds a parcelable GalleryModel, not a plain string; its getMediaPath feeds
        // both the MediaPlayer and the VideoView.
        media = getIntent().getParcelableExtra("gallery_media_path");

        // getSupportActionBar can return null; any exception here is swallowed, and the up arrow
        // is then simply absent.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {
        }

        // MediaPlayer.create returns null when the file cannot be prepared; the resulting
        // NullPointerException surfaces in getDuration and is handled by the catch below.
        player = MediaPlayer
                .create(this, Uri.parse(media.getMediaPath()));

        // On failure the user sees a toast, the error is logged and finish() is called; finish
        // only schedules closing, so the rest of onCreate still runs with duration left at 0.
        try {
            duration = (int) getDuration();
        } catch (Exception e) {
            showToast(context.getResources().getString(R.string.audio_unable_play_audio));
            CommonUtils.logEvent(tag, "Error", "Can not play audio file");
            CommonUtils.logEvent(tag, "Exception Details", e.getMessage());
            finish();
        }

        // For example, a duration of 125000 ms gives "2:05".
        durationText = formatTime(duration);

        // The seek bar range is in milliseconds, so a progress value can be passed straight to
        // seekTo.
        seekBar.setMax(duration);

        setToolbarTitle(formatTime(0), durationText);

        // The first startPlayback seeks to 100 ms rather than 0; onPlaybackCompleted resets to the
        // same value.
        position = 100;

        setupCompletionListener();

        // A VideoView is used for audio as well; it reads the same path that the MediaPlayer used.
        videoView.setVideoPath(media.getMediaPath());

        // Clears any queued progressUpdater run, so the only active one is the run that
        // startPlayback posts.
        handler.removeCallbacks(progressUpdater);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                               @Override
                                               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                   // progressUpdater's setProgress also fires this
                                                   // callback with fromUser false; ignoring those calls
                                                   // stops each timer tick from seeking the player
                                                   // again.
                                                   if (fromUser) {
                                                       position = progress;
                                                       // Seeks live while the user drags and stores
                                                       // position, so a later startPlayback resumes from
                                                       // the dragged point.
                                                       videoView.seekTo(position);
                                                       setToolbarTitle(formatTime(position), durationText);
                                                   }
                                               }

                                               @Override
                                               public void onStartTrackingTouch(SeekBar seekBar) {

                                               }

                                               @Override
                                               public void onStopTrackingTouch(SeekBar seekBar) {

                                               }
                                           }
        );

        CommonUtils.logEvent(tag, "Visit", "Audio Player");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_player_menu, menu);
        return true;
    }

    //Update the play/pause menu icon based on the playback state
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // This runs again after each invalidateOptionsMenu from pausePlayback or startPlayback,
        // keeping the icon in step with playing.
        MenuItem menuItem = menu.findItem(R.id.gallery_menu_play);

        if (playing)
            menuItem.setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_pause_white_24p));
        else
            menuItem.setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_play_white_24p));

        return super.onPrepareOptionsMenu(menu);
    }

    // Action on MenuItem Selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every id, including ones not handled here.
        switch (item.getItemId()) {

            case android.R.id.home:
                goBack();
                break;
            case R.id.gallery_menu_play:
                togglePlayback();
                break;
            case R.id.gallery_menu_share:
                // Playback is paused first, so audio stops while the share chooser or the delete
                // dialog is open.
                pausePlayback();
                shareMedia();
                break;
            case R.id.gallery_menu_info:
                showMediaInfo();
                break;
            case R.id.gallery_menu_delete:
                pausePlayback();
                showDeleteDialog();
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause has already paused videoView, so this toggle normally starts playback from
        // position; on first launch that is 100 ms.
        toggleOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release errors are ignored, for example when player is null because create failed.
        try {
            player.release();
        } catch (Exception ignored) {
        }
        // progressUpdater reschedules itself, so it must be removed here or it would keep firing
        // after destroy.
        handler.removeCallbacks(progressUpdater);
    }

    private void showDeleteDialog() {

        String message = context.getResources().getString(R.string.message_delete_media_message);

        String successMsg = context.getResources().getString(R.string.delete_success);

        new DialogBuilder.Builder(activity)
                .setHeaderColor(R.color.blueMain)
                .setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_info_outline_white_24dp))
                .setTitleColor(R.color.popup_title)
                .setMessageColor(R.color.popup_title)
                .setTitle(context.getResources().getString(R.string.delete_title))
                .setMessage(message)
                .setPositiveText(context.getResources().getString(R.string.delete))
                .setPositiveColor(R.color.red)
                .setPositiveListener((view, dialog) -> deleteMedia(successMsg, view, dialog))
                .setNegativeText(context.getResources().getString(R.string.cancel))
                .setNegativeColor(R.color.red_dark)
                .setNegativeListener((view, dialog) -> dismissDialog(view, dialog))
                .setTitleGravity(DialogBuilder.DialogGravity.CENTER)
                .setMessageGravity(DialogBuilder.DialogGravity.CENTER)
                .setCancelable(true)
                .setPosition(DialogBuilder.DialogPosition.CENTER)
                .show();

        CommonUtils.logEvent(tag, "Click", "Audio Delete");
    }

    private void deleteMedia(String successMsg, View v, Dialog dialog) {
        // On success this shows an ad, a toast, sets the static GalleryFragment.pendingRemoval
        // flag and finishes. On failure it only shows a toast and dismisses the dialog.
        if(DocumentFileHelper.deleteMedia(this, media)) {

            onMediaChanged();

            showToast(successMsg);
            GalleryFragment.pendingRemoval = true;
            finish();

            CommonUtils.logEvent(tag, "Event", "Audio Deleted");
            return;
        }
        showToast(context.getResources().getString(R.string.general_issue_message));
        dialog.dismiss();

        CommonUtils.logEvent(tag, "Error", "Unable to delete Audio");
    }

    private static void dismissDialog(View view, Dialog dialog) {
        dialog.dismiss();
    }

    /**
     * Minutes are unpadded and uncapped, seconds are two digits. For example, 65000 ms gives 1
     * minute and 65-60=5 seconds, "1:05"; 3725000 ms gives "62:05".
     */
    private String formatTime(long milliseconds) {
        return String.format(
                Locale.getDefault(),
                "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
        );
    }

    private void setupCompletionListener() {
        videoView.setOnCompletionListener(this::onPlaybackCompleted);
    }

    /**
     * Returns the playback point to 100 ms and pauses, so the next play starts near the beginning.
     */
    private void onPlaybackCompleted(MediaPlayer mp) {
        position = 100;
        pausePlayback();
    }

    /**
     * Clears the flag, refreshes the menu icon, pauses the view and stops the timer.
     */
    private void pausePlayback() {
        playing = false;
        invalidateOptionsMenu();
        videoView.pause();
        handler.removeCallbacks(progressUpdater);
        CommonUtils.logEvent(tag, "Event", "Audio Paused");
    }

    private void startPlayback() {
        playing = true;
        invalidateOptionsMenu();
        // Seeking before start makes playback resume from the last seek or pause point.
        videoView.seekTo(position);
        videoView.start();
        // A zero delay runs the first progress update on the next looper pass.
        handler.postDelayed(progressUpdater, 0);
        CommonUtils.logEvent(tag, "Event", "Audio Played");
    }

    private void shareMedia() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, CommonUtils.getMediaUri(context, media));
        // The read grant lets the receiving app open the content URI returned by
        // CommonUtils.getMediaUri.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("audio/*");

        String shareBody = context.getResources().getString(R.string.share_feature_message);

        share.putExtra(Intent.EXTRA_SUBJECT,
                context.getResources().getString(R.string.app_name));

        share.putExtra(Intent.EXTRA_TEXT, shareBody);

        startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share)));

        CommonUtils.logEvent(tag, "Click", "Media Share");
    }

    /**
     * Called after a delete and as the MediaInfo callback; it shows an interstitial ad.
     */
    private void onMediaChanged() {
        PremiumUtils.showInterstitialAd2(this);
    }

    // Display MediaInfo Dialog
    private void showMediaInfo() {
        new MediaInfo(this.activity)
                .show(media, this::onMediaChanged);

        CommonUtils.logEvent(tag, "Click", "Media Info");
    }

    // Updates the seek bar and the elapsed time once per second
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The position in milliseconds drives both the seek bar and the title.
            position = videoView.getCurrentPosition();
            seekBar.setProgress(position);
            setToolbarTitle(formatTime(position), durationText);
            // Reschedules itself every second; only handler.removeCallbacks stops it.
            handler.postDelayed(this, 1000);
        }
    };

    // Show a vertically centered toast
    private void showToast(String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    private void togglePlayback() {
        // Decides from videoView.isPlaying(), not from the playing flag.
        if (videoView.isPlaying())
            pausePlayback();
        else
            startPlayback();
    }

    private void toggleOnResume() {
        togglePlayback();
    }

    private long getDuration() {
        return player.getDuration();
    }

    private void setToolbarTitle(String position, String duration) {
        // Produces "elapsed/total", e.g. "0:42/2:05".
        toolbar.setTitle(position + "/" + duration);
    }
}
