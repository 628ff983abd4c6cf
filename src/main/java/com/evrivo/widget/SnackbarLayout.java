/*
 * Layout that finds its message and action TextViews once inflation ends and passes every layout
 * pass to one optional listener, so a caller can act once the bar has its final bounds.
 */
package com.evrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;

/**
 * Root of design_layout_snackbar: the message and action views, and a listener told when the
 * bar has been laid out (Snackbar waits for it before sliding in).
 */
public class SnackbarLayout extends LinearLayout
{
    public interface OnLayoutChangeListener
    {
        void onLayoutChange( View v, int left, int top, int right, int bottom );
    }

    private TextView messageView;
    private TextView actionView;
    private OnLayoutChangeListener onLayoutChangeListener;

    public SnackbarLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Both lookups run only after inflation, so the getters return null until onFinishInflate
        // has run.
        messageView = (TextView)findViewById( R.id.snackbar_text );
        actionView = (TextView)findViewById( R.id.snackbar_action );
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        // The listener is called after the children are placed, on every pass, whether or not
        // changed is true.
        super.onLayout( changed, l, t, r, b );
        if( onLayoutChangeListener != null )
            onLayoutChangeListener.onLayoutChange( this, l, t, r, b );
    }

    public TextView getMessageView()
    {
        return messageView;
    }

    public TextView getActionView()
    {
        return actionView;
    }

    /**
     * Holds a single listener; a new one replaces the old, and null turns the callback off.
     */
    public void setOnLayoutChangeListener( OnLayoutChangeListener listener )
    {
        onLayoutChangeListener = listener;
    }
}
