/*
 * Models a solid rectangle spanned by dragging. The constructor pins both corners to the press
 * point, setEnd moves the opposite corner, and draw fills the area between the two corners with
 * the shape's color.
 */
package com.qihoo.safe.remotecontrol.function;

import android.graphics.Canvas;
import android.graphics.Paint;

class FilledRect extends DoodleShape {
    float startX = 0;
    float startY = 0;
    float endX = 0;
    float endY = 0;
    int strokeWidth;

    FilledRect() {
        super();
    }

    FilledRect(float startX, float startY, int strokeWidth, int color) {
        super(color);
        this.startX = startX;
        this.startY = startY;
        this.endX = startX;
        // Both corners start at the press point, giving an empty rectangle until setEnd is called.
        this.endY = startY;
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setColor(color);
        rectPaint.setStrokeWidth(strokeWidth);
        // The corners are passed in the order they were set, with no swapping when the drag goes
        // up or left.
        canvas.drawRect(startX, startY, endX, endY, rectPaint);
    }

    @Override
    public void setEnd(float x, float y) {
        this.endX = x;
        this.endY = y;
    }
}
