package shdd.android.components.zanichelli.usercore.classes;

/**
 * Error object the user service sends instead of a result.
 */
public class ZanichelliError {
    /**
     * When unset, the int fields default to 0 and message to null.
     */
    public int num;
    public int errorCode;
    public String message;
}
