/*
 * Robolectric test of the contact-permission screen. After setup it checks the disclaimer text and
 * that the granted flag is stored as false. It then taps agree and checks that the flag turned
 * true and that Dashboard was the next activity started. The flag lives in the preferences file
 * named by CONTACT_PERMISSION_ASKED.
 */
package com.fendavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AskContactPermissionTest {
    @Test
    public void agreeGrantsPermissionAndOpensDashboard() {
        AskContactPermission activity = Robolectric.setupActivity(AskContactPermission.class);
        SharedPreferences prefs = activity.getSharedPreferences(AskContactPermission.CONTACT_PERMISSION_ASKED, Context.MODE_PRIVATE);
        TextView disclaimer = activity.findViewById(R.id.disclaimer);
        assertTrue(disclaimer.getText().toString().startsWith("We value your privacy"));
        // With default true, this passes only if the activity has already written false; an absent
        // key would fail it.
        assertFalse(prefs.getBoolean(AskContactPermission.isPermissionGranted, true));

        activity.findViewById(R.id.agree).performClick();

        assertTrue(prefs.getBoolean(AskContactPermission.isPermissionGranted, false));
        assertEquals(Dashboard.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
