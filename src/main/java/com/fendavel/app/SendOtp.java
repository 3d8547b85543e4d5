/*
 * Empty activity; AskPhone starts it with the verified number in the phone extra.
 */
package com.fendavel.app;

import android.app.Activity;

public class SendOtp extends Activity {
}
