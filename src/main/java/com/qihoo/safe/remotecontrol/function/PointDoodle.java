/*
 * A single-point doodle shape: it keeps one position, draws it in the inherited color with a
 * default Paint, and ignores setEndPoint because a point has no end.
 */
package com.qihoo.safe.remotecontrol.function;

import android.graphics.Canvas;
import android.graphics.Paint;

class PointDoodle extends DoodleShape {

    public float x;
    public float y;

    PointDoodle(float x, float y, int color) {
        super(color);
        this.x = x;
        this.y = y;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawPoint(x, y, paint);
    }

    @Override
    public void setEndPoint(float x, float y) {
        //nothing to do
    }
}
