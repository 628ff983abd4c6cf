/*
 * Keeps at most one current and one queued snackbar record and times out the current one. A record
 * holds its duration and only a weak reference to the snackbar's callback, so a collected snackbar
 * is dropped when next looked at. show() either reschedules the current record, or queues the
 * caller and promotes it at once after telling the old current record it was dismissed with event
 * 4. cancel() clears the current record and promotes the queued one. Timeouts are delayed
 * main-looper messages keyed by their record, and every public method and the timeout handler run
 * under one lock.
 */
package com.evrivo.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class SnackbarManager
{
    interface Callback
    {
        void onShown();

        void onDismissed( int event );
    }

    private static class SnackbarRecord
    {
        private final WeakReference<SnackbarManager.Callback> callbackRef;
        private int duration;

        SnackbarRecord( int duration, SnackbarManager.Callback callback )
        {
            this.callbackRef = new WeakReference<SnackbarManager.Callback>( callback );
            this.duration = duration;
        }

        /**
         * A null callback never matches, even though a cleared weak reference also returns null.
         */
        boolean isCallback( SnackbarManager.Callback callback )
        {
            return callback != null && this.callbackRef.get() == callback;
        }
    }

    private static SnackbarManager instance;

    static SnackbarManager getInstance()
    {
        if( instance == null )
            instance = new SnackbarManager();
        return instance;
    }

    private final Object lock = new Object();
    private final Handler handler = new Handler
    (
        Looper.getMainLooper(),
        new Handler.Callback()
        {
            @Override
            public boolean handleMessage( Message message )
            {
                boolean result = false;
                switch( message.what )
                {
                    case 0:
                        handleTimeout( (SnackbarRecord)message.obj );
                        result = true;
                        break;
                }
                return result;
            }
        }
    );
    private SnackbarRecord currentRecord;
    private SnackbarRecord nextRecord;

    private SnackbarManager()
    {
    }

    // -2 never times out, -1 is the short duration, positive values are milliseconds, anything else the long duration
    private void scheduleTimeout( SnackbarRecord r )
    {
        if( r.duration != -2 )
        {
            int durationMs = 2750;
            if( r.duration > 0 )
                durationMs = r.duration;
            else
            if( r.duration == -1 )
                durationMs = 1500;
            // Removing messages whose obj is this record first leaves one pending timeout per
            // record; for example, duration -1 posts message 0 after 1500 ms, which reaches
            // handleTimeout().
            handler.removeCallbacksAndMessages( r );
            handler.sendMessageDelayed( Message.obtain( handler, 0, r ), durationMs );
        }
    }

    private boolean notifyCallback( SnackbarRecord r, int event )
    {
        boolean result = false;
        // A null here means the snackbar behind the callback was collected; returning false tells
        // callers that nothing was notified.
        SnackbarManager.Callback callback = (SnackbarManager.Callback)r.callbackRef.get();
        if( callback != null )
        {
            callback.onDismissed( event );
            result = true;
        }
        return result;
    }

    private void showNext()
    {
        if( nextRecord != null )
        {
            currentRecord = nextRecord;
            nextRecord = null;
            // If the promoted callback is gone, the record is discarded and both slots are left
            // empty.
            SnackbarManager.Callback callback = (SnackbarManager.Callback)currentRecord.callbackRef.get();
            if( callback != null )
                callback.onShown();
            else
                currentRecord = null;
        }
    }

    private void handleTimeout( SnackbarRecord r )
    {
        synchronized( lock )
        {
            // A timeout for a record that has since been replaced or cancelled is ignored; a live
            // one reports event 2, after which the snackbar hides itself and calls cancel().
            if( currentRecord == r || nextRecord == r )
                notifyCallback( r, 2 );
        }
    }

    private boolean isCurrent( SnackbarManager.Callback callback )
    {
        return currentRecord != null && currentRecord.isCallback( callback );
    }

    private boolean isNext( SnackbarManager.Callback callback )
    {
        return nextRecord != null && nextRecord.isCallback( callback );
    }

    public void show( int duration, SnackbarManager.Callback callback )
    {
        synchronized( lock )
        {
            if( isCurrent( callback ) )
            {
                currentRecord.duration = duration;
                handler.removeCallbacksAndMessages( currentRecord );
                scheduleTimeout( currentRecord );
            }
            else
            {
                if( isNext( callback ) )
                    nextRecord.duration = duration;
                else
                    nextRecord = new SnackbarManager.SnackbarRecord( duration, callback );
                // Worked case: with A current, B's show() makes B nextRecord and notifies A with
                // event 4, and showNext() then makes B current and calls its onShown() without
                // waiting for A to hide. A's later cancel() no longer matches the current record,
                // so it changes nothing.
                if( currentRecord == null || !notifyCallback( currentRecord, 4 ) )
                    currentRecord = null;
                showNext();
            }
        }
    }

    public void cancel( SnackbarManager.Callback callback )
    {
        synchronized( lock )
        {
            // Only the current record can be cancelled; a matching queued record is left in place.
            if( isCurrent( callback ) )
            {
                currentRecord = null;
                if( nextRecord != null )
                    showNext();
            }
        }
    }

    public void dismiss( SnackbarManager.Callback callback, int event )
    {
        synchronized( lock )
        {
            // Only reports the event; the record stays until the snackbar finishes hiding and
            // calls cancel().
            if( isCurrent( callback ) )
                notifyCallback( currentRecord, event );
            else
            {
                if( isNext( callback ) )
                    notifyCallback( nextRecord, event );
            }
        }
    }

    public void restartTimeout( SnackbarManager.Callback callback )
    {
        synchronized( lock )
        {
            if( isCurrent( callback ) )
                scheduleTimeout( currentRecord );
        }
    }
}
