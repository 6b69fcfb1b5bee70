/*
 * Shows one kind of media (images, videos, audio, GIFs or documents, chosen by the
 * "gallery_fragment_type" argument) in a three-column grid and opens the tapped item.
 * onViewCreated binds the views, builds the adapter around mediaItems and starts a MediaLoadTask.
 * The task scans the app's deleted-files folder and, when the host GalleryUI's scope is
 * "gallery_scope_all_files", several external media folders, then sorts the result and hands it
 * back to the main thread. mediaItems is the list the adapter shows, so it is cleared and refilled
 * only on the main thread, in onPreExecute and onPostExecute. Taps go through launchViewer, which
 * stores the item's index in static fields so onResume can drop an item that a viewer has removed.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.media.MediaFilesHandler;
import com.ixdevex.notificationhistorylog.media.helpers.GalleryModel;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.views.gallery.AudioPlayerUI;
import com.ixdevex.notificationhistorylog.views.gallery.GalleryUI;
import com.ixdevex.notificationhistorylog.views.gallery.ImageViewerActivity;
import com.ixdevex.notificationhistorylog.views.gallery.VideoViewerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import listeners.GalleryItemClickListener;
import logging.AppLogger;
import r3.DocumentFileHelper;

/**
 * Also acts as the adapter's click listener: it is passed as the last argument when GalleryAdapter
 * is built, so grid taps arrive in onItemClick.
 */
public class GalleryFragment extends Fragment implements GalleryItemClickListener {

  private ShimmerFrameLayout shimmerLayout;
  private Context context;
  private Activity activity;
  private String mediaType;
  private ArrayList<GalleryModel> mediaItems;
  /**
   * Sent as the first argument of every CommonUtils.logEvent call in this class, so all of its
   * events share one category.
   */
  private String logTag = "All Gallery Types Fragment";
  private RecyclerView recyclerView;
  private GalleryAdapter adapter;
  private RelativeLayout emptyLayout;
  private TextView emptyText;
  private AppCompatImageView emptyImage;
  /**
   * The load in flight, if any; loadMedia and onDestroy cancel it through cancelLoadTask.
   */
  private MediaLoadTask loadTask;
  /**
   * Written in doInBackground on a worker thread and read in onPostExecute on the main thread,
   * after the same task has finished its background work.
   */
  String resultCountText;
  /**
   * Static, so one value is shared by every instance of this fragment; launchViewer sets it from
   * mediaItems.indexOf(model) just before a viewer starts.
   */
  public static int removedPosition;
  /**
   * Static flag checked in onResume; when true, the item at removedPosition is removed once and
   * the flag is reset to false.
   */
  public static boolean pendingRemoval;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_gallery, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    cancelLoadTask();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Remove the pending item from the list.
    if(pendingRemoval) {
      // Uses the index that launchViewer stored before the viewer opened, so the list must not
      // have been reordered or reloaded in between for the right item to go.
      adapter.items.remove(removedPosition);
      // notifyItemRemoved animates just that cell, rather than redrawing the whole grid.
      adapter.notifyItemRemoved(removedPosition);
      if (adapter.items.isEmpty()) {
        showEmptyLayout();
      }
      // Reset after the removal so that a later resume does not remove another item.
      pendingRemoval = false;
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    context = getContext();
    activity = getActivity();
    // The type string chooses the folders that are scanned, the empty-state art and the viewer
    // that opens; the values used are "gallery_fragment_type_images", "_videos", "_audios",
    // "_gifs" and "_documents".
    mediaType = getArguments().getString("gallery_fragment_type");
    emptyLayout = view.findViewById(R.id.media_empty_layout);
    emptyImage = view.findViewById(R.id.image_empty_layout);
    emptyText = view.findViewById(R.id.text_empty_layout);
    shimmerLayout = view.findViewById(R.id.shimmer_layout);
    // Initialize RecyclerView
    setUpRecycler(view);
    // Load the media files
    loadMedia();
  }

