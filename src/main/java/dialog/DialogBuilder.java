/*
 * Builder setters only store values; show calls build and then displays the result. build
 * assembles the views from top to bottom: a root with an optional rounded background, the icon
 * header, a scrolling block of texts and checkbox, a divider, and the button row. It then sizes
 * and places the window. Each show builds a new Dialog and a new checkbox, so isCheckboxChecked
 * reads the live state of the dialog shown last.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;

/**
 * Builds the app's confirmation and information dialogs in code: an optional icon header, up to
 * four texts (title, subtitle, message, description), an optional checkbox and a row of buttons.
 *
 * Texts may hold simple HTML such as &lt;br&gt; or &lt;strong&gt;; a null or empty text leaves its
 * line out. Colours are colour resource ids; 0, the default, keeps the theme's colour.
 *
 * A button with a listener leaves dismissing to the listener; a button without one dismisses the
 * dialog. The cancel button always cancels it.
 */
public final class DialogBuilder {

    /**
     * Never instantiated; all use goes through Builder.
     */
    private DialogBuilder() {
    }

    /** Horizontal alignment of a text or of the button row. */
    public enum DialogGravity {
        START(Gravity.START),
        /**
         * Horizontal-only centring, so the button row can still add CENTER_VERTICAL to it.
         */
        CENTER(Gravity.CENTER_HORIZONTAL),
        END(Gravity.END);

        /**
         * A Gravity flag, set on a TextView or on the button row.
         */
        final int gravity;

        DialogGravity(int gravity) {
            this.gravity = gravity;
        }
    }

    /** Where the dialog window sits on the screen. */
    public enum DialogPosition {
        TOP(Gravity.TOP),
        CENTER(Gravity.CENTER),
        BOTTOM(Gravity.BOTTOM);

        /**
         * Passed to the window's setGravity in build.
         */
        final int gravity;

        DialogPosition(int gravity) {
            this.gravity = gravity;
        }
    }

    /** Called when a button is tapped, with that button and the dialog. */
    public interface ButtonListener {
        /**
         * The dialog is passed in so a listener can dismiss it, since the builder leaves a button
         * with a listener open.
         */
        void onClick(View view, Dialog dialog);
    }

    public static class Builder {

        private final Context context;

        /**
         * Set only by setIcon; if it is null and headerColor is 0, no header is built.
         */
        private Drawable icon;
        /**
         * This and the colour fields below are colour resource ids, resolved through color only
         * when they are non-zero.
         */
        private int iconColor;
        private int headerColor;
        private int backgroundColor;
        private int dividerColor;
        private int buttonColor;

        private CharSequence title;
        private int titleColor;
        private DialogGravity titleGravity;

        private CharSequence subtitle;
        private int subtitleColor;
        private DialogGravity subtitleGravity;

        private CharSequence message;
        private int messageColor;
        private DialogGravity messageGravity;

        private CharSequence description;
        private int descriptionColor;
        private DialogGravity descriptionGravity;

        /** Used for every text and the buttons that have no gravity of their own. */
        private DialogGravity gravity = DialogGravity.START;
        /**
         * Null means the button row falls back to gravity.
         */
        private DialogGravity buttonGravity;

        private CharSequence positiveText;
        private int positiveColor;
        private int positiveBackground;
        private ButtonListener positiveListener;

        private CharSequence negativeText;
        private int negativeColor;
        private int negativeBackground;
        private ButtonListener negativeListener;

        private CharSequence neutralText;
        private int neutralColor;

        private CharSequence cancelText;
        /**
         * True by default, but the cancel button still appears only when cancelText is non-empty.
         */
        private boolean showCancel = true;

        private CharSequence checkboxText;
        private boolean checkboxChecked;
        /**
         * Null until build runs; each build replaces it with a new CheckBox.
         */
        private CheckBox checkBox;

        /**
         * Feeds both setCancelable and setCanceledOnTouchOutside, so back and outside taps cannot
         * be set apart.
         */
        private boolean cancelable = true;
        private DialogPosition position = DialogPosition.CENTER;

