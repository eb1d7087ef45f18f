/*
 * Shared helpers for the HTTP API handlers. runOnGameThread hands a task to Webserver.callback and
 * blocks the caller for up to 15 seconds, turning failures into fallback values the caller
 * chooses. Dimension parameters are resolved against the live world list, or checked by the
 * validate methods against remote names from RemoteDataBridge or against names last seen locally,
 * which resolveLevel and dimensionNames store in lastLocalDimensions. The remaining helpers read
 * query and JSON values and fall back to defaults instead of raising errors. ApiException pairs an
 * HTTP status with its message.
 */
package top.telrivik.mtrmsm.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mtr.servlet.Webserver;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import top.telrivik.mtrmsm.http.HttpResponseStatus;
import top.telrivik.mtrmsm.http.HttpUtil;
import top.telrivik.mtrmsm.sync.RemoteDataBridge;

public final class ApiSupport {
    private static final long CALLBACK_TIMEOUT_SECONDS = 15L;
    /**
     * Upper bound on the distinct ids readHexIds returns; once the set holds this many, no further
     * entries are scanned.
     */
    private static final int MAX_HEX_IDS = 512;
    /**
     * Names from the last local world list, in list order; null until resolveLevel or
     * dimensionNames has read the worlds.
     */
    private static volatile List<String> lastLocalDimensions;

    private ApiSupport() {
    }

    /**
     * Both failure values are null, so a null result can mean the task threw, submission failed,
     * the 15 second wait ran out, or the callable itself returned null.
     */
    public static <T> T callOnGameThreadRaw(final Callable<T> callable, Runnable gameThreadFinally) {
        return runOnGameThread(callable, null, null, gameThreadFinally);
    }

