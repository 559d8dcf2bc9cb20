package com.valtalio.goalist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README: "Start the program"): launches the activity that the manifest
 * declares as the launcher, as a new user's first start on a fresh install would, lets it settle,
 * saves a picture of its screen to target/start.png and prints the text that the screen shows.
 * Robolectric is the host: this does the host's part only, the app's own classes do the rest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class ProgramStart {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        File png = new File("target/start.png");
        saveScreen(screen, png);
        System.out.println("Started " + screen.getClass().getName() + ", picture in " + png.getAbsolutePath());
        Intent next = shadowOf(screen).peekNextStartedActivity();
        if (next != null) {
            System.out.println("It also opened " + next.getComponent().getClassName());
        }
        System.out.println("The screen shows:");
        for (String text : AppHost.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    /**
     * Starts the launcher activity that the manifest declares, and lets it settle. The app's
     * servers are the loopback stand-ins (stubs/servers), which the setting goalist.servers points
     * the app at when nothing has set it yet.
     */
    static Activity launch() throws Exception {
        if (System.getProperty("goalist.servers") == null) {
            System.setProperty("goalist.servers", servers.AppServers.start().address());
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.settle();
        return activity;
    }

    static void saveScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
