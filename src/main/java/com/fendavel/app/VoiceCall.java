/*
 * Empty activity; Chat's call button starts it with call_phone and call_user extras.
 */
package com.fendavel.app;

import android.app.Activity;

public class VoiceCall extends Activity {
}
