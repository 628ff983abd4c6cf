/*
 * Binds one QuizCard to a recyclable card view and shows the card's back side as an image. If the
 * card's display text points to an existing cached PNG it is decoded in the background; otherwise
 * the view is hidden and the card is asked for its back HTML, which arrives in onHtmlLoaded and
 * goes to the shared CardRenderer with this holder as callback. Rendered bitmaps come back through
 * onRendered, and a render error restarts the HTML request. Clicks toggle the FlashCard's enabled
 * state and broadcast the card locally; the remove button opens an option dialog carrying the
 * card, except in ADD_CARDS mode.
 */
package com.torvibex.container.flashcard.ui.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.flashcard.quiz.HtmlListener;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.quiz.QuizCard.Side;
import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.flashcard.ui.FCDetailSettingsFragment.LaunchMode;
import com.torvibex.container.flashcard.ui.widget.CardRenderer.RenderCallback;
import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.lang.ref.WeakReference;

public class FlashCardHolder implements HtmlListener, RenderCallback {

	private final View itemView;
	private final ViewGroup parent;
	private final ImageView imageView;
	private final CardRenderer renderer;
	
	/**
	 * Weak so the holder does not keep the activity alive; the click handlers check for null
	 * before using it.
	 */
	private WeakReference<FragmentActivity> activityRef;	
	private AsyncTask<String, Void, Bitmap> loadTask;
	
	private QuizCard quizCard;
	private FlashCard cardState;
	private final LaunchMode mode;
	private int position;

	public FlashCardHolder(FragmentActivity activity,
			ViewGroup parent,
			View view,
			QuizCard quizCard,
			int position,
			LaunchMode mode,
			CardRenderer renderer) {
		
		this.parent = parent;
		this.mode = mode;
		this.itemView = view;		
		this.imageView = (ImageView) itemView.findViewById(R.id.bitmap_cache);
		this.renderer = renderer;
		this.activityRef = new WeakReference<FragmentActivity>(activity);
		
		bind(quizCard, position);
		setupRemoveButton();
		setupClickListener();
	}

	/**
	 * Locks on the shared renderer so the display-text check and the resulting render request
	 * cannot interleave with captureCard or requestRender.
	 */
	private void requestImage() {
		synchronized (renderer) {
			if (!TextUtils.isEmpty(quizCard.getDisplayText()) &&
					new File(quizCard.getDisplayText()).exists()) {
				loadBitmapFromPath(quizCard.getDisplayText());
			} else {
				// The view stays invisible until a bitmap arrives; bind uses this to decide
				// whether the same card needs to be requested again.
				itemView.setVisibility(View.INVISIBLE);
				quizCard.requestBackHtml(this);			
			}
		}
	}
	
	/**
	 * Besides setting the image, refreshes the selection and percent views from cardState. If
	 * itemView has been detached from parent, the bitmap goes to the first child holder bound to
	 * the same FlashCard instance; each child's tag is expected to be a FlashCardHolder.
	 */
	private void showBitmap(Bitmap bitmap) {			
		imageView.setImageBitmap(bitmap);
		updateSelection(cardState.getEnabled());
		setPercent((byte) cardState.getPercentage());

		//-1 is returned if itemView is no longer a member of the parent	
		if (parent.indexOfChild(itemView) == -1 ) {
			//look for visible holder that represents this card's state
			//and display the bitmap on that holder
			for (int i = 0, count = parent.getChildCount(); i < count; i++) {
				FlashCardHolder holder = (FlashCardHolder) 
						parent.getChildAt(i).getTag();
				if (holder.cardState == cardState) {
					holder.showBitmap(bitmap);
					break;
				}
			}
		}
	}
	
