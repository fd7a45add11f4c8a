// Stand-in for the Intercom Android SDK (a messaging service that can't be had here): the client; displaying the messenger is logged.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.List;

public class Intercom {
    private static final String TAG = "Intercom";
    private static Intercom client;

    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();
    private int unreadConversationCount;
    private String userHash;
    private Registration user;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
        Log.i(TAG, "initialized for app " + appId + " in " + application.getPackageName());
    }

    // Like the SDK, using the client before initialize is an error; the app keeps its own flag.
    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        }
        return client;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public void registerIdentifiedUser(Registration registration) {
        user = registration;
        Log.i(TAG, "registered " + registration + ", user hash " + userHash);
    }

    public void logout() {
        Log.i(TAG, "logged out " + user);
        user = null;
        userHash = null;
        setUnreadConversationCount(0);
    }

    // Opens the conversation the push message was about.
    public void handlePushMessage() {
        displayMessenger();
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.add(listener);
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }

    public int getUnreadConversationCount() {
        return unreadConversationCount;
    }

    // Showing the conversations marks them as read.
    public void displayMessenger() {
        Log.i(TAG, "messenger displayed for " + user);
        setUnreadConversationCount(0);
    }

    // The messaging service delivers a new conversation (a reply from the support team): one more unread.
    public void conversationReceived() {
        setUnreadConversationCount(unreadConversationCount + 1);
    }

    public void displayMessageComposer() {
        Log.i(TAG, "message composer displayed for " + user);
    }

    private void setUnreadConversationCount(int count) {
        unreadConversationCount = count;
        for (UnreadConversationCountListener listener : listeners) {
            listener.onCountUpdate(count);
        }
    }
}
