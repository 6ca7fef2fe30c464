/*
 * Hosts a single ImageView stretched to the size given in setDrawable and pans it by touch. A down
 * event records the finger position, and each move scrolls by the distance since the previous
 * event, clamped to the image's edges. The image view has no parent until setDrawable adds it;
 * each later call replaces that child and returns the scroll to the top left.
 */
package jp.vellevio.webmemo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

/**
 * Shows one image at a given size at the top left and scrolls over it in both directions by
 * dragging. The zoom rates and the smallest size are read by the screen that zooms it.
 */
@SuppressWarnings("deprecation")
public final class ScrollingImageView extends AbsoluteLayout {

    public final ImageView imageView;
    public float zoomInRate = 1.25f;
    public float zoomOutRate = 0.8f;
    public int minWidth;
    public int minHeight;
    private float lastX;
    private float lastY;

    public ScrollingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 画像を原寸で表示する. 縮小は原寸の 1/4 まで.
     */
    public void setDrawable(Drawable drawable, int width, int height) {
        imageView.setImageDrawable(drawable);
        // A quarter of the given size, rounded down; for example, 801 by 600 gives 200 by 150.
        minWidth = width / 4;
        minHeight = height / 4;
        removeAllViews();
        addView(imageView, new AbsoluteLayout.LayoutParams(width, height, 0, 0));
        scrollTo(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Returning true claims the gesture, so the following move events come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The scroll limit is the part of the image beyond the view. A 1000-px image in a
                // 400-px view gives 600, and an image no larger than the view gives 0, so it
                // cannot move.
                int maxX = Math.max(0, imageView.getWidth() - getWidth());
                int maxY = Math.max(0, imageView.getHeight() - getHeight());
                int x = Math.min(maxX, Math.max(0, getScrollX() + (int) (lastX - event.getX())));
                int y = Math.min(maxY, Math.max(0, getScrollY() + (int) (lastY - event.getY())));
                scrollTo(x, y);
                lastX = event.getX();
                lastY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
