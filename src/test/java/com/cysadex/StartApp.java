package com.cysadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.os.ParcelFileDescriptor;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.permissions.PermissionGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import loginstubs.OtpLoginServer;
import loginstubs.ShadowAuthenticatorAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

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
    private static final String PHONE_NUMBER = "07700900123";

    private AccessionService service;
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
        Application app = RuntimeEnvironment.getApplication();
        // The phone is on Wi-Fi: this client calls over Wi-Fi only.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The phone's media store holds no ring tones yet.
        Robolectric.buildContentProvider(EmptyMediaStore.class).create(MediaStore.AUTHORITY);
        // Android binds the app's own service for it; here the host is told where it lives.
        Intent bind = new Intent(app, AccessionService.class);
        service = Robolectric.buildService(AccessionService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AccessionService.class), service.onBind(bind));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, SplashScreenActivity.class));
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        show(activity);
        for (int step = 0; step < 10 && activity != null; step++)
        {
            Intent next = waitForNextActivity(activity);
            if (next == null || next.getComponent() == null)
            {
                System.out.println("== the app stays on " + activity.getClass().getSimpleName()
                                   + (next == null ? "" : " and asks another app for " + next));
                return;
            }
            activity = start(next);
            show(activity);
            act(activity);
        }
    }

    /**
     * Plays the user on the screens that wait for one.
     */
    private void act(Activity activity) throws Exception
    {
        String name = activity.getClass().getSimpleName();
        if (name.equals("TermsActivity"))
        {
            press(((ViewGroup) activity.findViewById(R.id.accept_decline_buttons)).getChildAt(1));
        }
        else if (name.equals("OtpLoginActivity"))
        {
            type(activity.findViewById(R.id.number_entry_box), PHONE_NUMBER);
            allowAllPermissions();
            press(activity.findViewById(R.id.sendValidationSmsButton));
        }
        else if (name.equals("EnterValidationCodeActivity"))
        {
            String code = OtpLoginServer.getCode(activity.getIntent().getStringExtra("e164_number"));
            type(activity.findViewById(R.id.code_entry_box), code);
            press(activity.findViewById(R.id.continueButton));
        }
        else if (name.equals("TutorialActivity"))
        {
            press(activity.findViewById(R.id.tutorial_close_button));
        }
    }

    private static Activity start(Intent intent)
    {
        try
        {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void type(EditText box, String text)
    {
        System.out.println("   types \"" + text + "\"");
        box.setText(text);
    }

    private static void press(View button)
    {
        String label = button instanceof TextView ? ((TextView) button).getText().toString()
                                                  : button.getResources().getResourceEntryName(button.getId());
        System.out.println("   presses [" + label + "]");
        button.performClick();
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

    /**
     * Runs the main looper until the activity starts another one, or gives up after ten seconds.
     */
    private Intent waitForNextActivity(Activity activity) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            ShadowLooper.idleMainLooper();
            // Android hands the service each intent that the app starts it with.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            {
                service.onStartCommand(started, 0, i);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null)
            {
                // Some screens start the next one from the application's context.
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()))
            {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * The user allows, in the system's dialogs, each permission group that the app asks for.
     */
    private static void allowAllPermissions()
    {
        Application app = RuntimeEnvironment.getApplication();
        for (PermissionGroup group : PermissionGroup.getAllPermissionGroups(app))
        {
            System.out.println("   allows " + Arrays.toString(group.getPermissionStrings()));
            shadowOf(app).grantPermissions(group.getPermissionStrings());
        }
    }

    /**
     * The device's media store, holding no ring tones: the app looks its ring tone up there, and
     * writes it there, at each start.
     */
    public static class EmptyMediaStore extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
        {
            return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            try
            {
                File file = File.createTempFile("media", null);
                file.deleteOnExit();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
            catch (IOException e)
            {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
