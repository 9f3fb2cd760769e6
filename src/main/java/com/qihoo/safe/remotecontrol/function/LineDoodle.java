/*
 * A straight-line doodle shape whose start is fixed at construction and whose end follows
 * setEndPoint, drawn as an anti-aliased stroke in the inherited color and the given width.
 */
package com.qihoo.safe.remotecontrol.function;

import android.graphics.Canvas;
import android.graphics.Paint;

class LineDoodle extends DoodleShape {

    float startX = 0;
    float startY = 0;
    float endX = 0;
    float endY = 0;
    int strokeWidth;

    LineDoodle() {
    }

    LineDoodle(float startX, float startY, int strokeWidth, int color) {
        super(color);
        this.startX = startX;
        this.startY = startY;
        // The end begins equal to the start, so before any setEndPoint the line has zero length.
        this.endX = startX;
        this.endY = startY;
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    @Override
    public void setEndPoint(float x, float y) {
        this.endX = x;
        this.endY = y;
    }
}
