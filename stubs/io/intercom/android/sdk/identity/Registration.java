// Stand-in for the Intercom Android SDK (a messaging service that can't be had here): the identity of the user to register.
package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

public class Registration {
    private String userId;
    private String email;
    private UserAttributes userAttributes;

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public Registration withUserAttributes(UserAttributes userAttributes) {
        this.userAttributes = userAttributes;
        return this;
    }

    @Override
    public String toString() {
        return "user " + userId + " <" + email + "> " + userAttributes;
    }
}
