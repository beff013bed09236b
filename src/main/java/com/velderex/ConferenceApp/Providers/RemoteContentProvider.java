/*
 * Talks to the conference backend over HTTP for the content areas named in its interfaces: session
 * and PIN login, passwords, documents, events, programs, news, push registration, contacts,
 * locations, search, conversations and newsletters. Most calls build a versioned URL with
 * urlForEndpoint, send it asynchronously through AndroidNetworking with the client from
 * buildOkHTTPClient, check the JSON envelope with handleResponseStatus, and hand the caller's
 * listener either an Error or a parsed ResultSet. The login state lives in shared preferences.
 * handleResponseStatus, the 'logout' broadcast and logOut all share one reset path, which clears
 * cookies, token, the authenticated flag and the stored user id together. recordStatistic buffers
 * usage statistics in a local SQLite table, and submitStatistic later sends and prunes them.
 */
package com.velderex.ConferenceApp.Providers;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.velderex.ConferenceApp.API;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Dialogs.ChangePasswordDialog;
import com.velderex.ConferenceApp.Dialogs.LoginDialog;
import com.velderex.ConferenceApp.Dialogs.PINDialog;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.ConversationAttachment;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Models.UserGroupFilterCollectionItem;
import com.velderex.ConferenceApp.UserAgentInterceptorWithToken;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single object implementing all of these provider interfaces. Its own serializable state is
 * just apiBaseURL. The dialog fields are transient, so they are skipped by serialization and come
 * back null afterwards.
 */
