/*
 * One study card: a front and back article ref, the enabled and included flags, a link sequence
 * number, and learning statistics (tries, correct answers, last show time). Cards are compared and
 * hashed by their two sides only, so statistics never affect whether CardBox treats two cards as
 * duplicates. toJson and the JSON constructor round-trip every field except included.
 */
package com.torvibex.container.flashcard.model;

import com.torvibex.container.util.AppUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FlashCard implements Serializable {
    private boolean enabled;

    private boolean included;

    private long lastShowTime;

    private ArticleRef frontSide;

    private ArticleRef backSide;

    private int tryCount;

    private int rightAnsCount;

    private int sequenceNumber;

    public FlashCard(ArticleRef frontSide, ArticleRef backSide) {
        // Uses -1 as the sequence number, the value the card made by createOneCard gets.
        this(frontSide, backSide, -1);
    }

    public FlashCard(ArticleRef frontSide, ArticleRef backSide, int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        this.frontSide = frontSide;
        this.backSide = backSide;
        // New cards start enabled and included, with zeroed statistics.
        enabled = true;
        included = true;
        lastShowTime = 0;
        rightAnsCount = 0;
        tryCount = 0;
    }

    public FlashCard(JSONObject flashCard) throws JSONException {
        enabled = flashCard.getBoolean("mEnabled");
        // included is not stored in JSON; CardBox.toJson writes only included cards, so every
        // loaded card is included.
        included = true;
        lastShowTime = flashCard.getLong("mLastShowTime");
        frontSide = new ArticleRef(flashCard.getJSONObject("mFrontSideArticle"));
        backSide = new ArticleRef(flashCard.getJSONObject("mBackSideArticle"));
        tryCount = flashCard.getInt("mTryCount");
        rightAnsCount = flashCard.getInt("mRightAnsCount");
        sequenceNumber = flashCard.getInt("mSequenceNumberFlashCardLink");
    }

    public void setLastShowTime(long lastShowTime) {
        this.lastShowTime = lastShowTime;
    }

    public void setSides(ArticleRef frontSide, ArticleRef backSide) {
        this.frontSide = frontSide;
        this.backSide = backSide;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    public boolean getIncluded() {
        return included;
    }

    public ArticleRef getFrontSide() {
        return frontSide;
    }

    public ArticleRef getBackSide() {
        return backSide;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof FlashCard)) {
                return false;
            } else {
                FlashCard other = (FlashCard) obj;
                // Flags, counters and sequence number are ignored.
                return AppUtils.ObjectUtils.equal(frontSide, other.frontSide)
                            && AppUtils.ObjectUtils.equal(backSide, other.backSide);
            }
        } else {
            return true;
        }
    }

    public void incrementTryCount() {
        tryCount++;
    }

    public void incrementRightAnsCount() {
        rightAnsCount++;
    }

    public int getTryCount() {
        return tryCount;
    }

    @Override
    public int hashCode() {
        // Example: an empty front and a back with hash h give 31 * 0 + h = h.
        int result = ArticleRef.isEmpty(frontSide) ? 0 : frontSide.hashCode();
        result = 31 * result + (ArticleRef.isEmpty(backSide) ? 0 : backSide.hashCode());
        return result;
    }

    public int getRightAnsCount() {
        return rightAnsCount;
    }

    public int getPercentage() {
        // Integer division rounds down: 2 correct answers in 3 tries give 200 / 3 = 66, and no
        // tries give 0.
        return getTryCount() == 0 ? 0 : getRightAnsCount() * 100 / getTryCount();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject card = new JSONObject();
        card.put("mEnabled", enabled);
        card.put("mLastShowTime", lastShowTime);
        // Both sides must be non-null.
        card.put("mFrontSideArticle", frontSide.toJson());
        card.put("mBackSideArticle", backSide.toJson());
        card.put("mTryCount", tryCount);
        card.put("mRightAnsCount", rightAnsCount);
        card.put("mSequenceNumberFlashCardLink", sequenceNumber);
        return card;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getCanonicalName());
        builder.append("[").append(hashCode()).append("]");
        builder.append("{");
        builder.append(", percentage : ").append(getPercentage());
        builder.append(", enabled : ").append(getEnabled());
        builder.append(", tryCount : ").append(tryCount);
        builder.append(", rightAnsCount : ").append(rightAnsCount);
        builder.append(", mSequenceNumberFlashCardLink : ").append(sequenceNumber);
        // Empty placeholder sides are left out of the text.
        if (!ArticleRef.isEmpty(frontSide)) {
            builder.append(", FrontSideArticle : ").append(frontSide.toString());
        }
        if (!ArticleRef.isEmpty(backSide)) {
            builder.append(", BackSideArticle : ").append(backSide.toString());
        }
        builder.append("}");
        return builder.toString();
    }
}
