package com.evrivo.morphology;

import java.util.ArrayList;

/**
 * One inflection table of a word: its name and its rows (filled by the morphology library).
 */
public class MorphoForm {
    public String name = "";
    public ArrayList<MorphoFormItem> items = new ArrayList<MorphoFormItem>();

    public static class MorphoFormItem {
        /**
         * Empty by default, never null, so a row works before the morphology library fills it.
         */
        public String s = "";
        public String q = "";
        public String w = "";
        public boolean same;
    }
}
