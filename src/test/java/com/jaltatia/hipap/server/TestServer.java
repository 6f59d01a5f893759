package com.jaltatia.hipap.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The headless server as the README starts it, in a work folder of its own (a copy of conf/ and
 * web/, no database yet), with the HTTP calls the tests make to it.
 */
public class TestServer implements AutoCloseable {
    /** The repository (the tests of the monitor run in a working folder of their own). */
    public static final Path ROOT = Paths.get(System.getProperty("basedir", "")).toAbsolutePath();
    public static final String CLASSPATH = ROOT.resolve("target/classes") + ":" + ROOT.resolve("target/lib") + "/*";

    public final Path dir;
    public int port;
    /** Options of the server's JVM, such as a trust store. */
    public final List<String> jvmOptions = new ArrayList<String>();
    private Process process;
    private final HttpClient http = HttpClient.newHttpClient();

    public TestServer(int port) throws IOException {
        this(port, Files.createTempDirectory("hipap"));
    }

    /** A server whose work folder is dir, which gets a copy of conf/ and web/. */
    public TestServer(int port, Path dir) throws IOException {
        this.port = port;
        this.dir = dir;
        copy(ROOT.resolve("conf"), dir.resolve("conf"));
        copy(ROOT.resolve("web"), dir.resolve("web"));
        setSetting("port", String.valueOf(port));
    }

    public static TestServer started(int port) throws Exception {
        TestServer server = new TestServer(port);
        server.start();
        return server;
    }

    public void setSetting(String key, String value) throws IOException {
        Path file = dir.resolve("conf/setting/me.properties");
        StringBuilder out = new StringBuilder();
        boolean found = false;
        for (String line : Files.readAllLines(file)) {
            if (line.startsWith(key + "=")) {
                line = key + "=" + value;
                found = true;
            }
            out.append(line).append('\n');
        }
        if (!found) {
            out.append(key).append('=').append(value).append('\n');
        }
        Files.write(file, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the server and waits until its web page answers (a probe of the port comes first). */
    public void start() throws Exception {
        start("com.jaltatia.hipap.server.backend.PharosControlHeadless");
    }

    /** Starts mainClass, a program that runs the server, and waits until its web page answers. */
    public void start(String mainClass) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", CLASSPATH));
        cmd.addAll(jvmOptions);
        cmd.add(mainClass);
        process = new ProcessBuilder(cmd)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("server.log").toFile())
                .start();
        for (int i = 0; i < 300; i++) {
            try {
                // a probe that the starting server takes but never answers is sent again
                if (http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
                        .timeout(Duration.ofSeconds(5)).build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
                    return;
                }
            } catch (IOException e) {
                // not up yet
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("the server does not answer on " + port + ":\n" + log());
    }

    public static void waitForPort(int port, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("nothing listens on " + port);
    }

    public Process process() {
        return process;
    }

    /** Stops the server process, if it still runs. */
    @Override
    public void close() throws Exception {
        if (process != null && process.isAlive()) {
            process.destroy();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
    }

    public HttpResponse<String> post(String path, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The reply, after checking that it says OK. */
    public static JSONObject ok(JSONObject reply) {
        assertEquals("OK", reply.optString("RESPONSE"), reply.toString());
        return reply;
    }

    /** Waits for a completed task whose name starts so; null if none comes. */
    public JSONObject completedTask(String credential, String name, int seconds) throws Exception {
        return completedTask(credential, task -> task.getString("taskName").startsWith(name), seconds);
    }

    /** Waits for a completed task that passes the test; null if none comes. */
    public JSONObject completedTask(String credential, Predicate<JSONObject> test, int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            JSONArray tasks = ok(call("/task/", credential, "GET_COMPLETED_TASK", null)).getJSONArray("DATA");
            for (int t = 0; t < tasks.size(); t++) {
                if (test.test(tasks.getJSONObject(t))) {
                    return tasks.getJSONObject(t);
                }
            }
            Thread.sleep(1000);
        }
        return null;
    }

    /** The element of a reply's list whose key holds id, or null. */
    public static JSONObject withId(JSONArray list, String key, long id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getLong(key) == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** LOGIN; the password goes as the web page sends it, SHA-1 hex. */
    public HttpResponse<String> login(String username, String password) throws Exception {
        JSONObject data = new JSONObject();
        data.put("username", username);
        data.put("password", DigestUtils.sha1Hex(password));
        JSONObject body = new JSONObject();
        body.put("DATA", data);
        return post("/login/", body.toString());
    }

    /** Logs in and returns the credential. */
    public String credential(String username, String password) throws Exception {
        return JSONObject.fromObject(login(username, password).body()).getJSONObject("DATA")
                .getString("credential");
    }

    /** One API request; the reply's JSON, or its HTTP status when that is not 200. */
    public JSONObject call(String path, String credential, String request, Object data) throws Exception {
        JSONObject body = new JSONObject();
        body.put("REQUEST", request);
        body.put("CREDENTIAL", credential);
        body.put("DATA", data == null ? new JSONObject() : data);
        return reply(post(path, body.toString()));
    }

    /** The reply's JSON, or its HTTP status when that is not 200. */
    static JSONObject reply(HttpResponse<String> reply) {
        if (reply.statusCode() != 200) {
            JSONObject status = new JSONObject();
            status.put("HTTP", reply.statusCode());
            return status;
        }
        return JSONObject.fromObject(reply.body());
    }

    /** A firmware file sent as the web page sends it: multipart with fields credential and firmware; as call answers. */
    public JSONObject upload(String credential, byte[] image) throws Exception {
        String boundary = UUID.randomUUID().toString();
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"credential\"\r\n\r\n" + credential
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"firmware\"; filename=\"fw.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        ByteBuffer body = ByteBuffer.allocate(head.length + image.length + tail.length).put(head).put(image).put(tail);
        HttpResponse<String> reply = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/firmwareupload/"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.array())).build(), HttpResponse.BodyHandlers.ofString());
        return reply(reply);
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(dir.resolve("server.log")), StandardCharsets.UTF_8);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files.sorted(Comparator.naturalOrder())::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target);
                }
            }
        }
    }
}
