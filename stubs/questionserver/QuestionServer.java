// Stand-in for the game's question server (out.php): a plain HTTP server on a loopback port that
// answers from questions.json beside it. GET /out.php?id=N gives the questions whose id is greater
// than N, in id order, or [{"id":"-1"}] when there are none. The app reaches it through the JVM's
// http.proxyHost/http.proxyPort settings; the tests and the start bring it up.
package questionserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionServer {

    public static HttpServer start(int port) throws IOException, JSONException {
        final JSONArray questions = new JSONArray(new String(
                Files.readAllBytes(Paths.get("stubs/questionserver/questions.json")), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/out.php", exchange -> {
            byte[] body;
            try {
                int from = Integer.parseInt(exchange.getRequestURI().getQuery().replace("id=", ""));
                JSONArray reply = new JSONArray();
                for (int i = 0; i < questions.length(); i++) {
                    if (questions.getJSONObject(i).getInt("id") > from) {
                        reply.put(questions.getJSONObject(i));
                    }
                }
                if (reply.length() == 0) {
                    reply.put(new JSONObject().put("id", "-1"));
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
