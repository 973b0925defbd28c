/*
 * Stand-in for the game's score server, which is not rebuilt: a small HTTP server on localhost
 * that answers the form posts of SkyWarCanvas.run() as "code|detail". It "sends" a password to
 * a phone by printing it here, checks it, and ranks the scores it holds.
 * Start: java -cp target/classes ScoreServer [port]   (the port the JAD's url names)
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {
    private static final Map<String, String> passwords = new HashMap<String, String>();
    private static final Map<String, List<Integer>> scores = new HashMap<String, List<Integer>>();
    private static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8421;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("Score server on http://localhost:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        StringBuilder text = new StringBuilder();
        for (int c; (c = body.read()) != -1; ) {
            text.append((char) c);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : text.toString().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] answer = answer(form).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static synchronized String answer(Map<String, String> form) {
        String phone = form.get("pn");
        if (form.containsKey("sc")) {
            List<Integer> held = scores.get(form.get("gid"));
            if (held == null) {
                held = new ArrayList<Integer>();
                scores.put(form.get("gid"), held);
            }
            int score = Integer.parseInt(form.get("sc"));
            held.add(score);
            int rank = 1;
            for (int other : held) {
                if (other > score) {
                    rank++;
                }
            }
            return rank + "|" + form.get("uid") + " ranks " + rank + " of " + held.size() + " with " + score + ".";
        }
        if (form.containsKey("pw")) {
            String sent = passwords.get(phone);
            return sent != null && sent.equals(form.get("pw")) ? "1|Pilot " + phone : "0";
        }
        if (phone == null || !phone.matches("[0-9]+")) {
            return "0";
        }
        String password = String.valueOf(1000 + random.nextInt(9000));
        passwords.put(phone, password);
        System.out.println("SMS to " + phone + ": your password is " + password);
        return "1";
    }
}
