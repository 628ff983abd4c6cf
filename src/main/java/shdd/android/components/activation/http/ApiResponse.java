/*
 * Turns a finished HTTPS connection into a status code, a status message and the body text. It
 * then throws an ApiException for any status other than 200. For failures the body is read from
 * the error stream, so 401 and 403 bodies can be matched against known server error names.
 */
package shdd.android.components.activation.http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class ApiResponse {
    private Integer statusCode;
    private String message;
    private String body;

    private ApiResponse () {
    }

    private static String readStream (InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder ();
        BufferedReader r = null;
        BufferedInputStream bufferedInputStream = new BufferedInputStream (is);
        try {
            r = new BufferedReader (new InputStreamReader (bufferedInputStream));

            // Line terminators are dropped, so a multi-line body arrives as one joined string.
            for (String line = r.readLine (); line != null; line = r.readLine ())
                sb.append (line);

        } finally {
            if (r != null)
                r.close ();
        }
        return sb.toString ();
    }

    public static ApiResponse fromConnection (HttpsURLConnection connection) throws ApiException, IOException {
        ApiResponse res = new ApiResponse ();
        res.setStatusCode (connection.getResponseCode ());
        res.setMessage (connection.getResponseMessage ());
        // Reading the status sends the request. getInputStream throws an IOException on error
        // statuses, so non-200 replies are read from the error stream instead.
        if (res.getStatusCode () != HttpURLConnection.HTTP_OK)
            res.setBody (readStream (connection.getErrorStream ()));
        else
            res.setBody (readStream (connection.getInputStream ()));

        res.checkStatus ();
        return res;
    }

    public String getBody () {
        return body;
    }

    void setStatusCode (Integer code) {
        this.statusCode = code;
    }

    void setBody (String body) {
        this.body = body;
    }

    public Integer getStatusCode () {
        return statusCode;
    }

    public void setMessage (String message) {
        this.message = message;
    }

    public void checkStatus () throws IOException, ApiException {
        // Switching on the boxed statusCode unboxes it, so the status must be set first. For 401
        // and 403 the body is looked up by name: on a 401, body "WRONG_LOGIN" gives the
        // login-specific code, while an unknown body keeps the generic 401 or 403 code.
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                throw new ApiException (ErrorCodes.resolve (body, ResultCode.HTTP_CODE_401_UNAUTHORIZED), message);
            case HttpURLConnection.HTTP_FORBIDDEN:
                throw new ApiException (ErrorCodes.resolve (body, ResultCode.HTTP_CODE_403_FORBIDDEN), message);
            default:
                ApiException.throwUnhandled (statusCode, message);
        }
    }

}