        /** The context must be able to show a window: an Activity. */
        public Builder(Context context) {
            // Used to create views, resolve colours and convert dp, and Dialog needs a
            // window-capable context.
            this.context = context;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        /** Tints the icon. */
        public Builder setIconColor(int colorRes) {
            // Only has an effect when an icon is set; the tint goes on a mutated copy.
            this.iconColor = colorRes;
            return this;
        }

        /** Background of the icon header. */
        public Builder setHeaderColor(int colorRes) {
            // A non-zero value builds the header even when there is no icon, as a coloured band.
            this.headerColor = colorRes;
            return this;
        }

        public Builder setBackgroundColor(int colorRes) {
            this.backgroundColor = colorRes;
            return this;
        }

        /** Shows a line of this colour above the buttons. */
        public Builder setDividerColor(int colorRes) {
            // 0 leaves the divider out entirely.
            this.dividerColor = colorRes;
            return this;
        }

        /** Background of every button that has no background of its own. */
        public Builder setButtonColor(int colorRes) {
            // A button's own background, if set, wins over this.
            this.buttonColor = colorRes;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitleColor(int colorRes) {
            this.titleColor = colorRes;
            return this;
        }

        public Builder setTitleGravity(DialogGravity gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public Builder setSubtitle(CharSequence subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setSubtitleColor(int colorRes) {
            this.subtitleColor = colorRes;
            return this;
        }

        public Builder setSubtitleGravity(DialogGravity gravity) {
            this.subtitleGravity = gravity;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessageColor(int colorRes) {
            this.messageColor = colorRes;
            return this;
        }

        public Builder setMessageGravity(DialogGravity gravity) {
            this.messageGravity = gravity;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setDescriptionColor(int colorRes) {
            this.descriptionColor = colorRes;
            return this;
        }

        public Builder setDescriptionGravity(DialogGravity gravity) {
            this.descriptionGravity = gravity;
            return this;
        }

        /** Gravity of every text and of the buttons, unless set for one of them on its own. */
        public Builder setGravity(DialogGravity gravity) {
            // Defaults to START; titleGravity and the others override it one text at a time.
            this.gravity = gravity;
            return this;
        }

        public Builder setButtonGravity(DialogGravity gravity) {
            this.buttonGravity = gravity;
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        /** Text colour of the positive button. */
        public Builder setPositiveColor(int colorRes) {
            this.positiveColor = colorRes;
            return this;
        }

        public Builder setPositiveBackground(int colorRes) {
            this.positiveBackground = colorRes;
            return this;
        }

        public Builder setPositiveListener(ButtonListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        /** Text colour of the negative button. */
        public Builder setNegativeColor(int colorRes) {
            this.negativeColor = colorRes;
            return this;
        }

        public Builder setNegativeBackground(int colorRes) {
            this.negativeBackground = colorRes;
            return this;
        }

        public Builder setNegativeListener(ButtonListener listener) {
            this.negativeListener = listener;
            return this;
        }

        /** The neutral button has no listener: it dismisses the dialog. */
        public Builder setNeutralText(CharSequence text) {
            this.neutralText = text;
            return this;
        }

        /** Text colour of the neutral button. */
        public Builder setNeutralColor(int colorRes) {
            this.neutralColor = colorRes;
            return this;
        }

        /** A button that cancels the dialog; shown while it has text and showCancel is true. */
        public Builder setCancelText(CharSequence text) {
            this.cancelText = text;
            return this;
        }

        public Builder setShowCancel(boolean showCancel) {
            this.showCancel = showCancel;
            return this;
        }

        /** Adds a checkbox with this text under the texts. */
        public Builder setCheckboxText(CharSequence text) {
            this.checkboxText = text;
            return this;
        }

        public Builder setCheckboxChecked(boolean checked) {
            this.checkboxChecked = checked;
            return this;
        }

        /** The checkbox's state as the user left it, or as set before the dialog was shown. */
        public boolean isCheckboxChecked() {
            // Before build this returns the preset value; afterwards it returns what the user
            // ticked. If no checkbox text was given, build never creates a checkbox, so the preset
            // is always returned.
            return checkBox != null ? checkBox.isChecked() : checkboxChecked;
        }

        /** Whether back and a tap outside close the dialog. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPosition(DialogPosition position) {
            this.position = position;
            return this;
        }

        /** Builds the dialog and shows it. */
        public Dialog show() {
            // Each call builds a new dialog, so calling show twice opens two dialogs.
            Dialog dialog = build();
            dialog.show();
            return dialog;
        }

        private Dialog build() {
            Dialog dialog = new Dialog(context);
            // requestWindowFeature must come before setContentView, which happens later in build.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // Without a background colour the root stays transparent and the theme's window
            // background shows.
            if (backgroundColor != 0) {
                GradientDrawable background = new GradientDrawable();
                background.setColor(color(backgroundColor));
                // 8 dp corners; at density 2 that is a 16 px radius.
                background.setCornerRadius(dp(8));
                root.setBackground(background);
            }

            // A header shows if either an icon or a header colour is set.
            if (icon != null || headerColor != 0) {
                root.addView(buildHeader());
            }

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            // Side padding of 24 dp matches the buttons' 12 dp row padding plus their own insets
            // only roughly; change both together if the alignment matters.
            content.setPadding(dp(24), dp(16), dp(24), dp(8));
            // Sizes run 20, 16, 15 and 14 sp, and only the title is bold; an empty text adds no
            // view and leaves no gap.
            addText(content, title, titleColor, titleGravity, 20, true);
            addText(content, subtitle, subtitleColor, subtitleGravity, 16, false);
            addText(content, message, messageColor, messageGravity, 15, false);
            addText(content, description, descriptionColor, descriptionGravity, 14, false);
            // The checkbox is built only for non-empty text, so without it checkBox keeps its
            // previous value (null on the first build).
            if (checkboxText != null && checkboxText.length() > 0) {
                checkBox = new CheckBox(context);
                checkBox.setText(checkboxText);
                checkBox.setChecked(checkboxChecked);
                content.addView(checkBox, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ScrollView scroll = new ScrollView(context);
            scroll.addView(content);
            // Zero height with weight 1 lets the scroll area shrink when the content is taller
            // than the window, so long text scrolls while the header and buttons stay in view.
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            if (dividerColor != 0) {
                View divider = new View(context);
                divider.setBackgroundColor(color(dividerColor));
                root.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
            }

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // CENTER_VERTICAL lines up buttons of different heights, such as one with a background
            // next to a borderless one.
            buttons.setGravity(resolve(buttonGravity).gravity | Gravity.CENTER_VERTICAL);
            buttons.setPadding(dp(12), dp(4), dp(12), dp(8));
            // Buttons are added in the order cancel, neutral, negative, positive, so in a
            // left-to-right layout the positive button ends up last.
            if (showCancel) {
                addButton(buttons, dialog, cancelText, 0, 0, null, true);
            }
            addButton(buttons, dialog, neutralText, neutralColor, 0, null, false);
            addButton(buttons, dialog, negativeText, negativeColor, negativeBackground, negativeListener, false);
            addButton(buttons, dialog, positiveText, positiveColor, positiveBackground, positiveListener, false);
            // With no button text at all, the row is left out so it adds no empty padding.
            if (buttons.getChildCount() > 0) {
                root.addView(buttons, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            dialog.setContentView(root);
            Window window = dialog.getWindow();
            if (window != null) {
                // Only cleared when the root draws its own rounded background; otherwise the
                // theme's window background stays.
                if (backgroundColor != 0) {
                    // The rounded background of the root shows instead of the theme's.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // Applied before setLayout, so the window is placed at TOP, CENTER or BOTTOM at
                // its final width.
                window.setGravity(position.gravity);
                // The width is the screen width less 32 dp, capped at 480 dp. For example, 1080 px
                // at density 3 gives min(1080 - 96, 1440) = 984 px; 2560 px at density 2 gives
                // min(2496, 960) = 960 px.
                window.setLayout(Math.min(context.getResources().getDisplayMetrics().widthPixels - dp(32), dp(480)),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }

        private View buildHeader() {
            LinearLayout header = new LinearLayout(context);
            header.setGravity(Gravity.CENTER);
            // Without a header colour the bottom padding is only 4 dp, so the icon sits close to
            // the title.
            header.setPadding(dp(16), dp(20), dp(16), dp(4));
            if (headerColor != 0) {
                header.setBackgroundColor(color(headerColor));
                // With a colour the band gets 20 dp at the bottom too, so the icon sits centred in
                // it.
                header.setPadding(dp(16), dp(20), dp(16), dp(20));
            }
            if (icon != null) {
                Drawable drawable = icon;
                if (iconColor != 0) {
                    // mutate gives this drawable its own state, so tinting it does not recolour
                    // other users of the same drawable resource.
                    drawable = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(drawable, color(iconColor));
                }
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(drawable);
                iconView.setAdjustViewBounds(true);
                // The icon is fixed at 56 dp square; adjustViewBounds keeps its aspect inside that
                // box.
                header.addView(iconView, new LinearLayout.LayoutParams(dp(56), dp(56)));
            }
            return header;
        }

        private void addText(LinearLayout parent, CharSequence text, int colorRes, DialogGravity own,
                             int sizeSp, boolean bold) {
            // Null and empty texts add nothing, which is how unset texts drop out.
            if (text == null || text.length() == 0) {
                return;
            }
            TextView view = new TextView(context);
            // toString drops any spans the caller put on the text; only HTML markup in the string
            // carries formatting.
            view.setText(HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            if (bold) {
                // Passing the current typeface keeps its family and changes only the weight.
                view.setTypeface(view.getTypeface(), Typeface.BOLD);
            }
            if (colorRes != 0) {
                view.setTextColor(color(colorRes));
            }
            // Own gravity wins, otherwise the builder-wide gravity.
            view.setGravity(resolve(own).gravity);
            view.setPadding(0, dp(4), 0, dp(4));
            parent.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void addButton(LinearLayout row, Dialog dialog, CharSequence text, int textColorRes,
                               int backgroundRes, ButtonListener listener, boolean cancels) {
            // A button with no text is not added, which is how unset buttons drop out.
            if (text == null || text.length() == 0) {
                return;
            }
            // Borderless style keeps plain buttons flat unless a background colour is applied
            // below.
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(text);
            if (textColorRes != 0) {
                button.setTextColor(color(textColorRes));
            }
            // Example: negativeBackground 0 with buttonColor set uses buttonColor; both 0 keeps
            // the style's background.
            int background = backgroundRes != 0 ? backgroundRes : buttonColor;
            if (background != 0) {
                button.setBackgroundColor(color(background));
            }
            // cancel runs the dialog's cancel listener before dismissing, which a plain dismiss
            // does not; a listener receives the dialog and is responsible for closing it.
            button.setOnClickListener(view -> {
                if (cancels) {
                    dialog.cancel();
                } else if (listener != null) {
                    listener.onClick(view, dialog);
                } else {
                    dialog.dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A start margin rather than left, so spacing follows right-to-left layouts too.
            params.setMarginStart(dp(4));
            row.addView(button, params);
        }

        private DialogGravity resolve(DialogGravity own) {
            // Falls back to gravity, which setGravity could set to null; that would make the
            // caller's .gravity read throw.
            return own != null ? own : gravity;
        }

        private int color(int colorRes) {
            // Callers only pass non-zero ids; an id that is not a colour resource throws
            // Resources.NotFoundException.
            return ContextCompat.getColor(context, colorRes);
        }

        private int dp(int value) {
            // Rounds to the nearest pixel, for example 24 dp at density 2.625 gives 63 px.
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
