/*
 * Holds one optional Handler that another part of the program installs with setHandler, and
 * forwards each static call to it. The bridge can be used before any handler is set: tryProxy and
 * dimensionNames then give null, isDegraded false, prepareLocalFallback true and
 * cacheDimensionToken an empty string.
 */
package top.telrivik.mtrmsm.sync;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public final class RemoteDataBridge {
	public interface Handler {
		JsonObject tryProxy(String endpoint, Map<String, String> query, JsonObject body);

		boolean isDegraded();

		List<String> dimensionNames();

		boolean prepareLocalFallback(String endpoint, Map<String, String> query);

		String cacheDimensionToken();
	}

	/**
	 * Volatile so a handler set on one thread is seen by others; each method copies it once into a
	 * local, so a concurrent setHandler, even with null, cannot change it between the null check
	 * and the call.
	 */
	private static volatile Handler handler;

	private RemoteDataBridge() {
	}

	public static void setHandler(Handler newHandler) {
		handler = newHandler;
	}

	public static JsonObject tryProxy(String endpoint, Map<String, String> query, JsonObject body) {
		final Handler current = handler;
		return current == null ? null : current.tryProxy(endpoint, query, body);
	}

	public static boolean isDegraded() {
		final Handler current = handler;
		return current != null && current.isDegraded();
	}

	public static List<String> dimensionNames() {
		final Handler current = handler;
		return current == null ? null : current.dimensionNames();
	}

	public static boolean hasHandler() {
		return handler != null;
	}

	public static boolean prepareLocalFallback(String endpoint, Map<String, String> query) {
		final Handler current = handler;
		return current == null || current.prepareLocalFallback(endpoint, query);
	}

	public static String cacheDimensionToken() {
		final Handler current = handler;
		return current == null ? "" : current.cacheDimensionToken();
	}
}
