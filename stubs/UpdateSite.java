// Stand-in for the site that publishes the app's latest version (https://updates.example), which
// these machines cannot reach. JDK only: java stubs/UpdateSite.java VERSION APK KEYSTORE [PORT].
// It makes a certificate for updates.example with keytool into KEYSTORE (password changeit; the
// phone's JVM trusts it as its javax.net.ssl.trustStore), then serves over HTTPS on 127.0.0.1,
// port 443 unless given, download/latest.json naming VERSION and download/<APK's name>, and that file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateSite {
    public static void main(String[] args) throws Exception {
        start(args[0], Path.of(args[1]), Path.of(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 443);
        System.out.println("https://updates.example/download/latest.json");
    }

    public static HttpsServer start(String version, Path apk, Path keystore, int port) throws Exception {
        char[] pass = "changeit".toCharArray();
        Files.deleteIfExists(keystore);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example", "-storetype", "PKCS12",
            "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String file = "download/" + apk.getFileName();
        server.createContext("/download/latest.json", x ->
            send(x, "application/json", ("{\"version\": \"" + version + "\", \"android\": \"" + file + "\"}").getBytes()));
        server.createContext("/" + file, x -> send(x, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
        server.start();
        return server;
    }

    private static void send(HttpExchange x, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
