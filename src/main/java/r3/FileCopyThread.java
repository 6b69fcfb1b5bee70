/*
 * Copies the content behind a URI into a named file in the app's external cache directory on a
 * background thread, then reports either the copied file or the error to a CopyListener. The
 * caller constructs it with the source, the target name and the listener, then starts the thread.
 * Interrupting the thread ends the copy loop and suppresses the success callback, and the partial
 * file stays in place.
 */
package r3;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyThread extends Thread {

    Uri uri;
    Context context;
    String fileName;
    CopyListener listener;

    public FileCopyThread(Context context, Uri uri, String fileName, CopyListener listener) {
        this.context = context;
        this.uri = uri;
        this.fileName = fileName;
        this.listener = listener;
    }

    private void notifySuccess(File file) {
        listener.onCopied(file);
    }

    private void notifyError(Exception exception) {
        listener.onError(exception);
    }

    @Override
    public void run() {
        super.run();

        InputStream inputStream = null;
        BufferedInputStream bufferedInput = null;
        OutputStream outputStream = null;

        try {
            // An empty or null name is rejected up front and reaches the listener through the
            // catch below.
            if (TextUtils.isEmpty(fileName))
                throw new Exception("File name can't be blank");

            File copyFile = new File(context.getExternalCacheDir(), fileName);
            // Any earlier copy with the same name is replaced rather than appended to.
            if (copyFile.exists()) copyFile.delete();
            copyFile.createNewFile();

            inputStream = context.getContentResolver().openInputStream(uri);
            bufferedInput = new BufferedInputStream(inputStream);
            outputStream = new BufferedOutputStream(new FileOutputStream(copyFile));

            // available() is only an estimate and may be 0, so the buffer holds at least one byte:
            // a stream reporting 4096 gets a 4096-byte buffer, while one reporting 0 is copied one
            // byte per read.
            byte[] buffer = new byte[Math.max(inputStream.available(), 1)];
            int read;
            while ((read = bufferedInput.read(buffer)) != -1) {
                // Checked once per chunk, so an interrupt stops the copy within one read; the
                // success callback is then skipped and no error is sent.
                if (isInterrupted()) break;
                outputStream.write(buffer, 0, read);
            }
            // Closing writes the buffered bytes, so a failed final write reports an error, not a
            // success.
            outputStream.close();

            // Both callbacks are posted to the main looper, so listener code runs on the main
            // thread.
            if (listener != null && !isInterrupted())
                new Handler(Looper.getMainLooper()).post(() -> notifySuccess(copyFile));

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                new Handler(Looper.getMainLooper()).post(() -> notifyError(e));
        } finally {
            try {
                // outputStream is already closed after a full copy; closing it again does nothing.
                // An IOException from one close skips the closes after it.
                if (bufferedInput != null) bufferedInput.close();
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each run delivers exactly one of these on the main thread, unless the listener is null or
     * the copy was interrupted without an error.
     */
    public interface CopyListener {
        void onCopied(File copiedFile);

        void onError(Throwable throwable);
    }
}
