package com.qihoo.safe.remotecontrol.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

/**
 * Builds letter avatars: the text in white, centred on a round tile of the given colour that fills
 * the drawable's bounds.
 */
public class LetterIconBuilder {
    /** Views show a drawable only when it has a size; they scale it to their own. */
    private static final int SIZE = 128;

    public static LetterIconBuilder builder() {
        return new LetterIconBuilder();
    }

    public LetterIconBuilder beginConfig() {
        return this;
    }

    public LetterIconBuilder endConfig() {
        return this;
    }

    public Drawable build(final String text, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape()) {
            private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
                super.onDraw(shape, canvas, paint);
                int width = getBounds().width();
                int height = getBounds().height();
                textPaint.setColor(Color.WHITE);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(Math.min(width, height) / 2f);
                canvas.drawText(text, width / 2f, (height - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
            }
        };
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(SIZE);
        drawable.setIntrinsicHeight(SIZE);
        return drawable;
    }
}
