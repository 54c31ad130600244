/*
 * Tests OrangeSms against a loopback HTTP server that is started before each test and stopped
 * after it. The server's single handler records each request body under its path in bodies and
 * answers with whatever reply returns for that body. Each test therefore sets reply, calls
 * OrangeSms, then reads the recorded form fields back with field. The sendStart test also starts
 * the JavaFX platform and polls the returned builders until enough newline-ended lines have
 * arrived.
 */
package sendmessage;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.sun.net.httpserver.HttpServer;
import javafx.application.Platform;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests de OrangeSms contre un serveur HTTP local qui tient lieu de back end.
 */
public class OrangeSmsTest {

    private HttpServer server;
    /**
     * Handler threads write this map and the test thread reads it, so it is concurrent; only the
     * latest body per path is kept.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Volatile because tests swap it while the server's handler thread reads it.
     */
    private volatile Function<String, String> reply = body -> "OK";
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bodies.put(exchange.getRequestURI().getPath(), body);
            byte[] answer = reply.apply(body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Returns the decoded value of the first pair with that name, or null; for the body
     * "tel=%2B225+0701" it returns "+225 0701", since %2B decodes to '+' and '+' decodes to a
     * space.
     */
    private static String field(String body, String name) {
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    @Test
    public void sendPostsEncodedFieldsAndReturnsReply() {
        reply = body -> "{\"status\":\"sent\"}";
        // The '&' and '+' in these values only survive if OrangeSms encodes them: a raw '&' would
        // split the field and a raw '+' would decode as a space.
        OrangeSms sms = new OrangeSms(url, "id&1", "se+cret", "tok");
        assertEquals("{\"status\":\"sent\"}", sms.send("+225 0701", "a&b=c").toString());
        String body = bodies.get("/sendSms.php");
        assertEquals("+225 0701", field(body, "tel"));
        assertEquals("a&b=c", field(body, "message"));
        assertEquals("se+cret", field(body, "clientSecret"));
        assertEquals("id&1", field(body, "clientId"));
    }

    @Test
    public void sendWithoutServerReturnsEmpty() {
        // With the server stopped, the connection fails, and send is expected to give empty text
        // rather than throw.
        server.stop(0);
        assertEquals("", new OrangeSms(url, "id", "secret", "tok").send("0701", "Salut").toString());
    }

    @Test
    public void getSoldeReturnsUnitsOrMessage() {
        OrangeSms sms = new OrangeSms(url, "id", "secret", "to=k%");
        // The reply is changed between the two calls on the same instance, so one OrangeSms covers
        // both the parsed-units case and the fallback message.
        reply = body -> "[{\"availableUnits\":42,\"expires\":\"2027-01-01\"}]";
        assertEquals("42", sms.getSolde());
        assertEquals("to=k%", field(bodies.get("/solde.php"), "token"));
        reply = body -> "{\"error\":\"token\"}";
        assertEquals("Pas de r\u00e9sultant", sms.getSolde());
    }

    private static String waitLines(StringBuilder result, int count) throws InterruptedException {
        // The 10-second deadline makes a missing line fail the assertion with the partial text
        // instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Reads under the builder's lock, as Example does, because the replies are appended on
            // another thread.
            synchronized (result) {
                if (result.chars().filter(c -> c == '\n').count() >= count
                        || System.currentTimeMillis() >= end) {
                    return result.toString();
                }
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void sendStartFillsOneLinePerNumberInOrder() throws Exception {
        // Platform.startup throws if the platform is already running, so only one test in the JVM
        // may call it.
        Platform.startup(() -> { });
        reply = body -> "sent " + field(body, "tel");
        OrangeSms sms = new OrangeSms(url, "id", "secret", "tok");
        CompletableFuture<StringBuilder[]> started = new CompletableFuture<>();
        // Two calls in a row: each builder keeps the replies for its own numbers.
        Platform.runLater(() -> started.complete(new StringBuilder[]{
                sms.sendStart(new String[]{"0701", "0702"}, "Salut"),
                sms.sendStart(new String[]{"0703"}, "Salut")}));
        StringBuilder[] result = started.get(10, TimeUnit.SECONDS);
        // Expects the lines in the same order as the numbers, each ending with a newline, and none
        // from the second call.
        assertEquals("sent 0701\nsent 0702\n", waitLines(result[0], 2));
        assertEquals("sent 0703\n", waitLines(result[1], 1));
    }
}
