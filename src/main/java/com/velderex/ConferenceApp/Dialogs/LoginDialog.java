/*
 * Collects an email and password, passes them to LoginProvider.login, and records the outcome
 * through setUserIsAuthenticated. A successful login closes the dialog, and a failure with the
 * user_pin_not_set code closes it and opens the PIN dialog in its create mode. Other failures that
 * carry a code or message show a toast. Two buttons open browser pages under the API base URL for
 * password recovery and registration, and the registration section is shown only when the app
 * configuration allows user registration.
 */
package com.velderex.ConferenceApp.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

/**
 * The dialog that is used to login.
 */
public class LoginDialog extends Dialog {

    Button loginButton;
    Button forgotPasswordButton;
    EditText email;
    EditText password;
    App app;
    Context context;
    LoginProvider provider;

    /**
     * Sets neither context nor provider, which onCreate and login both use.
     */
    public LoginDialog() {
        super(null);
    }

    public LoginDialog(final @NonNull Context context, final @NonNull LoginProvider provider) {
        super(context);

        // Save a reference to the context & the provider so that we can later use them for communication with
        // the api.
        this.context = context;
        this.provider = provider;

        // Allow cancelling, but not by touching outside the dialog.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_login);

        // The cast requires the application object to be an App; any other application class makes
        // it throw ClassCastException.
        this.app = (App)this.context.getApplicationContext();
        this.email = (EditText)this.findViewById(R.id.email);
        this.password = (EditText)this.findViewById(R.id.password);
        this.forgotPasswordButton = (Button)this.findViewById(R.id.forgotPasswordButton);
        this.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginDialog.this.forgotPassword();
            }
        });
        this.loginButton = (Button)this.findViewById(R.id.button);
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginDialog.this.login();
            }
        });

        // bind the register section
        LinearLayout registerLayout = (LinearLayout)findViewById(R.id.registerLinearLayout);

        // if the user registration is not allowed remove the entire register view
        int visibility = Configuration.getInstance().getAllowUserRegistration() ? View.VISIBLE : View.GONE;
        // GONE rather than INVISIBLE, so the hidden section also takes no space in the layout.
        registerLayout.setVisibility(visibility);

        Button registerButton = (Button)findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginDialog.this.register();
            }
        });
    }

    private void forgotPassword() {
        // The address is built by appending a fixed path to the api_base_url string resource and
        // opened with an ACTION_VIEW intent, leaving the choice of app to the system.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.context.getResources().getString(R.string.api_base_url) +"/gebruiker/wachtwoord/new"));
        this.context.startActivity(browserIntent);
    }

    private void register() {
        // Same pattern as forgotPassword, with a different path under the same base URL.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.context.getResources().getString(R.string.api_base_url) + "/gebruiker/inschrijven"));
        this.context.startActivity(browserIntent);
    }

    private void login() {
        // Email and password are sent exactly as typed, with no trimming or emptiness check here.
        this.provider.login(this.context, this.email.getText().toString(), this.password.getText().toString(), new LoginProvider.LoginListener() {
            @Override
            public void onSuccess() {
                // The authenticated flag is stored before the dialog is dismissed, so it is
                // already set when the dialog closes.
                LoginDialog.this.provider.setUserIsAuthenticated(context, true);

                // This dialog has had it's work for now.
                LoginDialog.this.dismiss();
            }

            @Override
            public void onFailure(Provider.Error error) {
                // Any failure, including the missing-PIN case below, first marks the user as not
                // authenticated.
                LoginDialog.this.provider.setUserIsAuthenticated(context, false);

                // Inform the user about the failure, or ask for a PIN if none is set yet.
                if (error.getCode() != null || error.getMessage() != null) {
                    // The constant is on the left, so a null code simply fails the comparison and
                    // falls through to the toast.
                    if("user_pin_not_set".equals(error.getCode())) {
                        LoginDialog.this.dismiss();
                        // The login dialog closes first and the provider then opens the PIN dialog
                        // in create mode, so the user sets a PIN before going on.
                        LoginDialog.this.provider.showPINDialog(context, PINDialog.PINContext.CREATE);
                    }
                    else {
                        Toast.makeText(LoginDialog.this.context, error.getFriendlyMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
