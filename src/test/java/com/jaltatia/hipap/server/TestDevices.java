package com.jaltatia.hipap.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in devices (stubs/java, DeviceStandIn), each started in its own network namespace of
 * stubs/netns.sh from a copy of stubs/device/deviceN.properties.
 */
public class TestDevices implements AutoCloseable {
    public static final String STUB_CLASSPATH = TestServer.ROOT.resolve("target/classes") + ":"
            + TestServer.ROOT.resolve("target/test-classes") + ":" + TestServer.ROOT.resolve("target/stub-lib") + "/*";

    private final List<Process> processes = new ArrayList<Process>();
    public final Path dir;

    public TestDevices() throws IOException {
        dir = Files.createTempDirectory("hipap-devices");
    }

    /** The address of device n in its namespace. */
    public static String address(int n) {
        return "10.99.0." + (10 + n);
    }

    /** The settings file of device n, a copy the test may change before start(n). */
    public Path settings(int n) throws IOException {
        Path file = dir.resolve("device" + n + ".properties");
        if (!Files.exists(file)) {
            Files.copy(TestServer.ROOT.resolve("stubs/device/device" + n + ".properties"), file);
        }
        return file;
    }

    /** Starts device n and waits until it takes SSH connections or, without SSH, a moment. */
    public Process start(int n) throws Exception {
        Process p = new ProcessBuilder(TestServer.ROOT.resolve("stubs/netns.sh").toString(), "dev", String.valueOf(n),
                "java", "-cp", STUB_CLASSPATH, "com.jaltatia.hipap.stubs.DeviceStandIn", settings(n).toString())
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("device" + n + ".log").toFile())
                .start();
        processes.add(p);
        Thread.sleep(1500);
        return p;
    }

    @Override
    public void close() throws Exception {
        for (Process p : processes) {
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        }
    }
}
