// Stand-in for Firebase Instance ID (an analytics service that can't be had here): the id of this app install.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();
}
