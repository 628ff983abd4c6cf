/*
 * An EditText that applies the app's default typeface when created at runtime and reports each
 * size change to one optional listener. All four constructors end in init(), so the typeface is
 * set however the view is created or inflated.
 */
package com.evrivo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.torvibex.container.FontHelper;
import com.torvibex.container.util.FontManager;

public class SimpleEditText extends EditText
{
    public interface OnSizeChangedListener
    {
        public void onSizeChanged( int w, int h, int oldw, int oldh );
    };

    private OnSizeChangedListener listener = null;

    public SimpleEditText( Context context )
    {
        super( context );
        init();
    }

    public SimpleEditText( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    public SimpleEditText( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        init();
    }

    @TargetApi(21)
    public SimpleEditText( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
        init();
    }

    private void init()
    {
        // isInEditMode() is true inside the layout editor preview, where the font lookup is
        // skipped.
        if( !isInEditMode() )
        {
            FontHelper.TypefaceApplier.applyTypeface( this, FontManager.getDefaultTypeface( getContext() ) );
        }
    }

    @Override
	protected void onSizeChanged( final int w, final int h, final int oldw, final int oldh )
    {
		// The listener runs only after the superclass has handled the change; only one listener is
		// held, and setListener(null) removes it.
		super.onSizeChanged( w, h, oldw, oldh );
		if ( listener != null )
            listener.onSizeChanged( w, h, oldw, oldh );
	}

    public void setListener( OnSizeChangedListener listener )
    {
        this.listener = listener;
    }
}
