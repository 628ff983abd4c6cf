package com.evrivo.morphology;

import java.io.Serializable;

/**
 * A base form of a word with the labels the morphology gives it.
 */
public class BaseForm implements Serializable {
    /**
     * Kept at 1 so forms serialized earlier stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public String form;
    public String[] details;
    /**
     * Set when the form differs from the looked-up text and is a headword itself.
     */
    public boolean alternative;
}
