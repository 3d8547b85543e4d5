/*
 * Empty activity; AskContactPermission opens it once the user agrees, as its test checks.
 */
package com.fendavel.app;

import android.app.Activity;

public class Dashboard extends Activity {
}
