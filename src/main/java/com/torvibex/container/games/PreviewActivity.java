/*
 * Shows the title and description of one of three games, chosen by the "gamename" intent extra,
 * and starts that game when the start button is tapped. The name is matched against "WORDQUIZ",
 * "PICTUREQUIZ" and "HANGMAN". Any other value leaves the texts from the layout in place and makes
 * the start button do nothing. The launched game receives no extras.
 */
package com.torvibex.container.games;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;

public class PreviewActivity extends Activity{
	private String gameName;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_preview);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Both arrays are indexed 0, 1 and 2 in the same order as the switch cases below.
		String[] titles = new String[]{getResources().getString(R.string.drawer_wordquiz),
				getResources().getString(R.string.drawer_picturequiz),
				getResources().getString(R.string.drawer_hangman)};
		String[] descriptions = new String[]{getResources().getString(R.string.word_quiz_preview),
				getResources().getString(R.string.picture_quiz_preview),
				getResources().getString(R.string.hangman_preview)};
		gameName = getIntent().getStringExtra("gamename");
		TextView startGameButton = (TextView) findViewById(R.id.startgame);
		TextView titleView = (TextView) findViewById(R.id.GameName);
		TextView descriptionView = (TextView) findViewById(R.id.GameDescription);
		switch (gameName){
			case "WORDQUIZ":{
				titleView.setText(titles[0]);
				descriptionView.setText(descriptions[0]);
				break;
			}
			case "PICTUREQUIZ":{
				titleView.setText(titles[1]);
				descriptionView.setText(descriptions[1]);
				break;
			}
			case "HANGMAN":{
				titleView.setText(titles[2]);
				descriptionView.setText(descriptions[2]);
				break;
			}
		}
		startGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (gameName){
					case "WORDQUIZ":{
						// Finishes itself before starting the game, so leaving the game does not
						// return to this preview.
						PreviewActivity.this.finish();
						Intent wordQuiz = new Intent(PreviewActivity.this,WordQuizActivity.class);
						startActivity(wordQuiz);
						break;
					}
					case "PICTUREQUIZ":{
						PreviewActivity.this.finish();
						Intent pictureQuiz = new Intent(PreviewActivity.this,PictureQuizActivity.class);
						startActivity(pictureQuiz);
						break;
					}
					case "HANGMAN":{
						PreviewActivity.this.finish();
						Intent hangman = new Intent(PreviewActivity.this,HangManActivity.class);
						startActivity(hangman);
						break;
					}
				}
			}
		});
		ImageView exit = (ImageView) findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreviewActivity.this.finish();
			}
		});
		// Sets the start button's bottom margin to half of game_preview_margin_bottom, and its
		// height and width from the two dimension resources, replacing the layout values.
		RelativeLayout.LayoutParams startGameParams = (RelativeLayout.LayoutParams) findViewById(R.id.startgame).getLayoutParams();
		startGameParams.bottomMargin = (int) (getResources().getDimension(R.dimen.game_preview_margin_bottom))/2;
		startGameParams.height = (int) getResources().getDimension(R.dimen.game_preview_start_height);
		startGameParams.width = (int) getResources().getDimension(R.dimen.game_preview_start_width);
	}
}
