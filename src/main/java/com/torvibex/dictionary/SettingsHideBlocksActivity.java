package com.torvibex.dictionary;

import android.os.Bundle;
import android.view.MenuItem;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.core.CoreController;

/**
 * Lets the user choose which blocks of an article are hidden, on the article last shown.
 */
public class SettingsHideBlocksActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.settings_hide_blocks_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CoreController session = ((LaunchApplication) getApplication()).getSession(this);
        String html = session.getTranslationSession().getResult();

        SettingsHideBlocksPreviewFragment preview = (SettingsHideBlocksPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.preview_fragment);
        preview.params = new Bundle();
        preview.params.putSerializable("a", SettingsHideBlocksPreviewFragment.Mode.PREVIEW);
        preview.params.putString("h", html);

        SettingsHideBlocksControlFragment control = (SettingsHideBlocksControlFragment) getSupportFragmentManager().findFragmentById(R.id.control_fragment);
        control.preview = preview;
        control.html = html;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
