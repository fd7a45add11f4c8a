// Stand-in for the Intercom Android SDK (a messaging service that can't be had here): told when the unread count changes.
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int unreadCount);
}
