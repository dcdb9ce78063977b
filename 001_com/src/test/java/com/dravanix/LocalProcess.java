package com.dravanix;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * A server the tests run as a process of its own: started once with its output in a log file, and
 * stopped, with its working folder and log deleted, when the test JVM exits.
 */
public final class LocalProcess {

    private LocalProcess() {
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the command and waits until it answers, failing early when it dies and after the
     * timeout.
     *
     * @param root the process's working folder, deleted at exit
     * @param answers whether the server answers yet; an exception counts as not yet
     */
    public static void start(String name, Path root, List<String> command, Duration timeout, Answering answers) throws IOException {
        Path log = root.resolveSibling(root.getFileName() + ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stop(process);
            FileUtils.deleteQuietly(root.toFile());
            FileUtils.deleteQuietly(log.toFile());
        }, name + "-stop"));
        Instant deadline = Instant.now().plus(timeout);
        while (Instant.now().isBefore(deadline)) {
            if (!process.isAlive()) {
                throw new IllegalStateException(name + " exited with " + process.exitValue() + ":\n" + tail(log));
            }
            try {
                if (answers.answers()) {
                    return;
                }
            } catch (IOException notYet) {
                // not listening yet
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stop(process);
                throw new IllegalStateException("Interrupted while waiting for " + name, e);
            }
        }
        stop(process);
        throw new IllegalStateException(name + " did not answer within " + timeout + ":\n" + tail(log));
    }

    /**
     * One try to reach the server.
     */
    @FunctionalInterface
    public interface Answering {
        boolean answers() throws IOException;
    }

    private static String tail(Path log) throws IOException {
        String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        return output.substring(Math.max(0, output.length() - 4000));
    }

    private static void stop(Process process) {
        process.destroy();
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }
}
