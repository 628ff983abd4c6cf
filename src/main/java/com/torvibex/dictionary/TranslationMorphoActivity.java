/*
 * Hosts TranslationMorphoFragment, which the layout itself declares, and passes it the intent
 * extras as args before the fragment resumes and reads them. Like the article screen, it proceeds
 * only when a dictionary is loaded or can be opened, and otherwise finishes. The action bar shows
 * the brand's morphoforms title, and the home button simply closes the screen.
 */
package com.torvibex.dictionary;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.DeviceUtils2;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.DictionaryLoader;

public class TranslationMorphoActivity extends ActionBarActivity {

	TranslationMorphoFragment fragment;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LaunchApplication app = (LaunchApplication) getApplication();
		CoreController session = app.getSession(this);
		if (session.isDictionaryLoaded() || session.openRegistration(false) == DictionaryLoader.OpenResult.ERROR_NO) {
			setContentView(R.layout.translation_morpho_activity);
			DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
			// The fragment comes from the inflated layout rather than a transaction, so it exists
			// right after setContentView; args must be set here because the fragment reads them in
			// onResume.
			fragment = (TranslationMorphoFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
			fragment.args = getIntent().getExtras();
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(false);

			// The product logo is set only when the brand has no custom action bar icon.
			if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this))
				getSupportActionBar().setLogo(LaunchApplication.getCurrentProduct().getResourceId(getResources(), getPackageName()));
			getSupportActionBar().setTitle(BrandSpecs.getInstance().getMorphoformsTitleResId());

			// Brand setup runs after the title and logo, so any changes it makes take precedence
			// over them.
			BrandSpecs.getInstance().setupMorphoActionBar(this);
		} else {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
