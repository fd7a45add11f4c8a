/*
 * Each call opens the file in append mode and closes it again, so lines from earlier runs stay,
 * each one the local time followed by the text.
 */
package com.sytatec.android.sierrasecureenforce.ftp.utils;

import android.util.Log;

import com.sytatec.android.sierrasecureenforce.ContextHolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to the FTP server log, "ftp_commands.log" in the app's files folder.
 */
public class CommandLogger {
    private static final String LOG_FILE = "ftp_commands.log";

    public void writeTextToLog(String text) {
        // ContextHolder's context must be set before the first call.
        File file = new File(ContextHolder.getInstance().getContext().getFilesDir(), LOG_FILE);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + text + "\n");
        } catch (IOException e) {
            // Write errors are only logged, so a failed write drops that line and the caller goes
            // on.
            Log.e("CommandLogger", "Cannot write the FTP log", e);
        }
    }
}
