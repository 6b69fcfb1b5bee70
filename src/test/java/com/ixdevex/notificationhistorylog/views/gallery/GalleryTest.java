package com.ixdevex.notificationhistorylog.views.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.TestDocuments;
import com.ixdevex.notificationhistorylog.TestState;
import com.ixdevex.notificationhistorylog.media.helpers.GalleryModel;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import app.gallery.GalleryFragment;

/** The gallery of saved media, its scope and the viewers it opens. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==");
    private static final String WHATSAPP = "Android/media/com.whatsapp/WhatsApp/Media/";
    private static final String DELETED = "Download/Notification History Log/.Gallery Extras/";

    private final Application app = RuntimeEnvironment.getApplication();
    private File deletedImage;

    @After
    public void tearDown() {
        TestState.reset();
    }

    /**
     * Storage permission and the Android/media folder granted; an image and a video in WhatsApp's folders, an older
     * deleted image saved by the app.
     */
    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
        TestDocuments.install();
        app.getContentResolver().takePersistableUriPermission(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        write(WHATSAPP + "WhatsApp Images/a.png", PNG);
        write(WHATSAPP + "WhatsApp Video/v.mp4", new byte[]{1});
        deletedImage = write(DELETED + ".Images/c.png", PNG);
        deletedImage.setLastModified(System.currentTimeMillis() - 100000);
    }

    private static File write(String path, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits until the shown tab has loaded (its shimmer hidden) with this many items. */
    private static void assertLoaded(GalleryUI ui, int items) throws InterruptedException {
        assertTrue(waitFor(() -> ui.findViewById(R.id.shimmer_layout).getVisibility() == View.GONE
                && ((RecyclerView) ui.findViewById(R.id.gallery_recycler_view)).getAdapter().getItemCount() == items));
        assertEquals(items + (items == 1 ? " item" : " items"), ((Toolbar) ui.findViewById(R.id.toolbar)).getSubtitle());
    }

    private ActivityController<GalleryUI> open(String type) {
        return Robolectric.buildActivity(GalleryUI.class,
                new Intent(app, GalleryUI.class).putExtra("gallery_fragment_type", type)).setup();
    }

    private static ArrayList<GalleryModel> items(GalleryUI ui) {
        return ((GalleryFragment) ui.getSupportFragmentManager().findFragmentById(R.id.gallery_frag_container)).getMediaList();
    }

    /** Taps the item at this position and returns the screen it starts. */
    private static Intent tap(GalleryUI ui, int position) {
        RecyclerView list = ui.findViewById(R.id.gallery_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(ui).getNextStartedActivity();
    }

    /** A saved file as the gallery lists it. */
    private static GalleryModel model(File file) {
        String name = file.getName();
        return new GalleryModel(name, file.getPath(), false, file.lastModified(), "", "media_source_nhl", false, "",
                name.substring(name.lastIndexOf('.') + 1), file.length());
    }

    /** The shared intent inside the chooser this screen started. */
    private static Intent shared(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void clickDialogButton(String text) {
        ArrayList<View> buttons = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(buttons, text, View.FIND_VIEWS_WITH_TEXT);
        buttons.stream().filter(b -> b instanceof Button && ((Button) b).getText().toString().equals(text)).findFirst().get().performClick();
    }

    @Test
    public void theGalleryListsTwoImagesAndOneVideoUnderTheirTabs() throws Exception {
        GalleryUI ui = open("gallery_fragment_type_images").get();
        assertLoaded(ui, 2);
        assertEquals("a.png", items(ui).get(0).getFileName());
        assertEquals("c.png", items(ui).get(1).getFileName());

        ui.findViewById(R.id.gallery_nav_vedio).performClick();
        assertLoaded(ui, 1);
        assertEquals("v.mp4", items(ui).get(0).getFileName());
        assertEquals(app.getString(R.string.property_video_title), ((Toolbar) ui.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void theDeletedOnlyScopeShowsOnlyTheDeletedOneIsSavedAndDeletesAll() throws Exception {
        GalleryUI ui = open("gallery_fragment_type_images").get();
        assertLoaded(ui, 2);
        Toolbar toolbar = ui.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.gallery_menu_delete).isVisible());

        TextView scope = ui.findViewById(R.id.galleryScopeBtn);
        scope.performClick();
        assertLoaded(ui, 1);
        assertEquals("c.png", items(ui).get(0).getFileName());
        assertEquals(app.getString(R.string.gallery_behaviour_show_deleted), scope.getText().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.gallery_menu_delete).isVisible());

        GalleryUI again = open("gallery_fragment_type_images").get();
        assertLoaded(again, 1);
        assertEquals(app.getString(R.string.gallery_behaviour_show_deleted),
                ((TextView) again.findViewById(R.id.galleryScopeBtn)).getText().toString());

        shadowOf(again).clickMenuItem(R.id.gallery_menu_delete);
        clickDialogButton(app.getString(R.string.delete));
        assertFalse(deletedImage.exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), WHATSAPP + "WhatsApp Images/a.png").exists());
        assertEquals(View.VISIBLE, again.findViewById(R.id.media_empty_layout).getVisibility());
    }

    @Test
    public void anOpenedImageIsShownItsInfoNamesItsSizeAndDeletingItRemovesThatItemOnly() throws Exception {
        ActivityController<GalleryUI> gallery = open("gallery_fragment_type_images");
        assertLoaded(gallery.get(), 2);
        Intent opened = tap(gallery.get(), 1);
        gallery.pause();
        assertEquals(ImageViewerActivity.class.getName(), opened.getComponent().getClassName());

        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, opened).setup().get();
        PhotoView photo = viewer.findViewById(R.id.photo_view);
        assertTrue(waitFor(() -> photo.getDrawable() != null));
        shadowOf(viewer).clickMenuItem(R.id.effects);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Size: " + PNG.length + " B", ((TextView) info.findViewById(R.id.size)).getText().toString());
        info.findViewById(R.id.ok).performClick();

        shadowOf(viewer).clickMenuItem(R.id.delete);
        clickDialogButton(app.getString(R.string.yes_delete));
        assertTrue(viewer.isFinishing());
        assertFalse(deletedImage.exists());

        gallery.resume();
        assertEquals(1, items(gallery.get()).size());
        assertEquals("a.png", items(gallery.get()).get(0).getFileName());
    }

    @Test
    public void aVideoAndAnAudioFileOpenInTheirPlayersAndADocumentInAnotherApp() throws Exception {
        write(WHATSAPP + "WhatsApp Audio/a.mp3", new byte[]{1});
        write(DELETED + ".Documents/d.pdf", new byte[]{1});
        GalleryUI ui = open("gallery_fragment_type_videos").get();
        assertLoaded(ui, 1);
        Intent opened = tap(ui, 0);
        GalleryModel video = opened.getParcelableExtra("gallery_media_path");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getMediaPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        VideoViewerActivity videoPlayer = Robolectric.buildActivity(VideoViewerActivity.class, opened).setup().get();
        assertEquals("0:00/2:05", ((Toolbar) videoPlayer.findViewById(R.id.toolbar)).getTitle().toString());
        VideoView videoView = videoPlayer.findViewById(R.id.video);
        assertEquals(video.getMediaPath(), shadowOf(videoView).getVideoPath());
        videoView.performClick();
        assertTrue(videoView.isPlaying());

        ui.findViewById(R.id.gallery_nav_audio).performClick();
        assertLoaded(ui, 1);
        opened = tap(ui, 0);
        GalleryModel audio = opened.getParcelableExtra("gallery_media_path");
        assertEquals("a.mp3", audio.getFileName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getMediaPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        AudioPlayerUI audioPlayer = Robolectric.buildActivity(AudioPlayerUI.class, opened).setup().get();
        assertEquals("0:00/1:05", ((Toolbar) audioPlayer.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(((VideoView) audioPlayer.findViewById(R.id.videoView)).isPlaying());

        ui.findViewById(R.id.gallery_nav_documents).performClick();
        assertLoaded(ui, 1);
        opened = tap(ui, 0);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        assertNotNull(opened.getData());
        assertTrue(opened.getData().toString().endsWith("/d.pdf"));
    }

    @Test
    public void aReloadChangesTheShownListOnlyOnTheMainThread() throws Exception {
        GalleryUI ui = open("gallery_fragment_type_images").get();
        assertLoaded(ui, 2);
        ArrayList<GalleryModel> shown = items(ui);
        ((GalleryFragment) ui.getSupportFragmentManager().findFragmentById(R.id.gallery_frag_container)).loadMedia();
        assertTrue(shown.isEmpty());
        // The main thread does not run while this waits, so the load's result must not reach the list yet
        for (int i = 0; i < 40 && shown.isEmpty(); i++) Thread.sleep(50);
        assertTrue(shown.isEmpty());
        assertLoaded(ui, 2);
        assertEquals("a.png", items(ui).get(0).getFileName());
    }

    @Test
    public void deleteWhileStorageAccessIsPendingNeitherCrashesNorDeletes() throws Exception {
        CommonUtils.saveGalleryMediaScope(app, "gallery_scope_only_deleted_files");
        app.getContentResolver().releasePersistableUriPermission(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        GalleryUI ui = open("gallery_fragment_type_images").get();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(ui).getNextStartedActivityForResult().intent.getAction());

        shadowOf(ui).clickMenuItem(R.id.gallery_menu_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != null && confirm.isShowing()) clickDialogButton(app.getString(R.string.delete));
        assertTrue(deletedImage.exists());
    }

    @Test
    public void anAudioIsSharedAsAudioAndAVideoAsVideo() throws Exception {
        File audio = write(DELETED + ".Audio/s.mp3", new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        AudioPlayerUI audioPlayer = Robolectric.buildActivity(AudioPlayerUI.class,
                new Intent(app, AudioPlayerUI.class).putExtra("gallery_media_path", model(audio))).setup().get();
        shadowOf(audioPlayer).clickMenuItem(R.id.gallery_menu_share);
        assertEquals("audio/*", shared(audioPlayer).getType());

        File video = write(DELETED + ".Video/s.mp4", new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        VideoViewerActivity videoPlayer = Robolectric.buildActivity(VideoViewerActivity.class, new Intent(app, VideoViewerActivity.class)
                .putExtra("incoming_source", "gallery_fragment_type_videos").putExtra("gallery_media_path", model(video))).setup().get();
        shadowOf(videoPlayer).clickMenuItem(R.id.share);
        assertEquals("video/*", shared(videoPlayer).getType());
    }

    @Test
    public void aGifsDurationPlayerIsReleasedWhenItsViewerCloses() throws Exception {
        File gif = write(DELETED + ".Animated Gifs/g.gif", new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(gif.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<VideoViewerActivity> viewer = Robolectric.buildActivity(VideoViewerActivity.class, new Intent(app, VideoViewerActivity.class)
                .putExtra("incoming_source", "gallery_fragment_type_gifs").putExtra("gallery_media_path", model(gif))).setup();
        MediaPlayer player = ReflectionHelpers.getField(viewer.get(), "mediaPlayer");
        assertNotEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        viewer.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
