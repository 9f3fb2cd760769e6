/*
 * Models an outlined circle drawn by dragging, whose diameter is the segment from the press point
 * to the latest end point. The three-argument constructor puts both ends at the press point, so
 * the radius stays 0 until setEnd runs.
 */
package com.qihoo.safe.remotecontrol.function;

import android.graphics.Canvas;
import android.graphics.Paint;

class StrokeCircle extends DoodleShape {
    float startX = 0;
    float startY = 0;
    float endX = 0;
    float endY = 0;
    float radius = 0;
    int strokeWidth;

    StrokeCircle() {
        super();
    }

    StrokeCircle(float startX, float startY, int strokeWidth, int color) {
        super(color);
        this.startX = startX;
        this.startY = startY;
        this.endX = startX;
        this.endY = startY;
        this.radius = 0;
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(color);
        rectPaint.setStrokeWidth(strokeWidth);
        // The center is the midpoint of start and end. For start (2,2) and end (8,10) the center
        // is (5,6).
        canvas.drawCircle((startX + endX) / 2, (startY + endY) / 2, radius, rectPaint);
    }

    @Override
    public void setEnd(float x, float y) {
        this.endX = x;
        this.endY = y;
        // The radius is half the start-to-end distance. For (2,2) to (8,10) that is sqrt(36+64)/2
        // = 5.
        this.radius = (float) (Math.sqrt((x - startX) * (x - startX) + (y - startY) * (y - startY)) / 2);
    }
}
