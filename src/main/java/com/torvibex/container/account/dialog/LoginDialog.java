/*
 * Base login dialog: it sets up a cancelable themed dialog and leaves view building to the
 * subclass, then offers factory methods for the listeners those views need. The text watcher hides
 * error labels as the fields fill. The submit listener checks both fields and either calls
 * onSubmit or shows the error for the first missing field. The editor listeners route IME actions
 * to the submit button.
 */
package com.torvibex.container.account.dialog;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;

public abstract class LoginDialog extends Dialog {

    public LoginDialog(ActionBarActivity activity) {
        super(activity, R.style.ContainerDialogTheme);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        // Runs inside the superclass constructor, before any subclass field initializers or
        // constructor body, so initViews cannot rely on subclass fields.
        initViews(activity);
    }

    protected abstract void initViews(ActionBarActivity activity);

    protected TextWatcher createLoginTextWatcher(final View contentView, final EditText login, final EditText password) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The login is trimmed, so a login of only spaces keeps its error visible; the
                // password counts as filled with any character, spaces included.
                if (login.getText().toString().trim().length() > 0) {
                    contentView.findViewById(R.id.login_error).setVisibility(View.GONE);
                }
                if (password.getText().toString().length() > 0) {
                    contentView.findViewById(R.id.password_error).setVisibility(View.GONE);
                }
            }
        };
    }

    protected View.OnClickListener createCancelListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        };
    }

    protected View.OnClickListener createSubmitListener(final ActionBarActivity activity, final View contentView, final EditText login, final EditText password) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String loginText = login.getText().toString().trim();
                final String passwordText = password.getText().toString();
                // Example: login "  ann " with password "x" submits as "ann" and "x"; an empty or
                // blank login focuses the login field and shows its error even when the password
                // is empty too.
                if (loginText.length() > 0 && passwordText.length() > 0) {
                    AppUtils.hideKeyboard(login);
                    AppUtils.hideKeyboard(password);

                    onSubmit(activity, loginText, passwordText);
                } else if (loginText.length() == 0) {
                    login.requestFocus();
                    contentView.findViewById(R.id.login_error).setVisibility(View.VISIBLE);
                } else if (passwordText.length() == 0) {
                    password.requestFocus();
                    contentView.findViewById(R.id.password_error).setVisibility(View.VISIBLE);
                }
            }
        };
    }

    protected abstract void onSubmit(ActionBarActivity activity, String login, String password);

    /**
     * Returning false keeps the search key from opening search over the dialog.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }


    protected TextView.OnEditorActionListener createEnterKeyListener(final EditText login, final View submitButton) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Next with an empty login it clicks submit, which shows the login error, and
                // consumes the action; otherwise it returns false so focus moves on as usual.
                // performClick returns true only when a click listener is attached.
                return actionId == EditorInfo.IME_ACTION_NEXT && login.getText().toString().trim().length() == 0 && submitButton.performClick();
            }
        };
    }

    protected TextView.OnEditorActionListener createSubmitActionListener(final View submitButton) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard acts like pressing the submit button.
                return actionId == EditorInfo.IME_ACTION_DONE && submitButton.performClick();
            }
        };
    }
}
