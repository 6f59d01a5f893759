package com.jaltatia.hipap.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The mail stand-in (stubs/java, MailStandIn) on 127.0.0.1 with stubs/mail/mail.properties, in a
 * folder of its own; with a key store it speaks SMTP over SSL.
 */
public class TestMail implements AutoCloseable {
    public final Path dir;
    public final int smtpPort;
    private final Process process;

    public TestMail(int smtpPort, int oauthPort, Path keyStore) throws Exception {
        this.smtpPort = smtpPort;
        dir = Files.createTempDirectory("hipap-mail");
        Path settings = dir.resolve("mail.properties");
        String text = new String(Files.readAllBytes(TestServer.ROOT.resolve("stubs/mail/mail.properties")), StandardCharsets.UTF_8)
                .replace("smtp_port=2525", "smtp_port=" + smtpPort).replace("oauth_port=8089", "oauth_port=" + oauthPort);
        Files.write(settings, text.getBytes(StandardCharsets.UTF_8));
        List<String> cmd = new ArrayList<String>();
        cmd.add("java");
        if (keyStore != null) {
            cmd.add("-Djavax.net.ssl.keyStore=" + keyStore);
            cmd.add("-Djavax.net.ssl.keyStorePassword=secret");
        }
        cmd.add("-cp");
        cmd.add(TestDevices.STUB_CLASSPATH);
        cmd.add("com.jaltatia.hipap.stubs.MailStandIn");
        cmd.add(settings.toString());
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("mail.log").toFile()).start();
        TestServer.waitForPort(smtpPort, 20);
        TestServer.waitForPort(oauthPort, 20);
    }

    /** A self-signed key for 127.0.0.1 in a new PKCS12 store (password "secret"). */
    public static Path keyStore() throws Exception {
        Path store = Files.createTempDirectory("hipap-tls").resolve("smtp.p12");
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "smtp", "-keyalg", "RSA",
                "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        keytool.waitFor();
        return store;
    }

    /** The texts of the mails received so far (envelope lines first), oldest first. */
    public List<String> mails() throws Exception {
        List<String> texts = new ArrayList<String>();
        for (int i = 1; Files.exists(dir.resolve("mail/" + i + ".eml")); i++) {
            texts.add(new String(Files.readAllBytes(dir.resolve("mail/" + i + ".eml")), StandardCharsets.UTF_8));
        }
        return texts;
    }

    /** Waits until n mails have arrived; the last of them. */
    public String waitForMail(int n) throws Exception {
        for (int i = 0; i < 100 && mails().size() < n; i++) {
            Thread.sleep(200);
        }
        List<String> texts = mails();
        return texts.size() < n ? null : texts.get(n - 1);
    }

    /** What the consent page of the OAuth stand-in hands out for an account. */
    public static String authorizationCode(int oauthPort, String account) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + oauthPort
                + "/authorize?client_id=hipap&login_hint=" + account)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
