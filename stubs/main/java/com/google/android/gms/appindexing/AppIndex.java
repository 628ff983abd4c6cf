// Stand-in for Google's app-indexing AppIndex (the library is not served): an API that never connects, and start/end whose results are ignored.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class AppIndex {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppIndex.API",
            new Api.zza<IdleClient, Api.ApiOptions.NoOptions>() {
                @Override
                public IdleClient zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new IdleClient();
                }
            }, new Api.zzc<IdleClient>());

    public static final class AppIndexApi {

        /**
         * This stub's start and end do nothing and return nothing, whereas Google's
         * AppIndexApi.start records the action with the indexing service and returns a
         * PendingResult.
         */
        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }

    /** The indexing service is not here: the client never connects. */
    static final class IdleClient implements Api.zzb {

        @Override
        public void zza(GoogleApiClient.zza callback) {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            // This stub always reports not connected, unlike Google's client after a successful
            // connection.
            return false;
        }

        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
