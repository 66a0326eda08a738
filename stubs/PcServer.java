// Stand-in for the server that runs on the owner's PC and takes the phone's backups, which these
// machines lack. JDK only: java stubs/PcServer.java PORT PIN DIR [NAME]. It listens on 127.0.0.1,
// prints the QR text it would show, and stores what the phone uploads under DIR, once per SHA-256.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class PcServer {
    public static void main(String[] args) throws Exception {
        String name = args.length > 3 ? args[3] : InetAddress.getLocalHost().getHostName();
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]), name);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/?pin=" + args[1]);
    }

    public static HttpServer start(int port, String pin, Path dir, String name) throws IOException {
        Set<String> stored = ConcurrentHashMap.newKeySet();
        Files.createDirectories(dir);
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) stored.add(sha256(Files.readAllBytes(f)));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/phone/check", x -> answer(x, pin, () -> "{\"name\": \"" + name + "\"}"));
        server.createContext("/api/phone/has", x -> answer(x, pin, () -> {
            List<String> have = new ArrayList<>();
            Matcher m = Pattern.compile("\"([0-9a-f]{64})\"").matcher(new String(x.getRequestBody().readAllBytes()));
            while (m.find()) if (stored.contains(m.group(1))) have.add("\"" + m.group(1) + "\"");
            return "{\"have\": [" + String.join(", ", have) + "]}";
        }));
        server.createContext("/api/upload", x -> answer(x, pin, () -> {
            Map<String, byte[]> parts = new HashMap<>();
            String file = multipart(x, parts);
            byte[] data = parts.get("file");
            String sha = sha256(data);
            if (!stored.add(sha)) return "{\"status\": \"duplicate\"}";
            Path to = dir.resolve(new String(parts.get("source"), StandardCharsets.UTF_8)).resolve(file);
            Files.createDirectories(to.getParent());
            if (Files.exists(to)) to = to.resolveSibling(sha.substring(0, 8) + "-" + file);
            Files.write(to, data);
            return "{\"status\": \"new\"}";
        }));
        server.start();
        return server;
    }

    interface Reply { String get() throws Exception; }

    private static void answer(HttpExchange x, String pin, Reply reply) throws IOException {
        int code = 200;
        String body;
        try {
            if (!pin.equals(x.getRequestHeaders().getFirst("x-pin"))) { code = 401; body = "{}"; }
            else body = reply.get();
        } catch (Exception e) {
            code = 400; body = "{}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** Puts each part of a multipart/form-data body into [parts]; returns the file part's name. */
    private static String multipart(HttpExchange x, Map<String, byte[]> parts) throws IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        // With a CRLF in front, every boundary reads CRLF "--" boundary; the last one ends in "--".
        byte[] body = ("\r\n" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))
            .getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String fileName = null;
        for (int at = find(body, sep, 0) + sep.length; body[at] != '-'; ) {
            int head = find(body, "\r\n\r\n".getBytes(), at), end = find(body, sep, head);
            Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?")
                .matcher(new String(body, at, head - at, StandardCharsets.UTF_8));
            if (!m.find()) throw new IOException("part without a name");
            if (m.group(3) != null) fileName = Path.of(m.group(3)).getFileName().toString();
            parts.put(m.group(1), Arrays.copyOfRange(body, head + 4, end));
            at = end + sep.length;
        }
        return fileName;
    }

    private static int find(byte[] in, byte[] what, int from) throws IOException {
        outer:
        for (int i = from; i + what.length <= in.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        throw new IOException("bad multipart body");
    }

    private static String sha256(byte[] data) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
