// Stands in for the app's web service: a small JDK HTTP server with real state, plus a Java API for tests.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes: POST /api (form with "action"), GET /api/web-view?action=chat&providerCode=XX,
 * GET /api/voucher?reservationId=N, GET /api/receipt?reservationId=N, GET /img/NAME.png and
 * GET /maps/api/place/nearbysearch/json?location=LAT,LNG&radius=M.
 */
public final class WebService {
    private final Store store = Store.load();
    private final Actions actions = new Actions(store);
    private final HttpServer server;
    private final Map<String, String> nextAnswers = new HashMap<>();

    private WebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::route);
        server.start();
    }

    public static void main(String[] args) {
        WebService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Web service stand-in at http://localhost:" + service.port() + "/api");
    }

    /** Starts a server with fresh seed state on localhost; port 0 picks a free port. */
    public static WebService start(int port) {
        try {
            return new WebService(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The mails the server "sent", each with to, subject and body. */
    public List<Map<String, String>> mails() {
        synchronized (store) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> mail : store.mails) {
                copy.add(new LinkedHashMap<>(mail));
            }
            return copy;
        }
    }

    /** Sets updateAvailable, forceToUpdate, updateAvailableTitle or updateAvailableMessage. */
    public void setSetting(String key, String value) {
        synchronized (store) {
            store.settings.put(key, value);
        }
    }

    /** Adds a message on the server side, e.g. from an agent (messageBy defaults to "AGENT"). */
    public void addChatMessage(String providerCode, String userId, String messageBy, String message) {
        synchronized (store) {
            actions.addChat(providerCode, userId, messageBy == null || messageBy.isEmpty() ? "AGENT" : messageBy, message);
        }
    }

    /** The status of a reservation, or null when there is none with that id. */
    public String reservationStatus(int reservationId) {
        synchronized (store) {
            Store.Reservation r = store.reservations.get(reservationId);
            return r == null ? null : r.status;
        }
    }

    /**
     * Answers the next POST /api call of the action with this body as it is, or with HTTP 500 when
     * it is null: a broken reply or a failed connection.
     */
    public void answerNext(String action, String body) {
        synchronized (store) {
            nextAnswers.put(action, body);
        }
    }

    /** The actions received on POST /api, in order. */
    public List<String> actions() {
        synchronized (store) {
            return new ArrayList<>(store.actions);
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "localhost:" + port() : host);
            synchronized (store) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> params = form(body);
                String action = params.get("action");
                if (nextAnswers.containsKey(action)) {
                    String answer = nextAnswers.remove(action);
                    store.actions.add(action);
                    send(exchange, answer == null ? 500 : 200, "application/json; charset=utf-8", (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/api") || path.equals("/api/")) {
                    send(exchange, 200, "application/json; charset=utf-8", api(params, base).getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/api/web-view") && "chat".equals(query.get("action"))) {
                    String page = actions.chatPage(query.get("providerCode"));
                    html(exchange, page == null ? 404 : 200, page == null ? "<p>Unknown provider</p>" : page);
                } else if (path.equals("/api/voucher") || path.equals("/api/receipt")) {
                    List<String> lines = actions.documentLines(number(query.get("reservationId")), path.endsWith("receipt"));
                    if (lines == null) {
                        html(exchange, 404, "<p>Reservation not found</p>");
                    } else {
                        send(exchange, 200, "application/pdf", Documents.pdf(lines));
                    }
                } else if (path.matches("/img/[A-Za-z0-9_.-]+\\.png")) {
                    String name = path.substring(5, path.length() - 4);
                    send(exchange, 200, "image/png", Documents.png(name, 160, 100));
                } else if (path.equals("/maps/api/place/nearbysearch/json")) {
                    send(exchange, 200, "application/json; charset=utf-8",
                            Json.write(actions.places(query)).getBytes(StandardCharsets.UTF_8));
                } else {
                    html(exchange, 404, "<p>Not found</p>");
                }
            }
        }
    }

    /** One POST /api call: the success or fail envelope, always answered with HTTP 200. */
    private String api(Map<String, String> params, String base) {
        String action = params.get("action");
        Object answer;
        try {
            if (action == null) {
                throw new Actions.Fail("Missing field: action");
            }
            store.actions.add(action);
            Object body = actions.handle(action, new Actions.Request(params, base));
            answer = Json.obj("success", Json.obj("body", Json.obj(camelCase(action), body)));
        } catch (Actions.Fail e) {
            answer = fail(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = fail("Server error: " + e);
        }
        return Json.write(Json.obj("result", answer));
    }

    private static Map<String, Object> fail(String message) {
        return Json.obj("fail", Json.obj("body", Json.obj("error", Json.obj("message", message))));
    }

    static String camelCase(String action) {
        StringBuilder out = new StringBuilder();
        for (String part : action.split("-")) {
            out.append(out.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return out.toString();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void html(HttpExchange exchange, int status, String page) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
