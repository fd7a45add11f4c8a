/*
 * Watches one path for create, modify and close-after-write events. It logs only close-after-write
 * events that carry a file name and ignores every other event.
 */
package com.sytatec.android.sierrasecureenforce.fileobservation;

import android.os.FileObserver;
import android.util.Log;

public class LPRFileObservation extends FileObserver {

    String aboslutePath = "path to your directory";

    public LPRFileObservation(String path) {
        super(path, FileObserver.CLOSE_WRITE | FileObserver.CREATE | FileObserver.MODIFY);  //watch for multiple events
        aboslutePath = path;
    }

    @Override
    public void onEvent(int event, String file) {
        // Events with no file name are dropped before any check on the event type.
        if (file == null)
        {
            return;
        }
        // The comparison is exact equality, so an event value that has any other bit set besides
        // CLOSE_WRITE is not logged.
        if (event ==FileObserver.CLOSE_WRITE) {
            Log.d("FileObserver","File Close_Write:"+file);
        }
    }
}
