/*
 * Plays one video or GIF from the "gallery_media_path" extra in a VideoView, and the
 * "incoming_source" extra picks between two modes. Videos get a seek bar scaled in milliseconds, a
 * once-a-second polling Runnable that keeps the bar and the toolbar title current, tap-to-toggle
 * playback and a center play button. GIFs get a hidden seek bar, looping and a blank title.
 * positionMs is the shared playback position that the seek bar, the completion listener,
 * startPlayback and restorePlayback read or write, and progressTask runs only from startPlayback
 * until the next pausePlayback or onDestroy. Delete, share and info come from the toolbar menu,
 * and ads load only when the app is not ad-free.
 */
package com.ixdevex.notificationhistorylog.views.activity.media;

import android.app.Activity;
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

import com.google.android.gms.ads.AdView;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.ads.AdManager;
import com.ixdevex.notificationhistorylog.custom.dialog.ButtonGravity;
import com.ixdevex.notificationhistorylog.custom.dialog.CustomDialogBuilder;
import com.ixdevex.notificationhistorylog.custom.dialog.Gravity;
import com.ixdevex.notificationhistorylog.dialogs.info.MediaInfoDialog;
import com.ixdevex.notificationhistorylog.fragments.gallery.MediaFragment;
import com.ixdevex.notificationhistorylog.interfaces.AdsHost;
import com.ixdevex.notificationhistorylog.utils.AppUtils;
import com.ixdevex.notificationhistorylog.views.activity.BaseActivity;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoViewerActivity extends BaseActivity implements AdsHost {

    private Toolbar toolbar;

    private VideoView videoView;
    private SeekBar seekBar;
    private RelativeLayout playCenterLayout;
    private RelativeLayout rootLayout;
    /**
     * Separate player used only to read the duration in onCreate and released in onDestroy;
     * playback itself goes through videoView.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Built on the thread that constructs the activity, so progressTask runs on the main thread,
     * where touching views is allowed.
     */
    private Handler progressHandler = new Handler();
    /**
     * Current position in milliseconds; onCreate and the completion listener set it to 100, and
     * startPlayback seeks here before starting.
     */
    private int positionMs;
    /**
     * Duration in milliseconds, also used as the seek bar maximum so progress and position share
     * units; 0 when the length could not be read.
     */
    private int durationMs = 0;
    private String durationText;

    // Updates the seek bar and title with the current position every second
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Progress set here reaches onProgressChanged with fromUser false, so it does not
            // cause a seek.
            positionMs = videoView.getCurrentPosition();
            seekBar.setProgress(positionMs);
            updateTitle(formatTime(positionMs), durationText);

            // Reschedules itself every second; only the removeCallbacks calls in pausePlayback,
            // onCreate and onDestroy end the loop.
            progressHandler.postDelayed(this, 1000);
        }
    };

    private Context appContext;
    private Activity activity;
    private String screenName = "Video Viewer";

    private String mediaPath;
    private String sourceType;
    private boolean adsDisabled = false;
    private com.google.android.gms.ads.k interstitialAd;
    private AdManager adsManager;
    private AdView bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);

        activity = this;
        appContext = getApplicationContext();

        toolbar = findViewById(R.id.toolbar);
        rootLayout = findViewById(R.id.rootlayout);
        videoView = findViewById(R.id.video);
        seekBar = findViewById(R.id.seekbar);
        playCenterLayout = findViewById(R.id.play_center);

        setSupportActionBar(toolbar);

        mediaPath = getIntent().getStringExtra("gallery_media_path");
        // Both extras are required: sourceType is dereferenced in onCreate, the menu and the
        // lifecycle methods, so a missing one throws NullPointerException.
        sourceType = getIntent().getStringExtra("incoming_source");

        try {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setTitle(" ");
        } catch (Exception e) {
        }

        // The first player is configured and then released at once; the player kept comes from
        // MediaPlayer.create, which returns null when the file cannot be opened, and getDurationMs
        // then catches the failure and returns 0.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, Uri.parse(mediaPath));

        // Example: a 125000 ms clip gives a durationText of "2:05" and a seek bar max of 125000;
        // the int cast holds for lengths up to about 24 days.
        durationMs = (int) getDurationMs();
        durationText = formatTime(durationMs);
        seekBar.setMax(durationMs);

        // Videos start with "0:00/" plus the duration in the title; updateTitle does nothing for
        // GIFs.
        updateTitle(formatTime(0), durationText);
        positionMs = 100;

        // GIF mode needs an exact, case-sensitive match on this string; any other value, including
        // the videos one, takes the video branch.
        if (sourceType.equals("gallery_fragment_type_gifs")) {
            seekBar.setVisibility(View.GONE);
            // Looping is set on the player that VideoView prepares, so GIFs restart on their own;
            // setListeners is not called in this branch, so no tap or completion handlers are
            // attached.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });

            AppUtils.trackEvent(screenName, "Media Type", "GIF");
        } else {
            setListeners();
            // For videos this seeks to positionMs and pauses, so the clip waits for a tap or the
            // center button; the removeCallbacks after it clears any progressTask already queued.
            restorePlayback();

            progressHandler.removeCallbacks(progressTask);

            AppUtils.trackEvent(screenName, "Media Type", "Video");
        }
        // The path is set after the mode-specific setup, so the onPrepared listener registered
        // above applies to this load.
        videoView.setVideoPath(mediaPath);

        adsDisabled = AppUtils.isAdFree(appContext);
        adsManager = new AdManager(activity, appContext, this, screenName);

        if (!adsDisabled) {
            adsManager.loadAds();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. positionMs is updated first so a later
                // startPlayback resumes from the dragged point; for example, dragging to 65000 on
                // a 125000 ms clip gives the title "1:05/2:05".
                if (fromUser) {
                    positionMs = progress;
                    videoView.seekTo(positionMs);
                    updateTitle(formatTime(positionMs), durationText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        AppUtils.trackEvent(screenName, "Visit", "Video Viewer");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video_ui, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Video playback is paused before the dialog, the share chooser or the info sheet
            // opens; GIFs keep looping, and this check ignores case, unlike the one in onCreate.
            case R.id.action_delete:
                if (!sourceType.equalsIgnoreCase("gallery_fragment_type_gifs")) {
                    pausePlayback();
                }
                showDeleteDialog();
                break;

            case R.id.action_share:
                if (!sourceType.equalsIgnoreCase("gallery_fragment_type_gifs")) {
                    pausePlayback();
                }
                shareMedia();
                break;

            case R.id.action_info:
                if (!sourceType.equalsIgnoreCase("gallery_fragment_type_gifs")) {
                    pausePlayback();
                }
                showMediaInfo();
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Minutes are not capped at 60, and the seconds are what is left after whole minutes: 3725000
     * ms is 62 minutes and 3725 seconds, 3725 - 3720 = 5, giving "62:05".
     */
    private String formatTime(long millis) {
        return String.format(Locale.getDefault(), "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    private void updateTitle(String currentTime, String duration) {
        // GIFs keep the blank title set in onCreate.
        if (!sourceType.equals("gallery_fragment_type_gifs")) {
            toolbar.setTitle(currentTime + "/" + duration);
        }
    }

    private void showDeleteDialog() {
        String alertMsg = "";
        final String toastMsg;

        // Only the exact videos value gets the video texts, and every other source, GIFs included,
        // gets the GIF texts; toastMsg is final so the lambda below can capture it.
        if (sourceType.equals("gallery_fragment_type_videos")) {
            alertMsg = appContext.getResources().getString(R.string.delete_single_media_video);
            toastMsg = appContext.getResources().getString(R.string.video_deleted_successfully);
        } else {
            alertMsg = appContext.getResources().getString(R.string.delete_single_media_gif);
            toastMsg = appContext.getResources().getString(R.string.gif_deleted_successfully);
        }

        // Build and show the delete confirmation dialog
        CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        builder.setIcon(AppCompatResources.getDrawable(appContext, R.drawable.ic_trash));
        builder.setIconColor(R.color.colorWhite);
        builder.setTitle(appContext.getResources().getString(R.string.are_you_sure));
        builder.setMessage(alertMsg);
        builder.setSubMessage("");
        builder.setPositiveText(appContext.getResources().getString(R.string.delete));
        builder.setPositiveColor(R.color.log_enabled_button_color);
        builder.setTitleColor(R.color.colorMaterialBlack);
        builder.setMessageColor(R.color.colorMaterialBlack);
        builder.setPositiveListener((view, dialog) -> {
            // Deletes from disk. On success it tries the interstitial, sets the shared
            // MediaFragment flag and finishes the screen; on failure it only closes the dialog.
            if ((new File(mediaPath)).delete()) {
                showInterstitialAd();
                Toast.makeText(appContext, toastMsg, Toast.LENGTH_SHORT).show();
                MediaFragment.mediaDeleted = true;
                finish();

                AppUtils.trackEvent(screenName, "Event", "Deleted");
            } else {
                Toast.makeText(appContext, appContext.getResources().getString(R.string.something_is_wrong), Toast.LENGTH_SHORT).show();
                dialog.dismiss();

                AppUtils.trackEvent(screenName, "Error", "Unable to Delete");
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
        AppUtils.trackEvent(screenName, "Click", "Delete");
    }

    private void showMediaInfo() {
        // onAdClosed is passed as the dialog's close callback, so closing the info sheet can lead
        // to an interstitial.
        new MediaInfoDialog(activity, appContext, rootLayout).show(mediaPath, () -> onAdClosed());
        AppUtils.trackEvent(screenName, "Click", "Media Info");
    }

    @Override
    public void setUpAds() {
        // Nothing in this class calls setUpAds itself, so bannerAd and interstitialAd stay null
        // until it runs, which the null checks in the ad guards rely on.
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
        // Of the listener overrides only k has a body, and it makes the banner visible.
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
        // Completion resets positionMs to 100, so the next start replays from near the beginning,
        // and a video stops with the center button shown.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                positionMs = 100;

                if (sourceType.equals("gallery_fragment_type_gifs")) {
                    startPlayback();
                } else {
                    pausePlayback();
                }
            }
        });

        // Taps on videoView and rootLayout both flip between play and pause; the long press below
        // only pauses and returns true, which consumes the touch so no click follows it.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        videoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                pausePlayback();
                return true;
            }
        });

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        // The center button only ever starts playback, never pauses it.
        playCenterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });
    }

    private void shareMedia() {
        Intent share = new Intent(Intent.ACTION_SEND);

        Uri contentUri = AppUtils.getMediaUri(appContext, mediaPath);
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Shared as any video type, using the same path-to-Uri conversion and read grant as the
        // image viewer.
        share.setType("video/*");

        String shareMessage = appContext.getResources().getString(R.string.share_media_message);

        share.putExtra(Intent.EXTRA_SUBJECT, "Notification History Log");
        share.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(Intent.createChooser(share, appContext.getResources().getString(R.string.action_share)));

        AppUtils.trackEvent(screenName, "Click", "Share");
    }

    /**
     * Returns 0 when mediaPlayer is null or getDuration throws.
     */
    private long getDurationMs() {
        long totalDuration = 0;
        try {
            totalDuration = mediaPlayer.getDuration();
        } catch (Exception e) {
        }
        return totalDuration;
    }

    private void showCenterButton() {
        // The center play button is never shown for GIFs; hideCenterButton has no such check.
        if (!sourceType.equals("gallery_fragment_type_gifs")) {
            playCenterLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideCenterButton() {
        playCenterLayout.setVisibility(View.GONE);
    }

    /**
     * Polling stops along with playback, so the seek bar and the title freeze at their last
     * update.
     */
    private void pausePlayback() {
        videoView.pause();
        progressHandler.removeCallbacks(progressTask);

        showCenterButton();
    }

    private void startPlayback() {
        // Seeks to positionMs before each start; because progressTask refreshes positionMs only
        // once a second, a resume can replay up to one second.
        videoView.seekTo(positionMs);
        videoView.start();

        hideCenterButton();

        // Zero delay queues the first update on the main thread at once, and progressTask then
        // repeats every second.
        progressHandler.postDelayed(progressTask, 0);
    }

    private void togglePlayback() {
        // The choice uses the VideoView's live playing state, not a stored flag.
        if (videoView.isPlaying()) {
            pausePlayback();

            AppUtils.trackEvent(screenName, "Event", "Video Paused");
        } else {
            startPlayback();

            AppUtils.trackEvent(screenName, "Event", "Video Played");
        }
    }

    private void showInterstitialAd() {
        if (!adsDisabled && adsManager.canShowAds()) {
            if (interstitialAd != null && interstitialAd.b()) {
                interstitialAd.i();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The polling task is removed only on the non-GIF path, the player on both; failures here
        // are swallowed so the ad cleanup below still runs.
        if (!sourceType.equals("gallery_fragment_type_gifs")) {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                progressHandler.removeCallbacks(progressTask);
            } catch (Exception e) {
            }
        } else if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (!adsDisabled && adsManager.canShowAds()) {
            if (bannerAd != null) {
                bannerAd.a();
            }
        }
    }

    private void restorePlayback() {
        // Runs from onCreate and from each onResume: GIFs resume playing, while videos are left
        // paused at positionMs, so returning to the screen does not auto-play.
        if (sourceType.equals("gallery_fragment_type_gifs")) {
            startPlayback();
        } else {
            videoView.seekTo(positionMs);
            videoView.pause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing here also stops progressTask while the screen is hidden; for GIFs the center
        // button stays hidden.
        pausePlayback();

        if (!adsDisabled && adsManager.canShowAds()) {
            if (bannerAd != null) {
                bannerAd.c();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A video comes back paused at positionMs, which progressTask last set before onPause.
        restorePlayback();

        if (!adsDisabled && adsManager.canShowAds()) {
            if (bannerAd != null) {
                bannerAd.d();
            }
        }
    }

    // Called when the media info dialog is closed
    public void onAdClosed() {
        // Called when the media info dialog closes; it runs only the guarded interstitial check.
        showInterstitialAd();
    }
}
