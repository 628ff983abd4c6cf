/*
 * Serializable holder for one lookup: the word, its index offset, whether it exists, and optional
 * morphology forms and word items filled in by LookupManager.buildResult.
 */
package com.evrivo.core;

import java.io.Serializable;

import com.evrivo.morphology.BaseForm;

public class SearchResult implements Serializable
{
    SearchResult(String word, int offset, boolean exists)
    {
        this.word = word;
        this.offset = offset;
        this.exists = exists;
    }

    private static final long serialVersionUID = 1L;

    public String word;

    public int offset;

    public boolean exists;

    public WordItem[] items;

    public BaseForm[] forms; // only for morphology; null if morphology does not work
    
    /**
     * Stays -1 until buildResult finds the index of an alternative form.
     */
    public int matchIndex = -1;

    public boolean exactMatch;
    
    boolean hasVariants;
    
    public BaseForm[] getForms() {
      return forms;
    }
}
