/*
 * Checks how Language maps ids and codes. These include a four-letter code that
 * DictionaryUtils.packFourCc packs big-endian, alpha-2 codes with or without a region, four-letter
 * codes in upper case, and language names. It also covers the three spellings of a language pair
 * that DictionaryKey accepts. Unknown or null input falls back to English in each case tested
 * here.
 */
package com.evrivo.core;

import static org.junit.Assert.assertEquals;

import com.torvibex.container.util.DictionaryUtils;

import org.junit.Test;

/** Language codes: the packed FourCC the engine's headers hold, and the codes the catalogue and the UI use. */
public class LanguageTest {

    @Test
    public void packsTheFourCcBigEndianAsTheEngineHeadersHoldIt() {
        assertEquals(Language.German.getId(), DictionaryUtils.packFourCc("germ"));
        // The int is built with 'n' in its top byte. swapBytes must reverse it into the order
        // packFourCc("fren") gives for French to be found.
        assertEquals(Language.French, Language.fromId(DictionaryUtils.swapBytes('n' << 24 | 'e' << 16 | 'r' << 8 | 'f')));
        assertEquals(Language.English, Language.fromId(DictionaryUtils.packFourCc("xxxx")));
    }

    @Test
    public void readsAlpha2CodesWithRegionsFourCcsAndNames() {
        assertEquals(Language.German, Language.fromCode("de"));
        assertEquals(Language.English_British, Language.fromCode("en_GB"));
        assertEquals(Language.Portuguese, Language.fromCode("pt_BR"));
        assertEquals(Language.French, Language.fromCode("FREN"));
        assertEquals(Language.English, Language.fromCode("xx"));
        assertEquals(Language.English, Language.fromCode(null));
        assertEquals(Language.Persian2, Language.fromName("Dari"));
    }

    @Test
    public void readsTheThreeFormsOfADirectionKey() {
        // The key is passed as the assertion message, so a failure names the form that broke.
        for (String key : new String[]{"de-fr", "germfren", "germ-fren"}) {
            DictionaryKey direction = new DictionaryKey(key);
            assertEquals(key, Language.German, direction.getFirst());
            assertEquals(key, Language.French, direction.getSecond());
        }
    }
}
