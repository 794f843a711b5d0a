package realworld.mod;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

import realworld.data.MapRaster;

/** LRU cache of decoded OSM raster tiles as mc textures, fetched off-thread. */
public final class TileCache {
    public static final String URL = "https://tile.openstreetmap.org/%d/%d/%d.png";

    /**
     * Above this count, the least recently used textures are released.
     */
    private static final int MAX_TEXTURES = 300;
    /** Process-wide counter that keeps the texture ids of separate caches apart. */
    private static final AtomicInteger SERIAL =
            new AtomicInteger();
    /**
     * A per-instance prefix keeps two caches from registering the same texture id.
     */
    private final String prefix = "tile/c" + SERIAL.incrementAndGet() + "_";
    /**
     * Two fetch threads. Daemon threads, so they never keep the JVM running.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "realworldmc-tiles");
        t.setDaemon(true);
        return t;
    });
    /** LRU over registered textures; only touched on the render thread. */
    private final LinkedHashMap<String, Identifier> ready = new LinkedHashMap<>(64, 0.75f, true);
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    /** Last failure time per tile: failed tiles are retried after a minute. */
    private final Map<String, Long> failed = new ConcurrentHashMap<>();
    private volatile boolean closed = false;
    private volatile String lastError = null;

    /** The texture for z/x/y, or null while it is still downloading. */
    public Identifier get(int z, int x, int y) {
        // Tiles per axis at zoom z. For example, z=3 gives 8.
        int n = 1 << z;
        // Latitude does not wrap: rows outside 0..n-1 have no tile.
        if (y < 0 || y >= n) return null;
        x = Math.floorMod(x, n); // standard slippy-map wrap at the antimeridian
        String key = z + "/" + x + "/" + y;
        Identifier id = ready.get(key);
        Long f = failed.get(key);
        // Within a minute of a failure, return whatever is registered (usually null) without
        // fetching again.
        if (f != null && System.currentTimeMillis() - f < 60_000) return id;
        // add() returns false when a fetch for this tile is already queued, so each tile is
        // requested once.
        if (id == null && pending.add(key)) {
            failed.remove(key);
            final int fx = x;
            pool.submit(() -> {
                try {
                    // Skips fetches still queued when close() ran.
                    if (closed) return;
                    byte[] png = MapRaster.png(z, fx, y);
                    // Texture registration and the LRU map are handled on the client thread.
                    Minecraft.getInstance().execute(() -> {
                        pending.remove(key);
                        if (closed) return;
                        try {
                            NativeImage img;
                            // The bytes are copied into native memory for NativeImage.read. The
                            // buffer is freed whether decoding succeeds or not.
                            ByteBuffer buf = MemoryUtil.memAlloc(png.length);
                            try {
                                buf.put(png).rewind();
                                img = NativeImage.read(buf);
                            } finally {
                                MemoryUtil.memFree(buf);
                            }
                            Identifier tid = Identifier.fromNamespaceAndPath("realworldmc",
                                    prefix + key.replace('/', '_'));
                            Minecraft.getInstance().getTextureManager().register(tid,
                                    new DynamicTexture(() -> "realworldmc tile " + key, img));
                            ready.put(key, tid);
                            evict();
                        } catch (Exception ex) {
                            failed.put(key, System.currentTimeMillis()); // corrupt PNG
                        }
                    });
                } catch (Exception e) {
                    // Clears pending so the tile can be fetched again once the back-off expires.
                    pending.remove(key);
                    failed.put(key, System.currentTimeMillis()); // offline or DNS: back off, don't hammer
                    lastError = e.getMessage();
                }
            });
        }
        return id;
    }

    /** The most recent fetch failure message. */
    public String lastError() { return lastError; }

    public boolean isClosed() { return closed; }

    private void evict() {
        var it = ready.entrySet().iterator();
        // Iteration starts at the least recently used entry.
        while (ready.size() > MAX_TEXTURES && it.hasNext()) {
            Identifier id = it.next().getValue();
            it.remove();
            Minecraft.getInstance().getTextureManager().release(id);
        }
    }

    /** Call on the render thread. */
    public void close() {
        // Set before shutdown so that callbacks already queued on the client thread return without
        // registering.
        closed = true; // pending callbacks must not register a new texture
        pool.shutdownNow();
        for (Identifier id : ready.values()) Minecraft.getInstance().getTextureManager().release(id);
        ready.clear();
    }
}
