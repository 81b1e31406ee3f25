package com.cysadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.login.frontend.EnterValidationCodeActivity;
import com.cysadex.login.frontend.OtpLoginActivity;
import com.cysadex.login.frontend.TermsActivity;
import com.cysadex.permissions.PermissionGroup;
import com.cysadex.settings.frontend.StandaloneSettingsActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import loginstubs.OtpLoginServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The phone that the app runs on, and its user, as the tests and the start command play them: on
 * Wi-Fi, its media store holding no ring tones, the app's process started (its initializer providers
 * created and its own service bound), and the system handing the service each intent that the app
 * starts it with.
 * Each test class runs in a process of its own (surefire's reuseForks=false), as the app's
 * singletons would otherwise carry one test's process into the next.
 */
public class Phone
{
    /** The number that the user signs in with. */
    private static final String PHONE_NUMBER = "07700900123";

    public final Application app = RuntimeEnvironment.getApplication();
    private final AccessionService service;
    private int startId;

    public Phone()
    {
        // This client calls over Wi-Fi only.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Robolectric.buildContentProvider(EmptyMediaStore.class).create(MediaStore.AUTHORITY);
        // Android creates the manifest's providers when the process starts; Robolectric only when
        // something resolves them. The libraries' initializers (WorkManager, process lifecycle) are
        // the ones that the app relies on.
        try
        {
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            {
                if (provider.name.endsWith("Initializer"))
                {
                    Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                            .create(provider);
                }
            }
        }
        catch (PackageManager.NameNotFoundException | ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        // Android binds the app's own service for it; here the host is told where it lives.
        Intent bind = new Intent(app, AccessionService.class);
        service = Robolectric.buildService(AccessionService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AccessionService.class), service.onBind(bind));
    }

    /**
     * Signs in as a new user does, from the launcher through the terms and the SMS code (against the
     * sign-in server's stand-in, started for it) to the main screen, and returns that screen.
     */
    public Activity signIn() throws IOException
    {
        OtpLoginServer server = OtpLoginServer.start(OtpLoginServer.DEFAULT_PORT);
        try
        {
            Activity activity = launch();
            while (!(activity instanceof StandaloneSettingsActivity))
            {
                Intent next = nextActivity(activity);
                if (next == null)
                {
                    throw new AssertionError("Sign-in stopped on " + activity);
                }
                // Another app's screen (the battery settings that the app asks for) is left at once.
                if (next.getComponent() != null)
                {
                    activity = start(next);
                    play(activity);
                }
            }
            // The main screen sends the user to the battery settings; the user comes straight back.
            ShadowLooper.idleMainLooper();
            while (shadowOf(app).peekNextStartedActivity() != null
                   && shadowOf(app).peekNextStartedActivity().getComponent() == null)
            {
                shadowOf(app).getNextStartedActivity();
            }
            return activity;
        }
        finally
        {
            server.stop();
        }
    }

    /** Opens the app from the launcher. */
    public Activity launch()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, SplashScreenActivity.class));
        return Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
    }

    /**
     * Plays the user on the screens that wait for one: accepts the terms, enters the number and
     * allows the permissions that the app asks for, enters the code sent by SMS, skips the tutorial.
     */
    public void play(Activity activity)
    {
        if (activity instanceof TermsActivity)
        {
            press(((ViewGroup) activity.findViewById(R.id.accept_decline_buttons)).getChildAt(1));
        }
        else if (activity instanceof EnterValidationCodeActivity)
        {
            type(activity.findViewById(R.id.code_entry_box),
                 OtpLoginServer.getCode(activity.getIntent().getStringExtra("e164_number")));
            press(activity.findViewById(R.id.continueButton));
        }
        else if (activity instanceof OtpLoginActivity)
        {
            type(activity.findViewById(R.id.number_entry_box), PHONE_NUMBER);
            for (PermissionGroup group : PermissionGroup.getAllPermissionGroups(app))
            {
                System.out.println("   allows " + Arrays.toString(group.getPermissionStrings()));
                shadowOf(app).grantPermissions(group.getPermissionStrings());
            }
            press(activity.findViewById(R.id.sendValidationSmsButton));
        }
        else if (activity instanceof TutorialActivity)
        {
            press(activity.findViewById(R.id.tutorial_close_button));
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

    /** Starts the activity that intent names, as Android would. */
    public static Activity start(Intent intent)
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

    /**
     * Runs the phone until activity, or the app from another context, starts an activity, and returns
     * its intent; null after ten seconds.
     */
    public Intent nextActivity(Activity activity)
    {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            next[0] = shadowOf(activity).getNextStartedActivity();
            if (next[0] == null)
            {
                next[0] = shadowOf(app).getNextStartedActivity();
            }
            return next[0] != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction());
        });
        return next[0];
    }

    /**
     * Runs the main looper, and hands the service the intents that the app starts it with, until
     * condition holds or ten seconds have passed. Returns whether it holds.
     */
    public boolean waitFor(BooleanSupplier condition)
    {
        for (int i = 0; i < 200; i++)
        {
            ShadowLooper.idleMainLooper();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            {
                service.onStartCommand(started, 0, ++startId);
            }
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
            {
                return true;
            }
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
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
