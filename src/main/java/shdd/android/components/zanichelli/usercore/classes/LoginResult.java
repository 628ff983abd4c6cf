package shdd.android.components.zanichelli.usercore.classes;

/**
 * Answer to the API login: the session used by the later calls.
 */
public class LoginResult {
    /**
     * The session id handed to the later API calls; null until assigned.
     */
    public String sessionId;
}
