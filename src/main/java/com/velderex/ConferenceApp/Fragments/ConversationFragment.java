/*
 * Shows one conversation's messages in a web view and lets the user type messages and attach files
 * or photos, all tied to an ActionCable channel subscription. loadContent builds the messages page
 * URL from the API base URL and the conversation's canonical ID, opens the ActionCable consumer
 * with the same cookie header, and then loads the page with cookie and token headers. Text-only
 * messages go out through the subscription, while messages with attachments are uploaded through a
 * RemoteContentProvider and then announced on the subscription. After a send, the inputs stay
 * disabled until the server's acknowledgement for the current user arrives; that acknowledgement
 * clears the text and the attachments. Connection callbacks flip isConnecting and redraw the
 * inputs through updateInterface, and picked files or camera photos are copied to local files
 * before they reach the attachment adapter.
 */
package com.velderex.ConferenceApp.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hosopy.actioncable.ActionCable;
import com.hosopy.actioncable.ActionCableException;
import com.hosopy.actioncable.Channel;
import com.hosopy.actioncable.Consumer;
import com.hosopy.actioncable.Subscription;
import com.velderex.ConferenceApp.Adapters.AttachmentAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConversationSubscription;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.ConversationAttachment;
import com.velderex.ConferenceApp.Providers.ConversationProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;
import com.velderex.ConferenceApp.R;
import com.velderex.ConferenceApp.RetrieveRemoteAttachmentAsyncTask;
import com.velderex.ConferenceApp.UserAgentInterceptorWithToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Calls setRetainInstance in its constructor, so content, the consumer, the subscription and the
 * pending photo path survive configuration changes. webView, cookieString and the loading-message
 * methods come from WebViewFragment.
 */
public class ConversationFragment extends WebViewFragment {
    /**
     * onActivityResult tells results apart by these codes. The "choose file" and "choose photo"
     * menu items share code 2 because both return a content URI, while the camera writes to a file
     * path instead.
     */
    private static final int SELECT_ATTACHMENT_USING_GET_CONTENT_REQUESTCODE = 2;
    private static final int SELECT_ATTACHMENT_USING_CAMERA_REQUESTCODE = 4;

    /**
     * The fragment's instance state bundle stores this object with putSerializable under the key
     * "content", so every field it holds goes through Java serialization.
     */
    public static class Content implements Serializable {
        public enum ContentType { CONVERSATION };
        public enum Context { SHOW, EDIT, EVALUATE };

        public Provider getProvider() {
            return provider;
        }

        @Nullable
        private ContentType contentType;
        @Nullable
        private Context context;
        @Nullable
        private Conversation conversation;
        @Nullable
        private Provider provider;
        /**
         * This is the only way to build a Content, since the constructor is private. It always
         * sets CONVERSATION and SHOW, and it attaches the provider after construction.
         */
        public static Content showConversationContent(Conversation conversation, Provider provider) {
            Content result = new Content(ContentType.CONVERSATION, Context.SHOW, conversation);
            result.provider = provider;
            return result;
        }
        private Content(ContentType contentType, Context context, @Nullable Conversation conversation) {
            this.contentType = contentType;
            this.context = context;
            this.conversation = conversation;
        }
        @Nullable
        public ContentType getContentType() {
            return this.contentType;
        }
        @Nullable
        public Context getContext() {
            return this.context;
        }
        @Nullable
        public Conversation getConversation() {
            return this.conversation;
        }
    }

    /**
     * onCreateView fills these fields. The click handlers and updateInterface dereference them, so
     * those code paths must not run before the view exists.
     */
    private LinearLayout chatInputLayout = null;
    private View attachmentView = null;
    private EditText messageEditText = null;
    private Button addAttachmentButton = null;
    private Button sendMessageButton = null;
    private GridView attachmentGridView = null;
    private TextView bottomNoticeTextView = null;
    private ProgressBar attachmentUploadProgressBar = null;

    @Nullable
    private Content content;

