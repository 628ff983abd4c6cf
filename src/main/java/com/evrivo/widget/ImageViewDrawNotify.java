/*
 * ImageView that runs a one-shot callback after its next draw: the callback is cleared after it
 * runs, so each call to setOnDrawOnceCallback arms it for one draw, and passing null disarms it.
 */
package com.evrivo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewDrawNotify extends ImageView {
    public interface OnDrawOnceCallback {
        void onDrawn();
    }

    private OnDrawOnceCallback drawOnceCallback;

    public ImageViewDrawNotify(Context context) {
        super(context);
    }

    public ImageViewDrawNotify(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewDrawNotify(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ImageViewDrawNotify(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The callback runs after super.onDraw, so the image has already been drawn to the canvas
        // when it is notified.
        if (drawOnceCallback != null) {
            drawOnceCallback.onDrawn();
            drawOnceCallback = null;
        }
    }

    public void setOnDrawOnceCallback(OnDrawOnceCallback drawnOnceCallback) {
        this.drawOnceCallback = drawnOnceCallback;
    }
}
