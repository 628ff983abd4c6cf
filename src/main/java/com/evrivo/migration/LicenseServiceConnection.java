/*
 * Finds a service in the given package whose class name ends in DrmInformerService, binds to it
 * and sends it a request whose reply comes back to the main-thread handler as a "licensed" flag.
 * Each outcome goes through finish: a reply, a failed lookup or bind, a RemoteException, the
 * timeout, or cancel. finish clears pending handler work, unbinds at most once and clears the
 * callback before calling it, so the result is delivered once. setTimeout only takes effect when
 * called before bind.
 */
package com.evrivo.migration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Binds to the DrmInformerService of another installed app and asks whether that app is
 * purchased. The answer (null when none came in time) goes to the callback once.
 */
public class LicenseServiceConnection implements ServiceConnection {

    public interface Callback {
        void onResult(DrmResponse response);
    }

    public final String servicePackage;
    private final Context context;
    /**
     * Runs on the main looper, so replies, timeouts and the failure report all reach finish on one
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            finish(new DrmResponse(msg.getData().getBoolean("licensed")));
        }
    };
    private long timeout;
    private Callback callback;
    private boolean bound;

    public LicenseServiceConnection(Context context, String servicePackage) {
        this.context = context.getApplicationContext();
        this.servicePackage = servicePackage;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void bind(Callback callback) {
        this.callback = callback;
        ComponentName service = null;
        try {
            for (ServiceInfo info : context.getPackageManager().getPackageInfo(servicePackage, PackageManager.GET_SERVICES).services) {
                // If several services match, the last one found is used.
                if (info.name.endsWith("DrmInformerService")) {
                    service = new ComponentName(servicePackage, info.name);
                }
            }
        } catch (Exception ignored) {
        }
        bound = service != null && context.bindService(new Intent().setComponent(service), this, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // The failure is posted rather than reported directly, so the callback never runs
            // before bind returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish(null);
                }
            });
        } else if (timeout > 0) {
            // A timeout of zero or less sets no time limit.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish(null);
                }
            }, timeout);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        final Message request = Message.obtain(null, 1);
        // replyTo routes the service's answer to the handler, which calls finish with it.
        request.replyTo = new Messenger(handler);
        try {
            new Messenger(binder).send(request);
        } catch (RemoteException e) {
            finish(null);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    public void cancel() {
        // With the callback cleared first, finish only unbinds and drops pending messages, and
        // reports nothing.
        callback = null;
        finish(null);
    }

    private void finish(DrmResponse response) {
        // Dropping queued messages keeps a later timeout or reply from running finish again.
        handler.removeCallbacksAndMessages(null);
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
        final Callback target = callback;
        callback = null;
        if (target != null) {
            target.onResult(response);
        }
    }
}
