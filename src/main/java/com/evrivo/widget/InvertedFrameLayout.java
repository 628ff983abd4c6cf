/*
 * FrameLayout that shows each child mirrored left to right by applying a 180-degree rotation about
 * the vertical axis through the child's centre as a static transformation. Every constructor turns
 * off clipping and enables static transformations so the framework asks
 * getChildStaticTransformation for each child before drawing it.
 */
package com.evrivo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class InvertedFrameLayout extends FrameLayout {
    public InvertedFrameLayout(Context context) {
        super(context);

        // Clipping is turned off so transformed children are not cut at the bounds, and static
        // transformations are enabled so getChildStaticTransformation is called for each child.
        setClipChildren(false);
        setClipToPadding(false);
        setChildrenDrawingOrderEnabled(true);
        setStaticTransformationsEnabled(true);
    }

    public InvertedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClipChildren(false);
        setClipToPadding(false);
        setChildrenDrawingOrderEnabled(true);
        setStaticTransformationsEnabled(true);
    }

    public InvertedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setClipChildren(false);
        setClipToPadding(false);
        setChildrenDrawingOrderEnabled(true);
        setStaticTransformationsEnabled(true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InvertedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setClipChildren(false);
        setClipToPadding(false);
        setChildrenDrawingOrderEnabled(true);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // The matrix is reset first because the Transformation may carry values from an earlier
        // call.
        t.getMatrix().reset();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        float centerX = child.getWidth() / 2f;
        float centerY = child.getHeight() / 2f;

        // Rotating 180 degrees about Y maps x to -x, and translating to the centre and back makes
        // the mirror happen around the child's middle. Example: with a width of 200 and centre
        // 100, x = 20 becomes -80, then 80, then 180.
        Camera camera = new Camera();
        Matrix matrix = t.getMatrix();

        camera.save();
        camera.rotateY(180);
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);

        t.getMatrix().set(matrix);
        // Returning true tells the parent to apply this transformation when drawing the child.
        return true;
    }
}
