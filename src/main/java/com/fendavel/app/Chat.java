/*
 * Runs a one-to-one chat screen between the stored user phone and a phone passed in the intent. It
 * loads earlier messages into a chatkit list and keeps a socket.io connection for live ones.
 * Sending a message emits it on the socket, posts it to the send-chat endpoint and adds it to the
 * list locally, all at once. Incoming socket messages are filtered to this pair of ids and added
 * on the UI thread. The adapter, senderId, receiverId and messagesL are shared between onCreate,
 * the listeners and the two background tasks.
 */
package com.fendavel.app;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.common.io.ByteStreams;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends Activity {
    /**
     * Same preference file and keys as AskPhone, which writes them after phone verification.
     */
    public static final String USER_SESSION_PREF = "USER_SESSION_PREF";
    public static final String Name = "nameKey";
    public static final String Phone = "phoneKey";
    public static final String Id = "idKey";
    public static final String Avatar = "avatarKey";
    /**
     * Created with senderId as the current user's id, so chatkit draws messages whose author id
     * equals senderId as outgoing and all others as incoming.
     */
    MessagesListAdapter<Message> adapter;
    MessagesList messagesList;
    MessageInput messageInput;
    Button callButton;
    SharedPreferences sharedpreferences;
    String baseUrl = "https://app.astro-service.example:8080/";
    private Socket socket;
    ImageLoader imageLoader;
    String senderId;
    String receiverId;
    String call_user_name;
    /**
     * Filled by GetMessagesAsyncTask on its background thread and handed to the adapter in one
     * call from onPostExecute.
     */
    ArrayList<Message> messagesL;
    Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Reconnection is on, but after a dropped connection it is limited to three attempts.
        IO.Options opts = new IO.Options();
        opts.reconnection = true;
        opts.reconnectionAttempts = 3;
        try {
            socket = IO.socket("https://chat.astro-service.example:3001/", opts);
        }catch (Exception e){

        }
        socket.connect();
        sharedpreferences = getSharedPreferences(USER_SESSION_PREF, Context.MODE_PRIVATE);

        messagesList = findViewById(R.id.messagesList);
        messageInput = findViewById(R.id.input);
        callButton = findViewById(R.id.call_page);

        Intent i = getIntent();
        // receiverId is the other party's phone, taken from the call_phone extra; call_user_name
        // is their display name, used as the author name for their messages.
        receiverId = i.getStringExtra("call_phone");
        call_user_name = i.getStringExtra("call_user");
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), VoiceCall.class);
                i.putExtra("call_phone", receiverId );
                i.putExtra("call_user", call_user_name );
                startActivity(i);
            }
        });

        // An empty loader: avatar URLs are passed in but no image is ever drawn.
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {
            }
        };

        // The user's own phone serves as the chat id; 000000 is used when no phone has been
        // stored.
        senderId = sharedpreferences.getString(Phone, "000000");
        messagesL = new ArrayList<>();

        // History request body: from is this user and to is the other party. The task starts
        // before the adapter exists, but its results reach the adapter only in onPostExecute,
        // which runs on the UI thread after onCreate returns, so adapter is set by then.
        Map<String, String> postData = new HashMap<>();
        postData.put("from", senderId);
        postData.put("to", receiverId);
        new GetMessagesAsyncTask(postData).execute(baseUrl + "chat-resend");

        adapter = new MessagesListAdapter<>(senderId, imageLoader);

        messagesList.setAdapter(adapter);

        // Returning true tells chatkit the input was accepted, so it clears the field.
        messageInput.setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {
                JSONObject obj = new JSONObject();
                try{
                    obj.put("sender_id", senderId);
                    // Every message carries the same fixed thread id, whoever the participants
                    // are.
                    obj.put("thread_id", "common-thread-id-57asd8as7d5asd75");
                    obj.put("receiver_id", receiverId);
                    obj.put("message", input.toString());
                    // The payload keys sender_id, receiver_id and message are the ones the message
                    // listener below reads back.
                    socket.emit("message", obj);
                    Log.d("no error", "emit msg");
                }catch (Exception e){
                    Log.d("error", "did not emit msg");
                }

                // Local echo built without waiting for the server; its author id is senderId, so
                // the adapter draws it as outgoing.
                Message msg = new Message();
                Author author = new Author();
                author.id = senderId;
                author.name = sharedpreferences.getString(Name, "User");
                author.avatar = sharedpreferences.getString(Avatar, "");
                msg.text = input.toString();
                msg.createdAt = new Date();
                msg.id = "12";
                msg.author = author;

                // The same text is also stored through the REST endpoint. This runs on a separate
                // task, and its result has no effect on the local echo.
                Map<String, String> data = new HashMap<>();
                data.put("sender_id", senderId);
                data.put("receiver_id", receiverId);
                data.put("message", input.toString());
                new HttpPostAsyncTask(data).execute(baseUrl + "send-chat");

                Log.d("input", input.toString());
                // Adds the message at the newest end of the list and scrolls to it.
                adapter.addToStart(msg, true); 
                return true;
            }
        });
        // Emitter callbacks run on socket.io's own thread rather than the UI thread, which is why
        // the message handler posts its list update through runOnUiThread.
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("args connect", args.toString());
            }
        }).on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("args", args[0].toString());
                try{
                    // args[0] is turned into text and parsed again, which works whether the server
                    // sent a JSONObject or a JSON string.
                    JSONObject receivedData = new JSONObject(args[0].toString());
                    // For example, with senderId 111 and receiverId 222, payloads from 111 to 222
                    // or from 222 to 111 pass the filter below, while a payload from 333 to 111 is
                    // only logged.
                    String messageSenderId = receivedData.getString("sender_id");
                    String messageReceiverId = receivedData.getString("receiver_id");
                    Log.d("log", "inside try block on message");
                    Log.d("sender-recevier", senderId + "  "+ receiverId );

                    // Only show messages that belong to this conversation, in either direction
                    if((messageSenderId.equals(senderId) && messageReceiverId.equals(receiverId)) || (messageSenderId.equals(receiverId)&& (messageReceiverId.equals(senderId))))
                    {
                    Message msg = new Message();
                    Author author = new Author();
                    author.id = receivedData.getString("sender_id");
                    // When the sender is this user, the name and avatar come from preferences;
                    // otherwise they come from the call_user extra with an empty avatar.
                    author.name = messageSenderId.equals(senderId) ? sharedpreferences.getString(Name, "User") : call_user_name;
                    author.avatar = messageSenderId.equals(senderId) ? sharedpreferences.getString(Avatar, "") : "";
                    msg.text = receivedData.getString("message");
                    // The timestamp is the arrival time on this device, not a server time.
                    msg.createdAt = new Date();
                    msg.id = "12";
                    msg.author = author;
                        Log.d("message", msg.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stuff that updates the UI
                            adapter.addToStart(msg, true);
                        }
                    });
                    }else{
                        Log.d("wrongplace", "is this happening?");
                    }
                }catch(JSONException e){
                    // A payload missing sender_id, receiver_id or message lands here and is
                    // dropped with a log line.
                    Log.d("error", "did not receive msg");
                }
            }
        }).on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("args disconnect", "disconnect");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects, and then off() removes every listener registered in onCreate, so no handler
        // runs against a destroyed activity.
        socket.disconnect();
        socket.off();
    }

    /**
     * Posts one sent message to send-chat. The response is parsed and logged, and nothing on
     * screen depends on it.
     */
    public class HttpPostAsyncTask extends AsyncTask<String, Void, Void> {

        // This is the JSON body of the post
        JSONObject postData;

        // This is a constructor that allows you to pass in the JSON body
        public HttpPostAsyncTask(Map<String, String> postData) {
            // A null map leaves postData null, and the POST is then sent with no body.
            if (postData != null) {
                this.postData = new JSONObject(postData);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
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

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = new BufferedInputStream(httpClient.getInputStream());
                    String response = new String(ByteStreams.toByteArray(inputStream));
                    inputStream.close();
                    Log.d("send_msg_response", response );
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject.getString("flag").equals("S");
                }
                httpClient.disconnect();
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
            return null;
        }
    }

    /**
     * Fetches the stored history for the from/to pair in the background, collects it into
     * messagesL, and hands the list to the adapter once on the UI thread.
     */
    public class GetMessagesAsyncTask extends AsyncTask<String, Void, Void> {

        // This is the JSON body of the post
        JSONObject postData;

        // This is a constructor that allows you to pass in the JSON body
        public GetMessagesAsyncTask(Map<String, String> postData) {
            if (postData != null) {
                this.postData = new JSONObject(postData);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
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

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = new BufferedInputStream(httpClient.getInputStream());
                    String response = new String(ByteStreams.toByteArray(inputStream));
                    inputStream.close();
                    JSONObject jsonObject = new JSONObject(response);
                    // doc must be an array of objects with sender_id, message, createdAt and _id.
                    // A bad entry throws and stops the loop, but the entries already added are
                    // kept.
                    if(jsonObject.getString("flag").equals("S")){
                        JSONArray jsonArray = jsonObject.getJSONArray("doc");
                        if(jsonArray.length() > 0){
                            for (int i=0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                Message msg = new Message();
                                Author author = new Author();
                                // Every history entry gets the other party's name, even when
                                // sender_id is this user; the author id still lets the adapter
                                // tell the two sides apart.
                                author.name = call_user_name;
                                author.id = object.getString("sender_id");
                                author.avatar = "";
                                msg.text = object.getString("message");
                                // parse reads only the leading yyyy-MM-ddTHH:mm:ss part and
                                // ignores trailing text such as fractional seconds; the result is
                                // taken in the device's default time zone.
                                msg.createdAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(object.getString("createdAt"));
                                // Unlike live messages, history entries keep the server's _id as
                                // their message id.
                                msg.id = object.getString("_id");
                                msg.author = author;
                                messagesL.add(msg);
                            }
                        }
                    }
                }
                httpClient.disconnect();
            } catch (Exception e) {
                // A failure ends the fetch, but entries already in messagesL still appear, because
                // the exception is caught and onPostExecute runs anyway.
                Log.d(TAG, e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips the adapter when nothing was loaded; the true argument has chatkit reverse the
            // list before appending it at the older end.
            if(messagesL != null && !messagesL.isEmpty()){
                adapter.addToEnd(messagesL, true);
            }
        }
    }


}