  public void refreshMedia() {
    // Update the UI
    this.adapter.notifyDataSetChanged();
    showEmptyLayout();
  }

  public void loadMedia() {
    // A load still running for an earlier view or scope is cancelled, so its result is not shown.
    cancelLoadTask();
    loadTask = new MediaLoadTask();
    // THREAD_POOL_EXECUTOR lets this scan run alongside other AsyncTasks instead of waiting behind
    // them in the default serial queue.
    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void cancelLoadTask() {
    if (null != loadTask) {
      // Only a task that is still pending or running is cancelled; a finished task is left alone.
      // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so its result
      // never reaches mediaItems.
      if (loadTask.getStatus().equals(AsyncTask.Status.PENDING)
              || loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
        loadTask.cancel(true);
      }
    }
  }

  /**
   * Async Task to traverse the storage and collect the media files of this fragment's type; the
   *  mediaItems list is refilled from the result on the main thread.
   */
  @SuppressLint("StaticFieldLeak")
  private class MediaLoadTask extends AsyncTask<Void, Void, List<GalleryModel>> {

    @Override
    protected List<GalleryModel> doInBackground(Void... voids) {
      new MediaFilesHandler(context);
      // Collected into a list of its own; the adapter's list is only changed on the main thread.
      ArrayList<GalleryModel> found = new ArrayList<>();

      //region Add the app's deleted files
      File delFile = new File(MediaFilesHandler.appFolder + File.separator + MediaFilesHandler.deletedFolder + File.separator + folderSuffix() + File.separator);
      // The deleted-files folder is always scanned, whatever the scope; folderSuffix gives its
      // subfolder, for example ".Video" for the videos type, so the path ends in
      // appFolder/deletedFolder/.Video/.
      found.addAll(collectMedia(delFile, "media_source_nhl"));
      //endregion

      //region Collect the files from the directories and add it into the found list.
      if (((GalleryUI) activity).scope.equals("gallery_scope_all_files")) {

        // Set the files directory
        File whatFiles = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "/WhatsApp/Media/" + whatsAppFolderName() + File.separator);

        File whatBusinessFiles = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "/WhatsApp Business/Media/" + businessFolderName() + File.separator);

        // Same media folders, but under Android/media/<package>/ in shared storage, where each
        // package has its own subfolder.
        File externalWhatFiles = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "/WhatsApp/Media/" + whatsAppFolderName() + File.separator);

        File externalWhatBusinessFiles = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "/WhatsApp Business/Media/" + businessFolderName() + File.separator);

        // Each collectMedia call returns an empty list when its folder does not exist, so folders
        // that are absent add nothing.
        found.addAll(collectMedia(whatFiles, "/WhatsApp/Media/"));
        found.addAll(collectMedia(whatBusinessFiles, "/WhatsApp Business/Media/"));
        found.addAll(collectMedia(externalWhatFiles, "/WhatsApp Business/Media/"));
        found.addAll(collectMedia(externalWhatBusinessFiles, "/WhatsApp Business/Media/"));

