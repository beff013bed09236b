package com.velderex.ConferenceApp.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

/**
 * Three-step password dialog. In CHANGE it asks for the old password, the new one and a
 * confirmation; in RESET it skips the old password and sends the stored reset token instead.
 */
public class ChangePasswordDialog extends Dialog {

    private Context context;
    private LoginProvider provider;
    private Button actionButton;
    private Button cancelButton;
    private EditText textInput;
    private TextView textDescription;
    private ChangePasswordContext changePasswordContext;
    private ChangePasswordDialog.State currentState;
    private String oldPassword;
    private String newPassword;
    private String resetPasswordToken;

    /**
     * No-argument constructor passes a null context to Dialog, so an instance built this way
     * cannot be shown.
     */
    public ChangePasswordDialog() {
        super(null);
    }

    public ChangePasswordDialog(final @NonNull Context context, final @NonNull LoginProvider provider, final ChangePasswordContext changePasswordContext, final String resetPasswordToken) {
        super(context);

        // Save a reference to the context & the provider so that we can later use them for communication with
        // the api.
        this.context = context;
        // Must be non-null: the switch below, setup() via reset() and the submit switch all switch
        // on it, and switching on a null enum throws.
        this.changePasswordContext = changePasswordContext;
        this.provider = provider;
        this.resetPasswordToken = resetPasswordToken;

        // Allow cancelling, but not by touching outside the dialog.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);

        // Set the first input
        switch (changePasswordContext) {
            case RESET:
                // RESET starts at the new password because the server gets the reset token, not an
                // old password.
                this.currentState = ChangePasswordDialog.State.ENTER_NEW_PASSWORD;
                break;

            case CHANGE:
                this.currentState = ChangePasswordDialog.State.ENTER_OLD_PASSWORD;
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_change_password);

        // Bind to button so we can set the click event.
        this.actionButton = (Button) this.findViewById(R.id.button_action);

        // Set the click event.
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangePasswordDialog.this.handleActionButtonClicked();
            }
        });

        // Bind to the text input.
        this.textInput = (EditText) this.findViewById(R.id.text_input);

        // When text is input, enable the button only if the input
        // is not empty.
        this.textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing here.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing here.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty input disables the button, so nextState() never stores an empty password
                // and the editor action below can't submit one.
                ChangePasswordDialog.this.actionButton.setEnabled(s.length() >= 1);
            }
        });
        this.textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Editor NEXT and DONE only submit while the button is enabled, matching the
                // non-empty rule on a tap.
                if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) && ChangePasswordDialog.this.actionButton.isEnabled()) {
                    ChangePasswordDialog.this.actionButton.performClick();
                    return true;
                }
                return false;
            }
        });
        this.textDescription = (TextView) this.findViewById(R.id.text_description);

        // Set click-listener for cancellation.
        this.cancelButton = (Button) this.findViewById(R.id.button_cancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangePasswordDialog.this.cancel();
            }
        });

        // setup() needs the views bound above, so it must run last in onCreate.
        this.setup();
    }

    /**
     * Clears the input and redraws description, hint, IME action and button label for
     * currentState. Call it after every state change.
     */
    private void setup() {
        // Reset the contents of the input field.
        this.textInput.setText("");

        switch (this.currentState) {
            case ENTER_OLD_PASSWORD:
                this.textDescription.setText(R.string.dialog_change_password_first_description);
                // The first two steps use NEXT and the confirm step uses DONE, but both reach the
                // same click handler.
                this.textInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                this.textInput.setHint(R.string.dialog_change_password_first_hint);
                this.actionButton.setText(R.string.dialog_change_password_first_button);
                break;

            case ENTER_NEW_PASSWORD:
                this.textDescription.setText(R.string.dialog_change_password_second_description);
                this.textInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                this.textInput.setHint(R.string.dialog_change_password_second_hint);
                this.actionButton.setText(R.string.dialog_change_password_second_button);
                break;

            case CONFIRM_NEW_PASSWORD:
                this.textDescription.setText(R.string.dialog_change_password_third_description);
                this.textInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                this.textInput.setHint(R.string.dialog_change_password_third_hint);
                this.actionButton.setText(R.string.dialog_change_password_third_button);
                break;
        }

        // Request focus on the text input field
        this.textInput.requestFocus();
    }

    /**
     * Switches states and returns a boolean if a next state was possible. Or false if this is the last
     * dialog.
     */
    public boolean nextState() {
        // Stores the typed text before advancing, so setup() must not clear the field until this
        // has run.
        switch (this.currentState) {
            case ENTER_OLD_PASSWORD:
                this.oldPassword = this.textInput.getText().toString();
                this.currentState = ChangePasswordDialog.State.ENTER_NEW_PASSWORD;
                return true;

            case ENTER_NEW_PASSWORD:
                this.newPassword = this.textInput.getText().toString();
                this.currentState = ChangePasswordDialog.State.CONFIRM_NEW_PASSWORD;
                return true;

            case CONFIRM_NEW_PASSWORD:
                // Don't go to a next state here, should explicitly run the handleActionButtonClicked
                // method to confirm the password.
                return false;
        }

        // By default we return false here. But this shouldn't be possible.
        return false;
    }

    /**
     * Steps 1 and 2 only advance. Step 3 compares the confirmation with the stored new password
     * and calls the provider only if they match.
     */
    public void handleActionButtonClicked() {
        // When the button is clicked we should go to the new state.
        if (this.nextState()) {
            // Update the layout of the currentState
            this.setup();
            return;
        }

        // On the last state, the action button should call the api.
        if (this.currentState == ChangePasswordDialog.State.CONFIRM_NEW_PASSWORD) {
            // Compare the last entered value with the newPassword value
            if (this.newPassword.equals(this.textInput.getText().toString())) {
                // The listener runs once per request; each failure branch resets the dialog back
                // to its first step.
                LoginProvider.LoginListener listener = new LoginProvider.LoginListener() {
                    @Override
                    public void onSuccess() {
                        ChangePasswordDialog.this.dismiss();
                    }

                    @Override
                    public void onFailure(Provider.Error error) {
                        // An APPLICATION error shows the server message and a NETWORK error shows
                        // the friendly message. Either way the unconditional reset below still
                        // runs, so setup() runs twice with the same result.
                        if (error.getDomain() == Provider.Error.Domain.APPLICATION) {
                            ChangePasswordDialog.this.reset(error.getMessage());
                        }

                        if (error.getDomain() == Provider.Error.Domain.NETWORK) {
                            ChangePasswordDialog.this.reset(error.getFriendlyMessage());
                        }

                        ChangePasswordDialog.this.reset(null);
                    }
                };

                // RESET sends the token and CHANGE sends the stored old password. The old password
                // stays null in RESET mode until the first reset() sets it to "".
                switch (this.changePasswordContext) {
                    case RESET:
                        this.provider.resetPassword(this.context, this.resetPasswordToken, this.newPassword, listener);
                        break;
                    case CHANGE:
                        this.provider.changePassword(this.context, this.oldPassword, this.newPassword, listener);
                        break;
                }

            } else {
                // The password entered is not equal -> alert the user, and reset the currentState to entering a
                // new password.
                this.reset(R.string.dialog_change_password_no_match);
            }
        }
    }

    /**
     * Shows a string-resource message, then does the same reset as the String overload.
     */
    private void reset(@StringRes int message) {
        // Alert the user with the given message.
        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();

        // Reset the dialog so the user can try it again.
        this.reset(null);
    }

    /**
     * A null message means reset without a toast. The state goes back to the first step for the
     * current context and both stored passwords are cleared.
     */
    private void reset(@Nullable String message) {
        if (message != null) {
            // Alert the user with the given message.
            Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
        }

        // Reset the dialog so the user can try it again.
        switch (this.changePasswordContext) {
            case RESET:
                this.currentState = ChangePasswordDialog.State.ENTER_NEW_PASSWORD;
                break;

            case CHANGE:
                this.currentState = ChangePasswordDialog.State.ENTER_OLD_PASSWORD;
                break;
        }
        this.oldPassword = "";
        this.newPassword = "";
        this.setup();
    }

    /**
     * Switching context resets right away, so this must not be called before onCreate has bound
     * the views, or setup() will fail on null fields.
     */
    public void setChangePasswordContext(ChangePasswordContext context) {
        this.changePasswordContext = context;
        this.reset(null);
    }

    public void setResetPasswordToken(String token) {
        this.resetPasswordToken = token;
    }

    enum State {
        ENTER_OLD_PASSWORD, ENTER_NEW_PASSWORD, CONFIRM_NEW_PASSWORD
    }

    public enum ChangePasswordContext {
        CHANGE, RESET
    }
}
