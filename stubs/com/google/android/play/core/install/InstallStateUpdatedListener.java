// Stand-in for Play Core in-app updates (an app store service that can't be had here): told of install progress.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
