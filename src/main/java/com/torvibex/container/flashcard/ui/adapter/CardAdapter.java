/*
 * Supplies grid cells for QuizCards by inflating card_layout and leaving everything inside a cell
 * to a FlashCardHolder stored as the view's tag. The holder receives the launch mode, the shared
 * renderer and the container passed at construction, which can differ from the parent given to
 * getView.
 */
package com.torvibex.container.flashcard.ui.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.ui.FCDetailSettingsFragment;
import com.torvibex.container.flashcard.ui.widget.CardRenderer;
import com.torvibex.container.flashcard.ui.widget.FlashCardHolder;

import java.util.List;

public class CardAdapter extends ArrayAdapter<QuizCard> {

    private ViewGroup container;
    private FragmentActivity activity;
    private LayoutInflater inflater;
    private CardRenderer renderer;
    private FCDetailSettingsFragment.LaunchMode launchMode;

    public CardAdapter(FragmentActivity activity, ViewGroup container, List<QuizCard> cards,
                       FCDetailSettingsFragment.LaunchMode launchMode,
                       CardRenderer renderer) {

        super(activity, R.layout.card_layout, cards);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.container = container;
        this.launchMode = launchMode;
        this.renderer = renderer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        // A recycled cell keeps its tag, so its holder is reused below.
        if (convertView == null) {
            view = inflater.inflate(R.layout.card_layout, parent, false);

        } else {
            view = convertView;
        }

        // A missing tag means the cell is new, so a holder is built once with all its context.
        // After that only bind swaps in the card and position; for example, scrolling can reuse
        // one cell for card 0 and later for card 7.
        FlashCardHolder holder = (FlashCardHolder) view.getTag();
        if (holder == null) {
            view.setTag(new FlashCardHolder(activity, container, view, getItem(position), position, launchMode, renderer));
        } else {
            holder.bind(getItem(position), position);
        }

        return view;
    }
}