	/**
	 * Makes the view visible before decoding, then decodes the file on a background thread and
	 * shows the result on the UI thread; the task is kept so bind can cancel it when the holder is
	 * rebound.
	 */
	private synchronized void loadBitmapFromPath(String path) {	
		itemView.setVisibility(View.VISIBLE);
		
		loadTask = new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {
				return decodeBitmap(params);
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				onBitmapDecoded(result);
			}

			protected Bitmap decodeBitmap(String...params) {
				return BitmapFactory.decodeFile(params[0]);
			}
			
			protected void onBitmapDecoded(Bitmap bitmap) {
				showBitmap(bitmap);
			}
		}.execute(path);
	}
	
	/**
	 * Writes the new state into cardState as well as the views, so the checkmark and the enabled
	 * backgrounds always follow the FlashCard's enabled flag.
	 */
	private void updateSelection(boolean selected) {
		cardState.setEnabled(selected);
    	itemView.findViewById(R.id.checkmark_is_card_selected)
    			.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    	
    	itemView.findViewById(R.id.flash_card_view_with_bg)
    			.setEnabled(isSelected());
    	itemView.findViewById(R.id.right_gradient).setEnabled(isSelected());
    	itemView.findViewById(R.id.bottom_gradient).setEnabled(isSelected());
	}
	
	/**
	 * In ADD_CARDS mode the button is only hidden; otherwise a click shows the remove dialog and
	 * stores the current quizCard under "QUIZ_CARD" in its arguments.
	 */
	private void setupRemoveButton() {
		View removeButton = itemView.findViewById(R.id.card_remove);
		
		if (mode == LaunchMode.ADD_CARDS) {
			removeButton.setVisibility(View.INVISIBLE);
		} else {
			removeButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					FragmentActivity activity = activityRef.get();
					if (activity != null) {
						DialogFactory.showOptionDialog(activity,
							LaunchApplication.getAppResources().getString(R.string.flashcard_details_remove),
							DialogTag.REMOVE_CARD_DIALOG)
							.getArguments()
							.putSerializable("QUIZ_CARD", quizCard);
					}
				}
			});
		}		
	}

	/**
	 * Toggles selection first, then broadcasts the bound card only while the activity is still
	 * reachable.
	 */
	private void setupClickListener() {
		itemView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        updateSelection(!isSelected());	
		        
		        if (activityRef.get() != null) {
		            Intent localIntent = new Intent("FC_HOLDER_ITEM_CLICK_BROADCAST");
		            localIntent.putExtra("FC_HOLDER_ITEM", quizCard);
		            LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(localIntent);
		        }
		    }
		});
	}
	
	private boolean isSelected() {	
		return cardState.getEnabled();
	}
	
    /**
     * The value sets both the label and the background drawable level, e.g. 42 shows "42%" with
     * level 42; the label is hidden when the card is not included.
     */
    public void setPercent(byte value) {
    	final TextView mPercentTextView = (TextView) itemView.findViewById(R.id.flash_card_percent_text_view);
    	mPercentTextView.setVisibility(cardState.getIncluded() ? View.VISIBLE : View.INVISIBLE);
        mPercentTextView.setText(String.valueOf(value) + "%");
    	final Drawable bg = mPercentTextView.getBackground();
    	bg.setLevel(value);
    }
    
    /**
     * Rebinding to a different card detaches this holder from the old card's listeners, cancels
     * any pending decode, clears the image and requests the new one. Rebinding to the same card
     * only re-requests when the view is still hidden, for example while a render is pending.
     * Selection and percent are refreshed in both cases.
     */
    public synchronized void bind(QuizCard quizCard, int position) {    	
        if (quizCard == null) {
            throw new IllegalArgumentException("quizCard should not be null");
        }

        this.position = position;
        if (!quizCard.equals(this.quizCard)) {           
            if (this.quizCard != null) {
            	this.quizCard.removeListener(this);
            }           
            if(loadTask != null) {
            	loadTask.cancel(true);
            }

            this.cardState = quizCard.getFlashCard();
            this.quizCard = quizCard;            

            imageView.setImageDrawable(null);
            requestImage();
        } else if (itemView.getVisibility() != View.VISIBLE) {
            requestImage();	
        }
        
        updateSelection(cardState.getEnabled());
        setPercent((byte) cardState.getPercentage());
    }
	
	/**
	 * Ignores bitmaps for a card this holder is no longer bound to.
	 */
	@Override
	public synchronized void onRendered(QuizCard renderedCard, Bitmap bitmap) {
		if (quizCard.equals(renderedCard)) {
			itemView.setVisibility(View.VISIBLE);
			showBitmap(bitmap);
		}
	}

	@Override
	public void onRenderError(QuizCard renderedCard, Throwable error) {
		error.printStackTrace();
		if(quizCard.equals(renderedCard)) {
			quizCard.requestBackHtml(this);
		}
	}

	/**
	 * Uses the quizCard passed in, not the field; if a cached PNG exists it is loaded, otherwise
	 * the list position serves as render priority, so lower positions sort earlier in the
	 * renderer's queue.
	 */
	@Override
	public void onHtmlLoaded(String html, Side side, QuizCard quizCard,
			boolean render) {
		if (!TextUtils.isEmpty(quizCard.getDisplayText()) &&
				new File(quizCard.getDisplayText()).exists()) {
			loadBitmapFromPath(quizCard.getDisplayText());
		} else {	
			renderer.requestRender(
					html, quizCard, quizCard.getFlashCard().getBackSide(), position, this);
		}
	}

	/**
	 * Holders compare and hash by their bound card only.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FlashCardHolder that = (FlashCardHolder) o;

		return quizCard.equals(that.quizCard);
	}

	@Override
	public int hashCode() {
		return quizCard.hashCode();
	}	
}
