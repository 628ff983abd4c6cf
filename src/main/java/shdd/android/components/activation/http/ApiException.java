/*
 * Carries a ResultCode alongside the message or cause of a failed API call, and turns HTTP
 * statuses that no caller handles into one of three codes by range.
 */
package shdd.android.components.activation.http;

public class ApiException extends Throwable {
    final ResultCode code;

    ApiException (ResultCode code, String msg) {
        super (msg);
        this.code = code;
    }

    ApiException (ResultCode code, Throwable emb) {
        super (emb);
        this.code = code;
    }

    /**
     * This method always throws. For example, 404 with message "Not Found" gives the 400–599 code
     * and the text "Unhandled HTTP response: 404 Not Found". 1xx and 2xx statuses fall through to
     * the other code.
     */
    static void throwUnhandled (int code, String msg) throws ApiException {
        String resMsg = "Unhandled HTTP response: " + code + " " + msg;
        if (code >= 400 && code < 600)
            throw new ApiException (ResultCode.HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER, resMsg);

        if (code >= 300 && code < 400)
            throw new ApiException (ResultCode.HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT, resMsg);

        throw new ApiException (ResultCode.HTTP_CODE_all_UNHANDLED_OTHER, resMsg);
    }

    public ResultCode getCode () {
        return code;
    }
}
