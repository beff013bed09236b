/*
 * Declares the session operations of a login-capable provider: checking and setting whether the
 * user is authenticated, logging out, showing the login, PIN and change-password dialogs, and the
 * asynchronous calls behind those dialogs. Each asynchronous call reports through a LoginListener,
 * with either success or a Provider.Error.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.Dialogs.ChangePasswordDialog;
import com.velderex.ConferenceApp.Dialogs.PINDialog;

/**
 * Session of the user: login, PIN, password and the dialogs that ask for them.
 */
public interface LoginProvider extends Provider {

    /**
     * The one callback type shared by every asynchronous session call. onSuccess carries no data,
     * so any state that results from a call is read back through the provider's other methods.
     */
    interface LoginListener {
        void onSuccess();
        void onFailure(Provider.Error error);
    }

    boolean userIsAuthenticated(@NonNull Context context);

    void setUserIsAuthenticated(@NonNull Context context, boolean userIsAuthenticated);

    void logOut(@NonNull Context context);

    void showLoginDialog(@NonNull Context context);

    void showPINDialog(@NonNull Context context, PINDialog.PINContext pinContext);

    void showChangePasswordDialog(@NonNull Context context, @NonNull ChangePasswordDialog.ChangePasswordContext changePasswordContext, @Nullable String resetPasswordToken);

    /**
     * Of all these calls, only login takes a nullable password; changePin and changePassword
     * require one.
     */
    void login(@NonNull Context context, @NonNull String username, @Nullable String password, @NonNull LoginListener listener);

    void setPin(@NonNull Context context, @NonNull String pin, @NonNull LoginListener listener);

    void changePin(@NonNull Context context, @NonNull String pin, @NonNull String password, @NonNull LoginListener listener);

    /**
     * Only the PIN is passed here; no username or password.
     */
    void getAuthToken(@NonNull Context context, @NonNull String pin, @NonNull LoginListener listener);

    void changePassword(@NonNull Context context, @NonNull String oldPassword, @NonNull String newPassword, @NonNull LoginListener listener);

    void resetPassword(@NonNull Context context, @NonNull String resetToken, @NonNull String newPassword, @NonNull LoginListener listener);
}
