/*
 * Checks that a CALL_PRIVILEGED tel: intent is handled by the signed-in app. The intent is
 * resolved through the package manager to an activity alias, and the alias's target class is then
 * built directly with that intent. The next activity it asks for must be the audio call screen,
 * with an outgoing call for the far end to answer.
 */
package com.cysadex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.cysadex.Phone;
import com.cysadex.call.frontend.InAudioCallActivity;

import loginstubs.ShadowAuthenticatorAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pjsip.ShadowPJSUA;

/**
 * A call that the phone's dialer hands the signed-in app (CALL_PRIVILEGED on a tel: number) opens
 * the call screen by itself and rings the far end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAuthenticatorAccountManager.class)
public class PrivilegedCallTest
{
    @Test
    public void privilegedCallOpensTheCallScreen() throws Exception
    {
        Phone phone = new Phone();
        phone.signIn();

        Intent call = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:01632960789"));
        // resolveActivity returns null when no component takes the intent, so a missing match
        // fails here with a NullPointerException rather than at the assertion.
        ActivityInfo alias = phone.app.getPackageManager().resolveActivity(call, 0).activityInfo;
        assertEquals(phone.app.getPackageName() + ".PrivilegedMakeCallActivity", alias.name);
        call.setClassName(phone.app, alias.name);
        // Robolectric builds a concrete activity class, not an alias, so the alias's target class
        // is loaded by name while the intent keeps the alias as its component.
        Activity makeCall = Robolectric.buildActivity(
                Class.forName(alias.targetActivity).asSubclass(Activity.class), call).setup().get();

        Intent callScreen = phone.nextActivity(makeCall);
        assertNotNull("the call screen opens", callScreen);
        assertEquals(InAudioCallActivity.class.getName(), callScreen.getComponent().getClassName());
        // The far end answering call 0 must succeed, which needs the app to have placed that call.
        assertTrue("the far end rings", ShadowPJSUA.answer(0));
    }
}
