package com.ixdevex.notificationhistorylog.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

/**
 * Cuts its text to three lines with a coloured "view more" label, and re-checks after each text
 * change.
 */
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Posted so the check runs after layout, when getLayout and getLineCount reflect the new
        // text.
        this.post(this::highlightTail);
    }

    // Cuts the text after the third line and appends a highlighted "view more" label
    private void highlightTail() {
        if (getLineCount() > 3) {
            try {
                // Leaves room for the label inside the third line. For example, a third line
                // ending at 120 with a 9-character label gives 120 - 9 + 1 = 112.
                int keptLength = getLayout().getLineEnd(2) - AppController.viewMoreText.length() + 1;
                if (keptLength > 1) {
                    // Only the label is markup; the kept text and its styling are joined as they are.
                    setText(TextUtils.concat(getText().subSequence(0, keptLength), CommonUtils.fromHtmlText(
                            "<font color='#00ACC1'><strong>" + AppController.viewMoreText + "</strong></font>")));
                }
            } catch (Exception e) {
            }
        }
    }
}
