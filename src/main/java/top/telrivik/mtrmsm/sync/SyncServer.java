/*
 * Serves map API requests that arrive as packets and streams the replies back to the sending
 * player. handle applies a per-player token bucket, then either answers at once or hands the
 * request to the WAITER pool, which waits for a GameThreadGate ticket and queues respond on the
 * server thread. respond prepares the response there, while rendering and packet sending run on
 * the SENDER pool through submit. Replies are framed by SyncPayload and split by sendChunks into
 * CHUNK_SIZE pieces tagged with the request id; overload and most errors are answered with an
 * error envelope.
 */
package top.telrivik.mtrmsm.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import mtr.Registry;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import top.telrivik.mtrmsm.api.ApiSupport;
import top.telrivik.mtrmsm.api.GameThreadGate;
import top.telrivik.mtrmsm.api.MapApi;
import top.telrivik.mtrmsm.api.PreparedResponse;
import top.telrivik.mtrmsm.http.HttpResponseStatus;
import top.telrivik.mtrmsm.http.HttpUtil;

public final class SyncServer {
	public static final String DIMENSIONS_ENDPOINT = "dimensions";
	private static final int MAX_TEXT_LENGTH = Short.MAX_VALUE;
	public static final int CHUNK_SIZE = 16 * 1024;
	public static final int MAX_RESPONSE_BYTES = 25 * 1024 * 1024;