        // Voice notes are in a folder of their own, outside the per-type folders above, so the
        // audios type also scans that folder in each of the two trees.
        if (mediaType.equals("gallery_fragment_type_audios")) {
          File whatFilesVN = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "/WhatsApp/Media/" + "WhatsApp Voice Notes" + File.separator);
          File whatBusinessFilesVN = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "/WhatsApp Business/Media/" + "WhatsApp Business Voice Notes" + File.separator);

          found.addAll(collectMedia(whatFilesVN, "/WhatsApp/Media/"));
          found.addAll(collectMedia(whatBusinessFilesVN, "/WhatsApp Business/Media/"));
        }

      }

      // Add the voice notes from the app's deleted folder.
      if (mediaType.equals("gallery_fragment_type_audios")) {
        // This deleted-folder branch for voice notes runs for the audios type in any scope, just
        // like the main deleted-folder scan above.
        File delFileVN = new File(MediaFilesHandler.appFolder + File.separator + MediaFilesHandler.deletedFolder + File.separator + ".Voice Notes" + File.separator);
        found.addAll(collectMedia(delFileVN, "media_source_nhl"));
      }
      //endregion

      Collections.sort(found, GalleryFragment.MediaLoadTask::compareByDate);

      int total = found.size();
      // Chooses the singular string only for exactly one item; 0 and 2 or more both use the plural
      // string, so 0 reads as "0 " followed by the plural text.
      if (total == 1) {
        resultCountText = 1 + " " + context.getResources().getString(R.string.gallery_result_count_single);
      } else {
        resultCountText = total + " " + context.getResources().getString(R.string.gallery_result_count_multiple);
      }

      return found;
    }

    /**
     * Static, so it reads only its two arguments and none of the fragment's state; used only
     * through the method reference in doInBackground.
     */
    private static int compareByDate(GalleryModel t1, GalleryModel t2) {
      return String.valueOf(t2.getLastModified()).compareTo(String.valueOf(t1.getLastModified()));
    }

    @Override
    protected void onPostExecute(List<GalleryModel> found) {
      // Runs on the main thread, so the result count, mediaItems and the views can all be changed
      // here directly.
      super.onPostExecute(found);
      // Update the result count in the top layout!
      ((GalleryUI) activity).setResultCount(resultCountText);
      // update the list!
      mediaItems.clear();
      mediaItems.addAll(found);
      adapter.notifyDataSetChanged();
      // The shimmer placeholder is hidden on every completion, empty or not, before the grid or
      // the empty layout is shown.
      shimmerLayout.setVisibility(View.GONE);
      shimmerLayout.stopShimmer();
      if (found.isEmpty()) {
        showEmptyLayout();
      } else {
        showList();
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      AppLogger.log("GetMediaFiles Called %s ", mediaType);
      // The shimmer stays visible as a placeholder until onPostExecute hides it.
      shimmerLayout.setVisibility(View.VISIBLE);
      shimmerLayout.startShimmer();
      // mediaItems is the adapter's own list, so it is cleared and notified here on the main thread;
      // onPostExecute refills it from the background pass's result.
      if (mediaItems.isEmpty() == false) {
        mediaItems.clear();
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Gives the subfolder of the app's deleted-files folder for this type; the images type, and any
   * type not listed, falls back to ".Images".
   */
  private String folderSuffix() {
    String folder = ".Images";

    switch (mediaType) {
      case "gallery_fragment_type_videos":
        folder = ".Video";
        break;

      case "gallery_fragment_type_audios":
        folder = ".Audio";
        break;

      case "gallery_fragment_type_gifs":
        folder = ".Animated Gifs";
        break;

      case "gallery_fragment_type_documents":
        folder = ".Documents";
        break;

      default:
        break;
    }
    return folder;
  }

  /**
   * Gives the per-type subfolder of the business media tree; like folderSuffix, any type not
   * listed keeps the images folder name.
   */
  private String businessFolderName() {
    String folder = "WhatsApp Business Images";

    switch (mediaType) {
      case "gallery_fragment_type_videos":
        folder = "WhatsApp Business Video";
        break;

      case "gallery_fragment_type_audios":
        folder = "WhatsApp Business Audio";
        break;

      case "gallery_fragment_type_gifs":
        folder = "WhatsApp Business Animated Gifs";
        break;

      case "gallery_fragment_type_documents":
        folder = "WhatsApp Business Documents";
        break;

      default:
        break;
    }
    return folder;
  }

  /**
   * Same mapping for the standard media tree; a type that is not listed is logged and still gets
   * "WhatsApp Images", so the scan goes on instead of failing.
   */
  private String whatsAppFolderName() {
    String folder = "WhatsApp Images";

    switch (mediaType) {
      case "gallery_fragment_type_images":
        folder = "WhatsApp Images";
        break;

      case "gallery_fragment_type_videos":
        folder = "WhatsApp Video";
        break;

      case "gallery_fragment_type_audios":
        folder = "WhatsApp Audio";
        break;

      case "gallery_fragment_type_gifs":
        folder = "WhatsApp Animated Gifs";
        break;

      case "gallery_fragment_type_documents":
        folder = "WhatsApp Documents";
        break;

      default:
        AppLogger.log("Invalid Fragment type: %s", mediaType);
        break;
    }
    return folder;
  }

  /**
   * Opposite of showEmptyLayout: shows the grid and hides the empty layout; onPostExecute calls it
   * when the result is not empty.
   */
  private void showList() {
    recyclerView.setVisibility(View.VISIBLE);
    emptyLayout.setVisibility(View.GONE);
  }

  /**
   * @param directory the directory to scan
   * @param source the media source stored with each item
   * @return List<GalleryModel> the media files found in the directory
   */
  @SuppressLint("NewApi")
  private ArrayList<GalleryModel> collectMedia(File directory, String source) {
    ArrayList<GalleryModel> fetchMedias = new ArrayList<>();

    // Don't continue if the fragment isn't attached yet
    if (!this.isAdded()) {
      return fetchMedias;
    }

    if (directory.exists()) {
      // On Android 11+ list files outside the app's own folder through the document helper
      if (AppController.isAndroid11Plus && !directory.toString().contains("Download/Notification History Log")) {
        fetchMedias.addAll(DocumentFileHelper.listDocuments(this.requireContext(), directory, source));
      } else {
        File[] files = directory.listFiles();
        // listFiles returns null when the path cannot be listed, for example when read access is
        // denied, which then yields no items.
        if (files != null) {
          for (File file : files) {
            // Skips the ".nomedia" marker file and all subfolders; the scan looks at one level
            // only, with no recursion.
            if (!file.getName().equals(".nomedia")) {
              if (!file.isDirectory()) {
                String fileExtension = "";

                try {
                  // Takes the extension from the file's URI, so "photo.jpg" gives "jpg"; if this
                  // throws, the extension stays "" and the item is still added.
                  fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                } catch (Exception exception) {
                  exception.printStackTrace();
                }

                GalleryModel model =
                        new GalleryModel(
                                file.getName(),
                                file.getPath(),
                                false,
                                file.lastModified(),
                                String.valueOf(CommonUtils.formatDate(file.lastModified(), "dd MMM yy")),
                                source,
                                false,
                                "",
                                fileExtension,
                                file.length());

                // Add media type to the list
                fetchMedias.add(model);
              }
            }
          }
        }
      }
    }

    return fetchMedias;
  }

  /**
   * Open the Documents Media with third party app.
   */
  private void openDocument(GalleryModel model) {
    try {
      // The URI comes from CommonUtils.getMediaUri, and the read grant added below lets the app
      // that receives it read that URI.
      Uri path = CommonUtils.getMediaUri(context, model);
      Intent openFileIntent = new Intent(Intent.ACTION_VIEW);

      // These checks compare against file extensions such as "pdf", not full MIME types; each
      // match sets a real MIME type on the intent, so the system offers apps that handle it.
      if (model.getMimeType().equals("docx") || model.getMimeType().equals("doc")) {
        openFileIntent.setDataAndType(path, "application/msword");
        CommonUtils.logEvent(logTag, "Document", "Word");

      } else if (model.getMimeType().equals("pdf")) {
        openFileIntent.setDataAndType(path, "application/pdf");
        CommonUtils.logEvent(logTag, "Document", "PDF");

      } else if (model.getMimeType().equals("ppt") || model.getMimeType().equals("pptx")) {
        openFileIntent.setDataAndType(path, "application/vnd.ms-powerpoint");
        CommonUtils.logEvent(logTag, "Document", "PPT");

      } else if (model.getMimeType().equals("xls") || model.getMimeType().equals("xlsx")) {
        openFileIntent.setDataAndType(path, "application/vnd.ms-excel");
        CommonUtils.logEvent(logTag, "Document", "Excel");

      } else if (model.getMimeType().equals("zip") || model.getMimeType().equals("rar")) {
        openFileIntent.setDataAndType(path, "application/zip");
        CommonUtils.logEvent(logTag, "Document", "Zip");

      } else if (model.getMimeType().equals("rtf")) {
        openFileIntent.setDataAndType(path, "application/rtf");
        CommonUtils.logEvent(logTag, "Document", "RTF");

      } else if (model.getMimeType().equals("wav") || model.getMimeType().equals("mp3")) {
        // Audio, image, video and GIF extensions open in this app's own viewers and return early,
        // so they skip the flags and the startActivity call at the end.
        Intent intent = new Intent(activity, AudioPlayerUI.class);
        launchViewer(model, intent);
        CommonUtils.logEvent(logTag, "Document", "Audio");
        return;

      } else if (model.getMimeType().equals("jpg") ||
              model.getMimeType().equals("jpeg") ||
              model.getMimeType().equals("png")) {
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        launchViewer(model, intent);
        CommonUtils.logEvent(logTag, "Document", "Image");
        return;

      } else if (model.getMimeType().equals("txt")) {
        openFileIntent.setDataAndType(path, "text/plain");

      } else if (model.getMimeType().equals("mpg") || model.getMimeType().equals("mpeg") ||
              model.getMimeType().equals("mpe") || model.getMimeType().equals("3gp") ||
              model.getMimeType().equals("mp4") || model.getMimeType().equals("avi")) {
        Intent intent = new Intent(activity, VideoViewerActivity.class);
        intent.putExtra("incoming_source", "gallery_fragment_type_videos");
        launchViewer(model, intent);
        CommonUtils.logEvent(logTag, "Document", "Video");
        return;

      } else if (model.getMimeType().equals("gif")) {
        Intent intent = new Intent(activity, VideoViewerActivity.class);
        intent.putExtra("incoming_source", "gallery_fragment_type_gifs");
        launchViewer(model, intent);
        return;

      } else {
        openFileIntent.setDataAndType(path, "*/*");
        CommonUtils.logEvent(logTag, "Document", "Unknown");
      }

      // NEW_TASK starts the external app in its own task, and the read grant is needed for it to
      // open the URI.
      openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(openFileIntent);

    } catch (ActivityNotFoundException e) {
      // Thrown when no installed app can take the intent; the user gets a long toast and the event
      // is logged, and nothing else happens.
      Toast.makeText(context, context.getResources().getString(R.string.gallery_media_open_doc_toast_failure), Toast.LENGTH_LONG).show();
      CommonUtils.logEvent(logTag, "Error", "No App Available to Open");
    }
  }

  private void launchViewer(GalleryModel model, Intent intent) {
    // The whole model is passed under the key "gallery_media_path". Its place in the list is kept
    // so that onResume removes this item if the viewer deletes it.
    removedPosition = mediaItems.indexOf(model);
    intent.putExtra("gallery_media_path", model);
    startActivity(intent);
  }

  private void setUpRecycler(View view) {
    recyclerView = view.findViewById(R.id.gallery_recycler_view);
    // The adapter holds this same list, so the load task refills it in place on the main thread and
    // then only needs notifyDataSetChanged.
    mediaItems = new ArrayList<>();

    // The adapter gets the same mediaType, so it can report the fragment type back through
    // onItemClick.
    adapter = new GalleryAdapter(context, mediaItems, mediaType, this);
    // Three columns per row in the grid.
    GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);
  }

  /**
   * Hides the grid and sets the art and text for this type; a type with no matching case falls
   * back to the image art and logs an error event with the type.
   */
  private void showEmptyLayout() {
    recyclerView.setVisibility(View.GONE);
    emptyLayout.setVisibility(View.VISIBLE);

    switch (mediaType) {
      case "gallery_fragment_type_images":
        emptyImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_vector_gallery_empty_images, null));
        emptyText.setText(context.getResources().getString(R.string.gallery_empty_view_for_image));
        CommonUtils.logEvent(logTag, "Empty", "Images");
        break;

      case "gallery_fragment_type_gifs":
        emptyImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_vector_gallery_empty_gifs, null));
        emptyText.setText(context.getResources().getString(R.string.gallery_empty_view_for_gif));
        CommonUtils.logEvent(logTag, "Empty", "GIFs");
        break;

      case "gallery_fragment_type_videos":
        emptyImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_vector_gallery_empty_videos, null));
        emptyText.setText(context.getResources().getString(R.string.gallery_empty_view_for_videos));
        CommonUtils.logEvent(logTag, "Empty", "Videos");
        break;

      case "gallery_fragment_type_audios":
        emptyImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_vector_gallery_empty_audios, null));
        emptyText.setText(context.getResources().getString(R.string.gallery_empty_view_for_audios));
        CommonUtils.logEvent(logTag, "Empty", "Audios");
        break;

      case "gallery_fragment_type_documents":
        emptyImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_vector_gallery_empty_document, null));
        emptyText.setText(context.getResources().getString(R.string.gallery_empty_view_for_doc));
        CommonUtils.logEvent(logTag, "Empty", "Documents");
        break;

      default:
        emptyImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_vector_gallery_empty_images, null));
        emptyText.setText(context.getResources().getString(R.string.gallery_empty_view_for_image));
        CommonUtils.logEvent(logTag, "Error", "Unable to detect correct type to show empty layout - " + mediaType);
        break;
    }
  }

  /**
   * Opens the clicked media item in the viewer for its fragment type.
   *
   * @param model Holds Media metadata
   * @param fragmentType the gallery fragment type of the item
   */
  @Override
  public void onItemClick(GalleryModel model, String fragmentType) {

    // Chooses the viewer by the type string passed in, not by the file's own extension; the
    // documents type goes through openDocument, which checks the extension instead.
    switch (fragmentType) {
      case "gallery_fragment_type_images":
        launchViewer(model, new Intent(activity, ImageViewerActivity.class));
        CommonUtils.logEvent(logTag, "Click", "Image Viewer");
        break;

      case "gallery_fragment_type_videos":
        // VideoViewerActivity serves both videos and GIFs, so the "incoming_source" extra tells it
        // which of the two it is showing.
        Intent videoIntent = new Intent(activity, VideoViewerActivity.class);
        videoIntent.putExtra("incoming_source", "gallery_fragment_type_videos");
        launchViewer(model, videoIntent);
        CommonUtils.logEvent(logTag, "Click", "Video Viewer");
        break;

      case "gallery_fragment_type_audios":
        launchViewer(model, new Intent(activity, AudioPlayerUI.class));
        CommonUtils.logEvent(logTag, "Click", "Audio Player");
        break;

      case "gallery_fragment_type_gifs":
        Intent gifsIntent = new Intent(activity, VideoViewerActivity.class);
        gifsIntent.putExtra("incoming_source", "gallery_fragment_type_gifs");
        launchViewer(model, gifsIntent);
        CommonUtils.logEvent(logTag, "Click", "GIFs Viewer");
        break;

      case "gallery_fragment_type_documents":
        openDocument(model);
        CommonUtils.logEvent(logTag, "Click", "Document Viewer");
        break;

      default:
        // A type that matches no case still opens the image viewer, and the type is logged as an
        // error.
        launchViewer(model, new Intent(activity, ImageViewerActivity.class));
        CommonUtils.logEvent(logTag, "Error", "Unable to detect correct fragment type  - " + fragmentType);
        break;
    }
  }

  //region Public Methods

  /**
   * @return ArrayList of loaded media items
   */
  public ArrayList<GalleryModel> getMediaList() {
    // Returns the adapter's own list, not a copy, so changes a caller makes to it show in the grid
    // after the adapter is notified.
    return mediaItems;
  }

  //endregion
}
