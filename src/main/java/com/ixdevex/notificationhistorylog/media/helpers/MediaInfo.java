package com.ixdevex.notificationhistorylog.media.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import listeners.DialogCloseListener;

public class MediaInfo {
    private Activity activity;

    public MediaInfo(Activity activity) {
        this.activity = activity;
    }

    /**
     * The thresholds are strict. 1024 stays "1024 B", 1536 gives "1.5 KB" and 1048576 gives "1024
     * KB". At most two decimals are shown, trailing zeros are dropped, and the default locale's
     * separator is used.
     */
    private static String formatFileSize(long size) {
        NumberFormat formatter = new DecimalFormat("#.##");
        if (size > 1024 * 1024 * 1024) {
            return formatter.format(size / (1024.0 * 1024 * 1024)) + " GB";
        } else if (size > 1024 * 1024) {
            return formatter.format(size / (1024.0 * 1024)) + " MB";
        } else if (size > 1024) {
            return formatter.format(size / 1024.0) + " KB";
        } else
            return formatter.format(size) + " B";
    }

    /**
     * Builds a new untitled dialog on each call. The OK button cancels it and then calls closer.
     * Back also cancels it but does not call closer.
     */
    public void show(GalleryModel media, DialogCloseListener closer) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // A failure here only leaves the default window background and is logged.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            CommonUtils.logEvent("Media Info", "Error", "Exception: " + e.getMessage());
        }
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.gallery_item_popup);
        TextView tvFileName = dialog.findViewById(R.id.name);
        TextView tvDate = dialog.findViewById(R.id.date);
        TextView tvSize = dialog.findViewById(R.id.size);
        TextView tvReadableDate = dialog.findViewById(R.id.readable_date);
        TextView tvOk = dialog.findViewById(R.id.ok);

        tvFileName.setText(CommonUtils.fromHtmlText(activity.getResources().getString(R.string.image_name) + " " + media.getFileName()));
        tvDate.setText(CommonUtils.fromHtmlText(activity.getResources().getString(R.string.date) + " " + CommonUtils.formatDate(media.getLastModified(), "dd MMM yyyy " + CommonUtils.getTimePattern(activity))));
        tvSize.setText(CommonUtils.fromHtmlText(activity.getResources().getString(R.string.size) + " " + formatFileSize(media.getFileSize())));
        tvReadableDate.setVisibility(View.GONE);
        tvOk.setOnClickListener(view -> {
            dialog.cancel();
            closer.close();
        });

        dialog.show();
    }
}
