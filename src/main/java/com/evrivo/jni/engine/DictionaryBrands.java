/*
 * Lists the supported dictionary brands as constants of an enum nested in an interface, so the
 * enum is implicitly public and static and is referred to as DictionaryBrands.Brand.
 */
package com.evrivo.jni.engine;

public interface DictionaryBrands {
    /*
     * Supported Brands
     */
    public enum Brand
    {
        /**
         * Declared first, so its ordinal is 0. Ordinals follow declaration order, so inserting or
         * moving a constant shifts the ordinal of every constant after it.
         */
        eBrand_EvriVo,
        eBrand_Merriam_Webster,
        eBrand_Oxford,
        eBrand_Duden,
        eBrand_PONS,
        eBrand_VOX,
        eBrand_Van_Dale,
        eBrand_AL_MAWRID,
        eBrand_Harrap,
        eBrand_AKADEMIAI_KIADO,
        eBrand_MultiLex,
        eBrand_Berlitz,
        eBrand_Langenscheidt,
        eBrand_Britannica,
        eBrand_Mondadori,
        eBrand_Slovari_XXI_veka,
        eBrand_Enciclopedia_Catalana,
        eBrand_Collins,
        eBrand_WAHRIG,
        eBrand_Wat_N_Hoe,
        eBrand_Le_Robert,
        eBrand_AUP_PONS,
        eBrand_Independent_Publishing,
        eBrand_Chambers,
        eBrand_Barrons,
        eBrand_Cambridge,
        eBrand_Librairie_Orientale,
        eBrand_Hoepli,
        eBrand_Drofa,
        eBrand_Red_House,
        eBrand_Living_Language,
        eBrand_PASSWORD,
        eBrand_Richmond,
        eBrand_Magnus,
        eBrand_Ecovit_Kiado,
        eBrand_Priroda,
        eBrand_Operators_Dictionary,
        eBrand_Lexikon_2K,
        eBrand_Lexicology_Centre,
        eBrand_Turover,
        eBrand_International_Relations,
        eBrand_MYJMK,
        eBrand_TransLegal,
        eBrand_Focalbeo,
        eBrand_Insight_Guides,
        eBrand_Editura_Litera,
        /**
         * Last of the 47 constants, so its ordinal is 46.
         */
        eBrand_Unknown;
    }
}
