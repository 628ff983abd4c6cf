/*
 * Lists store and publisher identifiers, with helpers that test and parse them.
 */
package com.evrivo.core;

import java.util.Locale;

public final class DictionaryVendors {

    public enum Store {
        GOOGLE("Google Play") {},
        SAMSUNG("Samsung Apps") {};

        /**
         * Looked up by name from the uppercased literal, so it is the same object as the first
         * constant.
         */
        public static final Store GOOGLE_STORE = Store.valueOf("google".toUpperCase());

        public final String displayName;

        Store(final String displayName) {
            this.displayName = displayName;
        }

        /**
         * Returns true if any argument is that constant and false when called with no arguments.
         */
        public static boolean containsGoogle(final Store... stores) {
            boolean result = false;
            for (Store store : stores) {
                if (store == GOOGLE_STORE) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    public enum Publisher {
        _DEFAULT,
        CAMBRIDGE,
        CAMBRIDGE_RU_PL_TR,
        DUDEN,
        HARRAP,
        PONS,
        LANGENSCHEIDT,
        BERLITZ,
        MONDADORI,
        WAHRIG,
        REDHOUSE,
        OLDAE,
        OLT,
        VAN_DALE,
        OXFORD_GRAMMAR,
        DROFA,
        KUZNETSOV,
        EVRIVO,
        EVRIVO_PHRASEBOOK,
        MYJMK,
        OALD9,
        KOSCIUSZKO,
        PONS_PICTURE_DICTIONARY,
        ECOVIT_KIADO,
        VAN_DALE_GROTE,
        LANGENSCHEIDT_PICTURE_TALK,
        LANGENSCHEIDT_PHRASEBOOKS,
        SLOVARI_XXI_VEKA,
        COLLOCATIONS,
        ZORKO_CANESTRI,
        INSIGHT_GUIDES,
        MALAYIN,
        LIBRAIRIE_ORIENTALE,
        KDICTIONARIES,
        PONS_ST,
        BERLITZ_PHRASEBOOKS,
        PONS_GE,
        VAN_DALE_PD,
        ZANICHELLI,
        ;

        /**
         * Spaces and hyphens become underscores and the text is uppercased in the English locale,
         * so 'evrivo phrasebook' gives EVRIVO_PHRASEBOOK. Any exception, such as an unknown name
         * or null input, yields _DEFAULT.
         */
        public static Publisher parse(String str) {
            Publisher publisher;

            try {
                str = str.replace(" ", "_");
                str = str.replace("-", "_");
                publisher = Publisher.valueOf(str.toUpperCase(Locale.ENGLISH));
            } catch (Exception e) {
                publisher = Publisher._DEFAULT;
            }
            return publisher;
        }
    }

}
