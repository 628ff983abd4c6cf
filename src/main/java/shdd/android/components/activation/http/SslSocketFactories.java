/*
 * Returns a TLS socket factory from a fresh context that uses the platform's default keys, trust
 * and randomness, and falls back to the default factory if TLS setup fails.
 */
package shdd.android.components.activation.http;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factories for the activation server's TLS connections.
 */
public class SslSocketFactories {

    public static SSLSocketFactory create() {
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }
}
