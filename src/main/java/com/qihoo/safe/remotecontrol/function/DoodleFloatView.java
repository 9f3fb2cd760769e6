package com.qihoo.safe.remotecontrol.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qihoo.safe.remotecontrol.util.AudioStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of the doodle window. The remote finger's DOWN, MOVE and UP events, injected by
 * ServerService, draw a free line: a point where the finger lands, then one segment per move.
 */
public class DoodleFloatView extends View {
    private final List<DoodleShape> shapes = new ArrayList<>();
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
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (DoodleShape shape : shapes) {
            shape.draw(canvas);
        }
    }
}
