/*
 * Robolectric tests of Chat against StandInServers. They cover loading history through chat-resend
 * and sending a message that shows at once, is relayed over socket.io and is stored over HTTPS.
 * They also cover showing only incoming messages of the open conversation, closing the socket on
 * destroy, and starting VoiceCall. Users and messages on the server are static and outlive each
 * test, so every test uses its own phone numbers. The socket other plays the peer; received is
 * locked because socket.io calls its listener on a background thread.
 */
package com.fendavel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.corundumstudio.socketio.Transport;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final List<JSONObject> received = new ArrayList<>();
    private Socket other;

    // Started once Robolectric has put in its TLS provider, which the stand-in's HTTPS server then takes too.
    @Before
    public void startServers() throws Exception {
        StandInServers.start();
    }

    /**
     * setDoOutput makes the request a POST, and reading the input stream sends it and waits for
     * the answer. An unknown path gets a 404, on which getInputStream throws.
     */
    private static JSONObject post(String path, Map<String, String> body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://app.astro-service.example:8080/" + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Seeds a stored message through send-chat without going through Chat, so history exists
     * before Chat opens.
     */
    private static void store(String sender, String receiver, String message) throws Exception {
        post("send-chat", Map.of("sender_id", sender, "receiver_id", receiver, "message", message));
    }

    /** Opens Chat for the user with phone own, talking to otherPhone, with a second chat client connected beside it.
        That client stays connected, as Chat does until it is destroyed, so the number of the server's clients only grows here. */
    private Chat open(String own, String otherPhone) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Chat takes its own phone from these preferences, so it must be in place before the
        // activity is built.
        context.getSharedPreferences(Chat.USER_SESSION_PREF, Context.MODE_PRIVATE).edit().putString(Chat.Phone, own).commit();
        int clients = StandInServers.chat.getAllClients().size();
        Intent intent = new Intent(context, Chat.class).putExtra("call_phone", otherPhone).putExtra("call_user", "Bo");
        Chat chat = Robolectric.buildActivity(Chat.class, intent).setup().get();
        other = IO.socket("https://chat.astro-service.example:3001/");
        other.on("message", args -> {
            synchronized (received) {
                received.add((JSONObject) args[0]);
            }
        });
        other.connect();
        // Not before that client has its connect: socket.io-client hands on an event that comes earlier with its name as the first argument.
        Await.until(() -> other.connected() && StandInServers.chat.getAllClients().size() >= clients + 2);
        return chat;
    }

    /**
     * Builds every row through the adapter, in display order, and reads its text; this relies on
     * MessagesListAdapter.getView returning a TextView.
     */
    private static List<String> shown(Chat chat) {
        ListView list = chat.findViewById(R.id.messagesList);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return texts;
    }

    @Test
    public void historyShowsThisConversationOldestFirst() throws Exception {
        // The third message is between other phones. chat-resend answers only the 7001 and 7002
        // pair, oldest first, so it must never show.
        store("7002", "7001", "hi");
        store("7001", "7002", "hello");
        store("7003", "7001", "from someone else");
        Chat chat = open("7001", "7002");

        // Waiting for a first row is enough only if Chat adds the whole history in one step.
        Await.until(() -> !shown(chat).isEmpty());
        assertEquals(List.of("hi", "hello"), shown(chat));
    }

    @Test
    public void sentMessageShowsIsStoredAndRelayed() throws Exception {
        Chat chat = open("7101", "7102");
        // In this MessageInput, child 0 is the text field and child 1 the send button.
        ViewGroup input = chat.findViewById(R.id.input);
        TextView text = (TextView) input.getChildAt(0);
        text.setText("ping");
        input.getChildAt(1).performClick();

        assertEquals(List.of("ping"), shown(chat));
        // MessageInput clears the field only when onSubmit returns true, so this also shows that
        // Chat accepted the text; both checks need no wait.
        assertEquals("", text.getText().toString());
        Await.until(() -> {
            synchronized (received) {
                return !received.isEmpty();
            }
        });
        assertEquals("ping", received.get(0).getString("message"));
        assertEquals("7102", received.get(0).getString("receiver_id"));
        // The pair is looked up with from and to swapped, which chat-resend matches either way.
        // Exactly one is expected because these phones are used only here. The supplier cannot
        // throw checked exceptions, so they become an AssertionError.
        Await.until(() -> {
            try {
                return post("chat-resend", Map.of("from", "7102", "to", "7101")).getJSONArray("doc").length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void receivedMessageShowsOnlyForThisConversation() throws Exception {
        Chat chat = open("7201", "7202");
        // The server relays each event to every client but its sender, so Chat gets both; 7203 is
        // not the peer, so Chat must drop the first.
        other.emit("message", new JSONObject(Map.of("sender_id", "7203", "receiver_id", "7201", "message", "not for this chat")));
        other.emit("message", new JSONObject(Map.of("sender_id", "7202", "receiver_id", "7201", "message", "yo")));

        // Both events travel over one connection in order, so by the time yo shows, the first has
        // been handled and would be listed above it.
        Await.until(() -> !shown(chat).isEmpty());
        assertEquals(List.of("yo"), shown(chat));
    }

    @Test
    public void leavingChatDisconnectsItsSocket() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int clients = StandInServers.chat.getAllClients().size();
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, new Intent(context, Chat.class)).setup();
        // Left once the connection has settled on websocket, as a user who opens a chat would: a close that comes
        // during the client's move from polling can be lost, and the stand-in then keeps the client a minute or more.
        Await.until(() -> StandInServers.chat.getAllClients().size() == clients + 1
                && StandInServers.chat.getAllClients().stream().allMatch(client -> client.getTransport() == Transport.WEBSOCKET));

        chat.destroy();
        // Ends only once the server has dropped Chat's client, which shows that destroying Chat
        // disconnected its socket.
        Await.until(() -> StandInServers.chat.getAllClients().size() == clients);
    }

    @Test
    public void callButtonStartsVoiceCall() throws Exception {
        Chat chat = open("7301", "7302");
        chat.findViewById(R.id.call_page).performClick();

        // No wait is needed: the intent is recorded during the click, and its extras come from the
        // intent Chat was opened with.
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(VoiceCall.class.getName(), started.getComponent().getClassName());
        assertEquals("7302", started.getStringExtra("call_phone"));
        assertEquals("Bo", started.getStringExtra("call_user"));
    }
}
