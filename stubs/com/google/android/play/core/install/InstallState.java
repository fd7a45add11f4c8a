// Stand-in for Play Core in-app updates (an app store service that can't be had here): the progress of an install.
package com.google.android.play.core.install;

public abstract class InstallState {
    public abstract int installStatus();
}
