package com.qihoo.safe.remotecontrol.function;

import android.graphics.Canvas;

/**
 * A shape of the doodle overlay, drawn in its colour from a start point to an end point that
 * follows the finger.
 */
abstract class DoodleShape {
    int color;

    DoodleShape() {
    }

    DoodleShape(int color) {
        this.color = color;
    }

    public abstract void draw(Canvas canvas);

    /**
     * Moves the end point. Shapes that take the end through setEnd get it from here.
     */
    public void setEndPoint(float x, float y) {
        setEnd(x, y);
    }

    public void setEnd(float x, float y) {
    }
}
