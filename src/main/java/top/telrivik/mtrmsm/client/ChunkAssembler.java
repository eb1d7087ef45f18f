package top.telrivik.mtrmsm.client;

/**
 * Collects the chunks of one sync response, which may arrive in any order; a repeated index
 * replaces the earlier chunk.
 */
final class ChunkAssembler {
    private final byte[][] chunks;
    private final int maxBytes;
    private int received;
    private long bytes;

    ChunkAssembler(int total, int maxBytes) {
        this.chunks = new byte[total][];
        this.maxBytes = maxBytes;
    }

    int total() {
        return chunks.length;
    }

    void add(int index, byte[] chunk) {
        if (chunks[index] == null) {
            received++;
        } else {
            bytes -= chunks[index].length;
        }
        chunks[index] = chunk;
        bytes += chunk.length;
    }

    boolean isComplete() {
        return received == chunks.length;
    }

    /** The chunks joined in index order, or null when together they exceed maxBytes. */
    byte[] assemble() {
        if (bytes > maxBytes) {
            return null;
        }
        byte[] result = new byte[(int) bytes];
        int offset = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }
        return result;
    }
}
