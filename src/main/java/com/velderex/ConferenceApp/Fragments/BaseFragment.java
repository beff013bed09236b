/*
 * Base fragment that lays a shared loading and error overlay over a FrameLayout root view and
 * switches it against the subclass's main content view. Subclasses supply mainContentView and
 * loadContent, and call showLoadingMessage, hideLoadingMessage and showError as their providers
 * report. showError stores the error and its provider, and the overlay's single action button uses
 * them to start a download, open a PIN or login dialog, or call loadContent again. A local
 * broadcast named "authenticationStatusChanged", registered in onCreate and unregistered in
 * onDestroy, also calls loadContent.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderex.ConferenceApp.Activities.DrawerActivity;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Dialogs.PINDialog;
import com.velderex.ConferenceApp.Providers.LocalContentProvider;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

public class BaseFragment extends Fragment {

    // Not-null if a Provider error is being displayed
    @Nullable Provider.Error displayedError;

    // Not-null if a Provider error is being displayed, reference to the Provider that has the Error
    @Nullable Provider displayedErrorProvider;

    /**
     * Created with the fragment, so the same instance is registered in onCreate and unregistered
     * in onDestroy.
     */
    AuthenticationBroadcastReceiver authenticationBroadcastReceiver = new AuthenticationBroadcastReceiver();

    /**
     * These views stay null until onActivityCreated binds them, so the show and hide methods below
     * must not run earlier.
     */
    RelativeLayout loadingLayout;
    TextView loadingMessageLabel;
    RelativeLayout errorLayout;
    TextView errorMessageLabel;
    Button errorActionButton;

    // Subclasses return the view holding their main content, which is hidden while loading or
    // showing an error
    public View mainContentView() {
        // With the default null, hideMainContentView and showMainContentView do nothing, and only
        // the overlay changes.
        return null;
    }

    /**
     * Called by the error button's fallback case, by the broadcast receiver and by
     * authenticationStatusChanged; the default does nothing.
     */
    public void loadContent() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // onCreate runs once per fragment instance, so recreating the view does not register the
        // receiver a second time.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(authenticationBroadcastReceiver, new IntentFilter("authenticationStatusChanged"));

    }

    /**
     * Only delegates; displayedError and displayedErrorProvider are not written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The cast of getView() requires the subclass's root view to be a FrameLayout; the overlay
        // is added as its last child, so it draws over the existing content.
        super.onActivityCreated(savedInstanceState);

        // We use the same (view) layout for all fragments, so we have to construct that manually
        RelativeLayout baseFragmentLayout = (RelativeLayout) RelativeLayout.inflate(getActivity(), R.layout.fragment_base, null);
        ((FrameLayout) getView()).addView(baseFragmentLayout);

        // Initialize custom built loading and error views
        loadingLayout = (RelativeLayout) baseFragmentLayout.findViewById(R.id.loadingLayout);
        loadingMessageLabel = (TextView) baseFragmentLayout.findViewById(R.id.loadingMessageLabel);
        // The label, error message and button all get the same regular typeface from
        // Configuration.
        loadingMessageLabel.setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
        errorLayout = (RelativeLayout) baseFragmentLayout.findViewById(R.id.errorLayout);
        errorMessageLabel = (TextView) baseFragmentLayout.findViewById(R.id.errorMessageLabel);
        errorMessageLabel.setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
        errorActionButton = (Button) baseFragmentLayout.findViewById(R.id.errorActionButton);
        errorActionButton.setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
        errorActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Until showError has run there is no error to act on, so a click does nothing.
                if (displayedError == null) return;

                switch (displayedError.getDomain()) {

                    // For these domains, showError must have received a LocalContentProvider,
                    // because the cast and the performDownload call depend on it.
                    case DOWNLOAD_NEEDED:
                    case DOWNLOAD_FAILED:
                        // Start downloads
                        ((LocalContentProvider) displayedErrorProvider).performDownload(getActivity());
                        break;
                    // One dialog is shown: the PIN dialog for the PIN codes, else the login
                    // dialog ("invalid_session" and any other code).
                    case AUTHENTICATION:

                        // This case casts to LoginProvider, so authentication errors must come
                        // with a LoginProvider.
                        String authenticationErrorCode = displayedError.getCode();

                        // Show a dialog depending on the error received from the server
                        if ("user_pin_not_set".equals(authenticationErrorCode)) {
                            ((LoginProvider) displayedErrorProvider).showPINDialog(getActivity(), PINDialog.PINContext.CREATE);
                        } else if ("missing_authentication_token".equals(authenticationErrorCode) || "invalid_authentication_token".equals(authenticationErrorCode)) {
                            ((LoginProvider) displayedErrorProvider).showPINDialog(getActivity(), PINDialog.PINContext.AUTHENTICATE);
                        } else {
                            ((LoginProvider) displayedErrorProvider).showLoginDialog(getActivity());
                        }
                        break;
                    // Covers NETWORK and every other domain. DOWNLOAD_IN_PROGRESS also falls here,
                    // but showError hides the button for that domain.
                    default:

                        // Reinit loading
                        loadContent();
                        break;

                }


            }

        });

    }

    @Override
    public void onDestroy()
    {

        // Unregisters before super.onDestroy while getActivity() still returns the host activity.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(authenticationBroadcastReceiver);
        super.onDestroy();

    }

    public void hideMainContentView() {

        // mainContentView() is called twice, so a subclass should return the same view each time.
        if (mainContentView() != null) mainContentView().setVisibility(View.GONE);

    }

    public void showMainContentView() {

        if (mainContentView() != null) mainContentView().setVisibility(View.VISIBLE);

    }


    /**
     * A null message makes the other overload use its default text.
     */
    public void showLoadingMessage() {
        this.showLoadingMessage(null);
    }

    public void showLoadingMessage(@Nullable String message) {

        String loadingMessage = message;
        // Any non-null message is used as given, including an empty one.
        if (loadingMessage == null) loadingMessage = "Inhoud wordt geladen";
        loadingMessageLabel.setText(loadingMessage);
        // The error layer and the main content are hidden, so only the loading layer is visible.
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        hideMainContentView();

    }

    public void hideLoadingMessage() {

        // errorLayout is not touched here, so an error that is already showing stays visible when
        // the main content comes back.
        loadingLayout.setVisibility(View.GONE);
        // The menu is refreshed once loading ends, as the loaded data can change what the drawer
        // shows.
        refreshDrawerActivityMenu();
        showMainContentView();

    }

    public void refreshDrawerActivityMenu() {

        // The cast requires a DrawerActivity host. getActivity() is null once the fragment is
        // detached, so the refresh is then skipped.
        DrawerActivity drawerActivity = (DrawerActivity) getActivity();
        if (drawerActivity == null) {
            return;
        }

        drawerActivity.refreshMenu();

    }

    public void showError(@NonNull Provider.Error error, @Nullable Provider provider) {

        // Kept for the action button's listener, which chooses its action from them.
        displayedError = error;
        displayedErrorProvider = provider;

        // Loading is hidden first, so the error replaces the loading layer instead of sitting
        // under it.
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        switch (error.getDomain()) {
            case DOWNLOAD_NEEDED:
                errorMessageLabel.setText("Data niet aanwezig");
                errorActionButton.setText("Download nu");
                errorActionButton.setVisibility(View.VISIBLE);
                break;
            case DOWNLOAD_FAILED:
                //noinspection ConstantConditions
                errorMessageLabel.setText(error.getFriendlyMessage());
                errorActionButton.setText("Probeer opnieuw");
                errorActionButton.setVisibility(View.VISIBLE);
                break;
            case AUTHENTICATION:
                showAuthenticationError(error);
                break;
            case DOWNLOAD_IN_PROGRESS:
                // provider must be a LocalContentProvider here. For example, progress 42 displays
                // "Gegevens worden opgehaald (42 %)", because %% prints a literal percent sign.
                int downloadProgress = ((LocalContentProvider) provider).getDownloadProgress();
                errorMessageLabel.setText(String.format("Gegevens worden opgehaald (%d %%)", downloadProgress));
                // There is no action while a download runs. To update the percentage, showError
                // must be called again.
                errorActionButton.setVisibility(View.GONE);
                break;
            // Same text and button as the default case; only the domain name differs.
            case NETWORK:
                //noinspection ConstantConditions
                errorMessageLabel.setText(error.getFriendlyMessage());
                errorActionButton.setText("Probeer opnieuw");
                errorActionButton.setVisibility(View.VISIBLE);
                break;
            default:
                //noinspection ConstantConditions
                errorMessageLabel.setText(error.getFriendlyMessage());
                errorActionButton.setText("Probeer opnieuw");
                errorActionButton.setVisibility(View.VISIBLE);
                break;
        }

        // Runs after the switch in every case, so the main content is hidden whichever domain was
        // shown.
        hideMainContentView();
    }

    /**
     * Reacts the same way the broadcast receiver does, by calling loadContent again.
     */
    public void authenticationStatusChanged() {

        // Just retry loading when our authentication status changed
        loadContent();

    }

    public class AuthenticationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Besides the filter registered in onCreate, this check stops any other action from
            // starting a reload.
            if (intent.getAction().equals("authenticationStatusChanged")) {
                loadContent();
            }

        }

    }


    /**
     * The three checks are separate ifs on distinct codes, so at most one of them applies. For any
     * other code, the label and button keep the text they had before, while a click still opens
     * the login dialog.
     */
    private void showAuthenticationError(Provider.Error error) {

        String authenticationErrorCode = error.getCode();

        // Show a message and action depending on the error received from the server
        if ("user_pin_not_set".equals(authenticationErrorCode)) {

            errorMessageLabel.setText("U dient een pincode aan te maken.");
            errorActionButton.setText("Maak PIN aan");
            errorActionButton.setVisibility(View.VISIBLE);

        }

        if ("missing_authentication_token".equals(authenticationErrorCode) || "invalid_authentication_token".equals(authenticationErrorCode)) {

            errorMessageLabel.setText("Om deze inhoud te bekijken dient u eerst uw pincode in te voeren.");
            errorActionButton.setText("Voer PIN in");
            errorActionButton.setVisibility(View.VISIBLE);

        }

        if ("invalid_session".equals(authenticationErrorCode)) {

            errorMessageLabel.setText("Om deze inhoud te bekijken dient u eerst in te loggen");
            errorActionButton.setText("Log in");
            errorActionButton.setVisibility(View.VISIBLE);

        }

    }


}
