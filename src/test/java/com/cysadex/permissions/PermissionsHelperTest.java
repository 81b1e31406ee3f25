package com.cysadex.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Asking for groups of permissions: granted groups are passed over, a missing one goes to the
 * system prompt once, and after a refusal the user is told to turn it on in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsHelperTest {

  @Test
  public void missingGroupIsAskedForOnceThenExplained() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    List<Boolean> answers = new ArrayList<>();
    PermissionsHelper helper = new PermissionsHelper(activity, answers::add);
    shadowOf(activity.getApplication()).grantPermissions(PermissionGroup.CONTACTS.getPermissionStrings());
    List<AppPermission> wanted = Arrays.asList(AppPermission.READ_CONTACTS, AppPermission.RECORD_AUDIO);

    helper.requestPermissions(activity, wanted);
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                      shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // The user refuses; the activity carries on with the next group, and there is none.
    helper.requestPermissionIfGrantable();
    assertEquals(Collections.singletonList(false), answers);

    helper.requestPermissions(activity, wanted);
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(1, answers.size());
  }
}
