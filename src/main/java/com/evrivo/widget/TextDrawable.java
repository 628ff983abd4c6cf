/*
 * Draws a fixed piece of text as a Drawable, in black anti-aliased type centered horizontally. The
 * size is passed through DeviceUtils2.dpToPx, and the measured text width and font line height
 * become the intrinsic size that layouts ask for.
 */
package com.evrivo.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.torvibex.container.util.DeviceUtils2;

public class TextDrawable extends Drawable
{
    private CharSequence text;
    private Paint p;
    private int textWidth;
    private int textHeight;

    public TextDrawable( CharSequence text, int size )
    {
        this.text = text;
        p = new Paint( Paint.ANTI_ALIAS_FLAG );
        p.setColor( Color.BLACK );
        p.setTextAlign( Paint.Align.CENTER );
        p.setTextSize( DeviceUtils2.dpToPx( size ) );
        // Adding 0.5 before the int cast rounds the measured width to the nearest pixel; for
        // example, 41.6 becomes 42.
        textWidth = ( int )( p.measureText( this.text, 0, this.text.length() ) + 0.5 );
        textHeight = p.getFontMetricsInt( null );
    }

    @Override
    public void draw( Canvas canvas )
    {
        Rect r = getBounds();
        // The bounds' center is both the x anchor, around which CENTER alignment places the text,
        // and the baseline, so the glyphs sit above the vertical center.
        canvas.drawText( text, 0, text.length(), r.centerX(), r.centerY(), p );
    }

    @Override
    public int getIntrinsicHeight()
    {
        return textHeight;
    }

    @Override
    public int getIntrinsicWidth()
    {
        return textWidth;
    }

    @Override
    public int getOpacity()
    {
        return p.getAlpha();
    }

    @Override
    public void setAlpha( int alpha )
    {
        p.setAlpha( alpha );
    }

    @Override
    public void setColorFilter( ColorFilter cf )
    {
        p.setColorFilter( cf );
    }
}
