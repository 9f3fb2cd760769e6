package com.qihoo.safe.remotecontrol.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qihoo.safe.remotecontrol.util.AudioStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Content of the doodle window. The remote finger's DOWN, MOVE and UP events, injected by
 * ServerService, draw a free line: a point where the finger lands, then one segment per move.
 * ServerService injects them on the data channel's thread, so drawing may run meanwhile.
 */
public class DoodleFloatView extends View {
    private final List<DoodleShape> shapes = new CopyOnWriteArrayList<>();
    private final int strokeWidth;
    private float lastX;
    private float lastY;

    public DoodleFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = AudioStatus.dpToPx(context, 4);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            shapes.add(new PointDoodle(x, y, Color.RED));
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            LineDoodle line = new LineDoodle(lastX, lastY, strokeWidth, Color.RED);
            line.setEndPoint(x, y);
            shapes.add(line);
        }
        lastX = x;
        lastY = y;
        postInvalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (DoodleShape shape : shapes) {
            shape.draw(canvas);
        }
    }
}
