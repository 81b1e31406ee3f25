/*
 * Checks that the password field of LoginActivity masks what is typed into it. AccessionService is
 * built here and its binder registered, so the screen's bind succeeds during setup. The field sits
 * inside a PasswordBox, whose getPassword returns the EditText under test.
 */
package com.cysadex.login.frontend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.util.PasswordBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The password login screen, as shown after the app logs out, keeps a typed password hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    @Test
    public void typedPasswordIsMasked()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built without an intent; onBind is given a fresh one that names the
        // service.
        AccessionService service = Robolectric.buildService(AccessionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AccessionService.class),
                                                               service.onBind(new Intent(app, AccessionService.class)));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The view under this id must be a PasswordBox, or the cast throws ClassCastException.
        EditText password = ((PasswordBox) activity.findViewById(R.id.password_entry_box)).getPassword();
        // Text is set first, so the check applies to a field that holds characters.
        password.setText("secret");
        // PasswordTransformationMethod draws each character as a dot, which is what keeps the
        // password hidden.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
