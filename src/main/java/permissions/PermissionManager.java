package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Checks and requests one set of runtime permissions for a screen, through Dexter, and reports
 * the outcome of each request to the listener given at construction.
 */
public class PermissionManager {

    public enum PermissionResult {
        /** Every permission of the set is granted. */
        GRANTED,
        /** At least one was refused; asking again may show the system prompt. */
        DENIED,
        /** At least one was refused with "don't ask again": only the app settings can grant it. */
        PERMANENTLY_DENIED
    }

    public interface ResultListener {
        void onResult(PermissionResult result);
    }

    private final Activity activity;
    private final String[] permissions;
    private final ResultListener listener;

    public PermissionManager(Activity activity, String[] permissions, ResultListener listener) {
        this.activity = activity;
        this.permissions = permissions;
        this.listener = listener;
    }

    /** Whether every permission of the set is granted now. Asks nothing. */
    public boolean hasPermissions() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the system prompt for the permissions not granted yet; the listener hears the result.
     * Permissions already granted report GRANTED without a prompt.
     */
    public void requestPermissions() {
        Dexter.withContext(activity)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        PermissionResult result;
                        if (report.areAllPermissionsGranted()) {
                            result = PermissionResult.GRANTED;
                        } else if (report.isAnyPermissionPermanentlyDenied()) {
                            result = PermissionResult.PERMANENTLY_DENIED;
                        } else {
                            result = PermissionResult.DENIED;
                        }
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> requests, PermissionToken token) {
                        // No rationale screen: go straight on to the system prompt.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }
}
