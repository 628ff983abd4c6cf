/*
 * Builds a transient message bar inside a FrameLayout ancestor of a given view and runs its
 * slide-in and slide-out animations, while the shared SnackbarManager decides which bar is
 * current. show() hands the duration and managerCallback to the manager. The manager's onShown and
 * onDismissed calls are reposted through a main-looper Handler, which runs showView() or
 * hideView(). When the slide-in ends, the client Callback hears onShown and the manager starts the
 * timeout. When the view is removed, the client hears onDismissed and the manager's cancel() lets
 * it promote a queued bar.
 */
package com.evrivo.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;

public final class Snackbar
{
    /**
     * Both hooks do nothing by default; event is the code the dismissal was started with: 1 after
     * the action is clicked, 2 on timeout, 3 from dismiss(), 4 when another bar displaces this
     * one.
     */
    public static abstract class Callback
    {
        public void onShown( Snackbar snackbar )
        {
        }

        public void onDismissed( Snackbar snackbar, int event )
        {
        }
    }

    /**
     * Colors of a brand's snackbar: the bar's background and its action text.
     */
    public static class Style
    {
        final int backgroundColor;
        final int actionTextColor;

        public Style( int backgroundColor, int actionTextColor )
        {
            this.backgroundColor = backgroundColor;
            this.actionTextColor = actionTextColor;
        }
    }

    /**
     * One static main-looper handler serves every Snackbar: message 0 runs showView() and message
     * 1 runs hideView(arg1) on the bar carried in obj, so view changes run on the UI thread
     * whichever thread the manager called back on.
     */
    private static final Handler handler = new Handler
    (
        Looper.getMainLooper()
    ,   new Handler.Callback()
        {
            @Override
            public boolean handleMessage( Message message )
            {
                boolean result = false;

                switch( message.what )
                {
                    case 0:
                        ((Snackbar)message.obj).showView();
                        result = true;
                        break;
                    case 1:
                        ((Snackbar)message.obj).hideView( message.arg1 );
                        result = true;
                        break;
                }

                return result;
            }
        }
    );

    private final Context context;
    private final ViewGroup parent;
    private final SnackbarLayout snackbarView;
    private int duration;
    private Callback callback;

    /**
     * The manager keeps this only through a WeakReference, so it lives exactly as long as this
     * Snackbar; both methods just post to the handler above.
     */
    private final SnackbarManager.Callback managerCallback = new SnackbarManager.Callback()
    {
        @Override
        public void onShown()
        {
            handler.sendMessage( handler.obtainMessage( 0, Snackbar.this ) );
        }

        @Override
        public void onDismissed( int event )
        {
            handler.sendMessage( handler.obtainMessage( 1, event, 0, Snackbar.this ) );
        }
    };

    private Snackbar( ViewGroup parent )
    {
        this.parent = parent;
        context = this.parent.getContext();
        LayoutInflater inflater = LayoutInflater.from( context );
        // The cast requires the layout's root to be a SnackbarLayout; it is inflated unattached
        // and added to the parent later by showView().
        snackbarView = (SnackbarLayout)inflater.inflate( R.layout.design_layout_snackbar, this.parent, false );
    }

    /**
     * Walks from the view itself up the parent chain, overwriting result with each FrameLayout it
     * meets, and stops at the one whose id is android.R.id.content. So the content frame wins when
     * it is an ancestor; otherwise the outermost FrameLayout is returned, or null when there is
     * none, and make() passes that straight to the constructor.
     */
    private static ViewGroup findSuitableParent( View view )
    {
        ViewGroup result = null;
        View p = view;

        do
        {
            if( p instanceof FrameLayout )
            {
                if( p.getId() == android.R.id.content )
                {
                    result = (ViewGroup)p;
                    p = null;
                }
                else
                    result = (ViewGroup)p;
            }
            if( p != null )
            {
                final ViewParent px = p.getParent();
                p = px instanceof View ? (View) px : null;
            }
        }
        while( p != null );

        return result;
    }

    public static Snackbar make( View view, int resId, int duration )
    {
        return make( view, view.getResources().getText( resId ), duration );
    }

    public static Snackbar make( View view, CharSequence text, int duration )
    {
        final Snackbar result = new Snackbar( findSuitableParent( view ) );
        result.setText( text );
        result.setDuration( duration );
        return result;
    }

    private void scheduleDismiss( int event )
    {
        SnackbarManager.getInstance().dismiss( managerCallback, event );
    }

