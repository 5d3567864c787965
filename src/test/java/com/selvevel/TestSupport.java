/*
 * Shared setup for the UI tests. It starts the JavaFX toolkit once and launches the monitoring
 * stub once per test JVM. It also runs code on the FX thread and waits for it.
 */
package com.selvevel;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

/** Starts the JavaFX toolkit and the monitoring stub of stubs/ once for all tests. */
class TestSupport {
    private static String stubHost;

    /**
     * Platform.startup throws IllegalStateException when the toolkit is already running. Implicit
     * exit is off, so closing a test's last window leaves the toolkit running for later tests.
     */
    static synchronized void startToolkit() {
        try {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
    }

    static synchronized String stubHost() throws IOException, InterruptedException {
        if (stubHost == null) {
            int port;
            try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
            Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/MonitoringStub.java", String.valueOf(port), "user", "secret")
                    .redirectErrorStream(true).redirectOutput(new File("target/monitoring-stub.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            // Waits until the stub accepts a connection, trying up to 151 times, 200 ms apart. It
            // rethrows sooner if the stub process has exited.
            for (int attempt = 0; ; attempt++) {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    break;
                } catch (IOException notYet) {
                    if (attempt == 150 || !stub.isAlive()) {
                        throw notYet;
                    }
                    Thread.sleep(200);
                }
            }
            stubHost = "http://localhost:" + port;
        }
        return stubHost;
    }

    /**
     * Blocks until the action has run on the FX thread; an exception from it reaches the caller
     * wrapped in an ExecutionException.
     */
    static void onFx(Runnable action) throws Exception {
        FutureTask<Void> task = new FutureTask<>(action, null);
        Platform.runLater(task);
        task.get();
    }
}
