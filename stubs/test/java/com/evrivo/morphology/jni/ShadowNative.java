// Stand-in for the native morphology library (libnative_morphology.so): a Robolectric shadow of morphology.jni.Native over a plain data file.
package com.evrivo.morphology.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The data file (a morpho component's "sdc" in this build) is UTF-8 text, one line a word form, fields
 * separated by a tab:
 * <pre>
 * MRF1                        magic, first line
 * Tage	Tag	Substantiv         a word form, one of its base forms, the label of that base form
 * </pre>
 * A form with several base forms has a line for each. Forms are matched ignoring case.
 */
@Implements(Native.class)
public class ShadowNative {

    private List<String[]> forms;

    @Implementation
    protected int open(String path, long offset, long length) {
        try {
            byte[] data = com.evrivo.jni.engine.ShadowNative.read(path, offset, length);
            String[] lines = new String(data, StandardCharsets.UTF_8).split("\n");
            if (!lines[0].equals("MRF1")) return 2;
            forms = new ArrayList<String[]>();
            for (int i = 1; i < lines.length; i++) {
                String[] f = lines[i].split("\t");
                if (f.length == 3) forms.add(f);
            }
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    @Implementation
    protected void close() {
        forms = null;
    }

    @Implementation
    protected String[] getBaseForms(String word) {
        List<String> pairs = new ArrayList<String>();
        for (int i = 0; forms != null && i < forms.size(); i++) {
            if (forms.get(i)[0].equalsIgnoreCase(word)) {
                pairs.add(forms.get(i)[1]);
                pairs.add(forms.get(i)[2]);
            }
        }
        return pairs.isEmpty() ? null : pairs.toArray(new String[pairs.size()]);
    }
}
