/*
 * Plays an audio file whose path arrives in the launching intent's "gallery_media_path" extra,
 * using a VideoView for playback and a separate MediaPlayer only to read the total duration. The
 * toolbar title shows elapsed and total time, and a seek bar follows the position; a
 * Handler-posted Runnable refreshes both once a second while playing. pausePlayback and
 * startPlayback keep the isPlaying flag, the menu icon and that Runnable in step. The options menu
 * toggles playback, shares, shows info or deletes, with deletion confirmed through a dialog whose
 * positive button calls deleteMediaFile. Ad setup goes through AdManager, which gets this activity
 * as its AdsHost and is initialized only for non-premium users.
 */
package com.ixdevex.notificationhistorylog.views.activity.media;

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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.ads.AdManager;
import com.ixdevex.notificationhistorylog.custom.dialog.CustomDialog;
import com.ixdevex.notificationhistorylog.custom.dialog.DialogButtonsGravity;
import com.ixdevex.notificationhistorylog.custom.dialog.DialogTextGravity;
import com.ixdevex.notificationhistorylog.dialogs.info.MediaInfoDialog;
import com.ixdevex.notificationhistorylog.fragments.media.MediaFragment;
import com.ixdevex.notificationhistorylog.interfaces.AdsHost;
import com.ixdevex.notificationhistorylog.utils.AppUtils;
import com.ixdevex.notificationhistorylog.views.activity.BaseActivity;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AudioPlayerUI extends BaseActivity implements AdsHost {

    /**
     * Category string for every AppUtils.logEvent call here; it is also passed to AdManager.
     */
    private String tag = AudioPlayerUI.class.getSimpleName();

    private Toolbar toolbar;
    private Activity activity;
    private Context appContext;
    private VideoView videoView;
    private boolean isPremium = false;
    /**
     * Starts true so the first menu preparation shows the pause icon; onPrepareOptionsMenu reads
     * it to pick the icon.
     */
    private boolean isPlaying = true;
    private MediaPlayer mediaPlayer;
    /**
     * Last known playback position in milliseconds. startPlayback seeks here before starting,
     * which is how a paused spot survives pause and resume.
     */
    private int position;
    private String totalTimeText;
    /**
     * Total length in milliseconds, used as the seek bar maximum and for the total time text; it
     * stays 0 if reading the duration fails.
     */
    private int duration;
    /**
     * Created with no looper argument while the activity is built on the main thread, so
     * progressUpdater runs there and may touch views.
     */
    private Handler handler = new Handler();
    // Refreshes the seek bar and the elapsed time in the toolbar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            position = videoView.getCurrentPosition();
            seekBar.setProgress(position);
            updateTitle(formatTime(position), totalTimeText);
            // Reposting itself keeps the loop alive until pausePlayback or onDestroy removes the
            // callback.
            handler.postDelayed(this, 1000);
        }
    };
    private SeekBar seekBar;
    private RelativeLayout rootLayout;
    private String mediaPath;
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    private AdManager adManager;

    /**
     * The string named deleteTitle becomes the dialog message, while deleteMessage is handed to
     * deleteMediaFile for the success toast. Back or an outside tap also closes the dialog, since
     * it is cancelable.
     */
    private void showDeleteDialog() {
        final String deleteTitle = appContext.getResources().getString(R.string.delete_single_media_audio);
        final String deleteMessage = appContext.getResources().getString(R.string.audio_deleted_successfully);

        CustomDialog dialog = new CustomDialog(activity);
        dialog.setBackgroundColor(R.color.colorWhite);
        dialog.setIcon(AppCompatResources.getDrawable(appContext, R.drawable.ic_trash));
        dialog.setTitleColor(R.color.colorMaterialBlack);
        dialog.setMessageColor(R.color.colorMaterialBlack);
        dialog.setTitle(appContext.getResources().getString(R.string.are_you_sure));
        dialog.setMessage(deleteTitle);
        dialog.setPositiveText(appContext.getResources().getString(R.string.delete));
        dialog.setPositiveColor(R.color.log_enabled_button_color);
        dialog.setPositiveListener((view, clickedDialog) -> deleteMediaFile(deleteMessage, view, clickedDialog));
        dialog.setNegativeText(appContext.getResources().getString(R.string.cancel));
        dialog.setNegativeColor(R.color.notificationMessageTextColor);
        dialog.setNegativeListener(AudioPlayerUI::dismissDialog);
        dialog.setTitleGravity(DialogTextGravity.CENTER);
        dialog.setMessageGravity(DialogTextGravity.CENTER);
        dialog.setCancelable(true);
        dialog.setButtonsGravity(DialogButtonsGravity.CENTER);
        dialog.show();

        AppUtils.logEvent(tag, "Click", "Audio Delete");
    }

    /**
     * Minutes are not padded and seconds are the remainder, padded to two digits: 125000 ms gives
     * 2 minutes and 125 - 120 = 5 seconds, so "2:05". Hours are never split out, so 3900000 ms
     * gives "65:00".
     */
    private String formatTime(long millis) {
        return String.format(Locale.getDefault(), "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Reads from the MediaPlayer built in onCreate; if MediaPlayer.create returned null this
     * throws, and onCreate catches that.
     */
    private long getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * Going through togglePlayback means onResume starts playback only when the VideoView is not
     * already playing.
     */
    private void resumePlayback() {
        togglePlayback();
    }

    private void setCompletionListener() {
        videoView.setOnCompletionListener(this::onPlaybackCompleted);
    }

    /**
     * Matches the (view, dialog) listener shape so it can serve as a method reference for the
     * negative button.
     */
    static void dismissDialog(View view, Dialog dialog) {
        dialog.dismiss();
    }

    /**
     * The listener's k override is the only one with a body, and it makes the banner visible.
     */
    private void loadBannerAd() {
        bannerAd = findViewById(R.id.bannerAd);
        bannerAd.b(adManager.buildAdRequest());
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void f() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void j() {

            }

            @Override
            public void k() {
                bannerAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void l() {

            }
        });
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(appContext.getResources().getString(R.string.google_admob_gallery_interestial));
        interstitialAd.c(adManager.buildAdRequest());
    }

    /**
     * invalidateOptionsMenu makes onPrepareOptionsMenu run again so the icon flips to play. This
     * is called unconditionally from onPause, share and delete, even when playback is already
     * paused.
     */
    private void pausePlayback() {
        isPlaying = false;
        invalidateOptionsMenu();
        videoView.pause();
        handler.removeCallbacks(progressUpdater);
        AppUtils.logEvent(tag, "Event", "Audio Paused");
    }

    /**
     * Seeking to the saved position before start resumes where pausePlayback left off; a 0 ms
     * delay runs the updater at once, and it then reposts itself.
     */
    private void startPlayback() {
        isPlaying = true;
        invalidateOptionsMenu();
        videoView.seekTo(position);
        videoView.start();
        handler.postDelayed(progressUpdater, 0);
        AppUtils.logEvent(tag, "Event", "Audio Played");
    }

    /**
     * The URI comes from AppUtils.getShareableUri, and the read grant lets the chosen app open it;
     * the subject is the app name.
     */
    private void shareMedia() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getShareableUri(appContext, mediaPath));
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("audio/*");
        String shareBody = appContext.getResources().getString(R.string.share_media_message);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appContext.getResources().getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, appContext.getResources().getString(R.string.action_share)));

        AppUtils.logEvent(tag, "Click", "Media Share");
    }

    /**
     * Shows the interstitial only for a non-premium user with ads enabled, a created
     * interstitialAd and a passing b() check.
     */
    private void showInterstitialAd() {
        if (!isPremium && adManager.isAdsEnabled()) {
            if (interstitialAd != null) {
                if (interstitialAd.b()) {
                    interstitialAd.i();
                }
            }
        }
    }

    /**
     * onInterstitialClosed is given as the dialog's callback, and it leads to showInterstitialAd.
     */
    private void showMediaInfo() {
        new MediaInfoDialog(activity, appContext, rootLayout)
                .show(mediaPath, this::onInterstitialClosed);
        AppUtils.logEvent(tag, "Click", "Media Info");
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Decides from the VideoView's own state, not from the isPlaying field.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * The parameters shadow the fields of the same names; the result looks like "0:00/2:05".
     */
    private void updateTitle(String position, String totalTimeText) {
        toolbar.setTitle(position + "/" + totalTimeText);
    }

    @Override
    public void loadAds() {
        loadBannerAd();
        loadInterstitialAd();
    }

    /**
     * On success the activity finishes after setting MediaFragment.refreshNeeded. On failure it
     * only dismisses the dialog and the player stays open.
     */
    public void deleteMediaFile(String deleteMessage, View view, final Dialog dialog) {
        File file = new File(mediaPath);
        if (file.delete()) {
            showInterstitialAd();
            showToast(deleteMessage);
            MediaFragment.refreshNeeded = true;
            finish();
            AppUtils.logEvent(tag, "Event", "Audio Deleted");
        } else {
            showToast(appContext.getResources().getString(R.string.something_is_wrong));
            dialog.dismiss();
            AppUtils.logEvent(tag, "Error", "Unable to delete Audio");
        }
    }

    /**
     * Resetting position before pausing makes the next play seek to 100 ms rather than the end.
     */
    public void onPlaybackCompleted(MediaPlayer mediaPlayer) {
        position = 100;
        pausePlayback();
    }

    public void onInterstitialClosed() {
        showInterstitialAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_viewer);

        activity = this;
        appContext = getApplicationContext();

        toolbar = findViewById(R.id.toolbar);
        rootLayout = findViewById(R.id.rootlayout);
        videoView = findViewById(R.id.audio);
        seekBar = findViewById(R.id.seekbar);

        setSupportActionBar(toolbar);

        isPremium = AppUtils.isPremiumUser(appContext);

        // The same path string is parsed as a Uri for MediaPlayer and passed as-is to the
        // VideoView.
        mediaPath = getIntent().getStringExtra("gallery_media_path");

        // Guards the case where getSupportActionBar returns null.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }

        mediaPlayer = MediaPlayer.create(this, Uri.parse(mediaPath));

        // finish only schedules closing, so the rest of onCreate still runs, with duration at 0
        // and the title at "0:00/0:00".
        try {
            duration = (int) getDuration();
        } catch (Exception e) {
            showToast(appContext.getResources().getString(R.string.can_not_play_media_file));
            AppUtils.logEvent(tag, "Error", "Can not play audio file");
            AppUtils.logEvent(tag, "Exception Details", e.getMessage());
            finish();
        }

        totalTimeText = formatTime(duration);

        seekBar.setMax(duration);
        updateTitle(formatTime(0), totalTimeText);

        // Playback starts 100 ms in, matching the value set on completion.
        position = 100;
        setCompletionListener();
        videoView.setVideoPath(mediaPath);
        // No playback starts here; onResume, which follows onCreate, starts it through
        // resumePlayback.
        handler.removeCallbacks(progressUpdater);

        adManager = new AdManager(activity, appContext, this, tag);
        if (!isPremium) {
            adManager.initialize();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; the progressUpdater's own setProgress calls
                // arrive with fromUser false, so they do not cause a seek.
                if (fromUser) {
                    position = progress;
                    videoView.seekTo(position);
                    updateTitle(formatTime(position), totalTimeText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        AppUtils.logEvent(tag, "Visit", "Audio Player");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_ui, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Wrapped because mediaPlayer can be null when MediaPlayer.create failed.
        try {
            mediaPlayer.release();
        } catch (Exception e) {
        }
        handler.removeCallbacks(progressUpdater);
        // Uses the same guard as onPause and onResume, since bannerAd is set only when
        // loadBannerAd has run.
        if (!isPremium && adManager.isAdsEnabled() && bannerAd != null) {
            bannerAd.a();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share and delete pause first, so audio stops while the chooser or the dialog is in
        // front.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_play_pause:
                togglePlayback();
                break;
            case R.id.action_share:
                pausePlayback();
                shareMedia();
                break;
            case R.id.action_delete:
                pausePlayback();
                showDeleteDialog();
                break;
            case R.id.action_info:
                showMediaInfo();
                break;
            default:
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the progress loop and playback whenever the activity leaves the foreground.
        pausePlayback();
        if (!isPremium && adManager.isAdsEnabled() && bannerAd != null) {
            bannerAd.c();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_play_pause);
        // isPlaying is updated before each invalidateOptionsMenu call, so the icon follows the
        // last pause or start.
        item.setIcon(isPlaying ? AppCompatResources.getDrawable(appContext, R.drawable.ic_video_media_pause)
                : AppCompatResources.getDrawable(appContext, R.drawable.ic_video_media_play));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume this starts playback at position 100; after a pause it restarts from
        // the saved position.
        resumePlayback();
        if (!isPremium && adManager.isAdsEnabled() && bannerAd != null) {
            bannerAd.d();
        }
    }
}
