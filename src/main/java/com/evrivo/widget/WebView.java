/*
 * A WebView that applies brand-dependent zoom and layer settings when attached, and passes touch,
 * scroll and draw events to two optional listeners. onTouchEvent() records whether a finger is
 * still down, hands the event to the scroll listener and pulls focus to the parent view.
 * onScrollChanged() then reports that flag, so listeners can tell scrolls during a touch from
 * later ones. onDraw() calls the draw callback after the page has been painted.
 */
package com.evrivo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.evrivo.branding.BrandSpecs;

public class WebView extends android.webkit.WebView
{
    public interface ScrollListener
    {
        void onTouch( MotionEvent event );
        void onScroll( boolean dragged );
    }

    public interface DrawCallback
    {
        void onDraw( View view );
    }

    private ScrollListener scrollListener;
    private DrawCallback drawCallback;
    private boolean touching = false;

    public WebView( Context context )
    {
        super( context );
    }

    public WebView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public WebView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    @TargetApi(21)
    public WebView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // when isInEditMode() == true no getSettings(), etc.
        if( !isInEditMode() )
        {
            if( BrandSpecs.getInstance().getReflowMode() != BrandSpecs.ReflowMode.OFF )
            {
                // Built-in zoom is turned on whenever reflow mode is not OFF;
                // setDisplayZoomControls exists only from Honeycomb on, hence the version check.
                getSettings().setBuiltInZoomControls( true );
                if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )
                    getSettings().setDisplayZoomControls( false ); // hide the on-screen zoom buttons
            }
            // The software layer is applied only on API level 15, and only when the brand both
            // allows and requires it.
            if( Build.VERSION.SDK_INT == 15 && BrandSpecs.getInstance().isSoftwareLayerAllowed() && BrandSpecs.getInstance().isSoftwareLayerRequired() )
                setLayerType( View.LAYER_TYPE_SOFTWARE, null );
        }
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        if( drawCallback != null )
            drawCallback.onDraw( this );
    }

    @Override
    protected void onScrollChanged( int l, int t, int oldl, int oldt )
    {
        super.onScrollChanged( l, t, oldl, oldt );
        if( scrollListener != null )
        {
            scrollListener.onScroll( touching );
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Every action other than ACTION_UP, ACTION_CANCEL included, sets the flag.
        touching = event.getAction() != MotionEvent.ACTION_UP;
        if( scrollListener != null )
        {
            scrollListener.onTouch( event );
        }
        final ViewParent p = getParent();
        if( touching )
            if( p instanceof View )
            {
                final View pv = (View)p;
                if( !pv.hasFocus() )
                {
                    // requestFocus() succeeds only on a focusable view, so the parent is made
                    // focusable, also in touch mode, before asking; a parent that already has
                    // focus is left alone.
                    if( !pv.isFocusable() )
                        pv.setFocusable( true );
                    if( !pv.isFocusableInTouchMode() )
                        pv.setFocusableInTouchMode( true );
                    pv.requestFocus();
                }
            }

        return super.onTouchEvent( event );
    }

    public void setOnDrawCallback( DrawCallback drawCallback )
    {
        this.drawCallback = drawCallback;
    }

    public void setOnScrollListener( ScrollListener scrollListener )
    {
        this.scrollListener = scrollListener;
    }
}
