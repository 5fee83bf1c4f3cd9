package com.valletro.mwinner;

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
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * The start command (README): starts the program as Android does, under Robolectric (the
 * Application from the manifest, then MainActivity), with the stand-in servers of stubs/ on this
 * machine (StandIns); prints the text on screen and saves a screenshot of the landing and of what
 * the start chain shows next (home with its title bar and menu). With -Dpage=N it then opens page N
 * through the app's own navigation (openPage). Run: mvn -B -q test -Dtest=StartApp -Dpage=N
 * (its name is outside surefire's default includes, so a plain mvn test skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String page = System.getProperty("start.page", "").trim();
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();

        StandIns.start();
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        show(activity, new File(out, "landing.png"));

        // The start chain (config, version check, notices, app info 152) ends the landing and
        // opens home with its title bar and menu.
        final MainActivity main = activity;
        StandIns.runUntil(() -> main.getSupportFragmentManager()
                .findFragmentById(com.valletro.cms.R.id.container_body) != null);
        idle();
        show(activity, new File(out, "start.png"));

        if (!page.isEmpty()) {
            Method openPage;
            try {
                openPage = activity.getClass().getMethod("openPage", int.class);
            } catch (NoSuchMethodException e) {
                System.out.println("openPage is not in the build yet: page " + page + " can't be opened");
                return;
            }
            openPage.invoke(activity, Integer.parseInt(page));
            StandIns.settle(2000);
            idle();
            show(activity, new File(out, "page-" + page + ".png"));
        }
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(MainActivity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("---- on screen (" + png.getName() + ") ----");
        System.out.print(text.length() == 0 ? "(no text)\n" : text);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("---- screenshot: " + png.getAbsolutePath());
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence s = ((TextView) view).getText();
            if (s != null && s.toString().trim().length() > 0) {
                text.append(s.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
