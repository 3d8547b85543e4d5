/*
 * Shows a disclaimer about reading the contact list and records the user's answer in a private
 * preferences file before moving on to Dashboard. The flag is reset to false each time this screen
 * is created and becomes true only when the agree button is tapped, so a reader of the flag sees
 * consent only after an explicit tap on this screen.
 */
package com.fendavel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AskContactPermission extends Activity {
    /**
     * Name of the preferences file; isPermissionGranted is the boolean key stored inside it.
     */
    public static final String CONTACT_PERMISSION_ASKED = "CONTACT_PERMISSION_ASKED";
    public static final String isPermissionGranted = "isPermissionGranted";

    TextView tv;
    Button agree;
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_permission);

        tv = findViewById(R.id.disclaimer);
        agree = findViewById(R.id.agree);

        tv.setText("We value your privacy & hence we don't save any of your private data in our server. We ask permission to view your contact list as we need to send those phone numbers to our servers, so that we can find your friends that are already registered with AstrologyApp and add it to your contact list within the App. We don't save any of the phone numbers in our records until someone registers with us.");

        sharedpreferences = getSharedPreferences(CONTACT_PERMISSION_ASKED, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        // Writing false on every creation clears any earlier approval until the user agrees again;
        // commit writes synchronously, so the value is on disk before the button can be pressed.
        editor.putBoolean(isPermissionGranted, false);
        editor.commit();

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onApprove();
            }
        });
    }

    /**
     * Sets the flag to true and opens Dashboard. It reuses the sharedpreferences field set in
     * onCreate, so it must not run before onCreate.
     */
    public void onApprove(){
        editor = sharedpreferences.edit();
        editor.putBoolean(isPermissionGranted, true);
        editor.commit();
        Intent i = new Intent(getBaseContext(), Dashboard.class);
        startActivity(i);
    }
}
