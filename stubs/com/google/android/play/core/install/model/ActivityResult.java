// Stand-in for Play Core in-app updates (an app store service that can't be had here): the result code of a failed update flow.
package com.google.android.play.core.install.model;

public final class ActivityResult {
    public static final int RESULT_IN_APP_UPDATE_FAILED = 1;
}
