/*
 * Requests, persists and checks access to the primary volume's Android/media folder through the
 * Storage Access Framework, and maps file paths beneath that folder to document URIs. The request
 * methods launch a folder picker that opens at Android/media. takeUriPermission persists a grant
 * only when the given tree is that folder, and hasStorageAccess later checks the same condition.
 * getPersistedTreeUri and buildDocumentUri turn a File under the folder into the document URI that
 * DocumentFileHelper queries. A dialog can launch the request again when access is missing.
 */
package r3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.documentfile.provider.DocumentFile;

import com.ixdevex.notificationhistorylog.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dialog.DialogBuilder;

public class StorageAccessHelper {
    /**
     * The default request code is a mutable static, so changing it affects every later default
     * request and dialog.
     */
    public static int OPEN_TREE_REQUEST_CODE = 50101;

    public static void requestStorageAccess(Activity activity) {
        requestStorageAccessWithCode(activity, OPEN_TREE_REQUEST_CODE);
    }

    public static void requestStorageAccessWithCode(Activity activity, int requestCode) {
        PremiumUtils.refreshPremiumStatus();
        activity.startActivityForResult(createOpenTreeIntent(activity), requestCode, null);
    }

    /**
     * A null options bundle uses the two-argument overload instead of passing null.
     */
    public static void requestStorageAccessWithOptions(Activity activity, int requestCode, Bundle options) {
        PremiumUtils.refreshPremiumStatus();
        if (options != null) {
            activity.startActivityForResult(createOpenTreeIntent(activity), requestCode, options);
        } else {
            activity.startActivityForResult(createOpenTreeIntent(activity), requestCode);
        }
    }

    public static Intent createOpenTreeIntent(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume primaryStorage = storageManager.getPrimaryStorageVolume();
        Intent intent = primaryStorage.createOpenDocumentTreeIntent();
        Uri inputUri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        String inputString = inputUri.toString();
        // The volume's initial URI is a root URI; swapping /root/ for /document/ and appending the
        // encoded path turns ".../root/primary" into ".../document/primary%3AAndroid%2Fmedia", so
        // the picker starts in that folder.
        String fixedInitialInput = inputString.replace("/root/", "/document/") + "%3AAndroid%2Fmedia";
        Uri initialUri = Uri.parse(fixedInitialInput);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        // Read, write and persistable flags are set so the returned grant can later be kept with
        // takePersistableUriPermission.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }

    /**
     * Returns the last persisted grant, or null when there is none; with several grants, the last
     * one listed is used whichever folder it names.
     */
    public static Uri getPersistedTreeUri(Context context) {
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        if (permissions != null && permissions.size() > 0) {
            return permissions.get(permissions.size() - 1).getUri();
        } else return null;
    }

    /**
     * True only when a grant exists and it still points at the Android/media tree.
     */
    public static boolean hasStorageAccess(Context context) {
        Uri mediaUri = getPersistedTreeUri(context);
        if (mediaUri == null) return false;
        else return isMediaTreeUri(context, mediaUri);
    }

    /**
     * Trees other than Android/media are rejected and nothing is persisted.
     */
    public static boolean takeUriPermission(Context context, Uri treeUri) {
        if (isMediaTreeUri(context, treeUri)) {
            context.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return true;
        } else return false;
    }

    /**
     * Accepts a tree whose root is a directory named media and whose URI ends in Android%2Fmedia,
     * so a media folder elsewhere fails the suffix check; an IllegalArgumentException from these
     * calls leaves the result false.
     */
    private static boolean isMediaTreeUri(Context context, Uri treeUri) {
        boolean valid = false;
        try {
            DocumentFile rootDocument = DocumentFile.fromTreeUri(context, treeUri);
            if (rootDocument != null) {
                if (rootDocument.isDirectory() && rootDocument.getName() != null) {
                    if (rootDocument.getName().equals("media")) {
                        valid = rootDocument.getUri().toString().endsWith("Android%2Fmedia");
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Nothing to do in here
        }
        return valid;
    }

    /**
     * Without a persisted grant this returns an empty URI, which names no document, so
     * listDocuments ends up with an empty list.
     */
    public static Uri buildDocumentUri(Context context, File folder) {
        Uri rootTree = getPersistedTreeUri(context);
        if (rootTree == null) return Uri.parse("");
        ArrayList<String> paths = new ArrayList<>();
        String folderPath = folder.getPath();

        if (folderPath.endsWith(File.separator)) {
            folderPath = folderPath.substring(0, folderPath.length() - 1);
        }

        String[] nameArray = folderPath.split(File.separator);

        // Walks the segments from the end back to the first one named media and collects the
        // folders below it in reverse; for /storage/emulated/0/Android/media/app.x/Images it
        // collects Images, then app.x. If no segment is named media, every segment is collected.
        for (int i = nameArray.length - 1; i >= 0; i--) {
            if (nameArray[i].equals("media")) break;
            paths.add(nameArray[i]);
        }

        // The document part always names primary:Android/media, whatever volume the folder is on.
        StringBuilder builder = new StringBuilder()
                .append(rootTree)
                .append("/document/primary%3A")
                .append("Android%2Fmedia");

        // Reverses again to restore path order. Each segment is percent-encoded, spaces as %20.
        for (int i = paths.size() - 1; i >= 0; i--) {
            String path = paths.get(i);
            String fixedPath = Uri.encode(path);
            // Segments are joined with an encoded slash, so the example above becomes
            // ...%3AAndroid%2Fmedia%2Fapp.x%2FImages.
            builder.append("%2F").append(fixedPath);
        }
        return Uri.parse(builder.toString());
    }

    private static void dismissDialog(View view, Dialog dialog) {
        dialog.dismiss();
    }

    /**
     * The positive button launches the picker again with the dialog's request code.
     */
    private static void retryRequestStorage(Activity activity, int requestCode, View view, Dialog dialog) {
        requestStorageAccessWithCode(activity, requestCode);
    }

    @SuppressLint("NewApi")
    public static void showStorageDialogForCode(Activity activity, int requestCode, boolean showCancel) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(activity);
        builder.setIcon(AppCompatResources.getDrawable(activity, R.drawable.ic_folder_manage));
        builder.setTitleColor(R.color.Black);
        builder.setTitle(activity.getResources().getString(R.string.title_storage_required));
        builder.setMessage(activity.getResources().getString(R.string.msg_storage_required));
        builder.setMessageColor(R.color.Black);
        builder.setPositiveText(activity.getString(R.string.proceed));
        builder.setPositiveColor(R.color.ColorSecondary);
        builder.setMessageGravity(DialogBuilder.DialogGravity.CENTER);
        builder.setTitleGravity(DialogBuilder.DialogGravity.CENTER);
        builder.setButtonGravity(DialogBuilder.DialogGravity.CENTER);
        builder.setCancelable(false);
        builder.setPosition(DialogBuilder.DialogPosition.CENTER);

        if (showCancel) {
            builder.setNegativeText(activity.getString(R.string.cancel));
            builder.setNegativeColor(R.color.ColorSecondary);
            builder.setNegativeListener(StorageAccessHelper::dismissDialog);
        }

        builder.setPositiveListener((v, dialog) -> retryRequestStorage(activity, requestCode, v, dialog));
        builder.show();
    }

    /**
     * Shows the same dialog with the default request code.
     */
    @SuppressLint("NewApi")
    public static void showStorageDialog(Activity activity, boolean showCancel) {
        showStorageDialogForCode(activity, OPEN_TREE_REQUEST_CODE, showCancel);
    }
}
