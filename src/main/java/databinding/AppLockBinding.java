/*
 * Inflates R.layout.app_lock and keeps its root LinearLayout together with three child views,
 * looked up by id in the constructor. Callers use inflate, set the root as content, and then work
 * with the public view fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.ixdevex.notificationhistorylog.R;

/**
 * View binding of R.layout.app_lock: the views of the app-lock screen.
 */
public final class AppLockBinding {

    private final LinearLayout rootView;
    public final LinearLayout lockRow;
    public final SwitchCompat lockSwitch;
    public final RadioGroup timeoutGroup;

    private AppLockBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null if the layout lacks the id, which would leave that field null.
        lockRow = rootView.findViewById(R.id.lockRow);
        lockSwitch = rootView.findViewById(R.id.lockSwitch);
        timeoutGroup = rootView.findViewById(R.id.timeoutGroup);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AppLockBinding inflate(LayoutInflater inflater) {
        // A null parent means the root's layout_* attributes are not resolved against a parent
        // until the caller adds the root somewhere.
        View root = inflater.inflate(R.layout.app_lock, null, false);
        // The layout's root element must be a LinearLayout, or this cast throws
        // ClassCastException.
        return new AppLockBinding((LinearLayout) root);
    }
}
