/* Stands in for the app's two servers, which can't be had here; the tests start it in their own JVM,
   and stubs/hosts points both host names at this machine.
   HTTPS on 8080, with the self-signed certificate in stubs/standin.p12: verify-phone registers or
   updates a user under the phone, send-chat stores a message, chat-resend answers the messages
   between two phones, oldest first. socket.io on 3001 (netty-socketio), with the same certificate:
   each "message" event goes on to the other connected clients. */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServers {
    public static SocketIOServer chat;
    private static final Map<String, JSONObject> users = new HashMap<>();
    private static final List<JSONObject> messages = new ArrayList<>();

    public static synchronized void start() throws Exception {
        if (chat != null) {
            return;
        }
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(8080), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StandInServers::answer);
        https.start();

        Configuration config = new Configuration();
        config.setPort(3001);
        config.setKeyStore(new FileInputStream("stubs/standin.p12"));
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword("standin");
        config.setSSLProtocol("TLS");
        // Each long poll ends within a second, so a client's move from polling to websocket, which waits
        // for the poll in flight, does not hold its messages back for the default 25 seconds.
        config.setPingInterval(1000);
        config.getSocketConfig().setReuseAddress(true);
        chat = new SocketIOServer(config);
        chat.addEventListener("message", Object.class, (client, data, ack) ->
                chat.getBroadcastOperations().sendEvent("message", client, data));
        chat.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = handle(exchange.getRequestURI().getPath(), new JSONObject(request));
        } catch (JSONException e) {
            answer = new JSONObject(Map.of("flag", "F"));
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static synchronized JSONObject handle(String path, JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject().put("flag", "S");
        switch (path) {
            case "/verify-phone":
                String phone = request.optString("phone");
                if (phone.isEmpty()) {
                    return answer.put("flag", "F");
                }
                JSONObject user = users.computeIfAbsent(phone, p -> new JSONObject(Map.of("_id", UUID.randomUUID().toString())));
                user.put("phone", phone).put("name", request.optString("name")).put("avatar", request.optString("avatar"));
                return answer.put("doc", user);
            case "/send-chat":
                messages.add(new JSONObject()
                        .put("_id", UUID.randomUUID().toString())
                        .put("sender_id", request.getString("sender_id"))
                        .put("receiver_id", request.getString("receiver_id"))
                        .put("message", request.getString("message"))
                        .put("createdAt", Instant.now().toString()));
                return answer;
            case "/chat-resend":
                String from = request.getString("from");
                String to = request.getString("to");
                JSONArray doc = new JSONArray();
                for (JSONObject message : messages) {
                    String sender = message.getString("sender_id");
                    String receiver = message.getString("receiver_id");
                    if (sender.equals(from) && receiver.equals(to) || sender.equals(to) && receiver.equals(from)) {
                        doc.put(message);
                    }
                }
                return answer.put("doc", doc);
            default:
                return null;
        }
    }
}
