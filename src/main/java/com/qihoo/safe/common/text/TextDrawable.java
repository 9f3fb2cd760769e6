/*
 * Renders a string centred in the drawable's bounds with an anti-aliased TextPaint, optionally
 * tinted. Callers set the typeface and text first, then the size, which remeasures the text and
 * makes the bounds a square of that size; create chains these steps and then sets the colour. The
 * glyph box cached by updateBounds offsets the baseline at draw time. setTintList and setTintMode
 * turn tint state into a PorterDuffColorFilter, which draw applies only while the paint has no
 * filter of its own.
 */
package com.qihoo.safe.common.text;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PixelFormat;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class TextDrawable extends Drawable {
    private final Paint paint = new Paint();
    private String text = "";
    /**
     * Ink rectangle of the current text relative to its drawing origin on the baseline, so top is
     * negative for glyphs above it; updateBounds refreshes it after each text, typeface or size
     * change.
     */
    private Rect bounds = new Rect();
    private TextPaint textPaint;
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;
    private PorterDuffColorFilter colorFilter;

    public TextDrawable() {
        super();
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        tintMode = PorterDuff.Mode.SRC_IN;
    }

    @Override
    public void draw(final Canvas canvas) {
        if (!text.isEmpty()) {
            final Paint currentPaint = textPaint;
            // The tint is used only when no filter was set through setColorFilter, and it is
            // removed after drawing so that on the next draw it is not taken for such a filter.
            final boolean doTint = colorFilter != null && currentPaint.getColorFilter() == null;
            if (doTint) currentPaint.setColorFilter(colorFilter);

            final Rect r = getBounds();
            final int count = canvas.save();
            canvas.translate(r.left, r.top);

            final int width = getIntrinsicWidth();
            final int height = getIntrinsicHeight();
            // Example with 48x48 bounds and a text box of left 2, top -30, width 20, height 30: dx
            // = (48-20)/2 - 2 = 12 and dy = (48-30)/2 + 30 = 39, so the ink spans x 14..34 and y
            // 9..39, centred on 24,24.
            int dx = (width - bounds.width()) / 2;
            int dy = (height - bounds.height()) / 2;
            dx = -bounds.left + dx;
            dy = -bounds.top + dy;
            canvas.translate(dx, dy);
            canvas.drawText(text, 0, 0, currentPaint);
            canvas.restoreToCount(count);

            if (doTint) currentPaint.setColorFilter(null);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        this.tintList = tint;
        this.colorFilter = createTintFilter(tintList, tintMode);
        invalidateSelf();
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        this.tintMode = tintMode;
        this.colorFilter = createTintFilter(tintList, tintMode);
        invalidateSelf();
    }

    private PorterDuffColorFilter createTintFilter(ColorStateList tint, PorterDuff.Mode tintMode) {
        if (tint == null || tintMode == null) {
            return null;
        }
        final int color = tint.getColorForState(getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, tintMode);
    }

    @Override
    protected boolean onStateChange(int[] state) {
        if (tintList != null && tintMode != null) {
            colorFilter = createTintFilter(tintList, tintMode);
            return true;
        }
        return false;
    }

    @Override
    public boolean isStateful() {
        return (tintList != null && tintList.isStateful()) || super.isStateful();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Intrinsic width and height follow the current bounds, so draw centres the text within
     * whatever bounds were set last.
     */
    @Override
    public int getIntrinsicWidth() {
        return getBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        final int height = super.getIntrinsicWidth();
        return getBounds().height();
    }

    public TextDrawable setText(Typeface typeface, String text) {
        this.text = text;
        textPaint.setTypeface(typeface);
        updateBounds();
        return this;
    }

    /**
     * Call after setText, because the text is measured with the paint's current size; the bounds
     * are then reset to a textSize square at the origin, which replaces any earlier setBounds.
     */
    public TextDrawable setTextSize(int textSize) {
        textPaint.setTextSize(textSize);
        updateBounds();
        setBounds(0, 0, textSize, textSize);
        return this;
    }

    public Paint getPaint() {
        return textPaint;
    }

    private void updateBounds() {
        textPaint.getTextBounds(text, 0, text.length(), bounds);
    }

    public static TextDrawable create(Typeface typeface, String text, int textSize, int color) {
        TextDrawable textDrawable = new TextDrawable();
        textDrawable = textDrawable.setText(typeface, text).setTextSize(textSize);
        textDrawable.getPaint().setColor(color);
        return textDrawable;
    }
}
