package com.cysadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import loginstubs.OtpLoginServer;
import loginstubs.ShadowAuthenticatorAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a phone would on a first launch: the launcher, the terms, the SMS-code sign-in
 * (against the sign-in server's stand-in) and the SIP registration (the native stack's stand-in),
 * up to the main screen. Prints each screen it passes through with its visible texts and saves a
 * screenshot of each under target/screens. Run it with the README's start command; it is not part
 * of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAuthenticatorAccountManager.class, qualifiers = "w360dp-h640dp-mdpi")
public class StartApp
{
    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));
    private int screenCount;

    @Test
    public void start() throws Exception
    {
        OtpLoginServer server = OtpLoginServer.start(OtpLoginServer.DEFAULT_PORT);
        try
        {
            run();
        }
        finally
        {
            server.stop();
        }
    }

    private void run() throws Exception
    {
        Phone phone = new Phone();
        Activity activity = phone.launch();
        show(activity);
        for (int step = 0; step < 10 && activity != null; step++)
        {
            Intent next = phone.nextActivity(activity);
            if (next == null || next.getComponent() == null)
            {
                System.out.println("== the app stays on " + activity.getClass().getSimpleName()
                                   + (next == null ? "" : " and asks another app for " + next));
                return;
            }
            activity = Phone.start(next);
            show(activity);
            phone.play(activity);
        }
    }

    /**
     * Prints the screen (activity and visible texts) and saves its screenshot.
     */
    private void show(Activity activity) throws IOException
    {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + activity.getClass().getName());
        for (String text : texts)
        {
            System.out.println("   " + text);
        }
        screens.mkdirs();
        File file = new File(screens, String.format("%02d-%s.png", ++screenCount, activity.getClass().getSimpleName()));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                                            Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    private static void collectTexts(View view, List<String> texts)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof WebView)
        {
            texts.add("(page " + shadowOf((WebView) view).getLastLoadedUrl() + ")");
        }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            String kind = view.isClickable() ? "[%s]" : "%s";
            texts.add(String.format(kind, ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
