package com.ixdevex.notificationhistorylog.media.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose height follows its width. The constructors mirror the framework ones so
 * that it can be inflated from XML.
 */
public class GalleryLayoutCell extends RelativeLayout {
    public GalleryLayoutCell(Context context) {
        super(context);
    }

    public GalleryLayoutCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryLayoutCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument super constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GalleryLayoutCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Uses the width spec for both dimensions so the cell stays square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
