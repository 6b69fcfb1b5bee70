/*
 * Deletes single media items and lists the files in one folder under the granted storage tree,
 * turning each child document into a GalleryModel. listDocuments maps the folder to a document URI
 * through StorageAccessHelper.buildDocumentUri, queries the provider for that folder's direct
 * children and builds models whose media paths are document URI strings flagged as content paths.
 * deleteMedia later reads that flag to choose between the document provider and plain file
 * deletion. Both methods catch exceptions and report failure as false or as a shorter list.
 */
package r3;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.ixdevex.notificationhistorylog.media.helpers.GalleryModel;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;

public class DocumentFileHelper {

    /**
     * Checked exceptions from close are discarded, runtime exceptions still reach the caller, and
     * a null resource is skipped, as happens when the query never ran.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when the item was actually removed; a failed provider call, a missing path
     * or a directory all give false.
     */
    public static boolean deleteMedia(Context context, GalleryModel model) {
        boolean deleted = false;
        // Content paths hold the document URI string written by listDocuments, so they go through
        // the provider; any other path is treated as a file system path.
        if (model.isContentPath()) {
            try {
                Uri mediaPath = Uri.parse(model.getMediaPath());
                ContentResolver resolver = context.getContentResolver();
                deleted = DocumentsContract.deleteDocument(resolver, mediaPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            File mediaFile = new File(model.getMediaPath());
            // The isFile check keeps this method from removing directories.
            if (mediaFile.exists() && mediaFile.isFile()) {
                deleted = mediaFile.delete();
            }
        }
        return deleted;
    }

    /**
     * Returns the files, not the subfolders, directly inside mediaFolder; on any failure it
     * returns whatever was collected before the error, possibly an empty list.
     */
    public static ArrayList<GalleryModel> listDocuments(Context context, File mediaFolder, String folderName) {
        ArrayList<GalleryModel> galleryModels = new ArrayList<>();
        Uri ancestorUri;
        Uri immediateUri;
        Cursor immediateDocuments = null;
        try {
            ancestorUri = StorageAccessHelper.buildDocumentUri(context, mediaFolder);
            ContentResolver contentResolver = context.getContentResolver();
            // The document ID comes from the URI built for mediaFolder, so the child query lists
            // that folder's immediate children rather than the tree root's.
            String parentDocumentId = DocumentsContract.getDocumentId(ancestorUri);
            immediateUri = DocumentsContract.buildChildDocumentsUriUsingTree(ancestorUri, parentDocumentId);
            String[] projection = new String[]{
                    Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
                    Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE};
            // The column indexes 0 to 4 read below follow the order of projection, so reorder both
            // together.
            immediateDocuments = contentResolver.query(immediateUri, projection,
                    null, null, null);
            // A null cursor from the provider makes this call throw, and the catch then returns an
            // empty list.
            while (immediateDocuments.moveToNext()) {
                // A null name or MIME type throws on the checks below, which ends the whole
                // listing through the catch, not just that row.
                String docId = immediateDocuments.getString(0);
                String displayName = immediateDocuments.getString(1);
                String mimeType = immediateDocuments.getString(2);
                long lastModified = immediateDocuments.getLong(3);
                long sizeInBytes = immediateDocuments.getLong(4);
                if (!displayName.equals(".nomedia")) {
                    Uri mediaUri = DocumentsContract.buildDocumentUriUsingTree(ancestorUri, docId);
                    // Subfolders carry the directory MIME type and are skipped, so the listing
                    // never descends into them.
                    if (!mimeType.equals(Document.MIME_TYPE_DIR)) {
                        GalleryModel galleryModel = new GalleryModel();
                        galleryModel.setFileName(displayName);
                        galleryModel.setMediaPath(mediaUri.toString());
                        galleryModel.setContentPath(true);
                        galleryModel.setLastModified(lastModified);
                        // The display date uses a day, short month and two-digit year pattern; the
                        // raw milliseconds are kept separately in lastModified.
                        galleryModel.setMediaTime(CommonUtils.formatDate(lastModified, "dd MMM yy"));
                        galleryModel.setHeader(false);
                        galleryModel.setHeaderText("");
                        galleryModel.setMediaSource(folderName);
                        galleryModel.setFileSize(sizeInBytes);
                        // Only the subtype is stored: image/jpeg becomes jpeg, and a type with no
                        // slash becomes an empty string.
                        galleryModel.setMimeType(mimeType.split("/").length > 1 ? mimeType.split("/")[1] : "");
                        galleryModels.add(galleryModel);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(immediateDocuments);
        }
        return galleryModels;
    }
}
