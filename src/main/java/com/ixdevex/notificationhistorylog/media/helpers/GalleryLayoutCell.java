package com.ixdevex.notificationhistorylog.media.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose height follows its width. The constructors mirror the framework ones so
 * that it can be inflated from XML.
 */
public class GalleryLayoutCell extends RelativeLayout {
    public GalleryLayoutCell(Context paramContext) {
        super(paramContext);
    }

    public GalleryLayoutCell(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public GalleryLayoutCell(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    /**
     * The four-argument super constructor exists only from API 21.
     */
    @TargetApi(21)
    public GalleryLayoutCell(Context paramContext, AttributeSet paramAttributeSet, int paramInt1, int paramInt2) {
        super(paramContext, paramAttributeSet, paramInt1, paramInt2);
    }

    // Uses the width spec for both dimensions so the cell stays square
    @Override
    protected void onMeasure(int paramInt1, int paramInt2) {
        super.onMeasure(paramInt1, paramInt1);
    }
}