public class RemoteContentProvider extends BaseProvider implements LoginProvider,
        DocumentProvider, EventProvider, ProgramProvider, NewsProvider,
        PushNotificationProvider, ContactProvider, LocationProvider, SearchProvider, Serializable,
        StatisticProvider, ConversationProvider, NewsletterProvider, WebContentProvider,
        SettingsProvider {

    /**
     * Root of the backend. urlForEndpoint appends the versioned /api/ path to it,
     * setUserIdForStatistics appends an unversioned path, and ResultSet.fromJSON receives it with
     * every parsed answer. A slash is always added right after it, so a base ending in a slash
     * would produce a double slash.
     */
    @NonNull
    private String apiBaseURL;

    /**
     * Latest dialogs opened by the show methods, kept only so closeAllShownDialogs can dismiss
     * them. After deserialization they are null, which closeDialogIfShown accepts.
     */
    private transient LoginDialog loginDialog;
    private transient PINDialog pinDialog;
    private transient ChangePasswordDialog changePasswordDialog;

    /**
     * Handle returned by the cancellable calls getContacts, getOrganizations and search. The same
     * tag is set on the underlying AndroidNetworking request, so cancel can find it.
     */
    public class Request implements Provider.Request {

        /**
         * A random UUID per handle keeps tags distinct, so cancelling one lookup does not stop
         * another one running alongside it.
         */
        private String tag = UUID.randomUUID().toString();

        public String getTag() {
            return tag;
        }

        /**
         * Cancelling makes the library report the request through onError with the detail
         * 'requestCancelledError'. The cancellable calls drop that detail, so a cancelled lookup
         * produces no callback at all.
         */
        @Override
        public void cancel() {
            AndroidNetworking.cancel(tag);
        }

    }


    // Let the content provider listen in on 'ends session' notifications so it knows it should not be able to continue
    public RemoteContentProvider(Context ctx, String apiBaseURL) {
        this.apiBaseURL = apiBaseURL;

        // Any local 'logout' broadcast sent through the manager of the context given here runs
        // logOut with the receiving context. Other components can therefore end the session
        // without holding a reference to this provider.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                logOut(context);
            }
        }, new IntentFilter("logout"));
    }

    /**
     * Tries each of the three dialog references in turn. Every show method calls this first, so at
     * most one of the dialogs opened through this provider is on screen.
     */
    private void closeAllShownDialogs() {
        closeDialogIfShown(pinDialog);
        closeDialogIfShown(loginDialog);
        closeDialogIfShown(changePasswordDialog);
    }

    /**
     * Acts only on a dialog that exists and is showing, so null references and already-closed
     * dialogs are ignored. The dialog's context is cast to ContextWrapper and unwrapped once to
     * reach the owner; a dialog whose context is not a ContextWrapper fails that cast.
     */
    private void closeDialogIfShown(@Nullable Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context context = ((ContextWrapper)dialog.getContext()).getBaseContext();

            // When the owner is an Activity that is finishing or destroyed, the dialog is left
            // alone rather than dismissed against a window that is going away.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dialog.dismiss();
                }

            } else { //if the Context used isn't an Activty then forcedly close the dialog.
                dialog.dismiss();
            }
        }
    }

    /**
     * Concatenates apiBaseURL, '/api/', MAJOR.MINOR.REVISION and the endpoint. For endpoint
     * 'programs/7/schedule' with versions M, N and R this gives
     * base/api/M.N.R/programs/7/schedule. The endpoint is appended exactly as given, so callers
     * must encode any user text themselves, as search does.
     */
    private String urlForEndpoint(String endpoint) {
        return new StringBuilder(apiBaseURL)
                .append("/api/")
                .append(API.MAJOR_VERSION)
                .append(".")
                .append(API.MINOR_VERSION)
                .append(".")
                .append(API.REVISION)
                .append("/")
                .append(endpoint)
                .toString();
    }

    /**
     * Maps the common JSON envelope to an Error, or returns null when status is 'ok'. Status
     * 'not_authenticated' returns an authentication error carrying the server's code. For example,
     * {status: not_authenticated, code: invalid_session} clears the session and returns
     * authenticationError('invalid_session'), while {status: error} returns the generic
     * invalid-answer application error.
     */
    @Nullable
    private Error handleResponseStatus(@NonNull Context context, @NonNull JSONObject response) {
        try {
            String status = response.getString("status");

            if (status.equals("ok")) {
                return null;
            }
            else if(status.equals("not_authenticated")) {
                String errorCode = response.getString("code");

                // Only 'invalid_session' logs the user out. Other not_authenticated codes keep the
                // session, and the caller reacts to the code carried in the error.
                if(errorCode.equals("invalid_session")) {
                    handleAuthenticationError(context);
                }

                return Error.authenticationError(errorCode);
            }
        } catch (JSONException e) {
            // Ignore
        }

        // Reached by any status other than 'ok' or 'not_authenticated', and by a JSONException
        // from a missing 'status' field or from a not_authenticated answer without a 'code'.
        return Error.applicationError("De server heeft een ongeldig antwoord gegeven");
    }

    /**
     * Single point where an expired session is handled. It delegates to logOut, so the same reset
     * runs as for an explicit logout or a 'logout' broadcast.
     */
    private void handleAuthenticationError(@NonNull Context context) {
        logOut(context);
    }

    /**
     * Reads the flag from its own private preferences file, also named 'userIsAuthenticated'. It
     * is false when never written, so a fresh install counts as logged out.
     */
    @Override
    public boolean userIsAuthenticated(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userIsAuthenticated", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("userIsAuthenticated", false);
    }

    @Override
    public void setUserIsAuthenticated(@NonNull Context context, boolean userIsAuthenticated) {
        // only act when userIsAuthenticated has changed
        if (userIsAuthenticated(context) == userIsAuthenticated) return;

        // Because nothing is written when the value is unchanged, the broadcast below fires once
        // per real transition. A second logOut in a row, for example, sends nothing.
        SharedPreferences sharedPreferences = context.getSharedPreferences("userIsAuthenticated", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("userIsAuthenticated", userIsAuthenticated);
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so receivers of the broadcast below already read the new value.
        editor.apply();

        // The broadcast goes through the application context's LocalBroadcastManager and carries
        // no extras. Receivers must call userIsAuthenticated to learn the new state.
        Intent intent = new Intent("authenticationStatusChanged");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Builds a throwaway PersistentCookieJar over the context's SharedPrefsCookiePersistor and
     * empties it, which removes the cookies persisted there. clearSession then clears the session
     * cookies held by this jar.
     */
    public void clearCookies(@NonNull Context context) {
        ClearableCookieJar jar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));

        jar.clear();
        jar.clearSession();
    }

    /**
     * Resets the session in a fixed order: cookies, then the token (set to the empty string), then
     * the authenticated flag, then the user id. The flag is cleared before setUserId(0) because
     * setUserId goes through getUserId, and with the flag still true and a stored id of 0 that
     * would start a network fetch of the user id. On a repeated call the flag and id setters
     * return early, so neither the broadcast nor push re-registration happens again.
     */
    @Override
    public void logOut(@NonNull Context context) {
        clearCookies(context);

        UserAgentInterceptorWithToken.setTokenAndNotifyContentAvailabilityChanged("", context);
        setUserIsAuthenticated(context, false);
        setUserId(context, 0);
    }

    //region Login Provider

    @Override
    public void showLoginDialog(@NonNull Context context) {
        // Closing first keeps a single dialog on screen. The new login dialog receives this
        // provider, and the reference is kept so a later show call can close it.
        closeAllShownDialogs();

        loginDialog = new LoginDialog(context, this);
        loginDialog.show();
    }

    @Override
    public void showPINDialog(@NonNull Context context, PINDialog.PINContext pinContext) {
        // Same pattern as the login dialog. pinContext is passed through to the PIN dialog
        // unchanged.
        closeAllShownDialogs();

        pinDialog = new PINDialog(context, this, pinContext);
        pinDialog.show();

    }

    @Override
    public void login(@NonNull final Context context, @NonNull String username, @Nullable String password, @NonNull final LoginListener listener) {
        // POSTs to the versioned 'session' endpoint with the JSON body {"user": {"email":
        // username, "password": password}}. With org.json, putting a null value removes the key,
        // so a null password sends only the email.
        String url = urlForEndpoint("session");

        JSONObject userJSONObject = new JSONObject();
        JSONObject params = new JSONObject();
        // put only throws for a null key or a non-finite number, and neither can occur with these
        // string values. The catch therefore only prints the trace, and the request is still sent.
        try {
            userJSONObject.put("email", username);
            userJSONObject.put("password", password);
            params.put("user", userJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AndroidNetworking.post(url)
                .addJSONObjectBody(params)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Reads status, and also code when present, which is empty otherwise. On
                        // 'ok' the user id is stored before the code is looked at. A login that
                        // still needs a further step therefore already updates the stored id, and
                        // that update may trigger push re-registration.
                        try {
                            String status = response.getString("status");
                            String code = "";
                            if(response.has("code")){
                                code = response.getString("code");
                            }
                            if (status.equals("ok")) {
                                // A missing user_id throws JSONException. That skips setUserId and
                                // reports the generic invalid-answer error, even though status was
                                // 'ok'.
                                int userId = response.getInt("user_id");
                                setUserId(context, userId);
                                // A non-empty code means the login needs a further authentication step.
                                if (!code.equals("")){
                                    // The server's code reaches the listener unchanged inside the
                                    // authentication error, so the caller decides which step comes
                                    // next. No token is stored on this path.
                                    listener.onFailure(Error.authenticationError(code));
                                }
                                else {
                                    // Store the token when the response carries an authentication mode.
                                    if(response.has("authentication_mode")) {
                                        // The token is stored only when 'authentication_mode' is
                                        // present. If 'authentication_token' is then missing, the
                                        // call throws and the generic error is reported instead of
                                        // success. Without the mode, success is reported and
                                        // whatever token was set before is kept.
                                        UserAgentInterceptorWithToken.setTokenAndNotifyContentAvailabilityChanged(response.getString("authentication_token"), context);
                                    }
                                    // successfully logged in
                                    listener.onSuccess();
                                }
                            } else {
                                // Only status 'error' maps to the wrong-credentials message. Any
                                // other non-ok status counts as an invalid answer.
                                if (status.equals("error")) {
                                    listener.onFailure(Error.applicationError("Gebruikersnaam of wachtwoord onjuist"));
                                } else {
                                    listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        // Transport failures reported by the library are wrapped as network
                        // errors, and no session state changes.
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    @Override
    public void setPin(@NonNull final Context context, @NonNull String pin, @NonNull final LoginProvider.LoginListener listener) {
        // Sends the PIN as a form parameter to session/set_pin. Success depends only on
        // 'auth_token' being present in the answer; the status field is not read. An answer
        // without a token reports the generic invalid-answer error.
        String url = urlForEndpoint("session/set_pin");
        AndroidNetworking.post(url)
                .addBodyParameter("pin", pin)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String token = response.getString("auth_token");
                            // Storing goes through UserAgentInterceptorWithToken, which also
                            // announces the content-availability change. The empty-string fallback
                            // matches the value logOut uses for "no token".
                            UserAgentInterceptorWithToken.setTokenAndNotifyContentAvailabilityChanged(token != null ? token : "", context);
                            listener.onSuccess();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    @Override
    public void changePin(@NonNull final Context context, @NonNull String pin, @NonNull String password, @NonNull final LoginListener listener) {
        // Unlike setPin, the PIN and the current password travel as a JSON body, and a token is
        // read only after status 'ok'. Status 'invalid password' maps to the wrong-password
        // message. Any other status, or a missing auth_token on 'ok', ends in the generic
        // invalid-answer error.
        String url = urlForEndpoint("session/change_pin");
        JSONObject params = new JSONObject();
        try {
            params.put("pin", pin);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AndroidNetworking.post(url)
                .addJSONObjectBody(params)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("ok")) {
                                String token = response.getString("auth_token");
                                UserAgentInterceptorWithToken.setTokenAndNotifyContentAvailabilityChanged(token != null ? token : "", context);
                                listener.onSuccess();
                            } else if ("invalid password".equals(status)) {
                                listener.onFailure(Error.applicationError("Wachtwoord onjuist"));
                            } else {
                                listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    @Override
    public void getAuthToken(@NonNull final Context context, @NonNull String pin, @NonNull final LoginListener listener) {
        // Exchanges the PIN for a token at session/auth_token, sending the PIN as a form
        // parameter. On 'ok' the token is stored and content availability is announced before the
        // listener hears of success, so the listener already sees the new token in place.
        String url = urlForEndpoint("session/auth_token");
        AndroidNetworking.post(url)
                .addBodyParameter("pin", pin)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            // A status that is neither "ok" nor "invalid pin" counts as an invalid
                            // answer.
                            if ("ok".equals(status)) {
                                String token = response.getString("auth_token");
                                UserAgentInterceptorWithToken.setTokenAndNotifyContentAvailabilityChanged(token, context);
                                listener.onSuccess();
                            } else if ("invalid pin".equals(status)) {
                                listener.onFailure(Error.applicationError("Pincode is onjuist"));
                            } else {
                                listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                        }

                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    /**
     * Writes the id only when it differs from the stored one. On a change it calls
     * PushNotification.handleRegistration, so logging in as another user or logging out (id 0)
     * re-runs push registration. The comparison goes through getUserId, so a call made while
     * authenticated with a stored 0 also starts setUserIdForStatistics, whose answer may call back
     * here.
     */
    void setUserId(Context context, int userId) {
        if (getUserId(context) == userId)  return; // only do stuff when it's changed

        SharedPreferences sharedPreferences = context.getSharedPreferences("userId", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("userId", userId);
        editor.apply();

        PushNotification.handleRegistration(context);
    }

    /**
     * Static read of the same 'userId' preference for callers without a provider instance. Unlike
     * getUserId it never starts a network lookup, and it returns 0 when no id is stored.
     */
    public static int getUserIdFromPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userId", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("userId", 0);
    }

    /**
     * Returns the stored id, or 0 when none is stored. When that is 0 while the user counts as
     * authenticated, it starts an asynchronous fetch. This call still returns 0; only later calls
     * see the fetched id once the callback has stored it. Each call made before that answer
     * arrives starts another fetch.
     */
    int getUserId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userId", Context.MODE_PRIVATE);

        if (sharedPreferences.getInt("userId", 0) == 0 && userIsAuthenticated(context)) {
            setUserIdForStatistics(context);
        }

        return sharedPreferences.getInt("userId", 0);
    }

    /**
     * Fetches the id from apiBaseURL + '/statistieken/user.json', a path outside the versioned
     * API. Only a positive 'user' value is stored through setUserId. Zero, negative values, a
     * missing key and network errors all leave the stored id unchanged.
     */
    void setUserIdForStatistics(final Context context) {
        AndroidNetworking.get(apiBaseURL + "/statistieken/user.json")
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int userId = response.getInt("user");
                            if (userId > 0) setUserId(context, userId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Fail silently
                    }
                });
    }

    //endregion
    //region ChangePasswordProvider

    @Override
    public void showChangePasswordDialog(@NonNull Context context, @NonNull ChangePasswordDialog.ChangePasswordContext changePasswordContext, @Nullable String resetPasswordToken) {
        // Closes the other dialogs first, then passes both the context value and the optional
        // reset token to the new dialog unchanged.
        closeAllShownDialogs();

        changePasswordDialog = new ChangePasswordDialog(context, this, changePasswordContext, resetPasswordToken);
        changePasswordDialog.show();
    }

    @Override
    public void changePassword(@NonNull final Context context, @NonNull String oldPassword, @NonNull String newPassword, @NonNull final LoginListener listener) {
        // Sends the old and new passwords as form fields to session/change_password. Status
        // 'invoerfouten' passes the server's own message on, but only when a 'message' field
        // exists. Without that field the check falls through the remaining branches and ends in
        // the generic invalid-answer error.
        String url = urlForEndpoint("session/change_password");
        Map<String, String> map = new HashMap<>();
        map.put("old_password", oldPassword);
        map.put("new_password", newPassword);

        AndroidNetworking.post(url)
                .addBodyParameter(map)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without "status", with an unknown one, or a JSON error
                            // counts as an invalid answer.
                            if (response.has("status")) {
                                String status = response.getString("status");
                                if ("ok".equals(status)) {
                                    listener.onSuccess();
                                } else if ("invoerfouten".equals(status) && response.has("message")) {
                                    String message = response.getString("message");
                                    listener.onFailure(Error.applicationError(message));
                                } else if ("invalid password".equals(status)) {
                                    listener.onFailure(Error.applicationError("Wachtwoord onjuist"));
                                } else if ("missing password".equals(status)) {
                                    listener.onFailure(Error.applicationError("Wachtwoord ontbreekt"));
                                } else {
                                    listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                                }
                            } else {
                                listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    @Override
    public void resetPassword(@NonNull final Context context, @NonNull String resetToken, @NonNull String newPassword, @NonNull final LoginListener listener) {
        // Handles the answer as changePassword does, with the reset token in place of the old
        // password. It has one extra status, 'invalid token', which maps to its own message.
        String url = urlForEndpoint("session/reset_password");
        Map<String, String> map = new HashMap<>();
        map.put("reset_password_token", resetToken);
        map.put("new_password", newPassword);

        AndroidNetworking.post(url)
                .addBodyParameter(map)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("status")) {
                                String status = response.getString("status");
                                if ("ok".equals(status)) {
                                    listener.onSuccess();
                                } else if ("invoerfouten".equals(status) && response.has("message")) {
                                    String message = response.getString("message");
                                    listener.onFailure(Error.applicationError(message));
                                } else if ("invalid password".equals(status)) {
                                    listener.onFailure(Error.applicationError("Wachtwoord onjuist"));
                                } else if ("missing password".equals(status)) {
                                    listener.onFailure(Error.applicationError("Wachtwoord ontbreekt"));
                                } else if ("invalid token".equals(status)) {
                                    listener.onFailure(Error.applicationError("Uw link is verlopen, vraag een nieuwe wachtwoordwijziging aan."));
                                } else {
                                    listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                                }
                            } else {
                                listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailure(Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    //endregion
    //region DocumentProvider

    @Override
    public void getDocuments(@NonNull final Context context, boolean refresh, String[] documentTypes, @NonNull final GetDocumentsListener listener) {
        // Example: types {"a", "b"} give ?document_types=a&document_types=b. A null array sends no
        // filter, and all document types are requested.
        String url = urlForEndpoint("documents");
        ANRequest.GetRequestBuilder requestBuilder = AndroidNetworking.get(url);

        // Filter on the requested document types, each sent as its own value of the key
        if (documentTypes != null) {
            for (String type : documentTypes) {
                requestBuilder.addQueryParameter("document_types", type);
            }
        }

        requestBuilder
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // handleResponseStatus runs first, so an expired session is logged out
                        // before the listener hears of the failure. Only an 'ok' envelope is
                        // parsed into a ResultSet, and apiBaseURL is passed along to the parser.
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        // Network failures bypass handleResponseStatus, so they never change the
                        // session state.
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    //endregion
    //region EventProvider

    @Override
    public void getEvents(@NonNull final Context context, @Nullable UserGroupFilterCollectionItem userGroupFilter, boolean refresh, @NonNull final GetEventsListener listener) {
        // A user-group filter adds 'event_target_group' with the filter's value. With no filter
        // the map stays empty and the events are requested unfiltered.
        String url = urlForEndpoint("events");
        Map<String, String> params = new HashMap<>();

        if (userGroupFilter != null) {
            params.put("event_target_group", userGroupFilter.getValue());
        }

        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .addQueryParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    //endregion
    //region ProgramProvider

    @Override
    public void getPrograms(@NonNull final Context context, boolean refresh, @NonNull final GetProgramsListener listener) {
        // Lists programs from the 'programs' endpoint without parameters. It uses the same
        // envelope check and ResultSet parsing as the other list calls.
        String url = urlForEndpoint("programs");

        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    @Override
    public void getProgram(@NonNull final Context context, boolean refresh, @NonNull int programId, @NonNull final GetScheduleListener listener) {
        // Formats the id into the path, so programId 12 gives programs/12/schedule. The parsed
        // answer goes to a GetScheduleListener rather than the programs listener.
        String url = urlForEndpoint(String.format("programs/%d/schedule", programId));

        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    //endregion
    //region NewsProvider

    @Override
    public void getNews(@NonNull final Context context, boolean refresh, String[] categories, @NonNull final GetNewsListener listener) {
        // A null array and an empty array both add no 'categories' parameter, and the news is then
        // requested unfiltered.
        String url = urlForEndpoint("news");
        ANRequest.GetRequestBuilder requestBuilder = AndroidNetworking.get(url);

        // Filter on the requested categories, each sent as its own value of the key
        if (categories != null) {
            for (String category : categories) {
                requestBuilder.addQueryParameter("categories", category);
            }
        }

        requestBuilder
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    //endregion
    //region PushNotificationProvider

    @Override
    public void registerForPushNotifications(@NonNull final Context context, @NonNull final String deviceToken) {
        // The device token becomes the last path segment, and the current user id goes along as a
        // 'user_id' query parameter on this POST. getUserId may start its own id fetch here; it
        // returns 0 until that fetch has stored an id, and 0 is also sent for logged-out users.
        String url = urlForEndpoint("notifications/register/gcm/" + deviceToken);

        Map<String, String> params = new HashMap<>();
        params.put("user_id", Integer.toString(getUserId(context)));

        AndroidNetworking.post(url)
                .addQueryParameter(params)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The caller gets no callback: success and failure are only logged. An
                        // 'invalid_session' answer still logs the user out through
                        // handleResponseStatus.
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            Log.e(App.DEBUG_TAG, "Error while registering for push notifications: " + error.getMessage());
                            error.printStackTrace();
                        } else {
                            Log.i(App.DEBUG_TAG, "Registered for push notifications with device token " + deviceToken);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        Log.e(App.DEBUG_TAG, "Error while registering for push notifications: " + e.getMessage());
                        e.printStackTrace();
                    }
                });
    }

    @Override
    public void getPushNotifications(@NonNull final Context context, boolean refresh, @NonNull final GetPushNotificationsListener listener) {
        // Fetches the notification list, with the same envelope check and ResultSet parsing as the
        // other list calls.
        String url = urlForEndpoint("notifications");

        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    //endregion
    //region ContactProvider

    @Override
    public Request getContacts(@NonNull final Context context, boolean refresh, @Nullable String keyword, @Nullable ArrayList<Filter> filters, @NonNull final GetContactsListener listener) {
        // 'keyword' is sent only when non-empty. Each filter becomes 'filters[key]' = value, so
        // key 'city' with value 'X' becomes filters[city]=X. The map holds one value per key, so
        // when two filters share a key only the later one is sent.
        String url = urlForEndpoint("contacts");

        Map<String, String> params = new HashMap<>();
        if(keyword != null && !keyword.isEmpty()) {
           params.put("keyword", keyword);
        }

        // Filters are key: value maps, prefixed with 'filters'
        if(filters != null) {
            for (Filter filter : filters) {
                params.put(String.format("filters[%s]", filter.getKey()), filter.getValue());
            }
        }

        // The handle is returned immediately, before any answer arrives. Its tag is attached to
        // the request, so the caller can cancel this lookup.
        Request request = new Request();

        AndroidNetworking.get(url)
                .addQueryParameter(params)
                .setOkHttpClient(buildOkHTTPClient(context))
                .setTag(request.getTag())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        // A cancelled request still arrives here. Its 'requestCancelledError'
                        // detail is dropped, so the caller gets neither a failure nor a success
                        // callback.
                        if(!e.getErrorDetail().equals("requestCancelledError")) {
                            listener.onFailure(Error.networkError(e));
                        }
                    }
                });

        return request;
    }

    @Override
    public Request getOrganizations(@NonNull final Context context, boolean refresh, @Nullable String keyword, @Nullable ArrayList<Filter> filters, @NonNull final GetContactsListener listener) {
        // Same shape as getContacts against 'organizations', except that 'keyword' is sent
        // whenever it is non-null, including the empty string.
        String url = urlForEndpoint("organizations");

        Map<String, String> params = new HashMap<>();
        if(keyword != null) {
            params.put("keyword", keyword);
        }

        // Filters are key: value maps, prefixed with 'filters'
        if(filters != null) {
            for (Filter filter : filters) {
                params.put(String.format("filters[%s]", filter.getKey()), filter.getValue());
            }
        }

        Request request = new Request();

        AndroidNetworking.get(url)
                .addQueryParameter(params)
                .setOkHttpClient(buildOkHTTPClient(context))
                .setTag(request.getTag())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        if(!e.getErrorDetail().equals("requestCancelledError")) {
                            listener.onFailure(Error.networkError(e));
                        }
                    }
                });

        return request;
    }

    @Override
    public void getContactFilters(@NonNull final Context context, boolean refresh, @NonNull final GetContactFiltersListener listener) {
        // Loads the filter definitions for contacts from contacts/filters. This call returns no
        // handle and cannot be cancelled, and its failures, including cancellations, always reach
        // the listener.
        String url = urlForEndpoint("contacts/filters");

        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    //endregion
    //region LocationProvider

    @Override
    public void getLocations(@NonNull final Context context, boolean refresh, @NonNull final GetLocationsListener listener) {
        // Fetches the locations list, with the same envelope check and ResultSet parsing as the
        // other list calls.
        String url = urlForEndpoint("locations");

        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    @Override
    public void reportNoResultsFound(@NonNull final Context context, String resultType, List<Filter> filters, @NonNull final ReportNoResultsFoundListener listener) {
        // Posts result_type plus the filters as an indexed list of key/value pairs. Two filters
        // give filters[0][key], filters[0][value], filters[1][key] and filters[1][value]. Unlike
        // getContacts, the indices keep filters with the same key apart. The list must be non-null
        // because the for-each loop dereferences it.
        String url = urlForEndpoint("locations/report_no_results_found");

        Map<String, String> params = new HashMap<>();
        params.put("result_type", resultType);

        // Add mapped array of filter dictionaries
        int filterIndex = 0;
        for(Filter filter : filters) {
            params.put(String.format("filters[%s][key]", filterIndex), filter.getKey());
            params.put(String.format("filters[%s][value]", filterIndex), filter.getValue());
            filterIndex++;
        }

        AndroidNetworking.post(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            // Success carries no data; only the envelope status decides between
                            // the two callbacks.
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    //endregion
    //region SearchProvider

    @Override
    public Provider.Request search(@NonNull final Context context, boolean refresh, @NonNull String query, @NonNull ArrayList<ConfigurationDefinition.SearchSource.ContentItem> includedContentItems, @NonNull final SearchListener listener) {
        // The query is URL-encoded as UTF-8 and placed in the path. URLEncoder turns a space into
        // '+', so 'two words' becomes search/two+words.
        String encodedQuery;

        try {
            encodedQuery = URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            listener.onFailure(Error.applicationError("Er is een onbekende fout opgetreden"));
            return null;
        }

        String url = urlForEndpoint("search/" + encodedQuery);

        Request request = new Request();

        ANRequest.GetRequestBuilder requestBuilder = AndroidNetworking.get(url)
                .setTag(request.getTag());

        // Each included content item adds one 'content_types[]' value, and document items also add
        // one 'document_types[]' value per document type. Content types not named in the switch
        // add nothing, and an empty list sends no content filter at all.
        for(ConfigurationDefinition.SearchSource.ContentItem item : includedContentItems) {
            switch (item.getContentType()) {
                case DOCUMENTS:
                    requestBuilder.addQueryParameter("content_types[]", "documents");

                    for(ConfigurationDefinition.SearchSource.ContentItem.DocumentType documentType : item.getDocumentTypes()) {
                        requestBuilder.addQueryParameter("document_types[]", documentType.getName());
                    }
                    break;
                case PROGRAM_ITEMS:
                    requestBuilder.addQueryParameter("content_types[]", "program_items");
                    break;
                case CONTACTS:
                    requestBuilder.addQueryParameter("content_types[]", "contacts");
                    break;
            }
        }

        requestBuilder.setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        // As in getContacts, a cancel produces no callback, so a caller that
                        // cancels one search to start another hears only from the new one.
                        if(!e.getErrorDetail().equals("requestCancelledError")) {
                            listener.onFailure(Error.networkError(e));
                        }
                    }
                });

        return request;
    }

    //endregion
    //region StatisticProvider


    // Alter the provider to store the statistic on the local database
    @Override
    public void recordStatistic(@NonNull Context context, int resourceId, @NonNull String resourceData, @NonNull String resourceType, int referrerId, @NonNull String referrerType, @NonNull String referrerData, @NonNull final RecordStatisticListener listener) {
        // The user id is taken at record time through getUserId, which may start an id fetch and
        // gives 0 when none is stored. The date is whole seconds since the epoch, the same unit
        // submitStatistic uses for its cut-off.
        int userId = getUserId(context);
        Long date = System.currentTimeMillis() /1000L;


        // Opens or creates the private 'statistics' database and makes sure the table exists, so
        // the first record on a device needs no separate setup. submitStatistic runs the same
        // statement for the same reason.
        SQLiteDatabase mydatabase = context.openOrCreateDatabase("statistics", Context.MODE_PRIVATE, null);
        mydatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS statistics " +
                        "(primary_key INTEGER PRIMARY KEY AUTOINCREMENT, resource_type VARCHAR(255),resource_id INT, resource_data TEXT, referrer_type VARCHAR(255), referrer_id INT, referrer_data TEXT, user_id INT, date REAL);");

        // Values are bound through placeholders, and the array follows the column list, not the
        // order of the method's parameters (referrer_type comes before referrer_id).
        mydatabase.execSQL("INSERT INTO statistics(resource_id, resource_data, resource_type, referrer_type, referrer_id, referrer_data," +
                "user_id, date) VALUES (?,?,?,?,?,?,?,?);",
                new Object[]{resourceId, resourceData, resourceType, referrerType, referrerId, referrerData, userId, date});


        // Walks every stored row only to log the column count. The cursor and the database are
        // both closed before the method returns.
        Cursor cursor = mydatabase.rawQuery("SELECT * FROM statistics",null);


        cursor.moveToFirst();
        while ( ! cursor.isAfterLast() ) {
            Log.d("tag logging", "setStatistics: " + String.valueOf(cursor.getColumnNames().length));

            cursor.moveToNext();
        }
        cursor.close();
        mydatabase.close();

    }


    //submit the statistic to the backend and delete all entries from the database.
    @Override
    public void submitStatistic(@NonNull Context context) {
        // Unauthenticated users are submitted with user id zero.
        int userId = userIsAuthenticated(context) ? getUserId(context) : 0;


        // The versioned 'statistics' endpoint receives the whole batch in one POST.
        String url = urlForEndpoint("statistics");


        // Declared final because the response callbacks close it. It stays open from here until
        // the request finishes, or it is closed at once when no rows are found.
        final SQLiteDatabase mydatabase = context.openOrCreateDatabase("statistics", Context.MODE_PRIVATE, null);

        mydatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS statistics " +
                        "(primary_key INTEGER PRIMARY KEY AUTOINCREMENT, resource_type VARCHAR(255),resource_id INT, resource_data TEXT, referrer_type VARCHAR(255), referrer_id INT, referrer_data TEXT, user_id INT, date REAL);");

        Cursor cursor = mydatabase.rawQuery("SELECT * FROM statistics",null);

        JSONArray statisticsArray = new JSONArray();

        // Cut-off captured before sending, in the same whole-second unit as the stored dates.
        // After a successful send only rows dated earlier than it are deleted. Rows dated at or
        // after it, including those recorded while the request is in flight, stay in the table.
        final Long currentDate = System.currentTimeMillis() / 1000L;

        JSONObject body = new JSONObject();

        // With no rows, the else branch below closes the cursor and the database right away and
        // nothing is sent.
        if (cursor.getCount()>0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                Log.d("tag logging", "setStatistics: " + String.valueOf(cursor.getColumnNames().length));

                // Each row becomes one JSON object with the resource and referrer fields and the
                // date. user_id and primary_key are not copied; the user is sent once for the
                // whole batch. A JSONException leaves a partial object, which is still added to
                // the array.
                JSONObject statisticObject = new JSONObject();

                try {

                    statisticObject.put("resource_id", cursor.getInt(cursor.getColumnIndex("resource_id")));
                    statisticObject.put("resource_data", cursor.getString(cursor.getColumnIndex("resource_data")));
                    statisticObject.put("resource_type", cursor.getString(cursor.getColumnIndex("resource_type")));
                    statisticObject.put("referrer_id", cursor.getInt(cursor.getColumnIndex("referrer_id")));
                    statisticObject.put("referrer_data", cursor.getString(cursor.getColumnIndex("referrer_data")));
                    statisticObject.put("referrer_type", cursor.getString(cursor.getColumnIndex("referrer_type")));
                    statisticObject.put("date", cursor.getLong(cursor.getColumnIndex("date")));

                } catch (JSONException e) {
                    Log.d("statistics Error", "handleStatistics: "+e.getMessage());
                }

                statisticsArray.put(statisticObject);


                cursor.moveToNext();



            }
            cursor.close();

            //Only start the actual execution if there have been statistics, else. Do nothing.

            Log.d("start", "submitStatistic: "+statisticsArray.length());
            if (statisticsArray.length()>0) {

                try {
                    // The body is {statistics: [...], user: id, device_type: "android"}. Two rows
                    // for a logged-out user, for example, give a two-element array with user 0.
                    body.put("statistics", statisticsArray);
                    body.put("user", userId);
                    body.put("device_type", "android");

                    Log.d("statistics", body.toString());
                } catch (JSONException e) {
                    Log.d("statistics Error", "handleStatistics: " + e.getMessage());
                }

                AndroidNetworking.post(url)
                        .addJSONObjectBody(body)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("start", "onResponse: Yes " + response);
                                // Deletes the rows older than the cut-off, then closes the
                                // database that was kept open for this callback.
                                mydatabase.execSQL("DELETE FROM statistics WHERE date < " + String.valueOf(currentDate));
                                mydatabase.close();

                            }

                            @Override
                            public void onError(ANError anError) {

                                Log.d("start", "onResponse: No " + anError);
                                // On failure the rows stay in the table, and the next
                                // submitStatistic sends them again together with any newer ones.
                                mydatabase.close();

                            }
                        });
            }
        } else {
            cursor.close();
            mydatabase.close();
        }
    }
    //endregion
    //region ConversationProvider

    @Override
    public void getConversations(@NonNull final Context context, boolean refresh, @NonNull final GetConversationsListener listener) {
        // Lists the user's conversations from 'conversations', with the same envelope check and
        // ResultSet parsing as the other list calls.
        String url = urlForEndpoint("conversations");

        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    @Override
    public void startConversation(@NonNull final Context context, @NonNull List<Contact> contacts, @NonNull final StartConversationListener listener) {
        // POSTs to the same 'conversations' endpoint used for listing, as a form with one user-id
        // value per contact; an empty list posts no ids. The answer is parsed into a ResultSet for
        // the listener.
        String url = urlForEndpoint("conversations");

        ANRequest.PostRequestBuilder requestBuilder = AndroidNetworking.post(url);
        for(Contact contact : contacts) {
            // Each id is sent as its own value of "conversation[user_ids][]".
            requestBuilder.addBodyParameter("conversation[user_ids][]", contact.getUserID() + "");
        }

        requestBuilder
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    @Override
    public void uploadMessageWithAttachment(@NonNull final Context context, @NonNull Conversation conversation, @NonNull String message, @NonNull final ArrayList<ConversationAttachment> attachments, @NonNull final UploadMessageWithAttachmentListener listener) {
        // Posts the text and the attachments as multipart to the conversation's messages endpoint.
        // Attachments are keyed by position, so two files become
        // conversation_message[attachments][0] and conversation_message[attachments][1].
        String url = urlForEndpoint("conversations/" + conversation.getCanonicalID() + "/messages");

        Map<String, File> multipartFiles = new HashMap<>();

        int attachmentIndex = 0;
        for(ConversationAttachment attachment : attachments) {
            multipartFiles.put("conversation_message[attachments][" + String.valueOf(attachmentIndex) + "]", attachment.getFile());
            attachmentIndex++;
        }

        AndroidNetworking.upload(url)
                .addMultipartFile(multipartFiles)
                .addMultipartParameter("conversation_message[text]", message)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // The percentage is rounded up: 1 of 3 bytes is 33.3 and is reported as
                        // 34, and the last chunk gives 100. With totalBytes 0 and nothing sent,
                        // 0/0 is NaN, and the int cast turns that into 0.
                        listener.onProgress((int)Math.ceil(((double)bytesUploaded / totalBytes) * 100));
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            // The attachment files are deleted only after success has been
                            // reported. On any failure they remain on disk, so the same list can
                            // be sent again. The results of delete are not checked.
                            listener.onSuccess();

                            // Delete referenced attachments
                            for(ConversationAttachment attachment : attachments) {
                                attachment.getFile().delete();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    //endregion
    //region NewsletterProvider

    @Override
    public void getNewslettersIssues(@NonNull final Context context, boolean refresh, @NonNull final GetNewslettersListener listener) {
        // Lists newsletter issues from 'newsletter_issues', with the same envelope check and
        // ResultSet parsing as the other list calls.
        String url = urlForEndpoint("newsletter_issues");

        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Error error = handleResponseStatus(context, response);

                        if(error != null) {
                            listener.onFailure(error);
                        } else {
                            ResultSet resultSet = ResultSet.fromJSON(response, apiBaseURL);
                            listener.onSuccess(resultSet);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        listener.onFailure(Error.networkError(e));
                    }
                });
    }

    //endregion
    //region SettingsProvider

    @Override
    public String settingsURL() {
        // Builds the versioned URL of 'settings.html', for example base/api/M.N.R/settings.html,
        // without sending any request.
        return urlForEndpoint("settings.html");
    }

    //endregion

}
