/*
 * Draws a count badge as a drawable that setBadge places into a layer-list icon's badge layer.
 * setBadge reuses a BadgeDrawable already in that layer or makes a new one, sets the text and
 * swaps it in; draw sizes the circle and the text from the drawable's bounds.
 */
package jp.vellevio.webmemo.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import jp.vellevio.webmemo.R;

/**
 * A red circle with a count, drawn over the top right corner of an icon; "0" draws nothing.
 */
public final class BadgeDrawable extends Drawable {

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String count = "";

    public BadgeDrawable() {
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 指定したアイコンのバッジ(R.id.ic_badge のレイヤー)に件数を設定する.
     */
    public static void setBadge(LayerDrawable icon, String count) {
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        // Reusing the layer's existing badge keeps one instance per icon across repeated calls.
        BadgeDrawable badge = reuse instanceof BadgeDrawable ? (BadgeDrawable) reuse : new BadgeDrawable();
        badge.setCount(count);
        // mutate() keeps the change from reaching other drawables that share the icon's constant
        // state.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
        icon.invalidateSelf();
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // An empty string, the initial value, also draws nothing.
        if (count.isEmpty() || "0".equals(count)) {
            return;
        }
        Rect bounds = getBounds();
        // For 48 by 48 bounds the radius is 12, so the circle is centered 12 in from the right and
        // top edges and spans half the smaller side.
        float radius = Math.min(bounds.width(), bounds.height()) / 4.0f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);
        textPaint.setTextSize(radius * 1.5f);
        // The text size is 1.5 times the radius (18 in that example), and the baseline sits half a
        // radius below the center, which places the digits roughly in the middle of the circle.
        canvas.drawText(count, centerX, centerY + radius / 2.0f, textPaint);
    }

    /**
     * Alpha and color filters have no effect; the paints keep their fixed colors.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // UNKNOWN makes no claim about transparency.
        return PixelFormat.UNKNOWN;
    }
}
