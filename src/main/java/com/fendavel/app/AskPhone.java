/*
 * Collects a phone number and a name, posts them as JSON to the verify-phone endpoint on a
 * background task, and on a success flag stores the returned user record in the session
 * preferences and opens SendOtp. The click listener only builds the request map. HttpPostAsyncTask
 * does the network call, parses the response and writes the preferences, reaching the outer
 * activity's views and preferences field directly. A non-success flag shows an error dialog posted
 * to the main thread, while network and parse failures are only logged.
 */
package com.fendavel.app;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AskPhone extends Activity {
    /**
     * Preference file and keys shared with Chat, which reads Name, Phone and Avatar back from the
     * same file.
     */
    public static final String USER_SESSION_PREF = "USER_SESSION_PREF";
    public static final String Name = "nameKey";
    public static final String Phone = "phoneKey";
    public static final String Id = "idKey";
    public static final String Avatar = "avatarKey";
    public static final String isLoggedIn = "isLoggedInKey";

    Button verify_phone;
    TextView phone;
    TextView name;
    SharedPreferences sharedpreferences;
    String baseUrl = "https://app.astro-service.example:8080/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_ask_phone);

        verify_phone = findViewById(R.id.verify_phone);
        phone = findViewById(R.id.phone);
        name = findViewById(R.id.name);

        // The background task writes through this field, so it has to be assigned here before any
        // click can start a task.
        sharedpreferences = getSharedPreferences(USER_SESSION_PREF, Context.MODE_PRIVATE);

        verify_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone_text =  phone.getText().toString();
                String name_txt =  name.getText().toString();
                Log.d("I have clicked ", "I have clicked next button");

                // These three keys become the JSON body; avatar is always the same fixed value,
                // whatever the user enters.
                Map<String, String> data = new HashMap<>();
                data.put("phone", phone_text);
                data.put("name", name_txt);
                data.put("avatar", "https://bit.ly/2JuUtAb");
                // The endpoint path is appended directly to baseUrl, which already ends with a
                // slash.
                new HttpPostAsyncTask(data).execute(baseUrl + "verify-phone");
                Log.d("I have clicked ", "task should exec");
            }
        });
    }

    /**
     * Posts a JSON body to the URL given as the first execute argument and handles the
     * verify-phone response entirely inside doInBackground; it returns nothing and has no
     * onPostExecute.
     */
    public class HttpPostAsyncTask extends AsyncTask<String, Void, Void> {

        // This is the JSON body of the post
        JSONObject postData;

        // This is a constructor that allows you to pass in the JSON body
        public HttpPostAsyncTask(Map<String, String> postData) {
            // A null map leaves postData null, and the request is then sent with no body.
            if (postData != null) {
                this.postData = new JSONObject(postData);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                Log.d("I have clicked ", "started doing in back");
                URL url = new URL(params[0]);

                HttpURLConnection httpClient = (HttpURLConnection) url.openConnection();
                httpClient.setDoInput(true);
                httpClient.setDoOutput(true);
                httpClient.setRequestProperty("Content-Type", "application/json");
                httpClient.setRequestMethod("POST");

                if (this.postData != null) {
                    OutputStreamWriter writer = new OutputStreamWriter(httpClient.getOutputStream());
                    writer.write(postData.toString());
                    writer.flush();
                    writer.close();
                }

                int statusCode = httpClient.getResponseCode();
                Log.d("I have clicked ", "got response");
                // Only HTTP 200 is read; any other status skips parsing and goes straight to
                // disconnect.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = new BufferedInputStream(httpClient.getInputStream());
                    String response = new String(ByteStreams.toByteArray(inputStream));
                    inputStream.close();
                    Log.d(TAG, response);
                    JSONObject jsonObject = new JSONObject(response);
                    // The response needs a string flag: S takes the success branch and anything
                    // else shows the dialog. A missing flag throws JSONException, which the catch
                    // below logs.
                    if(jsonObject.getString("flag").equals("S")){
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        // doc is read as a string and parsed a second time, so the server sends
                        // the user record as JSON text. Its name, phone, _id and avatar fields
                        // must all be present, or the branch throws before commit and nothing is
                        // stored.
                        JSONObject doc = new JSONObject(jsonObject.getString("doc"));
                        Log.d("user", doc.toString());
                        editor.putString(Name, doc.getString("name"));
                        editor.putString(Phone, doc.getString("phone"));
                        editor.putString(Id, doc.getString("_id"));
                        editor.putString(Avatar, doc.getString("avatar"));
                        // isLoggedIn is stored as false even after a success flag.
                        editor.putBoolean(isLoggedIn, false);
                        editor.commit();
                        Intent i = new Intent(getBaseContext(), SendOtp.class);
                        // Passes the phone as typed in the field, not the phone value returned in
                        // doc.
                        i.putExtra("phone", phone.getText().toString() );
                        startActivity(i);
                    }else{
                        // Dialogs must be built on the UI thread, so the work is posted to a
                        // Handler bound to the main looper; AskPhone.this gives the builder an
                        // activity context.
                        Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(AskPhone.this);
                                alert.setMessage("Opps! Something went wrong! Please try again later.");
                                alert.setTitle("Verification was unsuccessful");
                                alert.setCancelable(true);

                                AlertDialog alertDialog = alert.create();
                                alertDialog.show();
                            }
                        });
                    }
                    Log.d("response verify phone", response);
                }
                httpClient.disconnect();
            } catch (Exception e) {
                // Bad URLs, I/O errors and JSON errors all end here and are only logged, so the
                // user sees no dialog for them.
                Log.d(TAG, e.getLocalizedMessage());
            }
            return null;
        }
    }
}
