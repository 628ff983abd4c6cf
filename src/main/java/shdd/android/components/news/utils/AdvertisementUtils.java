/*
 * Compares two advertisements by id only; a null advertisement or a null first id never matches.
 */
package shdd.android.components.news.utils;

import shdd.android.components.news.data.Advertisement;

public class AdvertisementUtils {

    public static boolean isSameAd(Advertisement ad, Advertisement other) {
        return ad != null && other != null && ad.getId() != null && ad.getId().equals(other.getId());
    }
}
