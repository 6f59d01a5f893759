/*
 * Starts the headless server as a separate process and drives it through the console client. The
 * client runs as its own JVM in the server's work folder and ends by itself after each command.
 * The tests check that sessions can be listed and kicked, with the effect confirmed by web API
 * heartbeats. They check that shutdown ends the process, leaves no database lock file and keeps
 * stored data for a restart on a new port. They also check that start_status waits while a launch
 * is still under way.
 */
package com.jaltatia.hipap.server.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.hipap.server.TestDevices;
import com.jaltatia.hipap.server.TestServer;
import com.jaltatia.hipap.server.backend.mina.MinaServer;
import com.jaltatia.hipap.server.db.model.ServerStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * The console: the MINA server of the headless server and its command-line client, each command
 * as a user runs it.
 */
public class ConsoleTest {

    /** Runs the console client in dir; its output, after it has ended by itself. */
    static String client(Path dir, String... args) throws Exception {
        // Four fixed entries (java, -cp, classpath, main class) come before the caller's
        // arguments, hence the size of 4 plus their count.
        String[] cmd = new String[4 + args.length];
        cmd[0] = "java";
        cmd[1] = "-cp";
        cmd[2] = TestServer.CLASSPATH;
        cmd[3] = "com.jaltatia.hipap.server.backend.mina.MinaClient";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Output and errors share one stream, which is read only after the process has ended; a
        // client still running after 40 seconds fails the test.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        assertTrue(p.waitFor(40, TimeUnit.SECONDS), "the client did not end");
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void listShowsTheSessionsAndKickEndsOne() throws Exception {
        try (TestServer server = TestServer.started(9321)) {
            assertTrue(client(server.dir, "list").contains("No active user"));
            String first = server.credential("admin", "admin");
            String second = server.credential("admin", "admin");
            String list = client(server.dir, "list");
            // The list line starts with the first six characters of the credential; the next
            // column is 1 for the first login, followed by user, role and the client's address.
            assertTrue(list.contains(first.substring(0, 6) + "\t1\tadmin\tADMIN\t127.0.0.1:"), list);
            assertTrue(list.contains(second.substring(0, 6)), list);

            // kick takes the same six-character prefix. Afterwards only the kicked credential gets
            // HTTP 401, while the other still gets OK.
            assertTrue(client(server.dir, "kick", first.substring(0, 6)).contains("Session terminated"));
            assertEquals(401, server.call("/misc/", first, "HEART_BEAT", null).getInt("HTTP"));
            assertEquals("OK", server.call("/misc/", second, "HEART_BEAT", null).getString("RESPONSE"));
            assertTrue(client(server.dir, "start_status").contains("launched successfully"));
        }
    }

    @Test
    void shutdownStopsTheServerCleanlyAndPortMovesTheNextStart() throws Exception {
        try (TestServer server = TestServer.started(9321)) {
            String c = server.credential("admin", "admin");
            // A location is stored before shutdown so that the restart further down can show it
            // was kept.
            server.call("/misc/", c, "EDIT_SERVER_LOCATION", JSONObject.fromObject("{longitude:'12.5',latitude:'-3'}"));

            assertTrue(client(server.dir, "shutdown").contains("shut down gracefully"));
            assertTrue(server.process().waitFor(20, TimeUnit.SECONDS));
            // No lock file under db/ after the process has ended shows the database was closed
            // during shutdown.
            assertFalse(new File(server.dir.toFile(), "db/hipap.db.lck").exists());
            assertTrue(client(server.dir, "list").contains("Failed to fetch server status"));

            // Both a port as low as 80 and one past 65535 are refused; 9400 is then accepted for
            // the next start.
            assertTrue(client(server.dir, "port", "80").contains("Invaid port"));
            assertTrue(client(server.dir, "port", "65536").contains("Invaid port"));
            client(server.dir, "port", "9400");
            // The field is changed by hand so that start() probes 9400 instead of 9321.
            server.port = 9400;
            server.start();
            JSONObject place = server.call("/misc/", server.credential("admin", "admin"), "GET_SERVER_LOCATION", null)
                    .getJSONObject("DATA");
            assertEquals(12.5, place.getDouble("longitude"));
        }
    }

    /** A console server whose launch takes 8 s: longer than the old idle time of its sessions. */
    public static class SlowStart {
        /**
         * Opens the console port, leaves the status alone for 8 seconds, then sets RUNNING and
         * exits 5 seconds later. A start_status asked during the first 8 seconds must therefore
         * wait to see the launch succeed.
         */
        public static void main(String[] args) throws Exception {
            MinaServer.bootstrap();
            Thread.sleep(8000);
            PharosControlHeadless.serverStatus = ServerStatus.RUNNING;
            Thread.sleep(5000);
            System.exit(0);
        }
    }

    @Test
    void startStatusWaitsForALaunchStillUnderWay() throws Exception {
        // Only the temporary folder of TestDevices is used; no device is started.
        Path dir = new TestDevices().dir;
        Process slow = new ProcessBuilder("java", "-cp", TestDevices.STUB_CLASSPATH + ":" + TestServer.ROOT.resolve("target/test-classes"),
                SlowStart.class.getName()).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("slow.log").toFile()).start();
        try {
            // An open console port shows that bootstrap has run while the status is not yet
            // RUNNING.
            TestServer.waitForPort(MinaServer.serverPort, 20);
            assertTrue(client(dir, "start_status").contains("launched successfully"));
        } finally {
            // The slow process is ended even if the assertion fails, so it cannot keep the console
            // port for later tests.
            slow.destroy();
            slow.waitFor();
        }
    }
}
