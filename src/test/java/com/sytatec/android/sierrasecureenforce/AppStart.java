/*
 * Starts the splash screen under Robolectric with native graphics, pointed at a local
 * BackendServer on a free port, and writes a PNG of it. It then advances the main looper by the
 * splash delay and builds the activity the splash started, from that intent, and writes a PNG of
 * that screen too.
 */
package com.sytatec.android.sierrasecureenforce;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.sytatec.android.sierrasecureenforce.activity.SplashActivity;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, under Robolectric (the Android host here), against the stand-in
 * backend, and saves a PNG of each screen it shows: target/start-1-splash.png, target/start-2-login.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        // commit, not apply, so the URL is stored before the first activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RetrofitClientInstance.SERVER_URL_KEY, server.baseUrl()).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        save(splash, "target/start-1-splash.png");
        // Runs the main-looper tasks that fall due within TIME_TO_WAIT milliseconds, which is when
        // the splash starts its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.TIME_TO_WAIT));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class is taken from the started intent, so the test follows whichever screen the
        // splash chose, with the same extras.
        Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        save(login, "target/start-2-login.png");
        server.stop();
    }

    private static void save(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Measuring with EXACTLY specs and laying out at 0,0 sizes the whole view tree to the
        // 480x800 bitmap before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
