/*
 * Shows a progress dialog with the flashcard import message and dismisses it later; each show()
 * builds a fresh dialog and keeps only the newest reference.
 */
package com.evrivo.widget;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.ResourceUtils;

public class ImportProgressDialog
{
    private ProgressDialog progressDialog;

    public void dismiss()
    {
        if( progressDialog != null )
        {
            progressDialog.dismiss();
            // Clearing the reference makes a second dismiss() call do nothing.
            progressDialog = null;
        }
    }

    public void show( FragmentActivity activity )
    {
        progressDialog = new ProgressDialog( activity );
        progressDialog.setMessage( ResourceUtils.getString( R.string.flashcard_do_import ) );
        progressDialog.show();
    }
}
