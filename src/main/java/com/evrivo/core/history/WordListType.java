/*
 * Lists the kinds of word list. The constant names must match the old serialized enum, because
 * Java serialization reads enum values by name. toString gives display labels for three kinds and
 * the constant name for the rest.
 */
package com.evrivo.core.history;

public enum WordListType {
    eWordListType_Unknown,
    eWordListType_Dictionary,
    eWordListType_Catalog,
    eWordListType_AdditionalInfo,
    eWordListType_RegularSearch,
    eWordListType_Sound,
    eWordListType_FullTextSearchBase,
    eWordListType_FullTextSearchLast,
    eWordListType_Hidden,
    eWordListType_DictionaryForSearch,
    eWordListType_MorphologyBaseForm,
    eWordListType_MorphologyInflectionForm,
    eWordListType_GrammaticTest,
    eWordListType_SpecialAdditionalInfoBase,
    eWordListType_SpecialAdditionalInfoLast,
    eWordListType_MergedDictionary,
    eWordListType_SpecialAdditionalInteractiveInfoBase,
    eWordListType_SpecialAdditionalInteractiveInfoLast,
    eWordListType_MorphologyArticles;
    @Override
    public String toString() {
        // For example, eWordListType_Dictionary prints as "Dictionary", while eWordListType_Sound
        // prints its constant name.
        switch (this) {
            case eWordListType_Dictionary:
                return "Dictionary";
            case eWordListType_Catalog:
                return "Parasebook";
            case eWordListType_AdditionalInfo:
                return "Additional info";
            default:
                return name();
        }
    }
}
