/*
 * Stand-in for the device-management server's registration endpoint
 * (https://mobility.example/devmgmt/rest/registration), which can't be had here. It serves HTTPS on
 * 127.0.0.1:443 with the certificate in stubs/certs/server.p12, checks the posted credentials
 * against stubs/accounts.properties (HTTP 400 when they don't match), and answers a good request
 * with a DeviceRegistration made for it: a fresh key pair and OU=MobileDevices certificate in a
 * PKCS12 under a fresh password, and its own certificate for the concentrator and SSL intercept.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RegistrationServer {

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    /** Requests received since start. */
    public final AtomicInteger requests = new AtomicInteger();

    private final Properties accounts = new Properties();
    private final X509Certificate ownCertificate;
    private final HttpsServer server;

    public RegistrationServer() throws Exception {
        try (InputStream in = new FileInputStream("stubs/accounts.properties")) {
            accounts.load(in);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/certs/server.p12")) {
            keyStore.load(in, STORE_PASSWORD);
        }
        ownCertificate = (X509Certificate) keyStore.getCertificate("server");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/devmgmt/rest/registration", this::register);
    }

    public static RegistrationServer start() throws Exception {
        RegistrationServer stub = new RegistrationServer();
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject authorize = request.getAsJsonObject("authorize");
            String email = authorize == null || !authorize.has("email") ? "" : authorize.get("email").getAsString();
            String password = authorize == null || !authorize.has("password") ? null : authorize.get("password").getAsString();
            String account = accounts.getProperty(email);
            if (password == null || account == null || !account.split(",")[0].trim().equals(password)) {
                reply(exchange, 400, "{\"message\":\"Invalid credentials\"}");
                return;
            }
            JsonObject device = request.getAsJsonObject("device");
            String subject = device != null && device.has("id") ? device.get("id").getAsString() : email;
            reply(exchange, 200, registration(account.split(",")[1].trim(), subject).toString());
        } catch (Exception e) {
            reply(exchange, 500, "{\"message\":\"" + e.getMessage() + "\"}");
        }
    }

    private JsonObject registration(String customerId, String subject) throws Exception {
        String keyPassword = UUID.randomUUID().toString();
        File store = File.createTempFile("device", ".p12");
        store.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=" + subject + ", OU=MobileDevices, O=Registration stand-in",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", keyPassword, "-keypass", keyPassword).redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore issued = KeyStore.getInstance("PKCS12");
            byte[] pkcs12 = Files.readAllBytes(store.toPath());
            issued.load(new ByteArrayInputStream(pkcs12), keyPassword.toCharArray());
            X509Certificate deviceCertificate = (X509Certificate) issued.getCertificate("device");

            JsonObject vpnKey = new JsonObject();
            vpnKey.addProperty("pemKey", Base64.getEncoder().encodeToString(pkcs12));
            vpnKey.addProperty("password", keyPassword);
            vpnKey.addProperty("expirationDate", deviceCertificate.getNotAfter().getTime());
            JsonObject registration = new JsonObject();
            registration.addProperty("customerId", customerId);
            registration.add("vpnKey", vpnKey);
            registration.add("vpnConcentratorCert", ownCertificate());
            registration.add("sslInterceptCert", ownCertificate());
            return registration;
        } finally {
            store.delete();
        }
    }

    private JsonObject ownCertificate() throws Exception {
        JsonObject certificate = new JsonObject();
        certificate.addProperty("x509Cert", "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(ownCertificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n");
        certificate.addProperty("expirationDate", ownCertificate.getNotAfter().getTime());
        return certificate;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
