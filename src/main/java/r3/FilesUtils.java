package r3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import logging.AppLogger;

/**
 * Plain file operations on paths under external storage. Failures are logged, not thrown.
 */
public class FilesUtils {

    public void createDirectory(String path) {
        File directory = new File(path);
        if (!directory.exists() && !directory.mkdirs()) {
            AppLogger.log("FilesUtils: unable to create %s", path);
        }
    }

    public void deleteFile(String path) {
        File file = new File(path);
        if (file.isFile() && !file.delete()) {
            AppLogger.log("FilesUtils: unable to delete %s", path);
        }
    }

    /**
     * A copy that fails part way is removed, so a later copy to the same name is not skipped.
     */
    public void copyFile(File source, File destination) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            destination.delete();
            AppLogger.log("FilesUtils: unable to copy %s: %s", source, e.getMessage());
        }
    }

    /**
     * Renames where possible, else copies and deletes the source. A missing source moves nothing.
     */
    public void moveFile(File source, File destination) {
        if (!source.exists() || source.renameTo(destination)) return;
        copyFile(source, destination);
        if (destination.exists()) source.delete();
    }

    /**
     * Deletes the directory with everything in it.
     */
    public void deleteDirectory(String path) {
        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) deleteDirectory(file.getPath());
                else file.delete();
            }
        }
        directory.delete();
    }
}
