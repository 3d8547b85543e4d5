/*
 * Robolectric tests of AskPhone against the HTTPS server in StandInServers. With a name and phone,
 * the session preferences are filled and SendOtp starts with the phone. With an empty phone, a
 * failure dialog shows and nothing starts. The helper verify builds the activity, fills both
 * fields and taps verify. The answer arrives off the main thread, so each test waits with Await
 * before checking.
 */
package com.fendavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class AskPhoneTest {
    // Started once Robolectric has put in its TLS provider, which the stand-in's HTTPS server then takes too.
    @Before
    public void startServers() throws Exception {
        StandInServers.start();
    }

    private static AskPhone verify(String name, String phone) {
        AskPhone activity = Robolectric.setupActivity(AskPhone.class);
        ((TextView) activity.findViewById(R.id.name)).setText(name);
        ((TextView) activity.findViewById(R.id.phone)).setText(phone);
        activity.findViewById(R.id.verify_phone).performClick();
        return activity;
    }

    @Test
    public void verifiedPhoneIsKeptAndSendOtpStarts() throws Exception {
        AskPhone activity = verify("Ada", "5550101");
        ShadowActivity shadow = shadowOf(activity);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        Await.until(() -> shadow.peekNextStartedActivity() != null);

        Intent started = shadow.getNextStartedActivity();
        assertEquals(SendOtp.class.getName(), started.getComponent().getClassName());
        assertEquals("5550101", started.getStringExtra("phone"));
        SharedPreferences prefs = activity.getSharedPreferences(AskPhone.USER_SESSION_PREF, Context.MODE_PRIVATE);
        assertEquals("Ada", prefs.getString(AskPhone.Name, null));
        assertEquals("5550101", prefs.getString(AskPhone.Phone, null));
        // The id is generated by the server, so the test only checks that one was stored; the
        // empty default fails if it is missing.
        assertFalse(prefs.getString(AskPhone.Id, "").isEmpty());
        // StandInServers stores whatever avatar the request carried, so this is the link AskPhone
        // itself sends.
        assertEquals("https://bit.ly/2JuUtAb", prefs.getString(AskPhone.Avatar, null));
        // With default true, this holds only if AskPhone wrote false explicitly.
        assertFalse(prefs.getBoolean(AskPhone.isLoggedIn, true));
    }

    @Test
    public void emptyPhoneIsRefused() throws Exception {
        // StandInServers answers an empty phone with flag F, which should lead to the dialog.
        AskPhone activity = verify("Ada", "");
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Verification was unsuccessful", shadowOf(alert).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
