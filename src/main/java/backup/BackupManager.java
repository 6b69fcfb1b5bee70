package backup;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import crypto.CryptoConfig;

/**
 * Reads and writes backup files by path. With a crypto config set, file contents are stored
 * encrypted and read back decrypted; without one they are plain UTF-8 text.
 */
public class BackupManager {

    private CryptoConfig cryptoConfig;

    public BackupManager(Context context) {
    }

    public void setCryptoConfig(CryptoConfig cryptoConfig) {
        this.cryptoConfig = cryptoConfig;
    }

    /** Replaces the file's content, creating its folder if needed. */
    public boolean writeFile(String path, String content) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(cryptoConfig == null ? bytes : cryptoConfig.encrypt(bytes));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean appendToFile(String path, String content) {
        if (cryptoConfig != null) {
            // An encrypted file is rewritten whole
            return writeFile(path, (exists(path) ? readFile(path) : "") + content);
        }
        try (OutputStream out = new FileOutputStream(path, true)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The file's text, or null when it cannot be read or decrypted. */
    public String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            byte[] bytes = buffer.toByteArray();
            return new String(cryptoConfig == null ? bytes : cryptoConfig.decrypt(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of the backup file at this path, as readFile gives it. */
    public String decode(String path) {
        return readFile(path);
    }

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public boolean renameFile(String fromPath, String toPath) {
        return new File(fromPath).renameTo(new File(toPath));
    }

    public boolean exists(String path) {
        return new File(path).exists();
    }

    public boolean createDirectory(String path) {
        return new File(path).mkdirs();
    }

    /** The root of the shared external storage. */
    public String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
