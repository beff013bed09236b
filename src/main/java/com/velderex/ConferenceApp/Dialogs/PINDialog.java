/*
 * Runs three PIN flows in one dialog, chosen by PINContext: creating a PIN with a second entry to
 * confirm it, authenticating with an existing PIN, and resetting the PIN with the account
 * password. The action button reads the current context and State and calls setPin, getAuthToken
 * or changePin on the LoginProvider. Success paths broadcast or authenticate and then close the
 * dialog, while failures clear both fields and show an alert so the user can retry. setState keeps
 * the header and button visibility in step with the state, and the forgot button switches an open
 * dialog from any flow into the reset flow.
 */
package com.velderex.ConferenceApp.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

public class PINDialog extends Dialog {
    private Context context;
    private LoginProvider provider;
    private EditText passwordEditText;
    private EditText pinEditText;
    private TextView headerTextView;
    private Button actionButton;
    private Button cancelButton;
    private Button forgotPINButton;
    /**
     * Can change after construction, because the forgot button switches it to RESET.
     */
    private PINContext pinContext;
    private State state;
    private String pincode;
    /**
     * Holds the first entry in the create flow until the confirmation entry is compared with it.
     */
    private String pincode_old;

    public PINDialog(@NonNull Context context, @NonNull LoginProvider provider, PINContext pinContext) {
        super(context);
        this.context = context;
        this.provider = provider;
        this.pinContext = pinContext;

        // Every flow starts at ENTER_PIN; onCreate applies it to the views through setState.
        state = State.ENTER_PIN;

        // Allow cancelling, but not by touching outside the dialog.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_pin);
        this.headerTextView = (TextView) findViewById(R.id.header_textview);
        this.cancelButton = (Button) findViewById(R.id.button_cancel);
        this.actionButton = (Button) findViewById(R.id.button_action);
        this.forgotPINButton = (Button) findViewById(R.id.button_forgot);
        this.pinEditText = (EditText) findViewById(R.id.PIN);
        this.passwordEditText = (EditText) findViewById(R.id.password);

        this.forgotPINButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is changed before setState, so the reset layout, with the password
                // field shown and focused, is the one applied.
                PINDialog.this.setPinContext(PINContext.RESET);
                PINDialog.this.setState(State.ENTER_PIN);
            }
        });

        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (PINDialog.this.getPinContext()) {
                    case CREATE:
                        switch (PINDialog.this.state) {
                            case ENTER_PIN:
                                // Exactly four characters are required; any other length leaves
                                // the click with no effect and no message.
                                if (PINDialog.this.getPincode().length() == 4) {
                                    // Example: entering 1234 stores "1234" here, empties the
                                    // fields and asks for the PIN again; a second 1234 then
                                    // matches and is sent through setPincode.
                                    PINDialog.this.pincode_old = PINDialog.this.getPincode();
                                    PINDialog.this.pincode = "";
                                    PINDialog.this.clearInput();

                                    //Proceed to next step
                                    PINDialog.this.setState(State.CONFIRM_PIN);
                                }
                                break;

                            case CONFIRM_PIN:
                                // The second entry is not length-checked; any mismatch, including
                                // a shorter entry, sends the user back to ENTER_PIN.
                                if (PINDialog.this.getPincode().equals(PINDialog.this.pincode_old)) {
                                    /*
                                     * If the PIN matches, save it as the new PIN
                                     */
                                    PINDialog.this.setPincode();
                                }
                                else {
                                    //Pin does not match, reset
                                    PINDialog.this.warnUserAboutMismatchOfPinAndReset();
                                }
                                break;
                        }
                        break;

                    case AUTHENTICATE:
                        switch (PINDialog.this.state) {
                            // Only ENTER_PIN is handled in this context, so in any other state a
                            // click does nothing.
                            case ENTER_PIN:
                                if (PINDialog.this.getPincode().length() == 4) {
                                    PINDialog.this.authenticate();
                                }
                                break;
                        }
                        break;

                    case RESET:
                        switch (PINDialog.this.getState()) {
                            case ENTER_PIN:
                                if(PINDialog.this.getPincode().length() == 4) {
                                    // The reset request sends the new PIN together with the
                                    // password from the other field; only the PIN length is
                                    // checked before it.
                                    PINDialog.this.changePincode();
                                }
                                break;
                        }
                        break;
                }

            }
        });


        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PINDialog.this.dismiss();
            }
        });

        this.pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key on the PIN field acts like the action button, so the same context,
                // state and length checks apply.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    PINDialog.this.actionButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // The views exist only after setContentView, so the initial state is applied to them here
        // rather than in the constructor.
        this.setState(this.state);
    }

    private void authenticate() {
        // Reads the PIN from the field at call time, so callers must invoke this before the input
        // is cleared.
        this.provider.getAuthToken(this.context, this.getPincode(), new LoginProvider.LoginListener() {
            @Override
            public void onSuccess() {
                /*
                 * Success, notify listeners that content availability changed
                 */

                Intent intent = new Intent("contentAvailabilityChanged");
                // Sends the action through the local broadcast manager, so only receivers
                // registered in this app for that action are notified.
                LocalBroadcastManager.getInstance(PINDialog.this.context.getApplicationContext()).sendBroadcast(intent);

                PINDialog.this.dismiss();
            }

            @Override
            public void onFailure(Provider.Error error) {
                /*
                 * Something bad happened, reset UX and tell the user about this so they can try again.
                 */
                PINDialog.this.provider.setUserIsAuthenticated(PINDialog.this.context, false);
                // Clearing both fields lets the user retry at once in the dialog, which stays
                // open.
                PINDialog.this.clearInput();

                AlertDialog.Builder alert = new AlertDialog.Builder(PINDialog.this.context);
                alert.setMessage(error.getFriendlyMessage()).setPositiveButton("Ok", null).create().show();
            }
        });
    }

    private String getPassword() {
        return this.passwordEditText.getText().toString();
    }

    private void changePincode() {
        this.provider.changePin(this.context, this.getPincode(), this.getPassword(), new LoginProvider.LoginListener() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent("contentAvailabilityChanged");
                LocalBroadcastManager.getInstance(PINDialog.this.context.getApplicationContext()).sendBroadcast(intent);

                // The PIN is still in the field here, since nothing clears it on success, so
                // authenticate sends the new PIN; the dialog is dismissed right after that request
                // starts, not after it answers.
                PINDialog.this.authenticate();
                PINDialog.this.dismiss();
            }

            @Override
            public void onFailure(Provider.Error error) {
                /*
                 * Something bad happened, reset UX and tell the user about this so they can try again.
                 */
                PINDialog.this.provider.setUserIsAuthenticated(PINDialog.this.context, false);
                PINDialog.this.clearInput();

                new AlertDialog.Builder(PINDialog.this.context).setTitle(error.getFriendlyMessage()).setPositiveButton("Ok", null).create().show();
            }
        });
    }

    /**
     * Saves the entered PIN at the api and authenticates with it.
     */
    private void setPincode() {
        this.provider.setPin(this.context, this.getPincode(), new LoginProvider.LoginListener() {
            @Override
            public void onSuccess() {
                // Marks the user authenticated as soon as the PIN is stored, before the token
                // request started on the next line has answered.
                PINDialog.this.provider.setUserIsAuthenticated(PINDialog.this.context, true);
                PINDialog.this.authenticate();
                PINDialog.this.dismiss();
            }

            @Override
            public void onFailure(Provider.Error error) {
                /*
                 * Something bad happened, reset UX and tell the user about this so they can try again.
                 */
                PINDialog.this.provider.setUserIsAuthenticated(PINDialog.this.context, false);
                PINDialog.this.clearInput();

                new AlertDialog.Builder(PINDialog.this.context).setTitle(error.getFriendlyMessage()).setPositiveButton("Ok", null).create().show();
            }
        });
    }

    private String getPincode(){
        return this.pinEditText.getText().toString();
    }

    private void clearInput() {
        // Both fields are emptied, including the password field when it is not shown.
        this.pinEditText.setText("");
        this.passwordEditText.setText("");
    }

    private void setPinContext(PINContext context) {
        this.pinContext = context;
    }

    private PINContext getPinContext() {
        return this.pinContext;
    }

    private void setState(State state) {
        this.state = state;

        // Only some context and state pairs touch the views: AUTHENTICATE with CONFIRM_PIN only
        // updates the state field, and CREATE with CONFIRM_PIN leaves the forgot button as
        // ENTER_PIN set it.
        switch (this.pinContext) {
            case CREATE:
                switch (state) {
                    case ENTER_PIN:
                        this.headerTextView.setText(R.string.header_textview_create_pin);
                        this.forgotPINButton.setVisibility(View.GONE);
                        break;

                    case CONFIRM_PIN:
                        this.headerTextView.setText(R.string.header_textview_confirm_pin);
                        break;
                }
                break;

            case AUTHENTICATE:
                switch (state) {
                    case ENTER_PIN:
                        this.headerTextView.setText(R.string.header_textview_enter_pin);
                        this.forgotPINButton.setVisibility(View.VISIBLE);
                        break;
                }

                break;

            case RESET:
                switch (state) {
                    case ENTER_PIN:
                        // Unlike the other headers, this one is a literal string rather than a
                        // string resource.
                        this.headerTextView.setText("Vul uw wachtwoord en een nieuwe pincode in.");
                        this.forgotPINButton.setVisibility(View.GONE);
                        this.pinEditText.setVisibility(View.VISIBLE);
                        this.passwordEditText.setVisibility(View.VISIBLE);
                        // Focus goes to the password field first, because the reset request needs
                        // the password together with the new PIN.
                        this.passwordEditText.requestFocus();
                        break;

                    case CONFIRM_PIN:
                        this.headerTextView.setText(R.string.header_textview_confirm_pin);
                        break;
                }
                break;
        }
    }

    /**
     * Let the user know that the pincodes do not match and reset the UX
     */
    void warnUserAboutMismatchOfPinAndReset() {
        new AlertDialog.Builder(this.context).setTitle("De ingevoerde pincodes komen niet overheen, probeer het opnieuw.").setPositiveButton("Ok", null).create().show();
        // Back at ENTER_PIN the user enters both PINs again, and the next first entry overwrites
        // pincode_old.
        this.setState(State.ENTER_PIN);
        this.clearInput();
    }

    private State getState() {
        return this.state;
    }

    /**
     * CONFIRM_PIN is handled by the action button only in the create flow.
     */
    public enum State {
        ENTER_PIN, CONFIRM_PIN
    }

    public enum PINContext {
        AUTHENTICATE, CREATE, RESET
    }
}
