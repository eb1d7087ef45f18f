/*
 * Starts the example launcher jar in a new JVM, as a server or a client, inside a fresh temporary
 * game directory, and drives it. Map calls go over HTTP to the chosen web port through one shared
 * HttpClient, and commands are written to the process's standard input as console lines. The
 * server and client factories return only after the web port answers an HTTP request. close asks
 * the host to stop and kills it after 5 s.
 */
package top.telrivik.mtrmsm;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Runs the example server or client of stubs/ with the mod, in a process and game directory of its
 * own, as README.md does; its web port is written to config/mtr_webserver_port.txt first.
 */
final class ExampleHost implements AutoCloseable {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    final Path gameDirectory;
    /**
     * Picked here, not by the host; the host learns it only from the port file, when one is
     * written.
     */
    final int webPort;
    private final Process process;
    private final Writer console;

    /**
     * args[0] is the mode, which the launcher takes before the mod jar; the remaining args follow
     * the jar.
     */
    private ExampleHost(boolean writePortFile, String... args) throws Exception {
        gameDirectory = Files.createTempDirectory("mtrmsm-host");
        webPort = freePort();
        if (writePortFile) {
            Files.createDirectories(gameDirectory.resolve("config"));
            Files.writeString(gameDirectory.resolve("config/mtr_webserver_port.txt"), webPort + "\n");
        }
        // For a client this runs: java -jar <launcher> client <mod jar> localhost:<game port>
        // <player name>.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("example.launcher"), args[0], System.getProperty("example.mod")));
        command.addAll(List.of(args).subList(1, args.length));
        // Output and errors go to host.log in the game directory rather than to a pipe, so the
        // host never waits on an unread pipe.
        process = new ProcessBuilder(command).directory(gameDirectory.toFile()).redirectErrorStream(true)
                .redirectOutput(gameDirectory.resolve("host.log").toFile()).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    static ExampleHost server(int gamePort) throws Exception {
        ExampleHost host = new ExampleHost(true, "server", System.getProperty("example.world"), String.valueOf(gamePort));
        host.awaitWebServer();
        return host;
    }

    /** A server started without a port file; its web server is not waited for. */
    static ExampleHost serverWithoutPortFile(int gamePort) throws Exception {
        return new ExampleHost(false, "server", System.getProperty("example.world"), String.valueOf(gamePort));
    }

    static ExampleHost client(int serverGamePort, String playerName) throws Exception {
        ExampleHost host = new ExampleHost(true, "client", "localhost:" + serverGamePort, playerName);
        host.awaitWebServer();
        return host;
    }

    static int freePort() throws IOException {
        // Port 0 makes the system choose a free port, which is read back before the socket is
        // closed.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void awaitWebServer() throws Exception {
        // Any HTTP answer, even an error status, counts as up; only an IOException, such as a
        // refused connection, means not yet.
        await("host never answered on its web port", () -> {
            try {
                get("/mtr/api/map/directions");
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    void console(String line) throws IOException {
        // Flushed at once so each command reaches the host without waiting for more text.
        console.write(line + "\n");
        console.flush();
    }

    HttpResponse<byte[]> request(String method, String path, String body, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + webPort + path))
                .timeout(Duration.ofSeconds(30))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    HttpResponse<byte[]> get(String path, String... headers) throws IOException, InterruptedException {
        return request("GET", path, null, headers);
    }

    /** The JSON envelope of a map API call; a body makes it a POST. */
    JsonObject api(String endpointAndQuery, String body) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = request(body == null ? "GET" : "POST", "/mtr/api/map/" + endpointAndQuery, body);
        // Parsed whatever the status code, so error envelopes come back as well.
        return JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Polls the condition every 200 ms for up to 30 s. */
    static void await(String failure, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        // Any exception from holds, such as an IOException from an HTTP call, ends the wait at
        // once instead of retrying.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(failure);
            }
            Thread.sleep(200);
        }
    }

    /** Polls the API call until its envelope passes the check, for up to 30 s, and returns that envelope. */
    JsonObject awaitApi(String endpointAndQuery, String body, Predicate<JsonObject> check) throws Exception {
        // A one-element array lets the lambda keep the latest envelope, since a captured local
        // cannot be reassigned.
        JsonObject[] last = new JsonObject[1];
        try {
            await(endpointAndQuery, () -> check.test(last[0] = api(endpointAndQuery, body)));
        } catch (AssertionError e) {
            // The bare timeout is replaced by one that shows the last envelope, or null if no call
            // returned.
            throw new AssertionError("no answer of " + endpointAndQuery + " passed; the last was " + last[0]);
        }
        return last[0];
    }

    @Override
    public void close() throws Exception {
        try {
            // An IOException here, as when the process has already ended, is ignored so the wait
            // below still runs.
            console("stop");
        } catch (IOException ignored) {
        }
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }

    /**
     * Like a boolean supplier that may throw, so checks can make HTTP calls and read files.
     */
    @FunctionalInterface
    interface Condition {
        boolean holds() throws Exception;
    }
}
