/*
 * Draws one bullet image per quiz card in up to two rows, and sets each bullet's drawable level
 * from its card's show state: 1 waiting, 2 showing either side, 3 complete and answered, 4
 * complete and not answered. The constructor builds the bullets. reset rebuilds them, and
 * updateBullets needs the bullet count to still match the session's card count. Level 2 is reached
 * through a shrink-then-grow animation that can carry a caller's listener.
 */
package com.torvibex.container.flashcard.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.quiz.QuizSession;

import java.util.ArrayList;
import java.util.List;

class QuizBulletsView {

	/**
	 * Ordered to match quizBox.getCards(), first-row bullets before second-row ones, so bullet i
	 * belongs to card i.
	 */
	List<ImageView> bullets;
	
	final private QuizSession quizBox;
	private final LayoutInflater inflater;

	LinearLayout firstRow;
	LinearLayout secondRow;

	private Animation shrinkAnimation;
	private Animation growAnimation;
	
	QuizBulletsView(View rootView, QuizSession box){

		inflater = LayoutInflater.from(rootView.getContext());

		shrinkAnimation = AnimationUtils.loadAnimation(rootView.getContext(),
                R.anim.shrink_from_bottom);
		growAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.grow_from_top);

		quizBox = box;
		
		firstRow = (LinearLayout) rootView.findViewById(R.id.quiz_bullets_first);
		secondRow = (LinearLayout) rootView.findViewById(R.id.quiz_bullets_second);

		rebuildBullets();
	}
	
	/**
	 * Does nothing when the level is already set and no callback is given. Otherwise the shrink
	 * animation's end sets the new level and starts the grow animation, which carries the
	 * callback. Both animation objects and their listeners are shared by all bullets.
	 */
	private void setLevelAnimated(final ImageView view, final int newLevel, final Animation.AnimationListener callback){
	
		if(newLevel != view.getDrawable().getLevel() || callback != null) {
            shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {

			        @Override
			        public void onAnimationStart(Animation animation) {
			        }

			        @Override
			        public void onAnimationEnd(Animation animation) {
			            view.setImageLevel(newLevel);

						if(callback != null) {
							growAnimation.setAnimationListener(callback);
						}

			            view.startAnimation(growAnimation);
			        }

			        @Override
			        public void onAnimationRepeat(Animation animation) {
			        }
			});
            view.startAnimation(shrinkAnimation);
		}
	}

    /**
     * -Create bullets according with the number of card in container
     * -Add state.Waif_for_show to each of them
     *
     * !Supports only two rows of bullets
     */
    private void rebuildBullets() {
        int numberOfCards = quizBox.getCards().size();
        bullets = new ArrayList<ImageView>(numberOfCards);

        firstRow.removeAllViews();
        secondRow.removeAllViews();

        if (numberOfCards == 0) {
            return;
        }

        int firstCount = numberOfCards;
        int secondCount = 0;
        // Up to 10 cards fit in the first row; beyond that the second row takes half, rounded
        // down. Example: 13 cards give 6 in the second row and 7 in the first.
        if (numberOfCards > 10) {
            secondCount = numberOfCards/2;
            firstCount = numberOfCards - secondCount;
        }

        firstRow.setVisibility(firstCount > 0 ? View.VISIBLE : View.INVISIBLE);
        for (int i = 0; i < firstCount; i++) {
            View view = inflater.inflate(R.layout.mflashcard_quiz_bullet, firstRow, false);
            ImageView bullet = (ImageView) view.findViewById(R.id.flashcard_bullet_image_view);
            bullet.setImageLevel(1);
            bullets.add(bullet);

            firstRow.addView(view);
        }

        secondRow.setVisibility(secondCount > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < secondCount; i++) {
            View view = inflater.inflate(R.layout.mflashcard_quiz_bullet, secondRow, false);
            ImageView bullet = (ImageView) view.findViewById(R.id.flashcard_bullet_image_view);
            //set proper drawable to the image
            bullet.getDrawable().setLevel(1);
            bullets.add(bullet);

            secondRow.addView(bullet);
        }
    }

	/**
	 * Rebuilds first so the size check in updateBullets passes, then draws without an animation
	 * callback.
	 */
	public void reset() {
		this.rebuildBullets();
		updateBullets(null);
	}
	/**
	 * Throws IllegalStateException if the card count changed since the last rebuild, e.g. 8
	 * bullets against 9 cards; call reset after such a change.
	 */
	public void updateBullets(Animation.AnimationListener scrollCallback){
        int numberOfCards = quizBox.getCards().size();
        if(bullets.size() != numberOfCards) {
            throw new IllegalStateException("Size of bullets list not equals size of cards list. " +
            "BulletsSize:" + bullets.size() +
            "QuizCardsSize:" + numberOfCards);
        }

        if (numberOfCards == 0) {
            return;
        }

        List<QuizCard> cards = quizBox.getCards();

		for(int i =0; i < cards.size(); ++i){
			QuizCard cardbox = cards.get(i);
		
			ImageView bullet = bullets.get(i);
			switch(cardbox.getShowState()){
			case COMPLETE:
				// A completed card shows level 3 if answered and level 4 if not.
				if(cardbox.getAnswered()){
					bullet.setImageLevel(3);
				}else{
					bullet.setImageLevel(4);
				}
				break;
			case SHOWING_BACK_SIDE:
			case SHOWING_FRONT_SIDE:
				setLevelAnimated(bullet, 2, scrollCallback);
				break;
			case WAIT_FOR_SHOW:
				bullet.setImageLevel(1);
				break;
			}
			
			bullet.invalidate();
		}
	}
}