    private static <T> T runOnGameThread(final Callable<T> callable, final T submitFailure, final T timeoutFailure, final Runnable gameThreadFinally) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            // gameThreadFinally runs on the thread that executes this task, after the callable
            // returns or throws, and must not be null because it is always invoked.
            Webserver.callback.accept(() -> {
                try {
                    future.complete(callable.call());
                } catch (Throwable t) {
                    t.printStackTrace();
                    future.complete(submitFailure);
                } finally {
                    gameThreadFinally.run();
                }
            });
        } catch (Throwable t) {
            // Submission failed, so the task will never run; the finally hook runs here instead,
            // keeping it to one run per call.
            gameThreadFinally.run();
            return submitFailure;
        }

        try {
            return future.get(CALLBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // The task can still run after the timeout; its result is then dropped, but
            // gameThreadFinally still runs when it finishes.
            return timeoutFailure;
        } catch (Exception e) {
            return submitFailure;
        }
    }

    public static void sendEnvelope(final HttpExchange exchange, final JsonObject envelope, final String cacheControl) throws IOException {
        // A missing code means 200, and the numeric code is mapped back to a status through
        // fromCode.
        int code = envelope.has("code") ? envelope.get("code").getAsInt() : HttpResponseStatus.OK.code;
        // null selects the sendJson overload that takes no cacheControl argument.
        if (cacheControl == null) {
            HttpUtil.sendJson(exchange, HttpResponseStatus.fromCode(code), envelope);
        } else {
            HttpUtil.sendJson(exchange, HttpResponseStatus.fromCode(code), envelope, cacheControl);
        }
    }

    public static Level resolveLevel(final String dimension) {
        List<Level> worlds = Webserver.getWorlds.get();
        if (worlds == null || worlds.isEmpty()) {
            throw new ApiException(HttpResponseStatus.SERVICE_UNAVAILABLE, "No dimension available");
        }
        // Recorded on every call, so validateDimension can later check names without reading the
        // worlds again.
        rememberWorlds(worlds);

        if (dimension == null || dimension.trim().isEmpty()) {
            return worlds.get(0);
        }

        // The dimension may be given as an index or as a full or path-only identifier
        String value = dimension.trim();
        try {
            // Example with three worlds: "1" returns the second world, while "3" and "-1" parse
            // but fail the range check. The ApiException is not a NumberFormatException, so it
            // escapes the catch below.
            int index = Integer.parseInt(value);
            if (index < 0 || index >= worlds.size()) {
                throw new ApiException(HttpResponseStatus.BAD_REQUEST, "Invalid dimension: " + value);
            }
            return worlds.get(index);
        } catch (NumberFormatException ignored) {
            // Non-numeric input is compared case-insensitively with each world's location string
            // and its m_135815_ value, and the first match wins.
            for (Level world : worlds) {
                ResourceLocation location = world.m_46472_().m_135782_();
                if (value.equalsIgnoreCase(location.toString()) || value.equalsIgnoreCase(location.m_135815_())) {
                    return world;
                }
            }
        }

        throw new ApiException(HttpResponseStatus.BAD_REQUEST, "Invalid dimension: " + value);
    }

    public static void validateDimension(final String dimension) {
        // Remote names take priority. Without them, the name is checked only when no remote
        // handler exists and a local list was already remembered; otherwise any value passes.
        List<String> remote = RemoteDataBridge.dimensionNames();
        if (remote != null) {
            validateDimension(dimension, remote);
            return;
        }
        if (!RemoteDataBridge.hasHandler() && lastLocalDimensions != null) {
            validateDimension(dimension, lastLocalDimensions);
        }
    }

    static void validateDimension(final String dimension, final List<String> names) {
        // An empty list fails with 503 even for a blank dimension, which would otherwise pass
        // unchecked.
        if (names.isEmpty()) {
            throw new ApiException(HttpResponseStatus.SERVICE_UNAVAILABLE, "No dimension available");
        }
        if (dimension == null || dimension.trim().isEmpty()) {
            return;
        }

        String value = dimension.trim();
        try {
            // Same index rule as resolveLevel, so indexes follow the order rememberWorlds stored.
            int index = Integer.parseInt(value);
            if (index < 0 || index >= names.size()) {
                throw new ApiException(HttpResponseStatus.BAD_REQUEST, "Invalid dimension: " + value);
            }
            return;
        } catch (NumberFormatException ignored) {
            for (String name : names) {
                // The path is everything after the first colon: for the name "a:b", both "a:b" and
                // "B" match.
                int separator = name.indexOf(':');
                String path = separator < 0 ? name : name.substring(separator + 1);
                if (value.equalsIgnoreCase(name) || value.equalsIgnoreCase(path)) {
                    return;
                }
            }
        }

        throw new ApiException(HttpResponseStatus.BAD_REQUEST, "Invalid dimension: " + value);
    }

    public static List<String> dimensionNames() {
        List<String> remote = RemoteDataBridge.dimensionNames();
        if (remote != null) {
            return remote;
        }
        List<Level> worlds = Webserver.getWorlds.get();
        // A null world list gives an empty list and is not remembered. An empty world list is
        // remembered, and validateDimension then answers 503.
        return worlds == null ? new ArrayList<>() : rememberWorlds(worlds);
    }

    private static List<String> rememberWorlds(final List<Level> worlds) {
        final List<String> names = new ArrayList<>(worlds.size());
        for (Level world : worlds) {
            names.add(world.m_46472_().m_135782_().toString());
        }
        lastLocalDimensions = names;
        // Callers get a copy, so changing the returned list does not alter lastLocalDimensions.
        return new ArrayList<>(names);
    }

    public static int getInt(final Map<String, String> query, final String key, final int defaultValue) {
        // Missing, empty or non-integer text falls back to defaultValue, including values beyond
        // the int range such as "2147483648".
        String value = query.get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getInt(final JsonObject body, final String key, final int defaultValue) {
        if (body == null || !body.has(key)) {
            return defaultValue;
        }
        // Any RuntimeException from getAsInt, for example on an object value, yields defaultValue.
        try {
            return body.get(key).getAsInt();
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static List<Long> readHexIds(final JsonObject body, final String key) {
        if (body == null || !body.has(key) || !body.get(key).isJsonArray()) {
            return new ArrayList<>();
        }
        // LinkedHashSet drops duplicates and keeps first-seen order. For example, ["0x1A", "1a",
        // "zz"] gives [26]: "1a" repeats 26 and "zz" parses to 0, which is skipped.
        Set<Long> ids = new LinkedHashSet<>();
        JsonArray array = body.getAsJsonArray(key);
        for (int i = 0; i < array.size() && ids.size() < MAX_HEX_IDS; i++) {
            // Non-primitive elements become empty text, which parses to 0 and is dropped.
            String value = array.get(i).isJsonPrimitive() ? array.get(i).getAsString() : "";
            long id = parseHexId(value);
            if (id != 0L) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }

    public static long parseHexId(final String value) {
        if (value == null) {
            return 0L;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return 0L;
        }
        if (text.startsWith("0x") || text.startsWith("0X")) {
            // Only one prefix is removed; the rest must be plain hex digits.
            text = text.substring(2);
        }
        try {
            // Unsigned parsing accepts up to 16 hex digits, so "ffffffffffffffff" returns -1L.
            // Longer or non-hex text returns 0, the same value used for no id.
            return Long.parseUnsignedLong(text, 16);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static boolean isGet(final String method) {
        // HEAD is accepted wherever GET is.
        return "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
    }

    public static boolean isGetOrPost(final String method) {
        return isGet(method) || "POST".equalsIgnoreCase(method);
    }

    /**
     * Unchecked, so callers of resolveLevel and the validate methods need not declare it; status
     * and info keep the values given at construction.
     */
    public static final class ApiException extends RuntimeException {
        public final HttpResponseStatus status;
        public final String info;

        public ApiException(final HttpResponseStatus status, final String info) {
            super(info);
            this.status = status;
            this.info = info;
        }
    }
}