    /**
     * Holds the attachments waiting to be sent. Whether it is empty decides between a plain socket
     * message and an upload, and the acknowledgement handler clears it.
     */
    private AttachmentAdapter attachmentAdapter;

    App app;
    /**
     * makeActionCableConnection replaces both of these on each loadContent. onDestroy disconnects
     * the consumer only when a subscription was stored.
     */
    Consumer consumer;
    ConversationSubscription conversationSubscription;
    public ConversationFragment() {
        super();
        setRetainInstance(true);
    }

    /**
     * Set to true by the disconnect and failure callbacks and to false by the connect callback,
     * then read by updateInterface. It starts as false, so the inputs are usable before the first
     * callback arrives.
     */
    private boolean isConnecting = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment_conversation, container, false);
        super.prepareView(result);

        // A final local copy so the anonymous send listener can read it. The same view is also
        // stored in the field below.
        final EditText messageEditText = (EditText) result.findViewById(R.id.message_edittext);
        addAttachmentButton = (Button) result.findViewById(R.id.add_attachment_button);
        addAttachmentButton.setTypeface(Configuration.getInstance().getIconTypeface(getActivity()));
        sendMessageButton = (Button) result.findViewById(R.id.send_message_button);
        sendMessageButton.setTypeface(Configuration.getInstance().getIconSolidTypeface(getActivity()));
        attachmentGridView = (GridView) result.findViewById(R.id.attachment_grid_view);
        attachmentAdapter = new AttachmentAdapter(getActivity());
        attachmentGridView.setAdapter(attachmentAdapter);
        bottomNoticeTextView = (TextView) result.findViewById(R.id.bottom_notice_text_view);
        bottomNoticeTextView.setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
        attachmentUploadProgressBar = (ProgressBar) result.findViewById(R.id.attachment_upload_progress_bar);

        this.messageEditText = messageEditText;
        // Reports typing only when the trimmed text switches between empty and non-empty. Typing
        // "h" into an empty box calls startedTyping once, later letters send nothing, and deleting
        // back to empty calls stoppedTyping. Text that is only whitespace counts as empty.
        this.messageEditText.addTextChangedListener(new TextWatcher() {
            private String oldMessageText = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Trimmed snapshot taken before each edit, which afterTextChanged compares with
                // the text after the edit.
                oldMessageText = s.toString().trim();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newMessageText = s.toString().trim();
                if (oldMessageText.length() == 0 && newMessageText.length() > 0) {
                    conversationSubscription.startedTyping();
                }
                if (oldMessageText.length() > 0 && newMessageText.length() == 0) {
                    conversationSubscription.stoppedTyping();
                }
            }
        });
        // Does nothing until a subscription exists. It disables all three inputs first so a second
        // tap cannot send twice. updateInterface turns them back on, either from the
        // acknowledgement handler or after an upload failure.
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conversationSubscription != null) {
                    messageEditText.setEnabled(false);
                    sendMessageButton.setEnabled(false);
                    addAttachmentButton.setEnabled(false);

                    // With no attachments, the text goes straight over the socket. With
                    // attachments, the upload runs only when the provider is a
                    // RemoteContentProvider; the progress bar is reset to 0 and shown for the
                    // upload.
                    if (attachmentAdapter.isEmpty()) {
                        conversationSubscription.sendMessage(messageEditText.getText().toString());
                    } else {
                        if ((content.getProvider() != null) && (content.getProvider() instanceof RemoteContentProvider)) {
                            attachmentUploadProgressBar.setProgress(0);
                            attachmentUploadProgressBar.setVisibility(View.VISIBLE);
                            final RemoteContentProvider provider = (RemoteContentProvider) content.getProvider();
                            provider.uploadMessageWithAttachment(getActivity(), content.getConversation(), messageEditText.getText().toString(), attachmentAdapter.getAttachments(), new ConversationProvider.UploadMessageWithAttachmentListener() {

                                @Override
                                public void onSuccess() {
                                    // Tells the channel that the upload finished and hides the
                                    // bar. The inputs stay disabled until the server's
                                    // acknowledgement arrives.
                                    conversationSubscription.uploadedMessageWithAttachment();
                                    attachmentUploadProgressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFailure(Provider.Error status) {
                                    // Shows the error, hides the bar and re-enables the inputs
                                    // according to isConnecting. The text and attachments stay in
                                    // place so the user can try again.
                                    showError(status, provider);
                                    attachmentUploadProgressBar.setVisibility(View.GONE);
                                    updateInterface();
                                }

                                @Override
                                public void onProgress(int progress) {
                                    // Values from the upload listener go straight into the
                                    // progress bar.
                                    attachmentUploadProgressBar.setProgress(progress);
                                }
                            });
                        }
                    }
                }
            }
        });
        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                ConversationFragment.this.getActivity().getMenuInflater().inflate(R.menu.menu_attachment_type, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.choose_camera: {
                                // createImageFile makes the target file first and records its path
                                // in currentAttachmentPhotoPath. A FileProvider URI for that file,
                                // using the authority from the provider_name string, is passed as
                                // EXTRA_OUTPUT. The camera writes the full image there, and
                                // onActivityResult later reads it by path. If the file cannot be
                                // created, no camera intent is started.
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                File photoFile = null;
                                try {
                                    photoFile = createImageFile();
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    ex.printStackTrace();
                                }
                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                                            getActivity().getResources().getString(R.string.provider_name),
                                            photoFile);
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    startActivityForResult(takePictureIntent, SELECT_ATTACHMENT_USING_CAMERA_REQUESTCODE);
                                }
                                return true;
                            }
                            case R.id.choose_file: {
                                // On API 23 and later, when read access is missing and no
                                // rationale is due, this tap only requests the permission, with
                                // request code 5, and the user must tap again to choose a file. In
                                // every other case, including when a rationale is due, the chooser
                                // opens at once for any MIME type.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                                } else {
                                    Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                    chooseFileIntent.setType("*/*");
                                    startActivityForResult(chooseFileIntent, SELECT_ATTACHMENT_USING_GET_CONTENT_REQUESTCODE);
                                }
                                return true;
                            }
                            case R.id.choose_photo: {
                                // Same request code as the file chooser, limited to images, and
                                // with no permission check.
                                Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                chooseFileIntent.setType("image/*");
                                startActivityForResult(chooseFileIntent, SELECT_ATTACHMENT_USING_GET_CONTENT_REQUESTCODE);
                                return true;
                            }
                            default: return false;
                        }
                    }
                });
                popupMenu.show();
            }
        });

        this.app = (App) getActivity().getApplicationContext();

        // Restores content and the pending attachments that onSaveInstanceState wrote, so
        // attachments picked before recreation are not lost.
        if (savedInstanceState != null) {
            this.content = (ConversationFragment.Content) savedInstanceState.getSerializable("content");
            attachmentAdapter.loadFromBundle(savedInstanceState);
        }

        chatInputLayout = (LinearLayout) result.findViewById(R.id.chatInputLayout);

        // The input bar is made visible only for conversation content; otherwise it keeps the
        // visibility set in the layout.
        if (content != null && content.getContentType() == Content.ContentType.CONVERSATION) {
            chatInputLayout.setVisibility(View.VISIBLE);
        }

        this.attachmentView = result.findViewById(R.id.attachment_view);

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreateView reads back. The adapter saves and loads its
        // own entries.
        outState.putSerializable("content",this.content);
        attachmentAdapter.saveToBundle(outState);
    }

    @Override
    public void onDestroy() {
        // The consumer is disconnected only when a subscription was stored, because both are
        // created together in makeActionCableConnection. Clearing the field first makes the send
        // listener ignore taps from then on.
        if (conversationSubscription != null) {
            conversationSubscription = null;
            consumer.disconnect();
        }
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Chooser results pass their data URI to attachmentSelected. Camera results read the file
        // whose path createImageFile recorded.
        if (requestCode == SELECT_ATTACHMENT_USING_GET_CONTENT_REQUESTCODE && resultCode == Activity.RESULT_OK) {
            attachmentSelected(data.getData());
        } else if (requestCode == SELECT_ATTACHMENT_USING_CAMERA_REQUESTCODE && resultCode == Activity.RESULT_OK) {
            File attachmentFile = new File(currentAttachmentPhotoPath);
            String fileExtension = "tmp"; String fileName = "Bijlage";
            // Takes the last path segment. Case 0 happens only for an empty path or one made of
            // slashes alone, and then the default name is kept.
            String[] elements = currentAttachmentPhotoPath.split("\\/");
            String lastElement = "Bijlage.tmp";
            switch (elements.length) {
                case 0: break;
                default:
                    lastElement = elements[elements.length - 1];
                    break;
            }
            // Exactly two dot-separated parts give a name and an extension. For example,
            // "Photo_A_42.jpg" becomes name "Photo_A_42" and extension ".jpg". Any other count
            // keeps the defaults, and the default extension "tmp" has no leading dot, unlike a
            // derived one.
            elements = lastElement.split("\\.");
            switch(elements.length) {
                case 2:
                    fileExtension = "." + elements[1];
                    fileName = elements[0];
                    break;
            }
            attachmentAdapter.addAttachment(new ConversationAttachment(attachmentFile, fileName, fileExtension));
        } else {
            // All other request codes and cancelled results go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View mainContentView() {
        return webView;
    }

    @Nullable
    private String currentURL;

    @Override
    public void loadContent() {
        // Returns when the fragment is detached or no content is set, so setContent before
        // attachment loads nothing here.
        if (getActivity() == null) { return; }
        if (content == null) { return; }

        String apiBaseURL = getActivity().getResources().getString(R.string.api_base_url);
        Conversation conversation = content.getConversation();
        // With canonical ID 7, the URL is the API base URL followed by
        // "/api/conversations/7/messages.html". The socket connection is opened before the page
        // load starts.
        currentURL = apiBaseURL + "/api/conversations/" + Integer.toString(conversation.getCanonicalID()) + "/messages.html";

        makeActionCableConnection(conversation.getCanonicalID());

        Map<String, String> requestHeaders = new HashMap<>();
        // Refreshes cookieString in the superclass. Each header is added only when it has a value:
        // the cookie when it is non-null and the token when it is not empty.
        super.makeCookieString();
        if (cookieString != null) {
            requestHeaders.put("Cookie", cookieString);
        }
        if (!UserAgentInterceptorWithToken.getToken().equals("")) {
            requestHeaders.put("Authentication-token", UserAgentInterceptorWithToken.getToken());
        }
        webView.loadUrl(currentURL, requestHeaders);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Exposes the superclass loading-message methods under the names that WebViewFragment declares
     * for overriding.
     */
    @Override
    public void superShowLoadingMessage(String message) {
        super.showLoadingMessage(message);
    }

    @Override
    public void superHideLoadingMessage() {
        super.hideLoadingMessage();
    }


    // Content
    public void setContent(@Nullable Content content) {
        // Replaces the content and reloads at once, which opens a new ActionCable consumer through
        // loadContent.
        this.content = content;
        loadContent();
    }

    void runOnUIThread(Runnable r) {
        // Drops the runnable when the activity is gone, finishing or destroyed. isDestroyed is
        // checked only on API 17 and later, where it exists. The ActionCable callbacks route all
        // their view updates through this method.
        if ((getActivity() == null) || getActivity().isFinishing() || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && getActivity().isDestroyed())) {
            return;
        }
        getActivity().runOnUiThread(r);
    }

    @Nullable
    @Override
    public Content getContent() {
        return content;
    }

    /**
     * Connects to the "/cable" path under the API base URL, sending an Origin header set to the
     * base URL and the cookie header when there is one. Reconnection is on, so after a drop the
     * consumer tries again and fires the disconnect and connect callbacks again. On a
     * URISyntaxException the error is only printed and conversationSubscription keeps its old
     * value.
     */
    private void makeActionCableConnection(int conversationID) {
        if (cookieString == null) {
            super.makeCookieString();
        }
        try {
            URI uri = new URI(getActivity().getResources().getString(R.string.api_base_url) + "/cable");
            Consumer.Options options = new Consumer.Options();

            Map<String, String> headers = new HashMap<>();
            super.makeCookieString();
            headers.put("Origin", this.getActivity().getResources().getString(R.string.api_base_url));
            if (cookieString != null) {
                headers.put("Cookie", cookieString);
            }
            options.headers = headers;

            options.reconnection = true;

            consumer = ActionCable.createConsumer(uri, options);

            // Subscribes to ConversationsChannel with the conversation ID as its conversation_id
            // parameter. The subscription object is created as a ConversationSubscription so the
            // send and typing calls are available on it.
            Channel conversationChannel = new Channel("ConversationsChannel");
            conversationChannel.addParam("conversation_id", conversationID);
            final ConversationSubscription subscription = consumer.getSubscriptions().create(conversationChannel, ConversationSubscription.class);
            subscription.onConnected(new Subscription.ConnectedCallback() {
                @Override
                public void call() {
                    // The connection callbacks change only the flag, then redraw the inputs
                    // through the UI-thread guard.
                    isConnecting = false;
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            updateInterface();
                        }
                    });
                }
            });
            subscription.onDisconnected(new Subscription.DisconnectedCallback() {
                @Override
                public void call() {
                    isConnecting = true;
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            updateInterface();
                        }
                    });
                }
            });
            subscription.onFailed(new Subscription.FailedCallback() {
                @Override
                public void call(ActionCableException e) {
                    isConnecting = true;
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            updateInterface();
                        }
                    });
                }
            });
            final Subscription.ReceivedCallback messageReceivedCallback = new Subscription.ReceivedCallback() {
                android.content.Context applicationContext;
                // Captures the application context when the callback is created, so the local
                // broadcast below does not depend on the fragment still being attached.
                Subscription.ReceivedCallback setApplicationContext(android.content.Context applicationContext) {
                    this.applicationContext = applicationContext;
                    return this;
                }

                @Override
                public void call(JsonElement data) {
                    // Messages that arrive after the fragment has detached are ignored.
                    if (getActivity() == null) { return; }
                    JsonObject dataObject = data.getAsJsonObject();
                    if (dataObject.has("message")) {
                        String message = dataObject.getAsJsonPrimitive("message").getAsString();
                        // Acts only on acknowledgements for the stored user ID. updateInterface
                        // runs before the text and attachments are cleared. Clearing non-empty
                        // text then fires the TextWatcher, which sends stoppedTyping.
                        if ("acknowledgement".equals(message)) {
                            if (dataObject.has("user_id")) {
                                if (dataObject.getAsJsonPrimitive("user_id").getAsInt() == RemoteContentProvider.getUserIdFromPreferences(getActivity())) {
                                    runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateInterface();
                                            attachmentAdapter.clearAttachments();
                                            messageEditText.setText("");
                                        }
                                    });
                                }
                            }
                        }
                        // For the current user, stores the new unread count in the static App
                        // field, broadcasts "updatedUnreadMessageCount" locally, and refreshes the
                        // drawer menu on the UI thread.
                        if ("updated_unread_messages_count".equals(message)) {
                            if (dataObject.has("user_id")) {
                                if (dataObject.getAsJsonPrimitive("user_id").getAsInt() == RemoteContentProvider.getUserIdFromPreferences(getActivity())) {
                                    App.unreadMessagesCount = dataObject.getAsJsonPrimitive("unread_conversation_messages_count").getAsInt();
                                    Intent intent = new Intent("updatedUnreadMessageCount");
                                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
                                    runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshDrawerActivityMenu();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }.setApplicationContext(getActivity().getApplicationContext());
            subscription.onReceived(messageReceivedCallback);
            // A rejection is only logged and leaves isConnecting unchanged.
            subscription.onRejected(new Subscription.RejectedCallback() {
                @Override
                public void call() {
                    Log.e(App.DEBUG_TAG, "Error: actioncable subscription rejected");
                }
            });
            // All callbacks are registered before connect and join. The field is set last, so the
            // send and typing handlers see a subscription only once it has been joined.
            consumer.connect();
            subscription.join();
            conversationSubscription = subscription;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on the UI thread. The text box is enabled only while isConnecting is false, and the
     * attachment button follows the text box. The send button also needs text or at least one
     * attachment. The connection notice is visible exactly while isConnecting is true.
     */
    private void updateInterface() {
        messageEditText.setEnabled(!isConnecting);
        addAttachmentButton.setEnabled(messageEditText.isEnabled());
        sendMessageButton.setEnabled(messageEditText.isEnabled() && (!messageEditText.toString().isEmpty() || !attachmentAdapter.isEmpty()));
        bottomNoticeTextView.setVisibility(isConnecting ? View.VISIBLE : View.GONE);
    }

    private void attachmentSelected(Uri uri) {
        String fileName = null;
        // Reads the display name from the first row. If the cursor is non-null but empty, fileName
        // stays null and the default name is used below. The cursor is always closed in the
        // finally block.
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.getInt(sizeIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Without a cursor, derive the file name from the last segment of the URI.
        if (cursor == null) {
            // When there is no cursor, the name is the last URI segment; a URI ending in
            // "/report.pdf" gives "report.pdf".
            String[] elements = uri.toString().split("\\/");
            switch (elements.length) {
                case 0: break;
                default:
                    fileName = elements[elements.length - 1];
                    break;
            }
        }
        try {
            String fileNameErrorReplacement = "Geen bestandsnaam";
            if (fileName == null) { fileName = fileNameErrorReplacement; }

            String fileExtension = ""; String fileBaseName = "Attachment";
            // "report.pdf" gives base "report" and extension ".pdf". Names such as "a.b.pdf" or
            // "notes" keep base "Attachment" and an empty extension. File.createTempFile rejects a
            // prefix shorter than three characters with IllegalArgumentException.
            String[] elements = fileName.split("\\.");
            switch(elements.length) {
                case 2:
                    fileExtension = "." + elements[1];
                    fileBaseName = elements[0];
                    break;
            }

            // Created in the default temporary-file directory, with random digits added between
            // the base name and the extension.
            File attachment = File.createTempFile(fileBaseName, fileExtension);

            // The copy runs in RetrieveRemoteAttachmentAsyncTask, which reads the two streams from
            // the table under these keys. The attachment reaches the adapter only in onFinished,
            // after the copy.
            InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(attachment);
            Hashtable<String, Object> parameters = new Hashtable<>();
            parameters.put("inputStream", inputStream);
            parameters.put("outputStream", outputStream);
            RetrieveRemoteAttachmentAsyncTask task = new RetrieveRemoteAttachmentAsyncTask();
            // Final copies so the anonymous listener can capture them.
            final String finalFilename = fileBaseName;
            final String finalExtension = fileExtension;
            task.setListener(new RetrieveRemoteAttachmentAsyncTask.OnRetreiveRemoteAttachmentFinishedListener() {
                @Override
                public void onFinished() {
                    ConversationAttachment attachmentAsObject = new ConversationAttachment(attachment, finalFilename, finalExtension);
                    attachmentAdapter.addAttachment(attachmentAsObject);
                }
            });
            task.execute(parameters);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Written by createImageFile and read when the camera result arrives. It is kept in memory
     * only, so it relies on the retained instance across configuration changes.
     */
    @Nullable
    private String currentAttachmentPhotoPath;

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds random digits after this prefix, so two photos taken in the same
        // second still get distinct files. If getExternalFilesDir returns null, createTempFile
        // falls back to the default temporary directory.
        String imageFileName = "Photo_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The absolute path lets onActivityResult find the file, since the camera result intent is
        // not read for it.
        currentAttachmentPhotoPath = image.getAbsolutePath();
        return image;
    }
}
