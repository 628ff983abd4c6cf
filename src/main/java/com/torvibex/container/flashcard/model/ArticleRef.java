/*
 * Identifies one dictionary article by its sdc id, headword, list id and global article id, and
 * also carries an optional second title, sdc version and engine bytes. Instances are built from
 * word items or from JSON, and toJson writes them back with the same m-prefixed keys,
 * Base64-encoding the engine bytes. Equality and hashing use only list id, sdc id, headword and
 * global article id. The static helpers treat null and the EmptyArticleRef placeholder alike as
 * empty.
 */
package com.torvibex.container.flashcard.model;

import android.util.Base64;

import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DictionaryUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleRef implements Serializable {
    public final String sdcId;
    public String headword;
    public String secondTitle;
    public int listId;
    public int globalArticleId;
    public String sdcVersion;
    public byte[] engine;

    private ArticleRef(String sdcId, String headword, int listId,
                      int globalArticleId, String sdcVersion, byte[] engine) {
        this(sdcId, headword, "", listId, globalArticleId, sdcVersion, engine);
    }

    private ArticleRef(String sdcId, String headword, String secondTitle, int listId,
                      int globalArticleId, String sdcVersion, byte[] engine) {
        this.sdcId = sdcId;
        this.headword = headword;
        this.secondTitle = secondTitle;
        this.listId = listId;
        this.globalArticleId = globalArticleId;
        this.sdcVersion = sdcVersion;
        this.engine = engine;
    }

    /**
     * mSdcId, mHeadword, mListId and mGlobalArticleId are required and throw JSONException when
     * missing. A missing second title becomes an empty string, and a missing version or engine
     * stays null, matching toJson, which omits null values.
     */
    public ArticleRef(JSONObject article) throws JSONException {
        sdcId = article.getString("mSdcId");
        headword = article.getString("mHeadword");
        secondTitle = article.optString("mSecondTitle", "");
        listId = article.getInt("mListId");
        globalArticleId = article.getInt("mGlobalArticleId");
        sdcVersion = article.has("mSdcVersion") ? article.getString("mSdcVersion") : null;
        engine = article.has("mEngine") ? Base64.decode(article.getString("mEngine"), Base64.DEFAULT) : null;
    }

    public static int hashOf(ArticleRef parentArticle, boolean matchSecondTitle) {
        // Null and empty refs both hash to 0.
        return isEmpty(parentArticle) ? 0 : parentArticle.computeHash(matchSecondTitle);
    }

    /**
     * Hashes the same fields matchesArticle compares, so refs that match under a given flag also
     * share a hash. The flag only adds globalArticleId; secondTitle never takes part.
     */
    private int computeHash(boolean matchSecondTitle) {
        int hash = sdcId.hashCode();
        hash = 31 * hash + headword.hashCode();
        hash = 31 * hash + listId;
        if (matchSecondTitle) {
            hash = 31 * hash + globalArticleId;
        }
        return hash;
    }

    public static ArticleRef fromWordItem(WordItem wordItem) {
        return fromWordItem(wordItem, wordItem.getRealListId(), wordItem.getGlobalId(), wordItem.getSdcVersion(), wordItem.getEngineData());
    }

    public static ArticleRef fromWordItem(WordItem wordItem, int listId, int globalArticleId) {
        // Leaves version and engine null; createManyCards passes link-block indices here in place
        // of list and article ids.
        return fromWordItem(wordItem, listId, globalArticleId, null, null);
    }

    private static ArticleRef fromWordItem(WordItem wordItem, int listId, int globalArticleId,
                                          String sdcVersion, byte[] engine) {
        String name = wordItem.getHeadword();
        String secondName = BrandSpecs.getInstance().getItemNote(wordItem);
        String sdcId = DictionaryUtils.unpackFourCc(wordItem.getSdcCode());
        return new ArticleRef(sdcId, name, secondName, listId, globalArticleId, sdcVersion, engine);
    }

    public static boolean isEmpty(ArticleRef article) {
        return article == null || article instanceof EmptyArticleRef;
    }

    public static boolean isSameArticle(ArticleRef frontSide, ArticleRef backSide, boolean matchSecondTitle) {
        // True for the same reference, including both null; otherwise both must be non-null and
        // match field by field.
        return frontSide == backSide
                || frontSide != null && backSide != null && frontSide.matchesArticle(backSide, matchSecondTitle);
    }

    private boolean matchesArticle(ArticleRef otherBackSide, boolean matchSecondTitle) {
        boolean match = listId == otherBackSide.listId
                && sdcId.equals(otherBackSide.sdcId)
                && headword.equals(otherBackSide.headword);
        if (matchSecondTitle) {
            match &= globalArticleId == otherBackSide.globalArticleId;
        }
        return match;
    }

    public String toKey() {
        // Example: sdcId "X", version null, listId 2 and globalArticleId 15 give "X[null].2.15".
        return String.format("%s[%s].%d.%d", sdcId, sdcVersion, listId, globalArticleId);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject article = new JSONObject();
        article.put("mSdcId", sdcId);
        article.put("mHeadword", headword);
        article.put("mSecondTitle", secondTitle);
        article.put("mListId", listId);
        article.put("mGlobalArticleId", globalArticleId);
        if (sdcVersion != null) {
            article.put("mSdcVersion", sdcVersion);
        }
        if (engine != null) {
            article.put("mEngine", Base64.encodeToString(engine, Base64.DEFAULT));
        }
        return article;
    }

    public String toHashedKey() {
        // The MD5 digest of toKey, so it changes whenever the version, list id or article id
        // changes.
        return AppUtils.Md5Hasher.md5(toKey());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != this) {
            if (!(obj instanceof ArticleRef)) {
                return false;
            } else {
                // Always compares globalArticleId too, consistent with hashCode using
                // computeHash(true).
                return matchesArticle((ArticleRef) obj, true);
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        return computeHash(true);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getName());
        builder.append("[").append(hashCode()).append("]");
        builder.append("{");
        builder.append(" mHeadword : ").append(headword);
        builder.append(" mSecondTitle : ").append(secondTitle);
        builder.append(", mSdcId : ").append(sdcId);
        builder.append(", mListId : ").append(listId);
        builder.append(", mGlobalArticleId : ").append(globalArticleId);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Placeholder side, such as the front of a one-card box; isEmpty recognises it by its type,
     * not by its field values.
     */
    public static class EmptyArticleRef extends ArticleRef {
        private EmptyArticleRef(String sdcId, String headword, int listId,
                                int globalArticleId, String sdcVersion, byte[] engine) {
            super(sdcId, headword, listId, globalArticleId, sdcVersion, engine);
        }
    }

    public static EmptyArticleRef emptyArticle() {
        // Each call returns a new instance with empty strings, zero ids and null version and
        // engine.
        return new EmptyArticleRef("", "", 0, 0, null, null);
    }
}
