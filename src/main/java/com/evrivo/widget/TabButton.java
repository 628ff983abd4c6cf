/*
 * A Button drawn as a tab whose active state switches the text color and adds a 3 dp underline
 * along the bottom edge. initView() sets the 16 sp text size, background and colors for every
 * constructor. setActive() recolors the text and invalidates, so onDraw() adds or drops the
 * underline, using the width and height cached in onSizeChanged().
 */
package com.evrivo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.langenscheidt.german.phrasebooks.R;

/**
 * Widget for the tab button with colored bottom border.<br>
 *
 */
public class TabButton extends Button {
    private Paint underlinePaint = new Paint();
    private boolean active = false;
    private int viewWidth = 0;
    private int viewHeight = 0;

    private String listName;

    public TabButton( Context context ) {
        super( context );
        initView();
    }

    public TabButton( Context context, AttributeSet attrs ) {
        super( context, attrs );
        initView();
    }

    public TabButton( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        initView();
    }

    private void updateTextColor()
    {
        setTextColor( getResources().getColor( active ? R.color.fts_tab_text_active : R.color.fts_tab_text ) );
    }

    protected void initView() {

        setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 );

        setBackgroundResource( R.drawable.mitem_bg_lightgrey );

        updateTextColor();

        underlinePaint.setColor( getResources().getColor( R.color.fts_tab_underline ) );
        underlinePaint.setStrokeWidth( (float)1.0 );
    }

    public boolean isActive() {
        return active;
    }

    public String getListName()
    {
        return listName;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        // Converted on each draw so it follows the current density; at density 2.0 the bar is 6 px
        // tall, filling y from viewHeight - 6 to viewHeight across the full width.
        float thickness = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics() );
        super.onDraw( canvas );
        if ( active ) {
            canvas.drawRect( 0, viewHeight-thickness,
                    viewWidth, viewHeight, underlinePaint );
        }
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
        viewWidth = w;
        viewHeight = h;
        invalidate();
    }

    public void setActive( boolean active ) {
        this.active = active;
        updateTextColor();
        invalidate();
    }

    public void setColor( int color )
    {
        // Changes only the paint; the new color appears on the next redraw, such as after
        // setActive().
        underlinePaint.setColor( color );
    }

    public void setListName( String listName )
    {
        // Stored for callers through getListName(); the button itself never reads it.
        this.listName = listName;
    }
}
