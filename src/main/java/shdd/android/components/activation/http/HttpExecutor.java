/*
 * Sends an ApiRequest over HTTPS and returns the parsed ApiResponse, turning transport failures
 * into ApiExceptions. A socket factory set beforehand replaces the platform default for every
 * later call, and config supplies the timeouts.
 */
package shdd.android.components.activation.http;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import shdd.android.components.activation.ClientConfig;

public class HttpExecutor {
    private ClientConfig config;
    private SSLSocketFactory socketFactory;

    public HttpExecutor (ClientConfig config) {
        this.config = config;
    }

    private void applyHeaders (ApiRequest req, URLConnection connection) {
        Map<String, String> params = req.getParams ();

        if (params != null)
            for (Map.Entry<String, String> entry : params.entrySet ())
                connection.setRequestProperty (entry.getKey (), entry.getValue ());

        // Asks the server for an uncompressed body, which readStream then reads as plain text.
        connection.setRequestProperty ("Accept-Encoding", "identity");
    }

    public ApiResponse execute (ApiRequest req) throws ApiException {
        URL url = req.getUrl ();
        HttpsURLConnection connection = null;
        try {
            // The cast requires an https URL. Other schemes throw a ClassCastException, which
            // neither catch clause handles.
            connection = (HttpsURLConnection) url.openConnection ();

            connection.setRequestMethod (req.getMethod ().name ());

            connection.setSSLSocketFactory (socketFactory != null ?
                    socketFactory :
                    (SSLSocketFactory) SSLSocketFactory.getDefault ());

            applyHeaders (req, connection);

            // Timeouts must be set before fromConnection, because reading the status there opens
            // the connection.
            connection.setConnectTimeout (config.getConnectTimeout ());
            connection.setReadTimeout (config.getReadTimeout ());

            return ApiResponse.fromConnection (connection);
        } catch (ProtocolException e) {
            throw new ApiException (ResultCode.PROTOCOL_ERROR, e);
        } catch (IOException e) {
            throw new ApiException (ResultCode.HTTP_DATA_ERROR, e);
        } finally {
            if (connection != null)
                connection.disconnect ();
        }
    }

    public HttpExecutor setSocketFactory (SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
        return this;
    }

}
