package shdd.android.components.zanichelli.usercore.classes;

/**
 * Answer to a user's login: the user's id for the licence query.
 */
public class UserLoginResult {
    /**
     * The id the licence query needs; null until the answer sets it.
     */
    public String loginId;
}
