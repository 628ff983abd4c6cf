package shdd.android.components.zanichelli.usercore.classes;

/**
 * A product licensed to the user, named by its ISBN.
 */
public class License {
    /**
     * The ISBN names the product; no other identifier is kept here.
     */
    public String isbn;
}