	/**
	 * Each player may burst 24 requests, then gains one every 100 ms, about 10 per second; e.g. 24
	 * requests at once all pass, a 25th at the same moment is refused, and one more passes 100 ms
	 * later.
	 */
	private static final int RATE_LIMIT_BURST = 24;
	private static final long RATE_LIMIT_REFILL_MILLIS = 100;
	/**
	 * Buckets are pruned only while there are more than 128, and then only those unused for over
	 * five minutes are removed.
	 */
	private static final long RATE_LIMIT_IDLE_MILLIS = 5 * 60 * 1000L;
	private static final int RATE_LIMIT_PRUNE_THRESHOLD = 128;
	private static final Map<UUID, RateBucket> BUCKETS = new ConcurrentHashMap<>();
	private static final AtomicInteger SENDER_INDEX = new AtomicInteger();
	/**
	 * Two sender threads with room for 32 queued tasks; AbortPolicy makes overflow throw
	 * RejectedExecutionException, which submit catches. Daemon threads do not keep the JVM alive.
	 */
	private static final ExecutorService SENDER = new ThreadPoolExecutor(2, 2,
			0L,
			TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<>(32),
			runnable -> {
				final Thread thread = new Thread(runnable, "mtrmsm-sync-send-" + SENDER_INDEX.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			},
			new ThreadPoolExecutor.AbortPolicy()
	);
	private static final AtomicInteger WAITER_INDEX = new AtomicInteger();
	/**
	 * Two threads that wait for game-thread tickets, with a 64-task queue; when the queue is full,
	 * handle replies with an error instead.
	 */
	private static final ExecutorService WAITER = new ThreadPoolExecutor(2, 2,
			0L,
			TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<>(64),
			runnable -> {
				final Thread thread = new Thread(runnable, "mtrmsm-sync-wait-" + WAITER_INDEX.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			},
			new ThreadPoolExecutor.AbortPolicy()
	);

	private SyncServer() {
	}

	public static void handle(MinecraftServer server, ServerPlayer player, FriendlyByteBuf packet) {
		final long requestId = packet.readLong();
		final String endpoint = packet.m_130136_(MAX_TEXT_LENGTH);
		final String queryJson = packet.m_130136_(MAX_TEXT_LENGTH);
		final String bodyJson = packet.m_130136_(MAX_TEXT_LENGTH);

		if (!acquire(player.m_20148_())) {
			submit(player, requestId, errorBytes("Too many requests"));
			return;
		}
		// When this server check holds, the request is answered inline without a GameThreadGate
		// ticket; otherwise it is queued to WAITER so the gate is acquired off this thread.
		if (server.m_18695_()) {
			respond(player, requestId, endpoint, queryJson, bodyJson);
			return;
		}

		try {
			WAITER.execute(() -> dispatch(server, player, requestId, endpoint, queryJson, bodyJson));
		} catch (RejectedExecutionException e) {
			submit(player, requestId, errorBytes("Too many requests"));
		}
	}

	// Obtains a game-thread ticket off the network thread and queues the request on the
	// server thread; the client is told right away when no ticket is available.
	private static void dispatch(MinecraftServer server, ServerPlayer player, long requestId,
								 String endpoint, String queryJson, String bodyJson) {
		final GameThreadGate.Ticket ticket = GameThreadGate.acquire();
		if (ticket == null) {
			submit(player, requestId, errorBytes("Game thread busy"));
			return;
		}

		try {
			// The ticket is released in the task's finally block once respond ends, or in the
			// catch below if scheduling throws, so neither outcome leaves it held.
			server.execute(() -> {
				try {
					respond(player, requestId, endpoint, queryJson, bodyJson);
				} finally {
					ticket.release();
				}
			});
		} catch (Throwable t) {
			ticket.release();
			t.printStackTrace();
		}
	}

	private static byte[] errorBytes(String message) {
		return HttpUtil.envelope(HttpResponseStatus.SERVICE_UNAVAILABLE, message, null).toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Pruning runs before the lookup, so a returning player whose bucket was removed starts again
	 * with a full bucket of 24.
	 */
	private static boolean acquire(UUID uuid) {
		final long now = System.currentTimeMillis();
		if (BUCKETS.size() > RATE_LIMIT_PRUNE_THRESHOLD) {
			BUCKETS.entrySet().removeIf(entry -> entry.getValue().idleSince(now, RATE_LIMIT_IDLE_MILLIS));
		}
		return BUCKETS.computeIfAbsent(uuid, id -> new RateBucket(now, RATE_LIMIT_BURST, RATE_LIMIT_REFILL_MILLIS)).tryAcquire(now);
	}

	private static void respond(ServerPlayer player, long requestId, String endpoint, String queryJson, String bodyJson) {
		if (DIMENSIONS_ENDPOINT.equals(endpoint)) {
			final byte[] envelope;
			try {
				envelope = buildDimensionsEnvelope();
			} catch (Throwable t) {
				t.printStackTrace();
				submit(player, requestId, HttpUtil.envelopeBytes(HttpResponseStatus.INTERNAL_SERVER_ERROR, endpoint, null));
				return;
			}
			submit(player, requestId, envelope);
			return;
		}

		// A preparation failure becomes null, so render sends a 500 envelope instead of an
		// exception escaping respond.
		PreparedResponse prepared;
		try {
			prepared = MapApi.prepareSync(endpoint, parseQuery(queryJson), parseBody(bodyJson));
		} catch (Throwable t) {
			t.printStackTrace();
			prepared = null;
		}
		final PreparedResponse response = prepared;
		// Rendering is deferred into a supplier so it runs on a SENDER thread rather than on the
		// thread that prepared the response.
		submit(player, requestId, () -> render(response, endpoint));
	}

	private static void submit(ServerPlayer player, long requestId, byte[] envelope) {
		submit(player, requestId, () -> SyncPayload.encode(envelope));
	}

	/**
	 * If SENDER rejects the task, the supplier is never called and a small error payload is sent
	 * on the calling thread instead.
	 */
	private static void submit(ServerPlayer player, long requestId, Supplier<byte[]> framedPayload) {
		try {
			SENDER.execute(() -> sendChunks(player, requestId, framedPayload.get()));
		} catch (RejectedExecutionException e) {
			sendChunks(player, requestId, SyncPayload.encode(errorBytes("Too many pending requests")));
		}
	}

	/**
	 * On success MapApi's result, given MAX_RESPONSE_BYTES, is sent as the whole payload; only the
	 * error paths go through SyncPayload.encode here.
	 */
	private static byte[] render(PreparedResponse prepared, String endpoint) {
		if (prepared == null) {
			return SyncPayload.encode(HttpUtil.envelopeBytes(HttpResponseStatus.INTERNAL_SERVER_ERROR, endpoint, null));
		}
		try {
			return MapApi.renderSyncPayload(prepared, MAX_RESPONSE_BYTES);
		} catch (Throwable t) {
			t.printStackTrace();
			return SyncPayload.encode(HttpUtil.envelopeBytes(HttpResponseStatus.INTERNAL_SERVER_ERROR, endpoint, null));
		}
	}

	private static byte[] buildDimensionsEnvelope() {
		final JsonArray names = new JsonArray();
		for (final String name : ApiSupport.dimensionNames()) {
			names.add(name);
		}
		final JsonObject data = new JsonObject();
		data.add("dimensions", names);

		return HttpUtil.envelopeBytes(HttpResponseStatus.OK, DIMENSIONS_ENDPOINT, data.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Keeps only primitive values, as strings; e.g. {"a":1,"b":[2],"c":null} becomes {a=1}, and
	 * missing or invalid JSON gives an empty map.
	 */
	private static Map<String, String> parseQuery(String queryJson) {
		final Map<String, String> map = new HashMap<>();
		final JsonObject object = parseObject(queryJson);
		if (object != null) {
			for (final Map.Entry<String, JsonElement> entry : object.entrySet()) {
				if (entry.getValue().isJsonPrimitive()) {
					map.put(entry.getKey(), entry.getValue().getAsString());
				}
			}
		}
		return map;
	}

	private static JsonObject parseBody(String bodyJson) {
		final JsonObject object = parseObject(bodyJson);
		return object == null ? new JsonObject() : object;
	}

	/**
	 * Returns null for null, empty, unparsable or non-object JSON such as [1], so both callers
	 * fall back to empty defaults.
	 */
	private static JsonObject parseObject(String json) {
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			final JsonElement element = new JsonParser().parse(json);
			return element == null || !element.isJsonObject() ? null : element.getAsJsonObject();
		} catch (Exception e) {
			return null;
		}
	}

	private static void sendChunks(ServerPlayer player, long requestId, byte[] payload) {
		// Ceiling division with a minimum of one, so an empty payload still sends one empty chunk;
		// e.g. 40,000 bytes gives 3 chunks of 16,384, 16,384 and 7,232 bytes.
		final int total = Math.max(1, (payload.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
		for (int index = 0; index < total; index++) {
			final int start = index * CHUNK_SIZE;
			final int end = Math.min(payload.length, start + CHUNK_SIZE);
			try {
				final FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
				// Each chunk carries the request id, its index and the total count ahead of its
				// slice of bytes.
				out.writeLong(requestId);
				out.m_130130_(index);
				out.m_130130_(total);
				out.m_130087_(Arrays.copyOfRange(payload, start, end));
				Registry.sendToPlayer(player, SyncPacketIds.RESPONSE, out);
			} catch (Throwable t) {
				// A failed send ends the loop, so later chunks of this reply are not sent.
				t.printStackTrace();
				return;
			}
		}
	}
}
