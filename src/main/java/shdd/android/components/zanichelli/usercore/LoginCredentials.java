/*
 * Holds an immutable username and password pair that UserCoreApi.login reads through
 * package-private getters and sends as form fields.
 */
package shdd.android.components.zanichelli.usercore;

public class LoginCredentials {
    private final String username;
    private final String password;

    public LoginCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    String getUsername() {
        return username;
    }
    String getPassword() {
        return password;
    }
}
