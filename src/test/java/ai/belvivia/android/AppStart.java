/*
 * Robolectric test that starts the AI server from the server package on a free loopback port,
 * builds whichever activity the manifest's launch intent names, and runs its pending main-thread
 * work. It then draws the window into a bitmap and writes it as a PNG under target. It asserts
 * nothing, so it fails only if a step throws.
 */
package ai.belvivia.android;

import ai.belvivia.server.AiServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the stand-in AI server on loopback, starts the activity the manifest
 * marks MAIN/LAUNCHER under Robolectric, and saves what it shows as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and try-with-resources stops the server when
        // the test ends.
        try (AiServer server = AiServer.start(0)) {
            // The property is set before the activity is built, so anything the launcher does at
            // start-up already sees this address.
            System.setProperty(BelviViaApiClient.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcherClass =
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            // The decor view has been laid out by setup, which gives it the width and height used
            // here.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + launcherClass.getName() + "; screenshot: " + file.getAbsolutePath());
        }
    }
}
