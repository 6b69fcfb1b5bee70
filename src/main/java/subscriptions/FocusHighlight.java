/*
 * Static helper that turns a view's default focus highlight on or off.
 */
package subscriptions;

import android.view.View;

public final class FocusHighlight {
    public static void setFocusHighlightEnabled(View view, boolean enabled) {
        view.setDefaultFocusHighlightEnabled(enabled);
    }
}
