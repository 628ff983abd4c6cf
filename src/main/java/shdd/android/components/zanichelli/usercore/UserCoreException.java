/*
 * Carries an error code and body text; the message is the code, a semicolon and the body, so a
 * null body gives "500; ".
 */
package shdd.android.components.zanichelli.usercore;

import shdd.android.components.zanichelli.usercore.classes.ZanichelliError;

public class UserCoreException extends Exception {
    private int code;
    private String body;
    
    public UserCoreException(int code, String body) {
        super(buildMessage(code, body));
        this.code = code;
        this.body = body;
    }

    /**
     * Constructs from explicit error.
     */
    public UserCoreException(ZanichelliError err) {
        // The code comes from num unless num is 0 and errorCode is not; for example, num 0 with
        // errorCode 12 gives code 12.
        this(err.num == 0 && err.errorCode != 0 ? err.errorCode : err.num, err.message);
    }

    private static String buildMessage(int code, String body) {
        if (body==null)
            body="";
        return Integer.toString(code) + "; " + body;
    }

    public String getBody() {
        return body;
    }
}