    private void animateIn()
    {
        Animation slideIn = AnimationUtils.loadAnimation( snackbarView.getContext(), R.anim.design_snackbar_in );
        // The fast_out_slow_in platform interpolator exists only from Lollipop on; older devices
        // keep the animation's own interpolator.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            slideIn.setInterpolator( context, android.R.interpolator.fast_out_slow_in );
        slideIn.setDuration( 250 );
        slideIn.setAnimationListener
        (
            new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart( Animation animation )
                {
                }

                @Override
                public void onAnimationEnd( Animation animation )
                {
                    // The timeout starts only here, so the bar's duration is counted from when the
                    // slide-in has finished.
                    if( callback != null )
                        callback.onShown( Snackbar.this );
                    SnackbarManager.getInstance().restartTimeout( managerCallback );
                }

                @Override
                public void onAnimationRepeat( Animation animation )
                {
                }
            }
        );
        snackbarView.startAnimation( slideIn );
    }

    private void animateOut( final int event )
    {
        Animation slideOut = AnimationUtils.loadAnimation( snackbarView.getContext(), R.anim.design_snackbar_out );
        slideOut.setDuration( 250 );
        slideOut.setAnimationListener
        (
            new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart( Animation animation )
                {
                }

                @Override
                public void onAnimationEnd( Animation animation )
                {
                    hide( event );
                }

                @Override
                public void onAnimationRepeat( Animation animation )
                {
                }
            }
        );
        snackbarView.startAnimation( slideOut );
    }

    private void hide( int event )
    {
        // Reached after the slide-out or directly from hideView(); cancel() lets the manager drop
        // this record and promote any waiting bar.
        parent.removeView( snackbarView );
        if( callback != null )
            callback.onDismissed( this, event );
        SnackbarManager.getInstance().cancel( managerCallback );
    }

    public Snackbar setActionTextColor( int resId )
    {
        snackbarView.getActionView().setTextColor( resId );
        return this;
    }

    public Snackbar setAction( int resId, View.OnClickListener listener )
    {
        return setAction( context.getText( resId ), listener );
    }

    public Snackbar setCallback( Callback callback )
    {
        this.callback = callback;
        return this;
    }

    public Snackbar setText( CharSequence text )
    {
        TextView messageView = snackbarView.getMessageView();
        messageView.setText( text );
        // -1 is opaque white as an ARGB int, so the message text is white whatever the layout
        // sets.
        messageView.setTextColor( -1 );
        return this;
    }

    public Snackbar setAction( CharSequence text, final View.OnClickListener listener )
    {
        TextView actionView = snackbarView.getActionView();
        // An empty label or a null listener hides the action view and clears its click handler, so
        // the action slot takes no space.
        if( TextUtils.isEmpty( text ) || listener == null )
        {
            actionView.setVisibility( View.GONE );
            actionView.setOnClickListener( null );
        }
        else
        {
            actionView.setVisibility( View.VISIBLE );
            actionView.setText( text );
            actionView.setOnClickListener
            (
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // After the client's handler runs, the bar asks the manager to dismiss it
                        // with event 1, which ends in the slide-out.
                        listener.onClick( v );
                        scheduleDismiss( 1 );
                    }
                }
            );
        }
        return this;
    }

    public void show()
    {
        // Only registers with the manager; the view appears once the manager calls
        // managerCallback.onShown().
        SnackbarManager.getInstance().show( duration, managerCallback );
    }

    public Snackbar setStyle( Style style )
    {
        snackbarView.setBackgroundColor( style.backgroundColor );
        snackbarView.getActionView().setTextColor( style.actionTextColor );
        return this;
    }

    /**
     * Takes effect on the next show(); calling show() again on the current bar reschedules its
     * timeout with the new value.
     */
    public Snackbar setDuration( int duration )
    {
        this.duration = duration;
        return this;
    }

    public void dismiss()
    {
        // Event 3 marks a dismissal requested by client code; the manager relays it back through
        // managerCallback.onDismissed.
        scheduleDismiss( 3 );
    }

    final void showView()
    {
        // A bar shown again after hide() has no parent and is re-added; an attached view is not
        // added twice.
        if( snackbarView.getParent() == null )
            parent.addView( snackbarView );
        // A zero width or height means the view has not been laid out yet, so animateIn() waits
        // for the first layout-change callback, which then unregisters itself.
        if( snackbarView.getWidth() > 0 && snackbarView.getHeight() > 0 )
            animateIn();
        else
            snackbarView.setOnLayoutChangeListener
            (
                new SnackbarLayout.OnLayoutChangeListener()
                {
                    @Override
                    public void onLayoutChange( View v, int left, int top, int right, int bottom )
                    {
                        animateIn();
                        snackbarView.setOnLayoutChangeListener( null );
                    }
                }
            );
    }

    final void hideView( int event )
    {
        // A bar that is not visible is removed at once, without the slide-out.
        if( snackbarView.getVisibility() != View.VISIBLE )
            hide( event );
        else
            animateOut( event );
    }
}
