/*
 * Draws a labelled button on a Canvas from two drawables and answers hit tests against a fixed
 * rectangle, with the pressed state set by the caller. It starts disabled, so it neither draws nor
 * reports hits until setEnabled(true).
 */
package com.melmerel.twins;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CustomButton {
    private Rect bounds;
    private String label;
    private boolean pressed;
    private Paint paint;
    private boolean enabled;
    private Drawable normalDrawable;
    private Drawable pressedDrawable;

    public CustomButton(Resources resources, Rect bounds, String label) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bounds = bounds;
        this.label = label;

        normalDrawable = resources.getDrawable(R.drawable.custom_button_std);
        pressedDrawable = resources.getDrawable(R.drawable.custom_button_sel);
        paint.setColor(Color.WHITE);
        // The text is half the button height, for example 24 px for a 48 px tall rectangle.
        paint.setTextSize(bounds.height() / 2);
    }

    public void draw(Canvas canvas) {
        if (!enabled) {
            return;
        }
        Drawable d;
        if (pressed) {
            pressedDrawable.setBounds(bounds);
            d = pressedDrawable;
        } else {
            normalDrawable.setBounds(bounds);
            d = normalDrawable;
        }
        d.draw(canvas);
        // Centres the label: with centerX 200 and a label 80 px wide, the text starts at x 160.
        // The baseline sits 65% of the height below the top.
        int x = (bounds.centerX() - (int)paint.measureText(label) / 2);
        canvas.drawText(label, x, bounds.top + (bounds.height() * 0.65f), paint);
    }

    public boolean hitTest(int x, int y) {
        return enabled && bounds.contains(x, y);
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
