/*
 * Holds a login plus either a password (hashed or plain, depending on config) or a Facebook token,
 * and persists them to ClientConfig under three keys. Instances come only from the factories or
 * from load, and isIncomplete is the gate SerialService checks before any server call.
 */
package shdd.android.components.activation.model;

import android.text.TextUtils;

import shdd.android.components.activation.ClientConfig;
import shdd.android.components.activation.http.SaltHasher;

public class Credentials {

    private final String login;
    private final String passHash;
    private final String fbToken;

    private Credentials(String login, String passHash, String fbToken) {
        this.login = login;
        this.passHash = passHash;
        this.fbToken = fbToken;
    }

    public static Credentials forFacebook(String login, String fbToken) {
        return new Credentials(login, null, fbToken);
    }

    public static Credentials fromPlainPassword(ClientConfig settings,
                                                String login, String plainPass) throws SaltHasher.HashException {

        // With hashing on, the config salt is applied; with it off, the plain password is stored
        // in passHash unchanged. A HashException propagates to the caller.
        String resultPass = settings.usePasswordHash() ?
                SaltHasher.hashWithSalt(plainPass, settings.getSalt()) :
                plainPass;
        return new Credentials(login, resultPass, null);
    }

    /**
     * All three keys are written, nulls included. Saving Facebook credentials therefore replaces a
     * stored password hash with null, and the reverse also holds.
     */
    public static void saveTo(Credentials credentials, ClientConfig settings) {
        settings.setValue("mLogin", credentials.login);
        settings.setValue("mPassHash", credentials.passHash);
        settings.setValue("mFbToken", credentials.fbToken);
    }

    /**
     * Always returns an object; missing keys give null fields, which isIncomplete then reports.
     */
    public static Credentials load(ClientConfig settings) {
        return new Credentials(
                settings.getValue("mLogin"),
                settings.getValue("mPassHash"),
                settings.getValue("mFbToken"));
    }

    public static void clear(ClientConfig settings) {
        settings.setValue("mLogin", null);
        settings.setValue("mPassHash", null);
        settings.setValue("mFbToken", null);
    }

    public String getLogin() {
        return login;
    }

    public void save(ClientConfig settings) {
        saveTo(this, settings);
    }

    public String getPassHash() {
        return passHash;
    }

    public String getFbToken() {
        return fbToken;
    }

    /**
     * && binds tighter than ||, so this is true when login is empty, or when both secrets are
     * empty. Login "a" with an empty passHash and fbToken "t" counts as complete.
     */
    public boolean isIncomplete() {
        return TextUtils.isEmpty(login)
                || TextUtils.isEmpty(passHash) && TextUtils.isEmpty(fbToken);
    }

    /**
     * Returns -1 for incomplete, 0 for password and 1 for Facebook; the password wins when both
     * are set.
     */
    public int getLoginType() {
        return isIncomplete() ? -1 :
                !TextUtils.isEmpty(passHash) ? 0 :
                        !TextUtils.isEmpty(fbToken) ? 1 : -1;
    }
}
