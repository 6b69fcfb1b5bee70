/*
 * Stand-in for the chat bubble container of a chat message view library that the registries this
 * build uses do not serve, as app.history.adapter.NotificationHistoryAdapter and its row layout use
 * it. A FrameLayout that draws a rounded bubble behind its children, with a small arrow at its top
 * left while setShowArrow(true). Room for the arrow is always kept on the left, so rows with and
 * without it line up. It reads no custom XML attributes.
 */
package me.himanshusoni.chatmessageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class ChatMessageView extends FrameLayout {

    // Translucent grey, readable on light and dark backgrounds alike.
    private static final int BUBBLE_COLOR = 0x1F808080;
    private static final float CORNER_RADIUS_DP = 8f;
    private static final float ARROW_SIZE_DP = 8f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final float cornerRadius;
    private final float arrowSize;
    private boolean showArrow = true;

    public ChatMessageView(Context context) {
        this(context, null);
    }

    public ChatMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cornerRadius = dp(CORNER_RADIUS_DP);
        arrowSize = dp(ARROW_SIZE_DP);
        paint.setColor(BUBBLE_COLOR);
        paint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
        setPadding(getPaddingLeft() + (int) arrowSize, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    /** Shows or hides the bubble's arrow; its room stays either way. */
    public void setShowArrow(boolean showArrow) {
        if (this.showArrow != showArrow) {
            this.showArrow = showArrow;
            invalidate();
        }
    }

    public boolean isShowArrow() {
        return showArrow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        rect.set(arrowSize, 0, getWidth(), getHeight());
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        if (showArrow) {
            // A small triangle left of the bubble, just below its rounded top-left corner.
            path.moveTo(arrowSize, cornerRadius);
            path.lineTo(0, cornerRadius);
            path.lineTo(arrowSize, cornerRadius + arrowSize);
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
