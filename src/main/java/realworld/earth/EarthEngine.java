package realworld.earth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import realworld.data.BdTopo;
import realworld.data.Elevation;
import realworld.data.IgnLandscape;
import realworld.data.Osm;
import realworld.data.Overture;
import realworld.data.VectorTiles;
import realworld.gen.Settings;
import realworld.gen.WorldGenerator;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.UserError;

/**
 * Generates world regions from real geographic data around an origin, and keeps the most recent
 * regions in a cache.
 */
public final class EarthEngine {
    public static final int TILE = 256;
    /**
     * Extra blocks generated around each tile.
     */
    public static final int MARGIN = 64;
    /**
     * Generated regions kept in memory.
     */
    private static final int MAX_REGIONS = 10;
    public final double originLat, originLon;
    public final double scale;
    public final Settings.Detail detail;
    public final Projection projection;
    private final Elevation elevation;
    private final Settings settings;
    private final String pinnedTemplate;
    private volatile String template;
    /**
     * Last notable problem, or null.
     */
    private volatile String lastProblem;
    private final ExecutorService pool =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "realworldmc-region");
                // Daemon threads so pending generations never keep the JVM alive. At most two
                // regions generate at once.
                t.setDaemon(true);
                return t;
            });
    // LRU of generated regions or in progress, keyed by tile coordinates.
    private final Map<Long, CompletableFuture<WorldGenerator.Region>> regions =
            new LinkedHashMap<>(32, 0.75f, true);

    public EarthEngine(double originLat, double originLon, double scale, Settings.Detail detail,
                       String tilesTemplate) {
        this(originLat, originLon, scale, detail, tilesTemplate, false);
    }

    public EarthEngine(double originLat, double originLon, double scale, Settings.Detail detail,
                       String tilesTemplate, boolean ortho) {
        this.originLat = originLat;
        this.originLon = originLon;
        this.scale = scale;
        this.detail = detail;
        projection = Projection.mercator(originLat, originLon, scale);
        elevation = new Elevation(scale >= 2 ? 15 : 14);
        settings = new Settings();
        settings.modBlocks = true;
        settings.scale = scale;
        settings.detail = detail;
        settings.ortho = ortho;
        // A null template is treated as no pin.
        pinnedTemplate = tilesTemplate == null ? "" : tilesTemplate;
    }

    public Elevation elevation() {
        return elevation;
    }

    // Options applied to the regions generated from now on.
    public void configure(boolean signs, boolean furniture, boolean interiors, boolean animals) {
        synchronized (settings) {
            settings.signs = signs;
            settings.furniture = furniture;
            settings.interiors = interiors;
            settings.animals = animals;
        }
    }

    // Live-data options (fields, snow).
    public void configureLive(boolean fields, boolean snow) {
        synchronized (settings) {
            settings.liveFields = fields;
            settings.liveSnow = snow;
        }
    }

    /**
     * Régions servies en repli (données manquantes).
     */
    private final Set<Long> degraded = Collections.synchronizedSet(new LinkedHashSet<>());

    private static long key(int tx, int tz) {
        // Packs tx into the high 32 bits and tz into the low 32. The mask stops a negative tz from
        // sign-extending and flipping tx's bits through the XOR. For example, tx=-1, tz=2 gives
        // 0xFFFFFFFF00000002, which degradedRegions() decodes back with k >> 32 and (int) k.
        return ((long) tx << 32) ^ (tz & 0xFFFFFFFFL);
    }

    /**
     * Régions actuellement servies en repli, en coordonnées de tuile.
     */
    public java.util.List<int[]> degradedRegions() {
        // Iterating a synchronized set requires holding its lock.
        synchronized (degraded) {
            java.util.List<int[]> out = new java.util.ArrayList<>();
            for (long k : degraded) out.add(new int[]{(int) (k >> 32), (int) k});
            return out;
        }
    }

    public void markDegraded(int tx, int tz) {
        degraded.add(key(tx, tz));
    }

    /**
     * Relance une région servie en repli, après avoir oublié les échecs d'altitude.
     */
    public CompletableFuture<WorldGenerator.Region> retry(int tx, int tz) {
        // Forgets elevation failures first, so the regeneration actually queries relief again
        // rather than reusing the failure.
        elevation.clearFailures();
        synchronized (regions) {
            // Removing the entry forces region() to start a new generation even if the old one
            // succeeded.
            regions.remove(key(tx, tz));
        }
        return region(tx, tz);
    }

    /**
     * Low-priority pool that warms the data caches of nearby regions.
     */
    private final ExecutorService prefetchPool = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "realworldmc-prefetch");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    private final Set<Long> prefetched = Collections.synchronizedSet(new HashSet<>());

    /**
     * Preloads the data of a region (vector tiles, Overture, relief, BD TOPO/IGN) without generating
     * its blocks.
     */
    public void prefetch(int tx, int tz) {
        long k = key(tx, tz);
        synchronized (regions) {
            // containsKey does not change the access order, so prefetching never refreshes a
            // cached region.
            if (regions.containsKey(k)) return; // region already generated or in progress
        }
        // Each tile is prefetched at most once per engine, unless the attempt threw.
        if (!prefetched.add(k)) return;        // deja planifiee
        prefetchPool.execute(() -> {
            try {
                // Same inclusive bounds and pad as generate(), so the requests hit the same cached
                // data.
                int x0 = tx * TILE - MARGIN, z0 = tz * TILE - MARGIN;
                int x1 = (tx + 1) * TILE - 1 + MARGIN, z1 = (tz + 1) * TILE - 1 + MARGIN;
                int pad = (int) Math.ceil(60 * scale);
                Projection r = projection.regionForBlocks(x0 - pad, z0 - pad, x1 + pad, z1 + pad);
                // Réseau seulement : mêmes requêtes que generate(), sans génération de blocs.
                java.util.List<Osm.Feature> pf = java.util.List.of();
                try {
                    pf = VectorTiles.fetch(template(), r.south, r.west, r.north, r.east, projection);
                } catch (UserError ignored) {
                }
                Overture.fetch(r.south, r.west, r.north, r.east, projection);
                // Samples elevation every 64 blocks. With the default margins that is 6 × 6 = 36
                // points, from -64 to 256 relative to the tile.
                for (int z = z0; z <= z1; z += 64)
                    for (int x = x0; x <= x1; x += 64)
                        elevation.at(projection.lat(z), projection.lon(x));
                if (BdTopo.covers(projection.lat((z0 + z1) / 2.0), projection.lon((x0 + x1) / 2.0))) {
                    Projection big = projection.regionForBlocks(x0 - 160, z0 - 160, x1 + 160, z1 + 160);
                    try {
                        BdTopo.fetch(big.south, big.west, big.north, big.east, projection);
                    } catch (UserError ignored) {
                    }
                    IgnLandscape.fetch(big.south, big.west, big.north, big.east, projection, !dense(pf, x0, z0, x1, z1));
                }
            } catch (RuntimeException ignored) {
                // Only a RuntimeException reaches here. The two fetches wrapped above swallow
                // UserError and carry on.
                prefetched.remove(k); // allow a later retry
            }
        });
    }

    /**
     * Dernier problème notable survenu, ou null.
     */
    public String lastProblem() {
        return lastProblem;
    }

    /**
     * Régions encore en cours de génération.
     */
    public int pendingRegions() {
        synchronized (regions) {
            int n = 0;
            // Iterating values() does not reorder the LRU.
            for (CompletableFuture<WorldGenerator.Region> f : regions.values()) if (!f.isDone()) n++;
            return n;
        }
    }

    public CompletableFuture<WorldGenerator.Region> regionAt(int x, int z) {
        // floorDiv keeps negative coordinates in the right tile, so x = -1 gives tile -1.
        return region(Math.floorDiv(x, TILE), Math.floorDiv(z, TILE));
    }

    /**
     * Dense area: more than 400 buildings whose first vertex lies in the box.
     */
    private static boolean dense(java.util.List<realworld.data.Osm.Feature> feats, int x0, int z0,
                                 int x1, int z1) {
        int n = 0;
        for (realworld.data.Osm.Feature f : feats) {
            // Only the first vertex of the first outer ring is tested. More than 400 such
            // buildings stop the count early.
            if (!f.has("building") || f.outers.isEmpty()) continue;
            double[] q = f.outers.get(0)[0];
            if (q[0] >= x0 && q[0] <= x1 && q[1] >= z0 && q[1] <= z1)
                if (++n > 400) return true;
        }
        return false;
    }

    /**
     * Outline and selected tags of a real building.
     */
    public record BuildingInfo(double[][] ring, Map<String, String> tags) {
    }

    /**
     * Tags kept in the building infos.
     */
    private static final String[] INFO_TAGS = {
            "name", "building", "bdtopo:usage", "bdtopo:annee", "bdtopo:etages",
            "bdtopo:logements", "building:material", "roof:material",
            "dpe:chauffage", "dpe:etiquette", "dpe:solaire", "dpe:n", "height"};
    // Building infos per tile, dropped together with the region.
    private final Map<Long, List<BuildingInfo>> infos = new ConcurrentHashMap<>();

    /**
     * Building under a point, or the nearest one within 8 * scale blocks, or null.
     */
    public BuildingInfo buildingAt(double x, double z) {
        // The point is floored before floorDiv, so x = -0.5 lands in tile -1, not tile 0.
        java.util.List<BuildingInfo> list = infos.get(key(Math.floorDiv((int) Math.floor(x), TILE),
                Math.floorDiv((int) Math.floor(z), TILE)));
        if (list == null) return null;
        BuildingInfo best = null;
        // Only edges closer than 8 * scale blocks can be chosen, for example within 16 blocks at
        // scale 2.
        double bd = 8.0 * scale;
        for (BuildingInfo b : list) {
            // A point inside an outline wins immediately, whatever closer edge another building
            // may have.
            if (Raster.inside(x, z, b.ring())) return b;
            double[][] r = b.ring();
            for (int i = 0; i + 1 < r.length; i++) {
                double dx = r[i + 1][0] - r[i][0], dz = r[i + 1][1] - r[i][1];
                double l2 = dx * dx + dz * dz;
                // Projection parameter clamped to [0, 1] gives the distance to the segment rather
                // than to its infinite line. A zero-length segment measures to its start point.
                double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - r[i][0]) * dx + (z - r[i][1]) * dz) / l2));
                double d = Math.hypot(x - r[i][0] - t * dx, z - r[i][1] - t * dz);
                if (d < bd) {
                    bd = d;
                    best = b;
                }
            }
        }
        return best;
    }

    /**
     * Nearest building known in memory carrying the given tag, measured to its first vertex.
     */
    public BuildingInfo nearestWith(String tag, double x, double z) {
        BuildingInfo best = null;
        double bd = Double.MAX_VALUE;
        for (List<BuildingInfo> list : infos.values()) for (BuildingInfo b : list) {
            if (!b.tags().containsKey(tag)) continue;
            double[] q = b.ring()[0];
            double d = Math.hypot(q[0] - x, q[1] - z);
            if (d < bd) {
                bd = d;
                best = b;
            }
        }
        return best;
    }

    /**
     * Keeps the building outlines touching a tile (8 blocks margin).
     */
    private void keepInfos(int tx, int tz, List<realworld.data.Osm.Feature> feats) {
        // x1 and z1 are exclusive here. For tile tx = 1 this keeps rings with a vertex in x ∈
        // [248, 520).
        int x0 = tx * TILE, z0 = tz * TILE, x1 = x0 + TILE, z1 = z0 + TILE;
        List<BuildingInfo> out = new ArrayList<>();
        for (realworld.data.Osm.Feature f : feats) {
            if (!f.has("building") || f.point != null || f.outers.isEmpty()) continue;
            double[][] r = f.outers.get(0);
            boolean in = false;
            // Every kept ring has at least one vertex inside the box, so nearestWith can read
            // ring()[0].
            for (double[] q : r)
                if (q[0] >= x0 - 8 && q[0] < x1 + 8 && q[1] >= z0 - 8 && q[1] < z1 + 8) {
                    in = true;
                    break;
                }
            if (in) {
                Map<String, String> t = new HashMap<>();
                for (String k : INFO_TAGS) if (f.tag(k) != null) t.put(k, f.tag(k));
                out.add(new BuildingInfo(r, t));
            }
        }
        infos.put(key(tx, tz), out);
    }

    /**
     * Generated (or in progress) region for a 256-blocks tile. Launches the generation if needed.
     */
    public CompletableFuture<WorldGenerator.Region> region(int tx, int tz) {
        long key = ((long) tx << 32) ^ (tz & 0xFFFFFFFFL);
        synchronized (regions) {
            CompletableFuture<WorldGenerator.Region> f = regions.get(key);
            // A failed future is replaced rather than returned, so calling region() again retries
            // the generation.
            if (f != null && !f.isCompletedExceptionally()) return f;
            // Missing or failed: (re)start the generation.
            f = CompletableFuture.supplyAsync(() -> generate(tx, tz), pool);
            regions.put(key, f);
            // Evicts the least recently used entries, since get() in region() and surfaceY() moves
            // a key to the end. The loop stops at the first eldest entry still generating, so the
            // map can briefly hold more than MAX_REGIONS.
            while (regions.size() > MAX_REGIONS) {
                Iterator<Map.Entry<Long, CompletableFuture<WorldGenerator.Region>>> it = regions.entrySet().iterator();
                Map.Entry<Long, CompletableFuture<WorldGenerator.Region>> eldest = it.next();
                if (!eldest.getValue().isDone()) break; // never evict a region still generating
                it.remove();
                // Building infos live exactly as long as their region, so buildingAt and
                // nearestWith only see cached tiles.
                infos.remove(eldest.getKey());
            }
            return f;
        }
    }

    /**
     * Fetches and merges the data of a tile, then generates its blocks.
     */
    private WorldGenerator.Region generate(int tx, int tz) {
        // Inclusive bounds with MARGIN on each side. Tile 0 spans blocks -64 to 319, which is 384
        // blocks.
        int x0 = tx * TILE - MARGIN, z0 = tz * TILE - MARGIN;
        int x1 = (tx + 1) * TILE - 1 + MARGIN, z1 = (tz + 1) * TILE - 1 + MARGIN;
        // Extra fetch margin of 60 * scale blocks.
        int pad = (int) Math.ceil(60 * scale);
        Projection r = projection.regionForBlocks(x0 - pad, z0 - pad, x1 + pad, z1 + pad);
        boolean noData = false, missing = false;
        // Independent sources fetched in parallel, joined later.
        java.util.concurrent.CompletableFuture<java.util.List<realworld.data.Osm.Feature>> ovF =
                java.util.concurrent.CompletableFuture.supplyAsync(() ->
                        Overture.fetch(r.south, r.west, r.north, r.east, projection));
        // Street trees are only fetched outside BD TOPO coverage.
        boolean france = BdTopo.covers(projection.lat((z0 + z1) / 2.0), projection.lon((x0 + x1) / 2.0));
        java.util.concurrent.CompletableFuture<java.util.List<realworld.data.Osm.Feature>> treesF =
                france ? java.util.concurrent.CompletableFuture.completedFuture(java.util.List.of())
                        : java.util.concurrent.CompletableFuture.supplyAsync(() ->
                        realworld.data.StreetTrees.fetch(r.south, r.west, r.north, r.east, projection));
        java.util.concurrent.CompletableFuture<java.util.List<realworld.data.Osm.Feature>> parkF =
                java.util.concurrent.CompletableFuture.supplyAsync(() ->
                        Overture.parkings(r.south, r.west, r.north, r.east, projection));
        java.util.concurrent.CompletableFuture<realworld.data.Neighbors.Data> nbF =
                java.util.concurrent.CompletableFuture.supplyAsync(() ->
                        realworld.data.Neighbors.fetch(r.south, r.west, r.north, r.east, projection));

        java.util.List<realworld.data.Osm.Feature> feats;
        try {
            feats = VectorTiles.fetch(template(), r.south, r.west, r.north, r.east, projection);
        } catch (UserError e) {
            try {
                // Falls back only when a pinned template is the one in use. Once template holds
                // the latest one, later failures skip straight to relief only.
                if (pinnedTemplate.isEmpty() || !java.util.Objects.equals(template, pinnedTemplate)) throw e;
                // Pinned template failed: switch to the latest one and retry.
                template = VectorTiles.latestTemplate();
                feats = VectorTiles.fetch(template, r.south, r.west, r.north, r.east, projection);
            } catch (UserError e2) {
                // No map data: relief only.
                lastProblem = "Données cartographiques indisponibles (" + e2.getMessage() + ") : relief seul pour une région.";
                feats = java.util.List.of();
                noData = true;
            }
        }
        // Merge the Overture data.
        if (!noData) feats = Overture.enrich(feats, ovF.join(), scale);
        // Add the Overture places.
        if (!noData) feats = Overture.addPlaces(feats, r.south, r.west, r.north, r.east, projection, scale);
        // Add the named places of the vector tiles.
        if (!noData) try {
            java.util.List<realworld.data.Osm.Feature> places = VectorTiles.places(template(),
                    projection.lat((z0 + z1) / 2.0), projection.lon((x0 + x1) / 2.0), 40.0, projection);
            if (!places.isEmpty()) {
                feats = new java.util.ArrayList<>(feats);
                feats.addAll(places);
            }
        } catch (UserError ignored) {
        }
        if (!noData) feats = realworld.data.Neighbors.apply(feats, nbF.join());
        // Always joined, even with no data, so an exception from this fetch fails the whole
        // region. The next region() call then regenerates it.
        java.util.List<realworld.data.Osm.Feature> streetTrees = treesF.join();
        if (!noData && !streetTrees.isEmpty()) {
            feats = new java.util.ArrayList<>(feats);
            feats.addAll(streetTrees);
        }
        // Inside BD TOPO coverage: enrich the buildings and add the IGN landscape.
        if (!noData && BdTopo.covers(projection.lat((z0 + z1) / 2.0), projection.lon((x0 + x1) / 2.0))) {
            // IGN landscape and DPE fetched in parallel over a wider area (+160 blocks each side).
            Projection big = projection.regionForBlocks(x0 - 160, z0 - 160, x1 + 160, z1 + 160);
            java.util.List<realworld.data.Osm.Feature> denseFeats = feats;
            java.util.concurrent.CompletableFuture<IgnLandscape.Result> landF =
                    java.util.concurrent.CompletableFuture.supplyAsync(() ->
                            IgnLandscape.fetch(big.south, big.west, big.north, big.east, projection,
                                    !dense(denseFeats, x0, z0, x1, z1)));
            java.util.concurrent.CompletableFuture<java.util.List<realworld.data.Dpe.Rec>> dpeF =
                    java.util.concurrent.CompletableFuture.supplyAsync(() ->
                            realworld.data.Dpe.fetch(big.south, big.west, big.north, big.east, projection));
            try {
                java.util.List<BdTopo.Rec> recs =
                        BdTopo.fetch(big.south, big.west, big.north, big.east, projection);
                // Buildings are copied before being enriched.
                java.util.List<realworld.data.Osm.Feature> copy = new java.util.ArrayList<>(feats.size());
                for (realworld.data.Osm.Feature f : feats)
                    copy.add(f.has("building") ? f.copy() : f);
                BdTopo.enrich(copy, recs);
                realworld.data.Dpe.enrich(copy, dpeF.join(), scale);
                feats = copy;
            } catch (UserError e) {
                // Building types fall back to OSM.
                lastProblem = "BD TOPO indisponible (" + e.getMessage() + ") : types de bâtiments déduits d'OSM.";
                // The DPE future is not joined on this path, so its records are dropped.
                missing = true;
            }
            IgnLandscape.Result land = landF.join();
            if (!land.features().isEmpty()) feats = IgnLandscape.merge(feats, land);
            // Diagnostics print only when the system property realworld.debugStreetLife is true.
            if (Boolean.getBoolean("realworld.debugStreetLife")) System.out.println("[ici] paysage IGN : " + land.features().size() + " objets, patrimoine " + land.features().stream().filter(f -> f.has("bdtopo:detail") || f.has("pr:route")).count() + ", dense " + dense(denseFeats, x0, z0, x1, z1) + ", problèmes " + land.problems());
            // Any failure marks the region degraded; only failures outside the minor themes are reported.
            java.util.List<String> serious = land.problems().stream()
                    .filter(pb -> !pb.startsWith("parkings") && !pb.startsWith("ouvrages")
                            && !pb.startsWith("adresses") && !pb.startsWith("patrimoine")).toList();
            // Any landscape problem, minor themes included, marks the region degraded and
            // retryable.
            if (!land.problems().isEmpty()) missing = true;
            if (!serious.isEmpty())
                lastProblem = "IGN indisponible pour " + String.join(", ", serious);
        }
        // Add the Overture parkings.
        if (!noData) {
            feats = Overture.addParkings(feats, parkF.join());
        }
        // Live field annotation from Sentinel-2, if enabled.
        Settings snap;
        synchronized (settings) {
            // Snapshot taken under the same lock as configure(), so one region never mixes old and
            // new options.
            snap = settings.copy();
        }
        if (snap.liveFields && !noData) {
            java.util.List<realworld.data.Osm.Feature> all = new java.util.ArrayList<>(feats);
            realworld.data.Sentinel2.annotate(all, projection);
            feats = all;
        }
        // Keep the building infos for later queries.
        keepInfos(tx, tz, feats);
        WorldGenerator.Region region = WorldGenerator.generateEarthRegion(snap, projection,
                elevation, feats, x0, z0, x1, z1, noData);
        // Regions with missing data are marked degraded so they can be retried.
        boolean bad = noData || missing || elevation.hadFailures(r.south, r.west, r.north, r.east);
        // Clears the mark on success, so a retried region leaves degradedRegions().
        if (bad) degraded.add(key(tx, tz)); else degraded.remove(key(tx, tz));
        return region.degraded(bad);
    }

    /**
     * Vector tiles template in use, or the pinned one if it can't be resolved.
     */
    public String tilesTemplate() {
        try {
            return template();
        } catch (UserError e) {
            return pinnedTemplate;
        }
    }

    private String template() throws UserError {
        String t = template;
        // Resolved lazily. Concurrent first calls may each resolve it, and the volatile write
        // makes the last result visible. An empty pinnedTemplate means no pin.
        if (t == null) template = t = pinnedTemplate.isEmpty()
                ? VectorTiles.latestTemplate() : pinnedTemplate;
        return t;
    }

    /**
     * Surface y (block) of a world point: from the generated region if ready, otherwise estimated
     * from the elevation.
     */
    public int surfaceY(int x, int z) {
        CompletableFuture<WorldGenerator.Region> f;
        synchronized (regions) {
            f = regions.get(((long) Math.floorDiv(x, TILE) << 32) ^ (Math.floorDiv(z, TILE) & 0xFFFFFFFFL));
        }
        // Uses generated ground only for a region that finished without error. Otherwise it
        // estimates from elevation at the block centre.
        if (f != null && f.isDone() && !f.isCompletedExceptionally()) return f.join().groundAt(x, z);
        return WorldGenerator.earthY(elevation.at(projection.lat(z + 0.5), projection.lon(x + 0.5)), scale);
    }

    /**
     * (latitude, longitude) of a world point.
     */
    public double[] latLon(double x, double z) {
        return new double[]{projection.lat(z), projection.lon(x)};
    }

    /**
     * World block coordinates of a (lat, lon).
     */
    public int[] blockOf(double lat, double lon) {
        // Floors so that negative fractional positions map to the lower block.
        return new int[]{(int) Math.floor(projection.x(lon)), (int) Math.floor(projection.z(lat))};
    }

    public void shutdown() {
        // shutdownNow discards queued tasks, so futures for regions that never started never
        // complete.
        pool.shutdownNow();
        prefetchPool.shutdownNow();
    }
}
