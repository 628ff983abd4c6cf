/*
 * Maps error names returned in a response body to specific ResultCodes, falling back to a code the
 * caller supplies when the name is unknown.
 */
package shdd.android.components.activation.http;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodes {
    private Map <String, ResultCode> codes;

    /**
     * A new table is built on every call. For example, body "MAX_DEVICE_LIMIT_EXCEEDED" with the
     * 403 default gives the device-limit code.
     */
    static public ResultCode resolve (String shddErrorCode, ResultCode defaultCode) {
        ErrorCodes errors = new ErrorCodes ();
        ResultCode code = errors.find (shddErrorCode);
        return code != null ? code : defaultCode;
    }

    public ErrorCodes () {
        codes = new HashMap <> ();

        codes.put ("WRONG_LOGIN", ResultCode.HTTP_CODE_401_UNAUTHORIZED_LOGIN);

        codes.put ("WRONG_PASSWORD", ResultCode.HTTP_CODE_401_UNAUTHORIZED_PASSWORD);

        codes.put ("MAX_DEVICE_LIMIT_EXCEEDED", ResultCode.HTTP_CODE_403_FORBIDDEN_DEVICE_LIMIT);

        codes.put ("EMAIL_ALREADY_USED", ResultCode.HTTP_CODE_403_EMAIL_ALREADY_USED);

        codes.put ("FACEBOOK_PARSE_RESPONSE_ERROR", ResultCode.HTTP_CODE_409_FACEBOOK_PARSE_RESPONSE_ERROR);
    }

    /**
     * Surrounding whitespace is trimmed before an exact, case-sensitive lookup, and no match
     * returns null.
     */
    public ResultCode find (String shddCode) {
        return codes.get (shddCode.trim ());
    }
}
