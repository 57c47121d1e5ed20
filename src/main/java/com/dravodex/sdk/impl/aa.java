package com.dravodex.sdk.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.dravodex.sdk.Libraries.CBUtility;

/**
 * Backdrop of a sliding view. Draws a line in its colour along each edge set in the flags:
 * 1 << 0 top, 1 << 1 right, 1 << 2 bottom, 1 << 3 left.
 */
public class aa extends View {

    private final Paint paint = new Paint();

    int edges;

    public aa(Context context) {
        super(context);
        paint.setStrokeWidth(CBUtility.a(1.0F, context));
    }

    /**
     * Colour of the edge line.
     */
    public void a(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Edges to draw the line on.
     */
    public void b(int edges) {
        this.edges = edges;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke so the whole line lies inside the view.
        float inset = paint.getStrokeWidth() / 2;
        float right = getWidth() - inset;
        float bottom = getHeight() - inset;
        if ((edges & (1 << 0)) != 0)
            canvas.drawLine(0, inset, getWidth(), inset, paint);
        if ((edges & (1 << 1)) != 0)
            canvas.drawLine(right, 0, right, getHeight(), paint);
        if ((edges & (1 << 2)) != 0)
            canvas.drawLine(0, bottom, getWidth(), bottom, paint);
        if ((edges & (1 << 3)) != 0)
            canvas.drawLine(inset, 0, inset, getHeight(), paint);
    }
}
