/*
 * Login dialog that exchanges an email and password for a license. It inflates a portrait or
 * landscape layout and wires the submit, cancel and text-change handlers that LoginDialog creates.
 * A valid online submit starts a LicenseFetchTask that reports to the callback given at
 * construction. The password field is cleared each time the dialog is shown.
 */
package com.torvibex.container.ivslogin;

import android.content.Context;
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
import com.torvibex.container.license.LicenseCallback;
import com.torvibex.container.license.LicenseFetchTask;
import com.torvibex.container.account.dialog.LoginDialog;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class IvsLoginDialog extends LoginDialog {
    private LicenseCallback callback;
    private EditText passwordField;

    public IvsLoginDialog(ActionBarActivity activity, LicenseCallback callback) {
        super(activity);
        this.callback = callback;
    }

    /**
     * The sign-up text opens a fixed password-recovery web page through AppUtils.openUrl and is
     * made visible, since its layout state is not relied on.
     */
    private void setupSignUpLink(final View login) {
        TextView signup = (TextView) login.findViewById(R.id.sign_up_text);
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(v.getContext(), "https://my.publisher.example/recuperaPassword");
            }
        });

        signup.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initViews(ActionBarActivity activity) {
        int loginLayout = DeviceUtils2.isLandscape() ? R.layout.ivs_login_land : R.layout.ivs_login;
        final View v = LayoutInflater.from(activity).inflate(loginLayout, null);

        TextView message = (TextView)v.findViewById(R.id.message);
        // The %ivs_my% placeholder in the message is replaced with the brand's text.
        CharSequence text = activity.getString(R.string.ivs_login_message).replace("%ivs_my%", BrandSpecs.getInstance().getIvsMyText((Context) activity));
        message.setText(text);

        EditText email = (EditText)v.findViewById(R.id.login);
        FontHelper.TypefaceApplier.applyTypeface(email, FontManager.getDefaultTypeface(activity));

        // Kept in a field so show can clear it on every later display.
        passwordField = (EditText)v.findViewById(R.id.password);
        FontHelper.TypefaceApplier.applyTypeface(passwordField, FontManager.getDefaultTypeface(activity));

        v.findViewById(R.id.ok).setOnClickListener(createSubmitListener(activity, v, email, passwordField));

        TextWatcher l = createLoginTextWatcher(v, email, passwordField);
        email.addTextChangedListener(l);
        passwordField.addTextChangedListener(l);

        v.findViewById(R.id.cancel).setOnClickListener(createCancelListener());

        setupSignUpLink(v);
        setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onSubmit(ActionBarActivity activity, String email, String password) {
        if (!AppUtils.isOnline()) {
            Toast.makeText(LaunchApplication.getInstance(), R.string.ivs_check_connection, Toast.LENGTH_SHORT).show();
        } else {
            LicenseFetchTask task = new LicenseFetchTask(email, password, callback);
            AppUtils.executeParallel(task, new Void[0]);
            dismiss();
        }
    }

    @Override
    public void show() {
        // The field is null until initViews has run.
        if (passwordField != null) {
            passwordField.setText("");
        }
        super.show();
    }
}
