/*
 * Wraps one flash card from one box with the quiz state kept around it: whether it was answered,
 * which side is showing, and how far its front and back HTML have loaded. The HTML arrives through
 * setFrontHtml and then setBackHtml, and each of them moves htmlState forward. A caller asks for a
 * side with requestFrontHtml or requestBackHtml. It gets the HTML at once if that side is ready;
 * otherwise its listener is stored and called once, when the matching setter runs. Equality rests
 * on the box and flash card pair alone.
 */
package com.torvibex.container.flashcard.quiz;

import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.model.FlashCard;

import java.io.Serializable;
import java.util.EnumSet;

public class QuizCard implements Serializable{
    private final FlashCard flashCard;
    private final CardBox box;

    /**
     * Boxed so that null can mean not answered yet; reset puts it back to null.
     */
    private Boolean answered;

    private volatile String displayText;
    private ShowState showState;
    private HtmlState htmlState;
    private String frontHtml;
    private String backHtml;
    /**
     * Each side holds at most one pending listener, so a later request replaces an earlier one
     * that has not fired yet.
     */
    private HtmlListener frontListener;
    private HtmlListener backListener;

    public QuizCard(FlashCard flashCard, CardBox box) {
        this.flashCard = flashCard;
        this.box = box;

        this.showState = ShowState.WAIT_FOR_SHOW;
        this.htmlState = HtmlState.WAIT_FOR_LOADING_HTML;
    }

    /**
     * Clears only the showing and answer state, so a replayed card still serves its loaded HTML at
     * once.
     */
    public void reset() {
        this.showState = ShowState.WAIT_FOR_SHOW;
        this.answered = null;
    }

    public void setShowState(ShowState showState) {
        this.showState = showState;
    }

    /**
     * Copies the quiz and HTML state but not the listeners or the display text; the target keeps
     * its own flash card and box.
     */
    public void copyStateFrom(QuizCard card) {
        this.showState = card.getShowState();
        this.htmlState = card.getHtmlState();
        this.frontHtml = card.frontHtml;
        this.backHtml = card.backHtml;
        this.answered = card.answered;
    }

    public void setAnswered(Boolean answered) {
        this.answered = answered;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    /**
     * The front counts as ready once setFrontHtml has moved the state to LOADING_BACK_SIDE_HTML,
     * or setBackHtml has moved it to COMPLETE. The listener is then called at once with isLast
     * true and true is returned. Otherwise the listener waits and false is returned.
     */
    public boolean requestFrontHtml(HtmlListener listener) {
        if (EnumSet.of(HtmlState.LOADING_BACK_SIDE_HTML,HtmlState.COMPLETE).contains(getHtmlState())) {
            listener.onHtmlLoaded(frontHtml, Side.FRONT, QuizCard.this, true);
            return true;
        } else {
            frontListener = listener;
            return false;
        }
    }

    public FlashCard getFlashCard() {
        return this.flashCard;
    }

    /**
     * Passes the HTML to a waiting front listener with isLast false, then drops that listener so
     * it fires only once.
     */
    public void setFrontHtml(String frontHtml) {
        this.frontHtml = frontHtml;
        this.htmlState = HtmlState.LOADING_BACK_SIDE_HTML;
        if (frontListener != null) {
            frontListener.onHtmlLoaded(this.frontHtml, Side.FRONT, this, false);
            frontListener = null;
        }
    }

    /**
     * The back is served at once only in COMPLETE; otherwise setBackHtml later delivers it to the
     * stored listener.
     */
    public synchronized boolean requestBackHtml(HtmlListener listener) {
        if (getHtmlState().equals(HtmlState.COMPLETE)) {
            listener.onHtmlLoaded(backHtml, Side.BACK, QuizCard.this, true);
            return true;
        } else {
            backListener = listener;
            return false;
        }
    }

    public CardBox getBox() {
        return box;
    }

    /**
     * Compares by reference and checks the front slot first, so a listener registered for both
     * sides is cleared only from the front.
     */
    public synchronized void removeListener(HtmlListener listener) {
        if (frontListener == listener)
            frontListener = null;
        else if (backListener == listener)
            backListener = null;
    }

    public synchronized void setBackHtml(String backHtml) {
        this.backHtml = backHtml;
        this.htmlState = HtmlState.COMPLETE;
        if (backListener != null) {
            backListener.onHtmlLoaded(this.backHtml, Side.BACK, this, false);
            backListener = null;
        }
    }

    public String getDisplayText() {
        return displayText;
    }

    public Boolean getAnswered() {
        return answered;
    }

    /**
     * Quiz and HTML state play no part here; hashCode combines the same two fields.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        if (this == obj) {
            result = true;
        } else if (!(obj instanceof QuizCard)) {
            result = false;
        } else {
            QuizCard other = (QuizCard) obj;

            if (!this.box.equals(other.box) || !this.flashCard.equals(other.flashCard))
                result = false;
        }

        return result;
    }

    public void clearListeners() {
        this.frontListener = null;
        this.backListener = null;
    }

	public ShowState getShowState() {
		return showState;
	}
	
	public HtmlState getHtmlState() {
		return htmlState;
	}

    @Override
    public int hashCode() {
        int result = flashCard.hashCode();
        result = 31 * result + box.hashCode();
        return result;
    }

    public enum Side {
        FRONT, BACK
    }

    public static enum ShowState {
        WAIT_FOR_SHOW, SHOWING_FRONT_SIDE, SHOWING_BACK_SIDE, COMPLETE
    }

    public static enum HtmlState {
        WAIT_FOR_LOADING_HTML, LOADING_FRONT_SIDE_HTML, LOADING_BACK_SIDE_HTML, COMPLETE
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getCanonicalName());
        sb.append("[").append(hashCode()).append("]");
        sb.append("{");
        sb.append(", mAnswer : ").append(getAnswered());
        sb.append(", mState : ").append(getShowState());
        sb.append(", mStateHtmlLoading : ").append(getHtmlState());
        sb.append(", mFrontSideHtmlListener : ").append(frontListener);
        sb.append(", mBackSideHtmlListener : ").append(backListener);
        sb.append("}");
        return sb.toString();
    }
}
