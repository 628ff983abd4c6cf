/*
 * Fetches a license decision over HTTP and wraps it in a LicenseResult instead of throwing.
 * requestLicense opens a connection to the URL the LicenseRequest builds, picks a ResponseParser
 * by the request's protocol version, lets it read the body, and maps failures to error codes.
 * fetch calls it directly on the caller's thread, while FetchTask can run it through AsyncTask and
 * hand the result to a Handler.
 */
package com.evrivo.activation;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ActivationClient {

    private class FetchTask extends AsyncTask<LicenseRequest, Integer, LicenseResult> {
        private Handler handler;

        public FetchTask(Handler handler) {
            this.handler = handler;
        }

        /**
         * Returns null when the stream is null, otherwise the version's parser already filled by
         * parse; the value parse returns is ignored.
         */
        private ResponseParser createParser(InputStream in, LicenseProtocol.ProtocolVersion protocolVersion) throws Exception {
            ResponseParser result = null;
            if (in != null) {
                switch (protocolVersion) {
                    case V3:
                        result = new SerialResponseV3();
                        break;
                    case V4:
                        result = new SerialResponseV4();
                        break;
                    case V5:
                        result = new SerialResponseV5();
                        break;
                }
                if (result != null) result.parse(in);
            }
            return result;
        }

        private LicenseResult parseResponse(InputStream in, LicenseProtocol.ProtocolVersion protocolVersion) throws Exception {
            LicenseResult result = new LicenseResult();
            result.setResponse(createParser(in, protocolVersion));
            return result;
        }

        private HttpURLConnection openConnection(LicenseRequest request) throws IOException {
            URL url = new URL(request.buildUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "EvriVo");
            // Both limits are 5000 ms, so a stalled server ends in an IOException instead of
            // blocking the thread indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            return connection;
        }

        public LicenseResult requestLicense(LicenseRequest request) {
            LicenseResult result = new LicenseResult();
            HttpURLConnection connection = null;
            try {
                connection = openConnection(request);

                // For an HTTP error status HttpURLConnection throws IOException here, which
                // becomes IO_ERROR below.
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                result = parseResponse(inputStream, request.getVersion());

            } catch (IOException e) {
                result.setErrorCode(LicenseResult.ErrorCode.IO_ERROR);
                e.printStackTrace();
            } catch (Exception e) {
                result.setErrorCode(LicenseResult.ErrorCode.UNKNOWN);
                e.printStackTrace();

            } finally {
                // Runs whether or not reading succeeded; connection is null only if openConnection
                // itself threw.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        protected LicenseResult doInBackground(LicenseRequest... licenseRequests) {
            return requestLicense(licenseRequests[0]);
        }

        protected void onPostExecute(LicenseResult licenseResult) {
            super.onPostExecute(licenseResult);
            // Posts the result as the message object with what set to 1; onPostExecute runs on the
            // main thread after doInBackground returns.
            this.handler.obtainMessage(1, licenseResult).sendToTarget();
        }
    }

    /**
     * Runs synchronously, blocking the caller for up to the two timeouts; the null handler is not
     * read on this path because onPostExecute is not called.
     */
    public LicenseResult fetch(LicenseRequest request) {
        return new FetchTask(null).requestLicense(request);
    }
}
