/*
 * Shows the activation login form and turns a submitted username and password into a login run.
 * initViews picks a landscape or portrait layout, fills the message with the brand's text, applies
 * the default font and wires text, enter-key, submit and cancel listeners through base-class
 * helpers. onSubmit checks connectivity, builds credentials from the plain password with
 * IvsSettings, and passes an IvsLoginTask to the activity. When that task gets its permission
 * result it calls executeWithProgress, which runs a LoginTask that hides this dialog when it
 * starts and shows it again on retry.
 */
package com.torvibex.container.ivs.login;

import android.app.Dialog;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.FontHelper;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.account.dialog.DialogCloseListener;
import com.torvibex.container.account.dialog.LoginDialog;
import com.torvibex.container.account.dialog.ResultDialog;
import com.torvibex.container.ivs.IvsSettings;
import com.torvibex.container.ivs.LoginTask;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import shdd.android.components.activation.http.SaltHasher;
import shdd.android.components.activation.model.Credentials;

public class IvsLoginDialog extends LoginDialog {
    private EditText passwordField;

    public IvsLoginDialog(ActionBarActivity activity) {
        super(activity);
    }

    /**
     * Static so that IvsLoginTask can call it with its own credentials and dialog. Dismissing in
     * onPreExecute hides the form while the login runs, and retryLogin reopens that same dialog,
     * whose show clears the password.
     */
    static void executeWithProgress(ActionBarActivity activity, final IvsLoginTask task) {
        LoginTask loginTask = new LoginTask(activity, task.loginResult) {
            @Override
            protected void retryLogin() {
                task.dialog.show();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                task.dialog.dismiss();
            }
        };
        AppUtils.executeParallel(loginTask, new Void[0]);
    }

    @Override
    protected void initViews(ActionBarActivity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The layout is chosen once, when the views are built, from the orientation at that
        // moment.
        int dialogLayout = DeviceUtils2.isLandscape() ? R.layout.ivs_login_land : R.layout.ivs_login;
        View view = inflater.inflate(dialogLayout, null);

        TextView tvMessage = (TextView) view.findViewById(R.id.message);
        // The message resource carries a "%ivs_my%" placeholder that is replaced with the
        // brand-specific text.
        tvMessage.setText(activity.getString(R.string.ivs_login_message).replace("%ivs_my%", BrandSpecs.getInstance()
                .getIvsMyText(activity)));

        // configure username field
        EditText usernameField = (EditText) view.findViewById(R.id.login);
        FontHelper.TypefaceApplier.applyTypeface(usernameField, FontManager.getDefaultTypeface(activity));

        // configure password field
        passwordField = (EditText) view.findViewById(R.id.password);
        FontHelper.TypefaceApplier.applyTypeface(passwordField, FontManager.getDefaultTypeface(activity));

        View okButton = view.findViewById(R.id.ok);

        TextWatcher textWatcher = createLoginTextWatcher(view, usernameField, passwordField);
        usernameField.addTextChangedListener(textWatcher);
        usernameField.setOnEditorActionListener(createEnterKeyListener(usernameField, okButton));

        passwordField.addTextChangedListener(textWatcher);
        passwordField.setOnEditorActionListener(createSubmitActionListener(okButton));

        okButton.setOnClickListener(createSubmitListener(activity, view, usernameField, passwordField));

        View cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(createCancelListener());

        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onSubmit(ActionBarActivity activity, String login, String password) {
        // When offline, only a short toast appears and no task is created, so the form stays open
        // for another try.
        if (!AppUtils.isOnline()) {
            Toast.makeText(LaunchApplication.getInstance(), R.string.ivs_check_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        Credentials credentials;
        try {
            credentials = Credentials.fromPlainPassword(new IvsSettings(activity.getApplicationContext()), login,
                    password);
        } catch (SaltHasher.HashException e) {
            e.printStackTrace();
            // A hashing failure is reported as a bad username or password, and closing that result
            // dialog reopens this login form.
            ResultDialog resultDialog = (ResultDialog) AccountManager2.getInstance().createResultDialog(
                    activity, activity.getString(R.string.ivs_error_bad_username_or_password));
            resultDialog.setDismissListener(new DialogCloseListener() {
                @Override
                public void onDialogClosed(Dialog dialog, boolean negativeResult) {
                    IvsLoginDialog.this.show();
                }
            }).show();
            credentials = null;
        }
        activity.onCardSelected(new IvsLoginTask(activity, credentials, this));
    }

    @Override
    public void show() {
        // passwordField is null until initViews has run. Clearing it means every reopening,
        // whether after a retry or an error, starts with an empty password.
        if (passwordField != null) {
            passwordField.setText("");
        }
        super.show();
    }
}
