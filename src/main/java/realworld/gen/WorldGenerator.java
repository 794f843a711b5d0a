package realworld.gen;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.DoubleToIntFunction;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import realworld.data.BdTopo;
import realworld.data.Dpe;
import realworld.data.Elevation;
import realworld.data.IgnLandscape;
import realworld.data.Mapillary;
import realworld.data.Ortho;
import realworld.data.Osm;
import realworld.data.Sentinel2;
import realworld.data.SnowCover;
import realworld.data.VectorTiles;
import realworld.geo.Countries;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.live.NightLights;
import realworld.live.VehicleType;
import realworld.tools.Preview;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;
import realworld.world.BlockWorld;
import realworld.world.WorldWriter;

/**
 * Génère un monde Minecraft à partir des données réelles d'une zone :
 * relief, occupation du sol, eau, routes, bâtiments, végétation.
 */
public final class WorldGenerator {

    private final Settings s;
    private final Job job;
    /** Projection utilisée pour générer ce monde. */
    private Projection p;
    private BlockWorld world = new BlockWorld();
    private int gx0, gz0, W, H;

    /** Per-street-column data after earthworks (only inside the grid). */
    private int[] ground;     // ground top y
    private int[] waterTop;   // Integer.MIN_VALUE = dry, otherwise lake/river surface y
    private String[] surface;   // bloc de sol par colonne (sous la végétation)
    private byte[] treeDensity; // densité d'arbres par colonne
    private boolean[] paved;                // inside a polygon with a hard surface (walkable/plaza)
    private int[] occupant;   // index of the building sitting on the column, or -1
    // Carte des champs : culture du sol (coverFor) et état du champ (fieldStateOf).
    private byte[] cover;
    /**
     * Entries are among the F_* constants.
     */
    private byte[] fieldState;       // état du champ (F_*), 0 = inconnu
    private float[] elevM;           // elevation in metres per column, for biomes
    private int[] rowIdx;                   // n° de rang (projection sur la normale à l'axe du champ)
    private int[] colIdx;                   // n° de colonne (projection sur l'axe du champ)
    /** Fragments de barrières à relier, au moment de leur pose (pas tous les blocs du monde). */
    private final List<long[]> connectables = new ArrayList<>();
    private Map<Long, Integer> builtDensity = Map.of();  // nombre de bâtiments par cellule
    /**
     * Entries are among the T_* constants.
     */
    private byte[] treeKind;         // espèce d'arbre (T_*)
    /** Carte du domaine des ROUTES : 0 = rien, 1 = abords de route (trottoir, quai, bordure),
     *  2 = chaussée elle-même. */
    private byte[] roadMask;

    private List<Building> builtList = List.of();
    private List<Landmarks.Placed> landmarks = List.of();     // bespoke monuments
    private List<Structures.Item> structures = List.of();     // specialty structures (water towers, lighthouses…)
    private List<Osm.Feature> featsForStructures = List.of();

    private boolean[] reserved;             // ground tile reserved by a placed landmark

    // types de couverture du sol
    static final byte C_NONE = 0;
    static final byte C_CEREAL = 1;
    static final byte C_MAIZE = 2;
    static final byte C_RAPESEED = 3;
    static final byte C_FLAX = 4;
    static final byte C_POTATO = 5;
    static final byte C_BEET = 6;
    static final byte C_VEG = 7;
    static final byte C_MEADOW = 8;
    static final byte C_FALLOW = 9;
    static final byte C_ORCHARD = 10;
    static final byte C_VINEYARD = 11;
    static final byte C_GARDEN = 12;
    static final byte C_SCRUB = 13;
    static final byte C_FOREST = 14;
    static final byte C_PARK = 15;
    static final byte C_CEMETERY = 16;

    // espèces d'arbres
    static final byte T_MIXED = 0;
    static final byte T_BROAD = 1;
    static final byte T_NEEDLE = 2;
    static final byte T_POPLAR = 3;
    static final byte T_URBAN = 4;
    static final byte T_OAK = 5;
    static final byte T_BEECH = 6;
    static final byte T_SCOTS = 7;
    static final byte T_MARITIME = 8;
    static final byte T_ROBINIA = 9;
    static final byte T_FIR = 10;
    static final byte T_PLANE = 11;
    static final byte T_LIME = 12;

    private double forcedTreeH = 0;    // hauteur OSM imposée au prochain arbre posé (0 = aucune)
    private int baseY;
    /**
     * When set, buildings sit on their footprint base and progress logs are suppressed.
     */
    private boolean earth = false;
    private Elevation elev;
    /** Altitude (mètres) → Y du monde. */
    private DoubleToIntFunction vmap;
    /** Contours de bâtiments remplacés par leurs parties ({@code building:part}). */
    private final List<Building> outlinesWithParts = new ArrayList<>();

    /**
     * This can be overridden with the system property realworldmc.sea, and defaults to -1500.
     */
    public static final int SEA_Y = Integer.getInteger("realworldmc.sea", -1500);
    /** Bornes verticales du monde en mode Terre. */
    public static final int EARTH_MIN_Y = -2032;
    public static final int EARTH_MAX_Y = 2031;

    private final List<String> mapillaryCredits = new ArrayList<>();
    private int facadesFromImages = 0;

    public WorldGenerator(Settings s, Job job) {
        this.s = s;
        this.job = job;
    }

    public Path run() throws UserError, IOException {
        p = new Projection(s.south, s.west, s.north, s.east, s.scale);
        Building.scaleHint = s.scale;
        job.log(String.format(Locale.ROOT, "Zone : %.0f m × %.0f m, échelle %.2f bloc/m, détail %s",
                p.widthMeters(), p.heightMeters(), s.scale, s.detail));

        Path dir = s.savesDir.resolve(safeFolder(s.worldName));
        // Both checks run before any download, so a bad saves folder or name fails at once. An
        // existing world is never overwritten.
        if (!Files.isDirectory(s.savesDir)) {
            throw new UserError("Dossier de sauvegardes Minecraft introuvable : " + s.savesDir
                    + ". Lancez Minecraft Java une fois ou indiquez le bon dossier « saves ».");
        }
        if (Files.exists(dir)) {
            throw new UserError("Un monde nommé « " + dir.getFileName()
                    + " » existe déjà. Choisissez un autre nom.");
        }

        // 1. Relief
        job.stage("Téléchargement de l'altitude (Terrain Tiles)", 0.0, 0.10);
        // Zoom 15 à partir de 2 blocs/m, zoom 14 sinon.
        int zoom = s.scale >= 2.0 ? 15 : 14;
        Elevation elev = new Elevation(zoom);
        elev.load(p, job::sub);
        this.elev = elev;

        // 2. Données OSM — repli sur les tuiles vectorielles OpenFreeMap
        //    (sans formes de toit) si Overpass échoue.
        job.stage("Téléchargement des données OpenStreetMap (Overpass)", 0.10, 0.05);
        List<Osm.Feature> feats;
        try {
            feats = Osm.fetch(p);
        } catch (UserError e) {
            job.log("⚠ " + e.getMessage()
                    + " → bascule sur les tuiles vectorielles OpenFreeMap (moins de détails : pas de formes de toit).");
            feats = VectorTiles.fetch(VectorTiles.latestTemplate(),
                    p.south, p.west, p.north, p.east, p);
        }
        job.log(feats.size() + " objets OSM reçus");

        // 2 bis. Là où la BD TOPO de l'IGN couvre la zone, elle complète les
        //    bâtiments (usage, hauteurs, matériaux) ; en cas d'erreur, OSM suffit.
        if (BdTopo.covers(p.lat0, p.lon0)) {
            try {
                // les bâtiments sont copiés avant d'être enrichis
                feats = new ArrayList<>(feats.stream()
                        .map(f -> f.has("building") ? f.copy() : f).toList());
                int n = BdTopo.enrich(feats, BdTopo.fetch(p.south, p.west, p.north, p.east, p));
                // DPE de l'ADEME : chauffage et étiquette énergie des bâtiments.
                int nd = Dpe.enrich(feats, Dpe.fetch(p.south, p.west, p.north, p.east, p),
                        p.nominalScale());
                if (nd > 0) job.log(nd + " bâtiments avec chauffage et étiquette énergie (DPE de l'ADEME)");
                job.log(n + " bâtiments complétés par la BD TOPO de l'IGN (usage, hauteurs, matériaux)");
            } catch (UserError e) {
                job.log("⚠ BD TOPO indisponible (" + e.getMessage()
                        + ") : types et hauteurs déduits d'OSM.");
            }
            // Paysage IGN (cultures, bois, haies, parcelles) fusionné aux objets OSM.
            IgnLandscape.Result land = IgnLandscape.fetch(p.south, p.west, p.north, p.east, p);
            List<Osm.Feature> merged = IgnLandscape.merge(feats, land);
            // clear() and addAll() need a mutable list. This holds because feats was rebuilt as an
            // ArrayList above before any call that can fail.
            feats.clear();
            feats.addAll(merged);
            job.log(land.features().size() + " éléments de paysage IGN (cultures, bois, haies, parcelles)");
            for (String pb : land.problems()) job.log("⚠ IGN indisponible pour " + pb);
        }
        // Les parcelles visibles sur l'image Sentinel-2 la plus récente prennent
        // leur état réel ; les autres suivent la saison.
        if (s.liveFields) {
            int[] nf = Sentinel2.annotate(feats, p);
            // nf[0] is the number of parcels matched to imagery and nf[1] is the total. Nothing is
            // logged when there are no parcels.
            if (nf[1] > 0) job.log(nf[0] + " parcelles sur " + nf[1]
                    + " dans leur état réel (Sentinel-2, image la plus récente : "
                    + Sentinel2.lastSceneDate() + ") ; les autres, sous les nuages, selon la saison");
        }
        job.stat("osmObjects", feats.size());

        // 3. Grille de hauteurs
        job.stage("Calcul du relief", 0.25, 0.07);
        buildTerrainGrid(elev);

        // 4. Occupation du sol et eau
        job.stage("Occupation du sol et plans d'eau", 0.32, 0.06);
        applyLanduse(feats);
        applyWater(feats);
        softenBanks();
        applyOrtho();
        reserveLandmarks();

        // 5. Terrain
        job.stage("Placement du terrain", 0.38, 0.10);
        writeTerrain();

        // 6. Routes, voies ferrées, loisirs
        job.stage("Routes et voies ferrées", 0.48, 0.07);
        applyRoads(feats);
        placeLeisure(feats);

        // 7. Bâtiments
        List<Building> buildings = collectBuildings(feats);
        estimateHeights(buildings);
        job.log(buildings.size() + " bâtiments / parties de bâtiments");
        job.stat("buildings", buildings.size());

        assignDefaultStyles(buildings, feats);

        // 8. Mapillary (optionnel)
        if (s.mapillary) {
            job.stage("Façades Mapillary : recherche et analyse d'images", 0.55, 0.15);
            try {
                applyMapillary(buildings);
            } catch (UserError e) {
                job.log("⚠ Mapillary indisponible (" + e.getMessage() + ") — façades automatiques utilisées.");
            }
        }

        // 9. Construction
        job.stage("Construction des bâtiments", 0.70, 0.12);
        placeBuildings(buildings, feats);
        placeUnderground(feats);
        buildLandmarks();
        // Journalise les coordonnées d'une maison meublée, à titre d'exemple.
        for (Building b : buildings) {
            if (b.kind == Architecture.Kind.HOUSE && b.count >= 60
                    && b.levels == null && !b.part) {
                double[] c = Raster.centroid(b.ring);
                job.log("  exemple de maison meublée : "
                        + (int) Math.floor(c[0]) + " " + (b.baseY + 1) + " "
                        + (int) Math.floor(c[1]));
                break;
            }
        }

        // 10. Végétation et détails
        job.stage("Végétation et détails", 0.82, 0.05);
        placeVegetation(feats);
        placeBarriers(feats, buildings);
        placeStreetFurniture(feats, buildings);
        connectAll();
        assignBiomes();
        placeAnimals();

        // 11. Écriture du monde
        job.stage("Écriture du monde Minecraft", 0.87, 0.12);
        int[] spawn = findSpawn(feats);
        WorldWriter.write(world, dir, s.worldName, spawn[0], spawn[1], spawn[2], job::sub);
        writeCredits(dir);

        // Relecture de contrôle du monde écrit, qui produit aussi l'aperçu vu de haut.
        try {
            BufferedImage top = Preview.render(dir, new HashMap<>());
            ImageIO.write(top, "png", dir.resolve("realworld_preview.png").toFile());
            // L'icône 64×64 (PNG) que Minecraft affiche dans la liste des
            // mondes : un extrait carré de l'aperçu, simplement réduit.
            int side = Math.min(top.getWidth(), top.getHeight());
            BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = icon.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(top, 0, 0, 64, 64,
                    (top.getWidth() - side) / 2, (top.getHeight() - side) / 2,
                    (top.getWidth() + side) / 2, (top.getHeight() + side) / 2, null);
            g.dispose();
            ImageIO.write(icon, "png", dir.resolve("icon.png").toFile());
        } catch (IOException | RuntimeException e) {
            throw new UserError("Le monde écrit semble corrompu à la relecture : " + e.getMessage(), e);
        }

        job.stat("chunks", world.chunks().size());
        job.stat("facadesFromImages", facadesFromImages);
        job.log("Monde écrit dans " + dir);
        return dir;
    }

    public static String safeFolder(String name) {
        // Replaces characters that are not allowed in file names on Windows. A name that ends up
        // empty falls back to a default folder name.
        String f = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return f.isEmpty() ? "Monde reel" : f;
    }

    // ---- indexation grille ----

    private int idx(int x, int z) { return (z - gz0) * W + (x - gx0); }

    private boolean inGrid(int x, int z) {
        return x >= gx0 && z >= gz0 && x < gx0 + W && z < gz0 + H;
    }

    /** Y du sol au point ; hors grille, la colonne la plus proche du bord. */
    public int groundAt(int x, int z) {
        // Clamping makes any point outside the grid read the nearest edge column instead of
        // indexing out of range.
        x = Math.max(gx0, Math.min(gx0 + W - 1, x));
        z = Math.max(gz0, Math.min(gz0 + H - 1, z));
        return ground[idx(x, z)];
    }

    // ---------------------------------------------------------------
    // Phase 3 : grille de hauteurs et couches
    // ---------------------------------------------------------------

    private void buildTerrainGrid(Elevation elev) {
        gx0 = p.minX(); gz0 = p.minZ();
        // Both the minimum and maximum columns belong to the grid, hence the +1.
        W = p.maxX() - gx0 + 1;
        H = p.maxZ() - gz0 + 1;

        double[] e = new double[W * H];
        elevM = new float[W * H];
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int z = 0; z < H; z++) {
            for (int x = 0; x < W; x++) {
                // Sampling is at the block centre, hence the 0.5 offset.
                double v = elev.at(p.lat(gz0 + z + 0.5), p.lon(gx0 + x + 0.5));
                e[z * W + x] = v;
                min = Math.min(min, v); max = Math.max(max, v);
            }
            // Sampling reports progress only up to 0.6; the rest is left for the later steps.
            if (z % 32 == 0) job.sub(0.6 * z / H);
        }
        // L'altitude exacte est gardée avant le lissage qui sert au placement.
        for (int i = 0; i < e.length; i++) elevM[i] = (float) e[i];
        e = smooth(e, elev);

        // Altitude de base, bornée selon l'amplitude du relief.
        double relief = (max - min) * s.scale;
        // The relief is in blocks. baseY is 189 - relief, clamped to [-40, 64]. For example, a
        // relief of 100 gives 64, 200 gives -11, and 300 gives -40. Up to a relief of 229 the top
        // stays at or below Y 189.
        baseY = (int) Math.max(-40, Math.min(64, 189 - relief));
        // Laisse la place aux plus hauts repères proches sous Y 319.
        double lmH = Landmarks.maxHeightNear(p) * s.scale;
        // Lowers baseY further so that relief plus the tallest nearby landmark, plus 2, fits under
        // Y 319. It never goes below -60. For example, relief 150 with a 120-block landmark gives
        // min(39, 47) = 39.
        if (lmH > 0) baseY = (int) Math.max(-60, Math.min(baseY, 319 - relief - lmH - 2));
        job.log(String.format(Locale.ROOT, "Altitude %.0f–%.0f m → Y %d–%d", min, max, baseY, baseY + (int) relief));

        final double fmin = min; final int fbase = baseY;
        // The lowest sampled altitude maps exactly to baseY. Other altitudes are offset by the
        // rounded number of blocks at s.scale, so the same function must be used wherever ground
        // is recomputed.
        vmap = v -> fbase + (int) Math.round((v - fmin) * s.scale);
        ground = new int[W * H];
        for (int i = 0; i < e.length; i++) ground[i] = vmap.applyAsInt(e[i]);

        allocateLayers();
        job.sub(1.0);
    }

    /** Alloue et initialise les tampons par-dessus la grille de hauteurs. */
    private void allocateLayers() {
        waterTop = new int[W * H];
        Arrays.fill(waterTop, Integer.MIN_VALUE);
        surface = new String[W * H];
        Arrays.fill(surface, "minecraft:grass_block");
        treeDensity = new byte[W * H];
        paved = new boolean[W * H];
        occupant = new int[W * H];
        Arrays.fill(occupant, -1);
        cover = new byte[W * H];
        fieldState = new byte[W * H];
        rowIdx = new int[W * H];
        colIdx = new int[W * H];
        treeKind = new byte[W * H];
        roadMask = new byte[W * H];
    }

    /** Altitude (mètres) → Y du mode Terre : au-delà de 3000 blocs, la hauteur
     *  est fortement compressée ; en dessous, elle est bornée à -500. */
    public static int earthY(double elevM, double nominalScale) {
        double h = elevM * nominalScale;
        // For example, 4000 blocks becomes 3000 + 1000 × 0.09 = 3090. With the default SEA_Y of
        // -1500, that lands at Y 1590. The floor of -500 gives Y -2000, just above EARTH_MIN_Y.
        if (h > 3000) h = 3000 + (h - 3000) * 0.09;
        if (h < -500) h = -500;
        return SEA_Y + (int) Math.round(h);
    }

    /** Une région générée en mode Terre : ses blocs et sa grille de sol. */
    public record Region(BlockWorld world, int gx0, int gz0, int width, int height,
                  int[] ground, boolean degraded) {
        public Region(BlockWorld world, int gx0, int gz0, int width, int height,
                      int[] ground) {
            this(world, gx0, gz0, width, height, ground, false);
        }
        public Region degraded(boolean d) {
            return new Region(world, gx0, gz0, width, height, ground, d);
        }
        public int groundAt(int x, int z) {
            // Coordinates outside the region read the nearest edge column.
            int lx = Math.max(0, Math.min(width - 1, x - gx0));
            int lz = Math.max(0, Math.min(height - 1, z - gz0));
            return ground[lz * width + lx];
        }
    }

    public static Region generateEarthRegion(Settings settings, Projection global, Elevation elev,
            List<Osm.Feature> feats, int x0, int z0, int x1, int z1) {
        return generateEarthRegion(settings, global, elev, feats, x0, z0, x1, z1, false);
    }

    /** Génère en mode Terre les blocs [x0..x1] × [z0..z1]. */
    public static Region generateEarthRegion(Settings settings, Projection global, Elevation elev,
            List<Osm.Feature> feats, int x0, int z0, int x1, int z1, boolean seaFromElevation) {
        Projection regional = global.regionForBlocks(x0, z0, x1, z1);
        Settings rs = settings.copy();
        // Each region uses its own regional scale for footprint work. Heights still go through the
        // global nominal scale in vmap.
        rs.scale = regional.scale;
        WorldGenerator g = new WorldGenerator(rs, Job.quiet());
        g.earth = true;
        g.world = new BlockWorld(EARTH_MIN_Y, EARTH_MAX_Y);
        g.elev = elev;
        g.p = regional;
        double ns = global.nominalScale();
        // scaleHint is static, so this value applies to every Building, including those of other
        // generators.
        Building.scaleHint = ns;
        g.vmap = v -> earthY(v, ns);
        g.gx0 = x0;
        g.gz0 = z0;
        g.W = x1 - x0 + 1;
        g.H = z1 - z0 + 1;
        // marge autour de la région pour garder les objets qui la débordent
        int pad = 96;
        feats = feats.stream()
                .filter(f -> f.point != null && f.has("place") || intersects(f, x0 - pad, z0 - pad, x1 + pad, z1 + pad))
                .toList();
        g.buildEarthGrid(seaFromElevation);
        g.applyLanduse(feats);
        g.applyWater(feats);
        g.softenBanks();
        g.applyOrtho();
        g.reserveLandmarks();
        g.writeTerrain();
        g.applyRoads(feats);
        g.placeLeisure(feats);
        List<Building> buildings = g.collectBuildings(feats);
        g.estimateHeights(buildings);
        g.assignDefaultStyles(buildings, feats);
        g.placeBuildings(buildings, feats);
        g.placeUnderground(feats);
        g.buildLandmarks();
        g.placeVegetation(feats);
        g.placeBarriers(feats, buildings);
        g.placeStreetFurniture(feats, buildings);
        g.connectAll();
        g.assignBiomes();
        g.placeAnimals();
        // The region is built with degraded set to false; degraded(true) returns a flagged copy.
        return new Region(g.world, g.gx0, g.gz0, g.W, g.H, g.ground);
    }

    /** Vrai si l'objet (point ou boîte englobante de ses contours) touche le rectangle. */
    private static boolean intersects(Osm.Feature f, int x0, int z0, int x1, int z1) {
        if (f.point != null) {
            // The bounds are inclusive on every side.
            return f.point[0] >= x0 && f.point[0] <= x1 && f.point[1] >= z0 && f.point[1] <= z1;
        }
        // A feature with neither a point nor any outer vertex keeps these sentinels, so the test
        // below returns false.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[][] r : f.outers) {
            for (double[] q : r) {
                if (q[0] < minX) minX = q[0];
                if (q[0] > maxX) maxX = q[0];
                if (q[1] < minZ) minZ = q[1];
                if (q[1] > maxZ) maxZ = q[1];
            }
        }
        return maxX >= x0 && minX <= x1 && maxZ >= z0 && minZ <= z1;
    }

    /** Grille de hauteurs du mode Terre ; en option, la mer couvre les altitudes négatives. */
    private void buildEarthGrid(boolean seaFromElevation) {
        double[] raw = new double[W * H];
        for (int z = 0; z < H; z++) {
            for (int x = 0; x < W; x++) {
                raw[z * W + x] = elev.at(p.lat(gz0 + z + 0.5), p.lon(gx0 + x + 0.5));
            }
        }
        elevM = new float[W * H];
        for (int i = 0; i < raw.length; i++) elevM[i] = (float) raw[i];
        double[] e = smooth(raw, elev);
        ground = new int[W * H];
        for (int i = 0; i < e.length; i++) ground[i] = vmap.applyAsInt(e[i]);
        allocateLayers();
        if (seaFromElevation) {
            for (int i = 0; i < raw.length; i++) {
                // Tests the raw, unsmoothed altitude, so the coastline follows the sampled data.
                // Ground is forced at least 2 below SEA_Y, which leaves at least one block of
                // water.
                if (raw[i] < 0.0) {
                    waterTop[i] = SEA_Y;
                    ground[i] = Math.min(ground[i], SEA_Y - 2);
                    surface[i] = "minecraft:sand";
                    paved[i] = true;
                }
            }
        }
    }

    /** Lissage léger là où la haute résolution couvre, sinon double flou proportionnel à l'échelle. */
    private double[] smooth(double[] e, Elevation elev) {
        // Coverage is tested only at the zone centre, and the result applies to the whole grid.
        if (elev.highResCovers(p.lat0, p.lon0)) {
            return blur(e, 1);
        }
        // The blur radius is about 2 blocks per metre of scale, with a minimum of 1. For example,
        // a scale of 1.5 gives r = 3, blurred twice.
        int r = Math.max(1, (int) Math.round(2.0 * s.scale));
        return blur(blur(e, r), r);
    }

    /** Y du sol non lissé au bloc. */
    private int rawGround(int x, int z) {
        return vmap.applyAsInt(elev.at(p.lat(z + 0.5), p.lon(x + 0.5)));
    }

    private final Map<Long, Integer> riverLattice = new HashMap<>();

    // états des champs
    static final byte F_BARE = 1;
    static final byte F_YOUNG = 2;
    static final byte F_GREEN = 3;
    static final byte F_RIPE = 4;
    static final byte F_STUBBLE = 5;
    static final byte F_FLOWER = 6;

    /**
     * Static, so the count is shared by every generator in the process and is not reset here.
     */
    public static int departureBoards;
    public static int helipadsPainted;

    private static final String ASPHALT = "minecraft:gray_concrete";
    private static final String ASPHALT_WORN = "minecraft:polished_deepslate";
    private static final String ASPHALT_OLD = "minecraft:tuff";
    private static final String WHITE = "minecraft:white_concrete";
    /**
     * A count above 1 means several roads overlap here, which markLine treats as a junction.
     */
    private byte[] roadHits; // Nombre de voies de route passant au même endroit (pour éviter de poser des marquages en intersection)

    /** Niveau d'une rivière au point : un bloc sous le plus bas sol brut
     *  d'un voisinage sur un réseau de 8 blocs, mis en cache par maille. */
    int riverLevel(int x, int z) {
        // Adding 4 before dividing centres each 8-block cell on a lattice point: x from -4 to 3
        // maps to 0, and x from 4 to 11 maps to 1.
        int ix = Math.floorDiv(x + 4, 8);
        int iz = Math.floorDiv(z + 4, 8);
        // & binds tighter than ^, so this is (ix << 32) ^ (iz masked to 32 bits). The mask stops a
        // negative iz from sign-extending into the high half and colliding with another cell.
        long key = (long) ix << 32 ^ iz & 0xffffffffL;
        Integer v = riverLattice.get(key);
        if (v != null) {
            return v;
        }
        int m = Integer.MAX_VALUE;
        for (int a = -3; a <= 3; a++) {
            for (int b = -3; b <= 3; b++) {
                // Keeps the 37 offsets inside a disc of radius about 3.2 cells, so it reaches
                // about 25 blocks rather than the full 7×7 square. The sample count is never zero,
                // so m never stays at Integer.MAX_VALUE.
                if (a * a + b * b <= 10) {
                    m = Math.min(m, rawGround((ix + a) * 8, (iz + b) * 8));
                }
            }
        }
        // The river sits one block below the lowest raw ground found around it. Neighbouring
        // blocks in the same cell get this same cached level.
        m--;
        riverLattice.put(key, m);
        return m;
    }

    /** Niveau d'un plan d'eau : un bloc sous le 10e centile du sol brut
     *  échantillonné à l'intérieur de ses contours, Integer.MIN_VALUE si aucun échantillon. */
    private int sampledWaterLevel(Osm.Feature f) {
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[][] r : f.outers) {
            for (double[] q : r) {
                minX = Math.min(minX, q[0]);
                maxX = Math.max(maxX, q[0]);
                minZ = Math.min(minZ, q[1]);
                maxZ = Math.max(maxZ, q[1]);
            }
        }
        // fenêtre d'échantillonnage limitée autour de la grille
        int win = 256;
        minX = Math.max(minX, gx0 - win);
        maxX = Math.min(maxX, gx0 + W + win);
        minZ = Math.max(minZ, gz0 - win);
        maxZ = Math.min(maxZ, gz0 + H + win);
        double span = Math.max(maxX - minX, maxZ - minZ);
        // The step is a power of two close to span/24, giving roughly 24 to 48 samples along the
        // longest side. For example, a span of 500 gives 20.8, so the step is 16.
        int step = Math.max(1, Integer.highestOneBit((int) Math.max(1.0, span / 24.0)));
        List<Integer> hs = new ArrayList<>();
        // Starting from a multiple of step aligns the samples on a world-wide lattice. The loop
        // counters are long so that adding step cannot overflow.
        for (long x = Math.floorDiv((long) minX, step) * step; x <= maxX; x += step) {
            for (long z = Math.floorDiv((long) minZ, step) * step; z <= maxZ; z += step) {
                boolean in = false;
                for (double[][] r : f.outers) {
                    if (Raster.inside(x + 0.5, z + 0.5, r)) {
                        in = true;
                        break;
                    }
                }
                if (in) hs.add(rawGround((int) x, (int) z));
            }
        }
        if (hs.isEmpty()) return Integer.MIN_VALUE;
        Collections.sort(hs);
        // Takes the 10th percentile, so a few low outliers do not sink the water. For example, 50
        // samples gives index 5; with fewer than 10 samples this is the minimum.
        return hs.get(hs.size() / 10) - 1;
    }

    /** Separable box blur of radius r (horizontal then vertical pass). */
    private double[] blur(double[] a, int r) {
        double[] tmp = new double[a.length];
        double[] out = new double[a.length];
        for (int z = 0; z < H; z++) for (int x = 0; x < W; x++) {
            double sum = 0; int n = 0;
            // Out-of-grid samples are left out of both sum and count, so edge cells average fewer
            // neighbours instead of being pulled towards zero. With r = 1 and x = 0, the result is
            // (a[0] + a[1]) / 2.
            for (int k = -r; k <= r; k++) { int xx = x + k; if (xx >= 0 && xx < W) { sum += a[z * W + xx]; n++; } }
            tmp[z * W + x] = sum / n;
        }
        for (int z = 0; z < H; z++) for (int x = 0; x < W; x++) {
            double sum = 0; int n = 0;
            for (int k = -r; k <= r; k++) { int zz = z + k; if (zz >= 0 && zz < H) { sum += tmp[zz * W + x]; n++; } }
            out[z * W + x] = sum / n;
        }
        return out;
    }

    private static boolean isArea(Osm.Feature f) {
        return f.isClosed() && !"no".equals(f.tag("area"));
    }

    /**
     * The density cell is 32 blocks times the scale, with the scale held at 0.25 or more, so a
     * cell is never smaller than 8 blocks.
     */
    private double dcell() { return 32.0 * Math.max(0.25, s.scale); }

    /** Counts buildings per density cell (by centroid of their first outer ring). */
    private void computeDensity(List<Osm.Feature> feats) {
        Map<Long, Integer> built = new HashMap<>();
        for (Osm.Feature f : feats) {
            if (f.has("building") && !f.outers.isEmpty()) {
                double[] c = Raster.centroid(f.outers.get(0));
                // Math.floor keeps negative coordinates in their own cell; a plain int cast would
                // merge cells -1 and 0.
                built.merge(cell32((int) Math.floor(c[0] / dcell()), (int) Math.floor(c[1] / dcell())), 1, Integer::sum);
            }
        }
        builtDensity = built;
    }

    private void applyLanduse(List<Osm.Feature> feats) {
        computeDensity(feats);
        featsForStructures = feats;
        landmarks = Landmarks.in(p, gx0, gz0, gx0 + W - 1, gz0 + H - 1);
        structures = s.detail == Settings.Detail.LOW ? List.of() : Structures.find(feats);
        reserved = new boolean[W * H];
        // Biggest first, smaller polygons (parks, plazas) overpaint larger ones (fields).
        List<Osm.Feature> areas = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (!isArea(f)) continue;
            if (f.has("building") || f.has("building:part") || f.has("cadastre:parcel")) continue;
            if (landSurface(f) == null) continue;
            areas.add(f);
        }
        // Absolute area makes the order independent of ring winding. The id tie-break keeps
        // equal-area polygons in a stable order, so the same input always paints the same way.
        areas.sort(Comparator
                .comparingDouble((Osm.Feature f) -> -Math.abs(Raster.area(f.outers.get(0))))
                .thenComparingLong(f -> f.id));
        for (Osm.Feature f : areas) {
            String block = landSurface(f);
            int trees = treesFor(f);
            byte cov = coverFor(f), kind = treeKindFor(f);
            byte fs = fieldStateOf(f);
            // Sol nu ou chaume : terre labourée sèche.
            if (fs == F_BARE || fs == F_STUBBLE) {
                block = "minecraft:farmland[moisture=0]";
            }
            // Copy of the reassigned block, so the lambda can capture it.
            String blk = block;
            // Axe du champ = côté le plus long ; les rangs suivent sa normale.
            double[] ax = longestEdgeAxis(f.outers.get(0));
            // The normal is the axis turned 90 degrees. For axis (1, 0) the normal is (0, 1), so
            // rows follow z and columns follow x.
            double nx = -ax[1], nz = ax[0];
            boolean pave = !f.has("natural")
                    && (block.contains("stone") || block.contains("concrete") || block.contains("andesite"));
            // Later polygons overwrite every field of a cell, including paved, which is only ever
            // set to true here and never cleared.
            Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
                if (!inGrid(x, z)) { return; }
                int i = idx(x, z);
                surface[i] = blk;
                treeDensity[i] = (byte) trees;
                cover[i] = cov;
                fieldState[i] = fs;
                treeKind[i] = kind;
                // Projections use the cell centre (x + 0.5), so cells on either side of a
                // whole-number boundary do not both floor to the same row.
                rowIdx[i] = (int) Math.floor((x + 0.5) * nx + (z + 0.5) * nz);
                colIdx[i] = (int) Math.floor((x + 0.5) * ax[0] + (z + 0.5) * ax[1]);
                if (pave) { paved[i] = true; }
            });
        }
    }

    /** État du champ : 0 aucun, 1 nu, 2 jeune, 3 vert, 4 mûr, 5 chaume, 6 en fleur. */
    private static byte fieldStateOf(Osm.Feature f) {
        String st = f.tag("field:state");
        if (st == null) { return 0; }
        return switch (st) {
            case "bare" -> F_BARE;
            case "young" -> F_YOUNG;
            case "green" -> F_GREEN;
            case "ripe" -> F_RIPE;
            case "stubble" -> F_STUBBLE;
            case "flower" -> F_FLOWER;
            default -> 0;
        };
    }

    /** Plante vivante d'une colonne de champ, selon la culture et l'état du champ. */
    private String livePlant(int i, int row, double r) {
        byte c = cover[i];
        // Prairie, jachère, verger, vigne, résidentiel : pas de plante de champ.
        if (c == C_MEADOW || c == C_ORCHARD || c == C_VINEYARD || c == C_GARDEN || c == C_FALLOW) { return ""; }
        return switch (fieldState[i]) {
            case F_RIPE -> switch (c) {
                // Every 12th row is left empty, as a tramline through the wheat.
                case C_CEREAL -> Math.floorMod(row, 12) == 0 ? null
                        : "minecraft:wheat[age=7]";
                case C_RAPESEED, C_FLAX -> r < 0.80 ? "minecraft:tall_dry_grass"
                        : "minecraft:short_dry_grass";
                case C_MAIZE -> Math.floorMod(row, 2) == 0
                        ? "minecraft:tall_dry_grass" : null;
                default -> "";
            };
            case F_GREEN -> switch (c) {
                case C_CEREAL -> Math.floorMod(row, 12) == 0 ? null
                        : "minecraft:wheat[age=" + (r < 0.5 ? 4 : 5) + "]";
                case C_BEET -> Math.floorMod(row, 3) == 2 ? null
                        : "minecraft:beetroots[age=2]";
                case C_POTATO -> Math.floorMod(row, 3) == 2 ? null
                        : "minecraft:potatoes[age=5]";
                case C_RAPESEED, C_FLAX -> r < 0.75 ? "minecraft:short_grass"
                        : (r < 0.90 ? "minecraft:fern" : null);
                default -> "";
            };
            case F_YOUNG -> switch (c) {
                case C_CEREAL -> Math.floorMod(row, 12) == 0 ? null
                        : "minecraft:wheat[age=" + (r < 0.5 ? 1 : 2) + "]";
                // Rows come in pairs: two planted rows, then two empty.
                case C_VEG -> Math.floorMod(row, 4) < 2
                        ? "minecraft:carrots[age=1]" : null; // paires espacées
                case C_POTATO -> Math.floorMod(row, 3) == 2 ? null
                        : "minecraft:potatoes[age=1]";
                case C_BEET -> Math.floorMod(row, 3) == 2 ? null
                        : "minecraft:beetroots[age=0]";
                default -> (r < 0.45 && Math.floorMod(row, 2) == 0)
                        ? "minecraft:short_grass" : null;
            };
            case F_FLOWER -> c == C_RAPESEED
                    ? (r < 0.85 ? "minecraft:dandelion" : "minecraft:short_grass") : "";
            case F_STUBBLE -> r < 0.002 ? "minecraft:hay_block[axis=y]"
                    : (r < 0.55 ? "minecraft:short_dry_grass" : null);
            case F_BARE -> null;
            default -> "";
        };
    }

    /** Axe (unitaire) du côté le plus long du polygone, en plan xz. */
    private static double[] longestEdgeAxis(double[][] r) {
        double best = -1, ax = 1, az = 0;
        // The edge back to the first vertex is counted only if the ring repeats its first point.
        // With fewer than two points the default axis (1, 0) is returned. On equal lengths the
        // first edge found is kept.
        for (int i = 0; i + 1 < r.length; i++) {
            double dx = r[i + 1][0] - r[i][0], dz = r[i + 1][1] - r[i][1];
            double l = Math.hypot(dx, dz);
            if (l > best) { best = l; ax = dx / l; az = dz / l; }
        }
        return new double[]{ax, az};
    }

    /** Culture depuis les tags OSM, ou tirage stable par identifiant. */
    private static String cropOf(Osm.Feature f) {
        String c = f.tag("crop");
        if (c != null) { return c; }
        String[] guess = {"cereal", "cereal", "cereal", "maize", "potato",
                "beet", "rapeseed", "fallow"};
        // floorMod keeps the index non-negative for any mix value. Cereal fills three of the eight
        // slots, so about 3/8 of untagged fields become cereal, and the same id always gives the
        // same crop.
        return guess[(int) Math.floorMod(Architecture.mix(f.id + 17L), (long) guess.length)];
    }

    /** Couverture du sol : 0 aucune, 1 céréales, 2 maïs, 3 colza, 4 lin, 5 pommes de terre,
     *  6 betteraves, 7 légumes, 8 prairie, 9 jachère, 10 verger, 11 vigne, 12 résidentiel,
     *  13 broussailles, 14 bois, 15 parc, 16 cimetière. */
    private byte coverFor(Osm.Feature f) {
        String lu = f.tag("landuse");
        String nat = f.tag("natural");
        String lei = f.tag("leisure");
        // Precedence: farmland crop, then other landuse, then natural, then leisure, then amenity.
        // The first match wins.
        if ("farmland".equals(lu)) {
            return switch (cropOf(f)) {
                case "maize" -> C_MAIZE;
                case "rapeseed" -> C_RAPESEED;
                case "flax" -> C_FLAX;
                case "potato" -> C_POTATO;
                case "beet" -> C_BEET;
                case "vegetables" -> C_VEG;
                case "fallow" -> C_FALLOW;
                default -> C_CEREAL;
            };
        }
        if (lu != null) switch (lu) {
            case "meadow", "grass", "village_green", "greenfield", "recreation_ground" -> { return C_MEADOW; }
            case "orchard" -> { return C_ORCHARD; }
            case "vineyard" -> { return C_VINEYARD; }
            case "residential", "allotments" -> { return C_GARDEN; }
            case "forest" -> { return C_FOREST; }
            case "cemetery" -> { return C_CEMETERY; }
            default -> {}
        }
        if (nat != null) switch (nat) {
            case "wood" -> { return C_FOREST; }
            case "scrub", "heath" -> { return C_SCRUB; }
            case "grassland" -> { return C_MEADOW; }
            default -> {}
        }
        if ("park".equals(lei) || "garden".equals(lei)) { return C_PARK; }
        if (f.is("amenity", "grave_yard")) { return C_CEMETERY; }
        return C_NONE;
    }

    /** Type d'arbre depuis leaf_type OSM : 0 défaut, 1 feuillus, 2 résineux, 3 peupliers, 4 urbain. */
    private static byte treeKindFor(Osm.Feature f) {
        String lt = f.tag("leaf_type");
        // Cemeteries are checked before leaf_type, so they always get needleleaf trees.
        if (f.is("landuse", "cemetery") || f.is("amenity", "grave_yard")) { return T_NEEDLE; }
        if (lt == null) {
            // Tissu urbain : arbres urbains.
            return (f.is("landuse", "residential") || f.is("leisure", "park")
                    || f.has("amenity")) ? T_URBAN : T_MIXED;
        }
        return switch (lt) {
            case "broadleaved" -> T_BROAD;
            case "needleleaved" -> T_NEEDLE;
            case "poplar" -> T_POPLAR;
            default -> T_MIXED;
        };
    }

    /** Reserves landmark footprints: flat smooth-stone plaza, no trees. */
    private void reserveLandmarks() {
        for (Landmarks.Placed pl : landmarks) {
            if (pl.reserve <= 0) { continue; }
            // The scan covers a square of half-width ceil(reserve), and the disc test keeps cell
            // centres within 0.95 of the radius. With reserve 4.2 the scan is 11 by 11 and keeps
            // centres within 3.99.
            int r = (int) Math.ceil(pl.reserve);
            for (int z = (int) Math.floor(pl.cz) - r; z <= (int) Math.floor(pl.cz) + r; z++) {
                for (int x = (int) Math.floor(pl.cx) - r; x <= (int) Math.floor(pl.cx) + r; x++) {
                    if (!inGrid(x, z)) { continue; }
                    if (Math.hypot(x + 0.5 - pl.cx, z + 0.5 - pl.cz) > pl.reserve * 0.95) { continue; }
                    int i = idx(x, z);
                    if (waterTop[i] != Integer.MIN_VALUE) { continue; } // keep water
                    reserved[i] = true;
                    surface[i] = "minecraft:smooth_stone";
                    paved[i] = true;
                    cover[i] = C_NONE;
                    treeDensity[i] = 0;
                }
            }
        }
    }

    /** Vrai si le milieu de la ligne est couvert par un ouvrage d'art placé. */
    private boolean replacedByLandmark(double[][] line) {
        // This takes the middle vertex, not the geometric midpoint of the line. The line must not
        // be empty.
        double[] m = line[line.length / 2];
        for (Landmarks.Placed pl : landmarks) {
            if (pl.bridges && pl.covers(m[0], m[1])) { return true; }
        }
        return false;
    }

    /** Remontées mécaniques (aerialway) : gares aux extrémités, pylônes intermédiaires
     *  espacés selon le type, câbles et rotor entre supports. */
    private void aerialways(List<Osm.Feature> feats) {
        double sc = s.scale;
        for (Osm.Feature f : feats) {
            String type = f.tag("aerialway");
            if (type == null || f.outers.isEmpty()) { continue; }
            // This local shadows the surface array field within this method.
            boolean surface = type.matches("drag_lift|t-bar|j-bar|platter|rope_tow|magic_carpet");
            double clearance = (surface ? 2.5
                    : type.matches("cable_car") ? 20.0
                    : type.matches("gondola|mixed_lift") ? 12.0 : 8.0) * sc;
            double spacing = (surface ? 60.0
                    : type.matches("cable_car") ? 300.0 : 120.0) * sc;
            int typeCode = type.matches("cable_car") ? 3
                    : type.matches("gondola|mixed_lift") ? 2 : surface ? 4 : 1;
            for (double[][] l : f.outers) {
                // Pylônes intermédiaires + gares aux extrémités.
                List<double[]> sup = new ArrayList<>();
                double acc = 0;
                sup.add(new double[]{l[0][0], l[0][1], 1});
                for (int k = 0; k + 1 < l.length; k++) {
                    double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                    // The accumulator carries the distance run since the last support across
                    // vertices, so pylons stay one spacing apart along the whole line and not per
                    // segment. With spacing 120 and two 100-block segments, the first segment gets
                    // none (t starts at 120), and the second gets one 20 blocks in, 120 from the
                    // start.
                    for (double t = spacing - acc; t < len; t += spacing) {
                        sup.add(new double[]{
                                l[k][0] + (l[k + 1][0] - l[k][0]) * t / len,
                                l[k][1] + (l[k + 1][1] - l[k][1]) * t / len, 0});
                    }
                    // The remainder after this segment, e.g. (100 + 100) % 120 = 80 after the
                    // second segment above.
                    acc = (acc + len) % spacing;
                }
                sup.add(new double[]{l[l.length - 1][0], l[l.length - 1][1], 1});
                double[] prev = null;
                for (double[] q : sup) {
                    int x = (int) Math.floor(q[0]), z = (int) Math.floor(q[1]);
                    int g = rawGround(x, z);
                    // Stations sit lower than pylons, at 0.4 of the clearance but never below 4
                    // blocks above ground.
                    double top = g + (q[2] == 1 ? Math.max(4.0, clearance * 0.4) : clearance);
                    if (inGrid(x, z)) {
                        if (q[2] == 1) {   // gare : plateforme, poteaux d'angle et toit
                            for (int dx = -3; dx <= 3; dx++) {
                                for (int dz = -3; dz <= 3; dz++) {
                                    if (!inGrid(x + dx, z + dz)) { continue; }
                                    int gg = rawGround(x + dx, z + dz);
                                    world.set(x + dx, gg, z + dz, "minecraft:smooth_stone");
                                    if (Math.abs(dx) == 3 && Math.abs(dz) == 3) {
                                        for (int y = gg + 1; y <= (int) top; y++) {
                                            world.set(x + dx, y, z + dz, "minecraft:gray_concrete");
                                        }
                                    }
                                    world.set(x + dx, (int) top + 1, z + dz, "minecraft:light_gray_concrete");
                                }
                            }
                            world.set(x, (int) top, z, "minecraft:iron_block");
                        } else {           // pylône + traverse
                            for (int y = g + 1; y <= (int) top; y++) {
                                world.set(x, y, z, "minecraft:gray_concrete");
                            }
                            for (int d = -2; d <= 2; d++) {
                                // The cross arm runs along x when the span runs mostly along z,
                                // and along z otherwise.
                                int ax = (prev == null || Math.abs(q[1] - prev[1]) > Math.abs(q[0] - prev[0])) ? 1 : 0;
                                int az = 1 - ax;
                                if (inGrid(x + ax * d, z + az * d)) {
                                    world.set(x + ax * d, (int) top + 1, z + az * d, "minecraft:iron_block");
                                }
                            }
                        }
                    }
                    // Stored as {x, y, z}, unlike the {x, z, flag} supports, so prev[2] is z and
                    // prev[1] is the cable height.
                    double[] here = {q[0], top + 1.6, q[1]};
                    // A span is emitted only when its starting support lies in the grid, so each
                    // span belongs to the grid that holds its start.
                    if (prev != null && inGrid((int) Math.floor(prev[0]), (int) Math.floor(prev[2]))) {
                        double dx = here[0] - prev[0], dy = here[1] - prev[1], dz = here[2] - prev[2];
                        double heading = Math.toDegrees(Math.atan2(-dx, dz));
                        // Deux câbles, de part et d'autre de la portée.
                        double nx = -dz / Math.max(1e-6, Math.hypot(dx, dz)) * 2.0;
                        double nz = dx / Math.max(1e-6, Math.hypot(dx, dz)) * 2.0;
                        for (int side = -1; side <= 1; side += 2) {
                            world.mob("realworldmc:cable", prev[0] + nx * side, prev[1], prev[2] + nz * side, 0f,
                                    String.format(Locale.ROOT, "%.2f,%.2f,%.2f,%.3f,%.0f",
                                            dx, dy, dz, 0.12, 6000.0));
                        }
                        if (Boolean.getBoolean("realworld.debugStreetLife")) {
                            System.out.printf(Locale.ROOT,
                                    "[ici] remontée %s %.6f,%.6f%n",
                                    type, p.lat(prev[2]), p.lon(prev[0]));
                        }
                        // Rotor de type 2 : longueur, cap, dénivelé et code du type de remontée.
                        world.mob("realworldmc:rotor", prev[0], prev[1], prev[2], 0f,
                                String.format(Locale.ROOT, "2,%.1f,%.1f,%.2f,%d",
                                        Math.hypot(dx, dz), heading, dy, typeCode));
                    }
                    prev = here;
                }
            }
        }
    }

    /** Hélisurfaces (aeroway=helipad) : disque au sommet local, anneau et H blancs,
     *  et une fraction portée par un hélicoptère. */
    private void helipads(List<Osm.Feature> feats) {
        List<double[]> done = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (!f.is("aeroway", "helipad")) { continue; }
            double[] c = f.point != null ? f.point
                    : (!f.outers.isEmpty() ? Raster.centroid(f.outers.get(0)) : null);
            // Helipads within 20 blocks (times scale) of one already drawn are skipped, which
            // handles a pad tagged both as a node and as an area.
            if (c == null || duplicate(done, c, 20.0 * s.scale)) { continue; }
            int cx = (int) Math.floor(c[0]), cz = (int) Math.floor(c[1]);
            if (!inGrid(cx, cz)) { continue; }
            // Radius scales with the map and is clamped to 4..14. At scale 1 it is round(6.5) = 7.
            int r = (int) Math.max(4, Math.min(14, Math.round(6.5 * s.scale)));
            // Altitude = sommet au centre (toit du bâtiment support / terrain).
            int cy = top(cx, cz);
            if (cy == Integer.MIN_VALUE) { continue; }
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    double d = Math.hypot(dx, dz);
                    int x = cx + dx, z = cz + dz;
                    // Only cells whose top matches the centre's are painted, so the pad never
                    // spills down a roof edge or slope.
                    if (d > r + 0.3 || !inGrid(x, z) || top(x, z) != cy) { continue; }
                    double ax = Math.abs(dx), az = Math.abs(dz);
                    boolean ring = d >= r - 0.9;
                    // At r = 7 the H is two bars at dx = ±1 spanning dz -2..2, joined by a
                    // crossbar at dz = 0.
                    boolean h = (az <= 0.32 * r && ax >= 0.12 * r && ax <= 0.26 * r)
                            || (ax <= 0.20 * r && az <= Math.max(0.5, 0.05 * r));
                    world.set(x, cy, z, (ring || h) ? "minecraft:white_concrete"
                            : "minecraft:gray_concrete");         // dalle + marquage
                }
            }
            // This counter is static, so it totals pads across all generator instances.
            helipadsPainted++;
            if (Architecture.rnd(f.id, 91) < 0.60) {   // ~60 % portée par un hélicoptère
                double heading = Architecture.rnd(f.id, 92) * 360;
                world.mob("realworldmc:rotor", cx + 0.5, cy + 1, cz + 0.5, 0f,
                        String.format(Locale.ROOT, "3,%.1f,%.1f", 5.0 * s.scale, heading));
            }
            if (Boolean.getBoolean("realworld.debugStreetLife")) {
                System.out.printf(Locale.ROOT,
                        "[ici] hélisurface %.6f,%.6f y=%d%n", p.lat(c[1]), p.lon(c[0]), cy);
            }
        }
    }
    private int top(int x, int z) {
        // Scans from 160 above the ground down to 2 below it and returns the first non-air y. It
        // returns Integer.MIN_VALUE when that whole column is air.
        int g = earth ? rawGround(x, z) : groundAt(x, z);
        for (int y = g + 160; y >= g - 2; y--) {   // descend depuis g + 160
            if (!world.isAir(x, y, z)) { return y; }
        }
        return Integer.MIN_VALUE;
    }

    private void buildLandmarks() {
        Landmarks.Ctx sctx = new Landmarks.Ctx() {
            @Override public void set(int x, int y, int z, String st) { if (inGrid(x, z)) world.set(x, y, z, st); }
            @Override public boolean inGrid(int x, int z) { return WorldGenerator.this.inGrid(x, z); }
            // Earth mode reads rawGround; otherwise groundAt.
            @Override public int ground(int x, int z) { return earth ? rawGround(x, z) : groundAt(x, z); }
            @Override public int[] bounds() { return new int[]{gx0, gz0, gx0 + W - 1, gz0 + H - 1}; }
            // On earth the sea sits at the fixed SEA_Y, read from the realworldmc.sea system
            // property (default -1500); otherwise it is the block Y that vmap gives for 0 m.
            @Override public int seaY() { return earth ? SEA_Y : vmap.applyAsInt(0); }
            @Override public boolean cable(double ax, double ay, double az, double bx, double by, double bz, double thick) {
                // Off earth or without mod blocks, no cable entity is spawned and false is
                // returned.
                if (!earth || !s.modBlocks) return false;
                // A non-positive thickness reports success without spawning anything.
                if (thick <= 0) return true;
                // The payload carries the far end as an offset from the start. Locale.ROOT keeps
                // '.' as the decimal separator whatever the default locale.
                world.mob("realworldmc:cable", ax, ay, az, 0f,
                        String.format(java.util.Locale.ROOT,
                                "%.2f,%.2f,%.2f,%.3f", bx - ax, by - ay, bz - az, thick));
                return true;
            }
            @Override public boolean rotor(double x, double y, double z, int kind, double radius, double heading) {
                // A rotor also needs its floored position inside the grid.
                if (!(earth && s.modBlocks && inGrid((int) Math.floor(x), (int) Math.floor(z)))) return false;
                world.mob("realworldmc:rotor", x, y, z, 0f,
                        String.format(java.util.Locale.ROOT, "%d,%.1f,%.1f", kind, radius, heading));
                if (Boolean.getBoolean("realworld.debugStreetLife"))
                    System.out.printf(java.util.Locale.ROOT, "[ici] rotor %d %.6f,%.6f%n",
                            kind, p.lat(z), p.lon(x));
                return true;
            }
        };
        // Structures, power lines, aerialways and helipads are skipped at LOW detail; landmarks
        // below are built at every detail level.
        if (s.detail != Settings.Detail.LOW) {
            if (Boolean.getBoolean("realworld.debugStreetLife"))
                System.out.println("[ici] ouvrages : " + structures.size() + " ; points énergie/phare : "
                        + featsForStructures.stream().filter(f -> f.is("power", "generator")
                        || f.is("man_made", "lighthouse")).count());
            Structures.build(structures, sctx, s.scale);
            Structures.powerLines(featsForStructures, sctx, s.scale);
            if (earth && s.modBlocks) aerialways(featsForStructures);
            if (earth && s.modBlocks) helipads(featsForStructures);
            if (!earth && !structures.isEmpty()) job.log(structures.size() + " ouvrages (châteaux d'eau, phares, éoliennes…)");
        }
        for (Landmarks.Placed pl : landmarks) {
            Landmarks.build(pl, new Landmarks.Ctx() {
                @Override public void set(int x, int y, int z, String st) { if (inGrid(x, z)) world.set(x, y, z, st); }
                @Override public boolean inGrid(int x, int z) { return WorldGenerator.this.inGrid(x, z); }
                @Override public int ground(int x, int z) { return earth ? rawGround(x, z) : groundAt(x, z); }
                @Override public int[] bounds() { return new int[]{gx0, gz0, gx0 + W - 1, gz0 + H - 1}; }
                @Override public int seaY() { return earth ? SEA_Y : vmap.applyAsInt(0); }
            });
            if (!earth) job.log("Monument : " + pl.name);
        }
    }

    /**
     * Checks run in order, so aeroway, parking, road areas, squares, schools and graveyards win
     * over natural, leisure and landuse tags. null leaves the surface unchanged.
     */
    private String landSurface(Osm.Feature f) {
        String lu = f.tag("landuse"), nat = f.tag("natural"), lei = f.tag("leisure");
        if (f.has("aeroway:area")) return f.is("aeroway:area", "apron") ? "minecraft:light_gray_concrete" : "minecraft:gray_concrete";
        // Underground and multi-storey parking get no surface of their own.
        if (f.is("amenity", "parking")) return (f.is("parking", "underground") || f.is("parking", "multi-storey"))
                ? null : "minecraft:gray_concrete";
        if (f.has("area:highway") || (f.has("highway") && "yes".equals(f.tag("area")))) return "minecraft:smooth_stone";
        if (f.is("place", "square")) return "minecraft:stone_bricks";
        if (f.is("amenity", "school") || f.is("amenity", "kindergarten")) return "minecraft:smooth_stone";
        if (f.is("amenity", "grave_yard")) return "minecraft:grass_block";
        if (nat != null) switch (nat) {
            case "sand", "beach", "dune" -> { return "minecraft:sand"; }
            case "bare_rock", "cliff" -> { return "minecraft:stone"; }
            case "scree", "shingle" -> { return "minecraft:gravel"; }
            case "wetland" -> { return "minecraft:mud"; }
            case "wood" -> { return "needleleaved".equals(f.tag("leaf_type")) ? "minecraft:podzol" : "minecraft:grass_block"; }
            case "scrub", "heath", "grassland" -> { return "minecraft:grass_block"; }
            case "glacier" -> { return "minecraft:snow_block"; }
            default -> { }
        }
        if (lei != null) switch (lei) {
            case "park", "garden", "recreation_ground", "golf_course", "dog_park", "nature_reserve" -> { return "minecraft:grass_block"; }
            // A grass or missing surface tag gives moss; any other surface value gives smooth
            // stone.
            case "pitch" -> { return f.is("surface", "grass") ? "minecraft:moss_block"
                    : (f.has("surface") ? "minecraft:smooth_stone" : "minecraft:moss_block"); }
            case "track" -> { return "minecraft:red_terracotta"; }
            case "playground" -> { return "minecraft:sand"; }
            default -> { }
        }
        if (lu != null) switch (lu) {
            case "residential", "grass", "meadow", "village_green", "recreation_ground",
                 "cemetery", "orchard", "vineyard", "allotments", "forest", "greenfield" -> { return "minecraft:grass_block"; }
            case "farmland" -> { String c = cropOf(f);
                return switch (c) { case "fallow" -> "minecraft:coarse_dirt";
                    case "flax", "rapeseed" -> "minecraft:grass_block";
                    default -> "minecraft:farmland[moisture=7]"; }; }
            case "garages", "retail", "commercial", "industrial", "railway" -> { return "minecraft:polished_andesite"; }
            case "construction", "landfill", "brownfield", "quarry" -> { return "minecraft:coarse_dirt"; }
            default -> { }
        }
        return null;
    }

    /**
     * A hedge tag wins over every other rule; 0 means no trees.
     */
    private int treesFor(Osm.Feature f) {
        if (f.has("wood:hedge")) return 60;
        if (f.is("landuse", "forest") || f.is("natural", "wood")) return f.is("leaf_type", "poplar") ? 14
                : f.is("leaf_type", "needleleaved") ? 26 : 22;
        if (f.is("leisure", "park")) return 5;
        if (f.is("landuse", "cemetery") || f.is("amenity", "grave_yard")) return 3;
        if (f.is("amenity", "school") || f.is("amenity", "kindergarten")) return 4;
        if (f.is("natural", "scrub")) return 3;
        return 0;
    }

    /** Area features that hold standing water. */
    private boolean isWaterArea(Osm.Feature f) {
        return isArea(f) && (f.is("natural", "water") || f.is("waterway", "riverbank")
                || f.is("landuse", "reservoir") || f.is("landuse", "basin")
                || f.is("leisure", "swimming_pool") || f.is("natural", "bay"));
    }

    private void applyWater(List<Osm.Feature> feats) {
        // Example: scale 1 gives round(3.0) = 3; scale 0.5 gives round(1.5) = 2; the result is
        // clamped to 2..6.
        int depth = Math.max(2, Math.min(6, (int) Math.round(3.0 * s.scale)));
        int areas = 0, lines = 0;
        for (Osm.Feature f : feats) {                      // 1) areas: ponds, lakes, basins, pools, reservoirs
            if (!isWaterArea(f)) continue;
            // Any covered value other than "no" keeps the area dry.
            if (f.has("covered") && !"no".equals(f.tag("covered"))) continue;
            List<int[]> cells = new ArrayList<>();
            Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
                if (inGrid(x, z)) cells.add(new int[]{x, z});
            });
            if (cells.isEmpty()) continue;
            boolean ocean = f.is("water", "ocean");
            // a water body has one surface: its low decile, one block down.
            // On earth the level is resolved per column instead.
            int level;
            if (ocean) level = vmap.applyAsInt(0);          // mean sea level
            else if (earth) level = Integer.MIN_VALUE;      // resolved per column below
            else {
                int[] hs = cells.stream().mapToInt(c -> ground[idx(c[0], c[1])]).sorted().toArray();
                // Example: with 25 cells, hs.length / 10 = 2, so the level is the third-lowest
                // ground minus one. Under 10 cells the index is 0, the lowest ground.
                level = hs[hs.length / 10] - 1;
            }
            // Pools are 2 deep and the ocean at least 6; everything else uses the scaled depth.
            int d = f.is("leisure", "swimming_pool") ? 2 : (ocean ? Math.max(depth, 6) : depth);
            for (int[] c : cells) {
                int i = idx(c[0], c[1]);
                // Without a body-wide level (earth mode), a pool takes one level from the raw
                // ground at the centroid of its first outer ring, minus one. Other water follows
                // riverLevel per column.
                int lvl = level != Integer.MIN_VALUE ? level
                        : f.is("leisure", "swimming_pool")
                        ? rawGround((int) Math.floor(Raster.centroid(f.outers.get(0))[0]),
                        (int) Math.floor(Raster.centroid(f.outers.get(0))[1])) - 1
                        : riverLevel(c[0], c[1]);
                // Where water areas overlap, the lowest surface wins.
                waterTop[i] = waterTop[i] == Integer.MIN_VALUE ? lvl : Math.min(waterTop[i], lvl);
                // Ground is only ever lowered here, so the bed ends up at least d blocks under the
                // surface.
                ground[i] = Math.min(ground[i], waterTop[i] - d);
                surface[i] = f.is("leisure", "swimming_pool") ? "minecraft:light_blue_concrete" : "minecraft:sand";
                paved[i] = true;   // bottom is sand, not soil: keep trees out
            }
            areas++;
        }
        for (Osm.Feature f : feats) {                      // 2) lines: rivers, canals, streams, ditches
            String ww = f.tag("waterway");
            // && binds tighter than ||: skip lines with no waterway tag, closed rings already
            // painted as water areas, and anything tagged tunnel.
            if (ww == null || f.isClosed() && isWaterArea(f) || f.has("tunnel")) continue;
            Double wTag = Building.meters(f.tag("width"));
            double widthM = switch (ww) {
                case "river" -> 12; case "canal" -> 8; case "stream" -> 2.5; case "ditch", "drain" -> 1.2; default -> -1;
            };
            if (widthM < 0) continue;
            // A width tag only replaces the default when it lies strictly between 0 and 300
            // metres.
            if (wTag != null && wTag > 0 && wTag < 300) widthM = wTag;     // the mapper knows best
            double width = Math.max(1.0, widthM * s.scale);
            // Example: a 12 m river at scale 1 gives width 12 and depth round(4.0) = 4, capped by
            // depth.
            int d = Math.max(1, Math.min(depth, (int) Math.round(width / 3.0)));
            for (double[][] line : f.outers) {
                int[] lv = new int[line.length];
                for (int k = 0; k < line.length; k++) {
                    int gx = (int) Math.floor(line[k][0]), gz = (int) Math.floor(line[k][1]);
                    lv[k] = earth ? riverLevel(gx, gz) : groundAt(gx, gz) - 1;
                    if (k > 0 && !earth) lv[k] = Math.min(lv[k], lv[k - 1]);     // downhill only, so rivers flow
                }
                for (int k = 0; k + 1 < line.length; k++) {
                    // Each segment is flooded at the level of its end vertex. Off earth, lv never
                    // rises along the line, so this is the lower end.
                    final int level = lv[k + 1];
                    Raster.thickLine(new double[][]{line[k], line[k + 1]}, width, (x, z) -> {
                        if (!inGrid(x, z)) return;
                        int i = idx(x, z);
                        if (waterTop[i] != Integer.MIN_VALUE) return;   // keep the lake in charge
                        // The surface never rises above one block under the column's own ground,
                        // even if the vertex level is higher.
                        waterTop[i] = Math.min(earth ? riverLevel(x, z) : level, ground[i] - 1);
                        // Plain assignment rather than min: the bed sits exactly d blocks under
                        // the surface just set.
                        ground[i] = waterTop[i] - d;
                        surface[i] = "minecraft:gravel";
                        paved[i] = true;   // bottoms don't grow trees
                    });
                }
            }
            lines++;
        }
        job.log(areas + " plans d'eau, " + lines + " cours d'eau");
    }

    /**
     * Paints unmapped grass columns from the aerial photo. A class is kept only where at least
     * 5 cells of its 3×3 neighbourhood agree.
     */
    void applyOrtho() {
        if (!s.ortho || !realworld.data.BdTopo.covers(p.lat0, p.lon0)) return;
        // null means the column was never examined; "" means examined but no class found.
        final String[] raw = new String[W * H];
        for (int z = 0; z < H; z++) for (int x = 0; x < W; x++) {
            int i = z * W + x;
            if (cover[i] != C_NONE && cover[i] != C_GARDEN) continue;              // unknown or built-up cover only
            if (paved[i] || waterTop[i] != Integer.MIN_VALUE) continue;
            if (!"minecraft:grass_block".equals(surface[i])) continue;
            int wx = gx0 + x, wz = gz0 + z;
            // Built-up cover (12) or an urban test at the column centre is required before the
            // photo is sampled.
            if (cover[i] == C_GARDEN || urbanAt(wx + 0.5, wz + 0.5)) {
                raw[i] = Ortho.surfaceFor(orthoMean(wx, wz));
                if (raw[i] == null) raw[i] = "";               // looked, no class
            }
        }
        int n = 0;
        // Border columns are skipped so the 3×3 neighbourhood stays inside the grid.
        for (int z = 1; z < H - 1; z++) for (int x = 1; x < W - 1; x++) {
            int i = z * W + x;
            if (raw[i] == null || raw[i].isEmpty()) continue;
            int same = 0;
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
                if (raw[i].equals(raw[i + dz * W + dx])) same++;
            if (same < 5) continue;                                     // a car, a wall, one odd pixel
            // Marking the column paved and clearing its cover and tree density keeps trees off the
            // painted ground.
            surface[i] = raw[i]; paved[i] = true; cover[i] = C_NONE;
            treeDensity[i] = 0;
            n++;
        }
        if (!earth) job.log(n + " cases de sol d'après la photo aérienne de l'IGN");
    }

    /**
     * Ground slopes from the banks instead of dropping off at the waterline. For each dry column a
     * bank height rises 1 block per block from the nearest water, over up to 3 columns.
     */
    void softenBanks() {
        final int[] bank = new int[W * H];
        // MAX_VALUE marks a column with no water within reach.
        java.util.Arrays.fill(bank, Integer.MAX_VALUE);

        for (int it = 0; it < 3; it++) {
            // Reading from a snapshot makes each pass spread exactly one column, so after 3 passes
            // the bank reaches 3 columns from water.
            final int[] prev = bank.clone();
            for (int z = 0; z < H; z++) for (int x = 0; x < W; x++) {
                int i = z * W + x;
                if (waterTop[i] != Integer.MIN_VALUE) continue;
                int b = prev[i];
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int xx = x + d[0], zz = z + d[1];
                    if (xx < 0 || zz < 0 || xx >= W || zz >= H) continue;
                    int n = zz * W + xx;
                    // Example: water surface at 60 gives 61 beside it, 62 two away and 63 three
                    // away.
                    if (waterTop[n] != Integer.MIN_VALUE) b = Math.min(b, waterTop[n] + 1);
                    else if (prev[n] != Integer.MAX_VALUE) b = Math.min(b, prev[n] + 1);
                }
                bank[i] = b;
            }
        }
        for (int i = 0; i < bank.length; i++) {
            if (bank[i] == Integer.MAX_VALUE || paved[i] || ground[i] <= bank[i]) continue;
            // only small drops are lowered
            if (ground[i] - bank[i] > 4) continue;
            // built-up land keeps its own edges
            if (urbanAt(gx0 + i % W + 0.5, gz0 + i / W + 0.5)) continue;
            // Ground is only lowered, never raised: a column at 65 two columns from water at 60
            // drops to 62.
            ground[i] = bank[i];
        }

    }

    void placeAnimals() {}

    /** Spawns one mob on the ground of column c with a hashed heading; returns 1. */
    private int spawn(String id, int[] c, int cx, int cz, int k) {
        // The mob is placed one block above the column's ground, centred in the block, with a
        // heading of hash01 × 360 degrees.
        int g = ground[idx(c[0], c[1])];
        world.mob(id, c[0] + 0.5, g + 1, c[1] + 0.5,
                (float) (hash01(cx * 7 + k, cz, 90) * 360));
        return 1;
    }

    /** Live snow cover fraction for a column; NaN when live snow is off. */
    private double liveSnowAt(int wx, int wz) {
        // NaN is the signal that live snow is switched off.
        if (!s.liveSnow) return Double.NaN;
        return realworld.data.SnowCover.fraction(p.lat(wz + 0.5), p.lon(wx + 0.5));
    }

    /** Permanent snow line in metres: 5300 m minus 55 m per degree of latitude, at least 300 m. */
    static double snowLine(double lat) { return Math.max(300, 5300 - 55 * Math.abs(lat)); }

    /** Assign biomes per 4×4 column block from latitude, elevation, surface and water. */
    void assignBiomes() {
        for (int z = 0; z < H; z++) for (int x = 0; x < W; x++) {
            int wx = gx0 + x, wz = gz0 + z;
            // Masking with & also works for negative coordinates: wx = -3 gives -3 & 3 = 1.
            if ((wx & 3) != 1 || (wz & 3) != 1) continue;        // one representative point per 4×4
            world.setBiome(wx, wz, biomeAt(z * W + x, wx, wz));
        }
    }

    private String biomeAt(int i, int x, int z) {
        double lat = p.lat(z + 0.5);
        double alat = Math.abs(lat);
        // Without elevation data every column is treated as 0 m.
        double em = elevM == null ? 0 : elevM[i];
        double sl = snowLine(lat);
        String top = surface[i];
        if (waterTop[i] != Integer.MIN_VALUE) {
            // on earth: water at or below sea level; otherwise: elevation near zero
            boolean sea = earth ? waterTop[i] <= SEA_Y : em <= 1.0;
            // More than 30 blocks between surface and bed counts as deep ocean.
            if (sea) return (waterTop[i] - ground[i]) > 30 ? "minecraft:deep_ocean"
                    : alat > 60 ? "minecraft:cold_ocean" : alat < 25 ? "minecraft:warm_ocean" : "minecraft:ocean";
            return alat > 62 ? "minecraft:frozen_river" : "minecraft:river";
        }
        // Example: at latitude 45 the snow line is 5300 - 55 × 45 = 2825 m, and grove starts above
        // 2475 m.
        if (em > sl) return top.contains("stone") ? "minecraft:frozen_peaks" : "minecraft:snowy_slopes"; // real mountains
        if (em > sl - 350) return "minecraft:grove";
        if (top.contains("mud")) return alat < 25 ? "minecraft:mangrove_swamp" : "minecraft:swamp";
        if (top.contains("sand") && !paved[i]) return (alat >= 15 && alat <= 35) ? "minecraft:desert" : "minecraft:beach";
        if (alat > 66) return cover[i] == C_FOREST ? "minecraft:snowy_taiga" : "minecraft:snowy_plains";
        // ESA land cover before the latitude guess
        switch (cover[i]) {
            case C_SCRUB -> { return alat < 44 ? "minecraft:savanna" : "minecraft:plains"; }
            case C_FOREST -> { if (alat < 15) return "minecraft:jungle";
                if (treeKind[i] == T_NEEDLE || alat > 58) return em > 1200
                        ? "minecraft:old_growth_spruce_taiga" : "minecraft:taiga";
                if (treeKind[i] == T_POPLAR) return "minecraft:birch_forest";
                return "minecraft:forest"; }
            // Below 1100 m this case returns nothing and falls through to the latitude rules after
            // the switch.
            case C_MEADOW -> { if (em > 1100) return "minecraft:meadow"; }   // elevated grassland
            default -> { }
        }
        if (alat < 12) return "minecraft:sparse_jungle";
        if (alat < 30) return em > 1000 ? "minecraft:savanna_plateau" : "minecraft:savanna";
        if (em > 1300) return "minecraft:meadow";
        if (alat > 58) return "minecraft:taiga";
        return "minecraft:plains";
    }

    // ------------------------------------------------------------------ terrain

    private void writeTerrain() {
        short stone = world.id("minecraft:stone");
        short dirt = world.id("minecraft:dirt");
        short water = world.id("minecraft:water");
        for (int z = 0; z < H; z++) {
            for (int x = 0; x < W; x++) {
                // Every per-column array is row-major with width W, so a column's neighbours sit
                // at i±1 and i±W.
                int i = z * W + x;
                int g = ground[i];
                int wx = gx0 + x, wz = gz0 + z;
                // Bottom under this column: deep enough to support the steepest surface
                // around it, so no gaps show between neighbouring columns.
                int low = g - 4;
                // Each neighbour pulls the bottom to two below its own ground. For example, g=70
                // next to a 62 column gives low=60 rather than 66.
                if (x > 0) low = Math.min(low, ground[i - 1] - 2);
                if (x < W - 1) low = Math.min(low, ground[i + 1] - 2);
                if (z > 0) low = Math.min(low, ground[i - W] - 2);
                if (z < H - 1) low = Math.min(low, ground[i + W] - 2);
                // Outside earth mode the border columns reach down to a common floor.
                if (!earth && (x == 0 || z == 0 || x == W - 1 || z == H - 1))
                    low = baseY - 6;
                // The column's bottom is never below world.minY.
                low = Math.max(world.minY, low);
                // Stone fills everything below g-3. The dirt loop then covers g-3..g-1, or only
                // from low up when low is above g-3.
                for (int y = low; y < g - 3; y++) world.set(wx, y, wz, stone);
                for (int y = Math.max(low, g - 3); y < g; y++) world.set(wx, y, wz, dirt);
                String top = surface[i];
                // No grass under water.
                if (waterTop[i] != Integer.MIN_VALUE && top.equals("minecraft:grass_block"))
                    top = "minecraft:dirt";
                // --- snow mask: elevation + slope + a noisy factor, so snow collects on
                // high, gentle ground and leaves steep faces bare.
                double snowF = liveSnowAt(wx, wz);
                // Border columns are left out because the slope check reads all four neighbours.
                if (waterTop[i] == Integer.MIN_VALUE && !paved[i] && x > 0 && z > 0 && x < W - 1 && z < H - 1
                        && (top.equals("minecraft:grass_block") || top.equals("minecraft:podzol")
                        || top.equals("minecraft:coarse_dirt")
                        || (!Double.isNaN(snowF) && top.startsWith("minecraft:farmland")))) {
                    int dmax = Math.max(Math.max(Math.abs(ground[i - 1] - g), Math.abs(ground[i + 1] - g)),
                            Math.max(Math.abs(ground[i - W] - g), Math.abs(ground[i + W] - g)));
                    // Without elevation data em is 0, so any snow line above 0 makes the column
                    // count as low ground.
                    double em = elevM == null ? 0 : elevM[i];
                    double sl = snowLine(p.lat(wz + 0.5));
                    // Above the snow line only a steep drop (dmax>=4 scaled) shows a bare
                    // face; below it a smaller drop, or a modest one at high altitude, does.
                    // Farmland is never turned into rock.
                    double k = Math.max(1, s.scale);
                    boolean high = em > sl, cliff = high ? dmax >= 4.0 * k
                                                         : (dmax >= 3.0 * k || (dmax >= 2 && em > 1800));
                    int layers = 1; boolean deep, light;
                    if (!Double.isNaN(snowF)) {
                        // The noise term shifts snowF by at most ±0.15, which makes the snow edge
                        // ragged.
                        double v = snowF + (valueNoise(wx, wz, 9, 23) - 0.5) * 0.3;
                        // Deep snow never forms more than 800 m below the snow line, however high
                        // snowF is.
                        deep = (v > 0.75 || (em > sl && snowF > 0.2)) && em > sl - 800;
                        light = !deep && v > 0.35 && (snowF >= 0.4 || em > sl - 1200);
                        // For example, v=0.7 gives 2 layers and v=0.85 gives 3.
                        layers = v > 0.8 ? 3 : (v > 0.6 ? 2 : 1);
                    } else {
                        // No live snow data: a height-only mask relative to the snow line.
                        deep = em > sl;
                        light = !deep && em > sl - 350;
                    }
                    if (cliff && !top.startsWith("minecraft:farmland")) {
                        // Bare rock face.
                        top = "minecraft:stone"; surface[i] = top; cover[i] = C_NONE; treeDensity[i] = 0;
                    } else if (deep) {
                        top = "minecraft:snow_block"; surface[i] = top; cover[i] = C_NONE; treeDensity[i] = 0;
                    } else if (light) {
                        // Snowy surface variant + a `layers`-tall snow layer (1–3) on top.
                        // Farmland under snow becomes dirt.
                        top = top.equals("minecraft:grass_block") ? "minecraft:grass_block[snowy=true]"
                             : top.equals("minecraft:podzol") ? "minecraft:podzol[snowy=true]"
                             : (top.startsWith("minecraft:farmland") ? "minecraft:dirt" : top);
                        // The snow layer is placed on top of the surface block, one above g.
                        world.set(wx, g + 1, wz, "minecraft:snow[layers=" + layers + "]");
                    }
                } else if (waterTop[i] == Integer.MIN_VALUE && !paved[i]
                        && x > 0 && z > 0 && x < W - 1 && z < H - 1
                        && (top.equals("minecraft:stone") || top.equals("minecraft:gravel"))
                        && elevM != null && elevM[i] > snowLine(p.lat(wz + 0.5))
                        && (Double.isNaN(snowF) || snowF > 0.3)) {
                    // High rock/gravel above the snow line: snow_block where it's nearly
                    // level, a 2-layer dusting on gentle slope. Steeper stays bare.
                    int dm = Math.max(Math.max(Math.abs(ground[i - 1] - g), Math.abs(ground[i + 1] - g)),
                                      Math.max(Math.abs(ground[i - W] - g), Math.abs(ground[i + W] - g)));
                    if (dm <= 1) top = "minecraft:snow_block";
                    else if (dm == 2) world.set(wx, g + 1, wz, "minecraft:snow[layers=2]");
                }
                // The surface block is written only now, after the snow and rock rules have chosen
                // it. Only the rock and snow_block branches also store it back into surface[i].
                world.set(wx, g, wz, top);
                // Integer.MIN_VALUE marks a dry column. Water fills g+1 up to waterTop, so nothing
                // is placed when waterTop ≤ g.
                if (waterTop[i] != Integer.MIN_VALUE)
                    for (int y = g + 1; y <= waterTop[i]; y++) world.set(wx, y, wz, water);
            }
            // Progress is reported once every 16 rows, as the fraction of rows finished.
            if (z % 16 == 0) job.sub((double) z / H);
        }
    }

    // ------------------------------------------------------------------ render

    private record RoadType(double widthM, String block, boolean markings) {}

    /**
     * Returns null when the feature has no highway tag or its highway type is not listed.
     */
    private RoadType roadType(Osm.Feature f) {
        String hw = f.tag("highway");
        if (hw == null) return null;
        String surf = f.tag("surface");
        RoadType t = switch (hw) {
            case "motorway", "trunk" -> new RoadType(14, "minecraft:gray_concrete", true);
            case "motorway_link", "trunk_link", "primary_link", "secondary_link"
                    -> new RoadType(7, "minecraft:gray_concrete", false);
            case "primary" -> new RoadType(11, "minecraft:gray_concrete", true);
            case "secondary" -> new RoadType(9, "minecraft:gray_concrete", true);
            case "tertiary" -> new RoadType(8, "minecraft:gray_concrete", true);
            case "residential", "unclassified", "living_street"
                    -> new RoadType(6, "minecraft:gray_concrete", false);
            case "service" -> new RoadType(4, "minecraft:gray_concrete", false);
            case "pedestrian" -> new RoadType(6, "minecraft:stone_bricks", false);
            case "footway", "steps", "corridor"
                    -> new RoadType(2, "minecraft:smooth_stone", false);
            case "cycleway" -> new RoadType(2, "minecraft:green_terracotta", false);
            case "path", "bridleway" -> new RoadType(1.5, "minecraft:dirt_path", false);
            case "track" -> new RoadType(3, "minecraft:dirt_path", false);
            default -> null;
        };
        if (t == null) return null;
        double wMeters = t.widthM;
        Double meters = Building.meters(f.tag("width"));
        Double lanes = Building.meters(f.tag("lanes"));
        // A width tag between 0 and 60 replaces the default. Otherwise the lane count can only
        // widen the road: 4 lanes give 12.8 m instead of the 11 m used for primary.
        if (meters != null && meters > 0 && meters < 60) wMeters = meters;
        else {
            if (lanes != null && lanes > 0 && lanes < 12) wMeters = Math.max(wMeters, lanes * 3.2);
        }
        String block = t.block;
        // A known surface tag overrides the default block. Unknown values keep it.
        if (surf != null) block = switch (surf) {
            case "cobblestone", "sett", "unhewn_cobblestone", "paving_stones" -> "minecraft:stone_bricks";
            case "gravel", "fine_gravel" -> "minecraft:dirt_path";
            case "dirt", "ground", "grass" -> "minecraft:dirt_path";
            case "unpaved", "compacted" -> "minecraft:dirt_path";
            case "concrete" -> "minecraft:light_gray_concrete";
            default -> block;
        };
        // Markings are drawn only on two-way roads and never at LOW detail.
        return new RoadType(wMeters, block,
                t.markings && !"yes".equals(f.tag("oneway")) && s.detail != Settings.Detail.LOW);
    }

    private void applyRoads(List<Osm.Feature> feats) {
        int count = 0;
        List<Osm.Feature> roads = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if ("way".equals(f.kind) && roadType(f) != null && !"yes".equals(f.tag("area")))
                roads.add(f);
        }
        // Ascending width means wider roads are stamped last in pass 2, so where two roads overlap
        // the wider one's block and surface win.
        roads.sort(Comparator.comparingDouble(f -> roadType(f).widthM));
        // Reallocated on every call, so crossing counts never carry over from an earlier run.
        roadHits = new byte[W * H];

        // Densité bâtie par cellule : conditionne la pose des trottoirs.
        builtDensity = new HashMap<>();
        // Only the first outer ring's centroid is counted, so each building adds exactly 1 to one
        // cell, whatever its size.
        for (Osm.Feature f : feats)
            if (f.has("building") && !f.outers.isEmpty()) {
                double[] c = Raster.centroid(f.outers.get(0));
                builtDensity.merge(cell32((int) Math.floor(c[0] / dcell()),
                        (int) Math.floor(c[1] / dcell())), 1, Integer::sum);
            }

        // PASSE 1 — trottoirs : une bande de pierre lisse de part et d'autre des voies,
        // là où le voisinage est assez bâti.
        short side = world.id("minecraft:smooth_stone");
        for (Osm.Feature f : roads) {
            if (s.detail == Settings.Detail.LOW || !sidewalkRoad(f.tag("highway")))
                continue;
            if (f.has("tunnel") && !"no".equals(f.tag("tunnel")))
                continue;
            if (f.has("bridge") && !"no".equals(f.tag("bridge")))
                continue;
            RoadType t = roadType(f);
            double sw = Math.max(1, Math.round(1.8 * s.scale));
            double[][] line = f.outers.get(0);
            for (int k = 0; k + 1 < line.length; k++) {
                double mx = (line[k][0] + line[k + 1][0]) / 2;
                double mz = (line[k][1] + line[k + 1][1]) / 2;
                int cx = (int) Math.floor(mx / dcell()), cz = (int) Math.floor(mz / dcell());
                int n = 0;
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    n += builtDensity.getOrDefault(cell32(cx + dx, cz + dz), 0);
                // A segment gets sidewalks only if the 3×3 block of cells around its midpoint
                // holds at least 6 buildings. The test is made per segment, so a road can have
                // sidewalks on some stretches and not others.
                if (n < 6)
                    continue;
                Raster.thickLine(new double[][]{line[k], line[k + 1]},
                        Math.max(1, t.widthM * s.scale) + 2 * sw, (x, z) -> {
                    if (!inGrid(x, z)) return;
                    int i = idx(x, z);
                    // Ni dans l'eau, ni sur une chaussée déjà posée.
                    if (waterTop[i] != Integer.MIN_VALUE || roadMask[i] == 2) return;
                    world.set(x, ground[i], z, side);
                    roadMask[i] = 1;    // abords de route
                    paved[i] = true;
                    surface[i] = "minecraft:smooth_stone";
                    cover[i] = C_NONE;
                });
            }
        }

        // PASSE 2 — chaussées, ponts et tunnels.
        for (Osm.Feature f : roads) {
            // A building_passage is drawn as an ordinary surface road, not dug as a gallery.
            boolean tunnel = f.has("tunnel") && !"no".equals(f.tag("tunnel"))
                    && !f.is("tunnel", "building_passage");     // pas un vrai souterrain
            Double layer = Building.meters(f.tag("layer"));
            // A way with a negative layer but no tunnel tag is skipped entirely, neither paved nor
            // dug.
            if (layer != null && layer < 0 && !tunnel)
                continue;
            RoadType t = roadType(f);
            double width = Math.max(1, t.widthM * s.scale);
            double[][] line = f.outers.get(0);
            if (tunnel) {
                // Ni buse, ni voie trop étroite : pas de galerie à creuser.
                if (!"culvert".equals(f.tag("tunnel")) && t.widthM >= 3
                        && s.detail != Settings.Detail.LOW) {
                    buildTunnel(line, width, t.block);
                    count++;
                }
                continue;
            }
            boolean bridge = f.has("bridge") && !"no".equals(f.tag("bridge"));
            if (bridge && replacedByLandmark(line))
                continue;       // ouvrage remplacé par un monument modélisé
            if (bridge) {
                buildBridge(line, width, t.block);
                count++;
            } else {
                short block = world.id(t.block);
                boolean asphalt = t.block.equals("minecraft:gray_concrete");
                Set<Long> mine = new HashSet<>();
                Raster.thickLine(line, width, (x, z) -> {
                    if (!inGrid(x, z)) return;
                    int i = idx(x, z);
                    if (waterTop[i] != Integer.MIN_VALUE) return;
                    // Chaque voie ne compte qu'une fois par colonne.
                    if (mine.add(((long) x << 32) ^ (z & 0xffffffffL))
                            && roadHits[i] < 100)
                        roadHits[i]++;
                    // Asphalt is chosen per column, so the carriageway gets a stable patchwork
                    // rather than one uniform block.
                    if (asphalt) world.set(x, ground[i], z, asphaltAt(x, z));
                    else world.set(x, ground[i], z, block);
                    paved[i] = true;
                    surface[i] = t.block;
                    roadMask[i] = 2;
                    cover[i] = C_NONE;
                });
                count++;
            }
        }

        // Barrages : un mur de béton entre les deux rives.
        for (Osm.Feature f : feats)
            if (f.is("waterway", "dam") && !f.outers.isEmpty() && !f.isClosed())
                for (double[][] l : f.outers)
                    Raster.thickLine(l, Math.max(2, 3 * s.scale), (x, z) -> {
                        if (!inGrid(x, z)) return;
                        int i = idx(x, z);
                        // The wall top is the highest water surface or ground within the 11×11
                        // neighbourhood. The wall then rises 2 blocks above that.
                        int top = ground[i];
                        for (int dz = -5; dz <= 5; dz++)
                            for (int dx = -5; dx <= 5; dx++) {
                                if (!inGrid(x + dx, z + dz)) continue;
                                int j = idx(x + dx, z + dz);
                                top = Math.max(top, waterTop[j] != Integer.MIN_VALUE
                                        ? waterTop[j] : ground[j]);
                            }
                        // Inside water the wall starts at least 3 below the surface. For example,
                        // with ground 58 and waterTop 64 it runs from 58 to top + 2. On dry land
                        // with ground 60 it starts at 60.
                        for (int y = Math.min(ground[i],
                                waterTop[i] == Integer.MIN_VALUE ? ground[i] : waterTop[i] - 3);
                             y <= top + 2; y++)
                            world.set(x, y, z, "minecraft:light_gray_concrete");
                        paved[i] = true;
                    });

        // PASSERELLES à travers les écluses : on pose une passerelle piéton perpendiculaire
        // au canal ou à la rivière le plus proche.
        for (Osm.Feature g : feats) {
            if (g.point == null || !g.is("waterway", "lock_gate"))
                continue;
            int gx = (int) Math.floor(g.point[0]), gz = (int) Math.floor(g.point[1]);
            if (!inGrid(gx, gz))
                continue;
            double[] dir = null;
            // Only canal or river segments closer than 12·scale count. The direction of the
            // nearest one is kept.
            double bd = 12 * s.scale;
            for (Osm.Feature w : feats) {
                String ww = w.tag("waterway");
                if (ww == null || w.point != null || w.isClosed()
                        || !Set.of("canal", "river").contains(ww))
                    continue;
                for (double[][] l : w.outers)
                    for (int k = 0; k + 1 < l.length; k++) {
                        double d = Raster.distSeg(g.point[0], g.point[1], l[k], l[k + 1]);
                        if (d < bd) {
                            bd = d;
                            double dx = l[k + 1][0] - l[k][0], dz = l[k + 1][1] - l[k][1];
                            double n = Math.hypot(dx, dz);
                            dir = new double[]{dx / n, dz / n};
                        }
                    }
            }
            if (dir == null)
                continue;
            // (nx, nz) is the segment direction turned 90°, so the footbridge crosses the channel.
            double nx = -dir[1], nz = dir[0];
            int lvl = Integer.MIN_VALUE;
            // The deck height is the highest water surface found within 14 blocks either side
            // along the crossing line.
            for (int r = -14; r <= 14; r++) {
                int x = (int) Math.floor(g.point[0] + nx * r);
                int z = (int) Math.floor(g.point[1] + nz * r);
                if (inGrid(x, z) && waterTop[idx(x, z)] != Integer.MIN_VALUE)
                    lvl = Math.max(lvl, waterTop[idx(x, z)]);
            }
            if (lvl == Integer.MIN_VALUE)
                continue;
            // Half-block steps leave no gaps when the crossing line runs diagonally to the grid.
            for (double r = -14; r <= 14; r += 0.5) {
                int x = (int) Math.floor(g.point[0] + nx * r);
                int z = (int) Math.floor(g.point[1] + nz * r);
                if (!inGrid(x, z) || waterTop[idx(x, z)] == Integer.MIN_VALUE)
                    continue;
                for (int y = ground[idx(x, z)]; y <= lvl + 1; y++)
                    world.set(x, y, z, "minecraft:spruce_planks");
                world.set(x, lvl + 2, z, "minecraft:spruce_fence");
                // Fence positions are recorded in connectables.
                connectables.add(new long[]{x, lvl + 2, z});
            }
        }

        // Pistes d'aérodrome : balisage lumineux des bords, de l'axe et des extrémités.
        if (s.detail != Settings.Detail.LOW)
            for (Osm.Feature f : feats) {
                if (!f.is("aeroway", "runway") || f.outers.isEmpty() || f.isClosed())
                    continue;
                double[][] l = f.outers.get(0);
                // Only the two end points of the first line are used, so the lights follow a
                // straight line even if the runway way bends.
                double[] a0 = l[0], a1 = l[l.length - 1];
                double L = Math.hypot(a1[0] - a0[0], a1[1] - a0[1]);
                if (L < 100)
                    continue;
                double ux = (a1[0] - a0[0]) / L, uz = (a1[1] - a0[1]) / L;
                double nx = -uz, nz = ux;
                double half = roadWidthM("primary") * s.scale / 2 + 0.5;
                // One row every 15·scale. Rows with an even index get edge and centre lights, odd
                // rows only a centre light.
                for (double t = 0; t <= L; t += 15 * s.scale) {
                    boolean edge = Math.floorMod((int) Math.round(t / (15 * s.scale)), 2) == 0;
                    // An end row is the first row (t < 1) or any row within the last 15·scale.
                    // Across such a row, lights are set every 2 blocks.
                    boolean end = t < 1 || t > L - 15 * s.scale;
                    for (double o : edge ? new double[]{-half, 0, half} : new double[]{0}) {
                        int x = (int) Math.floor(a0[0] + ux * t + nx * o);
                        int z = (int) Math.floor(a0[1] + uz * t + nz * o);
                        if (!inGrid(x, z) || waterTop[idx(x, z)] != Integer.MIN_VALUE)
                            continue;
                        // Feux verts aux extrémités, feux clairs ailleurs.
                        world.set(x, ground[idx(x, z)], z,
                                end ? "minecraft:verdant_froglight[axis=y]"
                                    : "minecraft:pearlescent_froglight[axis=y]");
                    }
                    if (end)
                        for (double o = -half; o <= half; o += 2) {
                            int x = (int) Math.floor(a0[0] + ux * t + nx * o);
                            int z = (int) Math.floor(a0[1] + uz * t + nz * o);
                            if (inGrid(x, z) && waterTop[idx(x, z)] == Integer.MIN_VALUE)
                                world.set(x, ground[idx(x, z)], z,
                                        "minecraft:verdant_froglight[axis=y]");
                        }
                }
            }

        // Voies ferrées
        List<Osm.Feature> platforms = new ArrayList<>();
        Set<Long> trackCells = new HashSet<>();     // colonnes portant un rail (les quais les évitent)
        // Réseau de métro : hauteurs de voie par ligne.
        Map<Osm.Feature, Map<Long, Integer>> metroDecks = s.detail == Settings.Detail.LOW
                ? Map.of() : buildMetroNetwork(feats);
        for (Osm.Feature f : feats) {
            String rw = f.tag("railway");
            if (rw == null || !"way".equals(f.kind))
                continue;
            if (rw.equals("platform")) {
                platforms.add(f);
                continue;
            }
            if (f.isClosed() || !Set.of("rail", "tram", "light_rail",
                    "narrow_gauge", "subway").contains(rw))
                continue;
            boolean metro = isMetro(f);
            if (metro && !metroDecks.containsKey(f))
                continue;       // ligne de métro absente du réseau construit
            boolean railTunnel = !metro && underground(f);
            if (railTunnel && s.detail == Settings.Detail.LOW)
                continue;       // pas de tunnel ferroviaire en détail bas
            boolean tram = rw.equals("tram");
            Double tr = Building.meters(f.tag("tracks"));
            // Track count: metro lines use metroTracks. A tracks tag of 1 to 4 is rounded.
            // Otherwise tram gets 1, rail with no service tag gets 2, anything else 1.
            int tracks = metro ? metroTracks(f)
                    : tr != null && tr >= 1 && tr <= 4 ? (int) Math.round(tr)
                    : tram ? 1 : "rail".equals(rw) && f.tag("service") == null ? 2 : 1;
            double gauge = 4.0 * s.scale;
            // For example, at scale 1 two tracks need (2−1)·4 + 3.5 = 7.5 blocks of ballast.
            double width = Math.max(1, tram ? 1.6 * s.scale : (tracks - 1) * gauge + 3.5 * s.scale);
            double[][] line = f.outers.get(0);
            boolean bridge = f.has("bridge") && !"no".equals(f.tag("bridge"));
            if (bridge && !metro && replacedByLandmark(line))
                continue;
            // Cleared after the landmark test, so a metro line is never skipped as a replaced
            // bridge and never builds its own bridge.
            if (metro)
                bridge = false;     // le métro suit son propre tablier
            boolean wire = !metro && (f.has("electrified") && !"no".equals(f.tag("electrified"))
                    || tram);
            // Hauteurs de voie : celles du métro, du pont ou du tunnel ; sinon rails au sol.
            Map<Long, Integer> deck = metro ? metroDecks.get(f)
                    : bridge ? buildBridge(line, width, "minecraft:gravel")
                    : railTunnel ? buildTunnel(line, width, "minecraft:gravel") : null;
            // Ballast de gravier au sol, sauf pour le tram.
            if (deck == null && !tram)
                Raster.thickLine(line, width, (x, z) -> {
                    if (!inGrid(x, z))
                        return;
                    int i = idx(x, z);
                    if (waterTop[i] != Integer.MIN_VALUE)
                        return;
                    world.set(x, ground[i], z, "minecraft:gravel");
                    paved[i] = true;
                    cover[i] = C_NONE;
                    surface[i] = "minecraft:gravel";
                });
            for (int t = 0; t < tracks && s.detail != Settings.Detail.LOW; t++) {
                // Offsets are centred on the line. For example, 2 tracks at gauge 4 sit at −2 and
                // +2.
                double off = (t - (tracks - 1) / 2.0) * gauge;
                LinkedHashSet<Long> path = railPath(line, off);
                for (long k : path) {
                    int x = (int) (k >> 32), z = (int) k;
                    if (!inGrid(x, z))
                        continue;
                    int i = idx(x, z);
                    // Ground rails skip water, but deck rails may cross it.
                    if (deck == null && waterTop[i] != Integer.MIN_VALUE)
                        continue;
                    Integer dk = deck == null ? null : deck.get(k);
                    // Tunnel columns missing from the deck fall back to ground height. For bridges
                    // and metro a missing column gets no rail.
                    if (deck != null && dk == null && railTunnel)
                        dk = ground[i];
                    if (deck != null && dk == null)
                        continue;   // hors du tablier : pas de rail
                    int y = deck != null ? dk + 1 : ground[i] + 1;
                    // railState gets a height lookup so slopes can be oriented. Deck heights use
                    // the same x/z key form and fall back to ground.
                    world.set(x, y, z, railState(path, x, z, deck == null ? this::railGround
                            : (xx, zz) -> {
                        Integer v = deck.get(((long) xx << 32) ^ (zz & 0xffffffffL));
                        return v != null ? v : railGround(xx, zz);
                    }));
                    // Dégage les petites plantes au-dessus du rail.
                    for (int yy = y + 1; yy <= y + 2; yy++)
                        if (!world.isAir(x, yy, z) && isSmallPlant(world.getState(x, yy, z)))
                            world.set(x, yy, z, "minecraft:air");
                    trackCells.add(k);
                    // Fil de contact : une chaîne au-dessus du rail, orientée selon la voie.
                    if (wire && !railTunnel && s.detail == Settings.Detail.HIGH
                            && (!earth || !s.modBlocks)) {
                        boolean alongX = path.contains(((long) (x + 1) << 32) ^ (z & 0xffffffffL))
                                || path.contains(((long) (x - 1) << 32) ^ (z & 0xffffffffL));
                        // The wire hangs at least 4 blocks above the rail, or 5·scale when that is
                        // larger.
                        int wy = y + Math.max(4, (int) Math.round(5 * s.scale));
                        if (world.isAir(x, wy, z))
                            world.set(x, wy, z, "minecraft:chain[axis=" + (alongX ? "x" : "z")
                                    + ",waterlogged=false]");
                    }
                }
            }
            // Poteaux de caténaire, seulement pour les voies au sol.
            if (wire && deck == null && s.detail == Settings.Detail.HIGH)
                catenaryMasts(line, width, tracks, gauge, tram);
            count++;
        }
        // Quais : un bloc au-dessus du sol, hors des colonnes de rail.
        for (Osm.Feature f : platforms) {
            if (underground(f))
                continue;   // quais souterrains ignorés
            Raster.Cell put = (x, z) -> {
                if (!inGrid(x, z) || trackCells.contains(((long) x << 32) ^ (z & 0xffffffffL)))
                    return;
                int i = idx(x, z);
                if (waterTop[i] != Integer.MIN_VALUE)
                    return;
                world.set(x, ground[i] + 1, z, "minecraft:smooth_stone");
                paved[i] = true;
                // Mask 1 lets platforms receive curbs and half steps like sidewalks.
                roadMask[i] = 1;    // abords de route
                cover[i] = C_NONE;
            };
            if (f.isClosed())
                Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, put);
            else
                for (double[][] l : f.outers)
                    Raster.thickLine(l, Math.max(2, 3.5 * s.scale), put);
        }
        // Markings are painted after all paving, so later stamps cannot cover them.
        paintMarkings(roads, feats);

        // Bordures : abords de route qui touchent la chaussée.
        short curb = world.id("minecraft:polished_andesite");
        // Skipping the border rows and columns keeps i±1 and i±W inside the arrays.
        for (int z = 1; z < H - 1; z++)
            for (int x = 1; x < W - 1; x++) {
                int i = z * W + x;
                if (roadMask[i] != 1)
                    continue;
                if (roadMask[i - 1] == 2 || roadMask[i + 1] == 2
                        || roadMask[i - W] == 2 || roadMask[i + W] == 2)
                    world.set(gx0 + x, ground[i], gz0 + z, curb);
            }
        // Half steps come after curbs, so curb blocks get their own slab type.
        if (s.detail != Settings.Detail.LOW)
            halfSteps();
        job.log(count + " voies tracées");
    }

    /** Demi-dalles sur les colonnes de voirie hors de l'eau dont un voisin de voirie est
     *  plus haut d'un bloc, quand l'espace au-dessus est libre. */
    private void halfSteps() {
        for (int z = 1; z < H - 1; z++)
            for (int x = 1; x < W - 1; x++) {
                int i = z * W + x;
                // Any road-domain column (mask 1 or 2) outside water is a candidate.
                if (roadMask[i] == 0 || waterTop[i] != Integer.MIN_VALUE)
                    continue;
                int g = ground[i];
                boolean step = false;
                for (int n : new int[]{i - 1, i + 1, i - W, i + W})
                    if (roadMask[n] != 0 && ground[n] == g + 1) {
                        step = true;
                        break;
                    }
                if (!step)
                    continue;
                int wx = gx0 + x, wz = gz0 + z;
                if (!world.isAir(wx, g + 1, wz))
                    continue;
                String slab = switch (world.getState(wx, g, wz)) {
                    // White concrete (road markings) shares the dark slab with grey concrete.
                    // Unlisted blocks get no slab.
                    case "minecraft:gray_concrete", "minecraft:white_concrete"
                            -> "minecraft:polished_blackstone_slab";
                    case "minecraft:smooth_stone" -> "minecraft:smooth_stone_slab";
                    case "minecraft:polished_deepslate" -> "minecraft:polished_deepslate_slab";
                    case "minecraft:polished_andesite" -> "minecraft:polished_andesite_slab";
                    case "minecraft:tuff" -> "minecraft:tuff_slab";
                    case "minecraft:stone_bricks" -> "minecraft:stone_brick_slab";
                    case "minecraft:light_gray_concrete" -> "minecraft:andesite_slab";
                    default -> null;
                };
                if (slab != null)
                    world.set(wx, g + 1, wz, slab + "[type=bottom,waterlogged=false]");
            }
    }

    /** Blocs de revêtement de chaussée. */
    private static boolean isAsphalt(String st) {
        // polished_andesite is also the curb block, so a curb column reads as asphalt here.
        return st.equals("minecraft:gray_concrete") || st.equals("minecraft:polished_deepslate")
                || st.equals("minecraft:tuff") || st.equals("minecraft:polished_andesite");
    }

    /** Bruit de valeur lissé, dans [0, 1] — de grosses taches plutôt que du grain. */
    private static double valueNoise(int x, int z, int cell, int salt) {
        int ix = Math.floorDiv(x, cell), iz = Math.floorDiv(z, cell);
        // The +0.5 samples each column at its centre. The cubic fade smooths the blend between the
        // four hashed cell corners.
        double fx = (Math.floorMod(x, cell) + 0.5) / cell;
        double fz = (Math.floorMod(z, cell) + 0.5) / cell;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = hash01(ix, iz, salt), b = hash01(ix + 1, iz, salt);
        double c = hash01(ix, iz + 1, salt), d = hash01(ix + 1, iz + 1, salt);
        return (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + d * fx) * fz;
    }

    /** Couleur ortho moyenne sur cinq points en croix ; -1 si moins de trois sont couverts. */
    private int orthoMean(int x, int z) {
        int sr = 0, sg = 0, sb = 0, ns = 0;
        for (int[] o : new int[][]{{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}}) {
            int rgb = Ortho.rgb(p.lat(z + o[1] + 0.5), p.lon(x + o[0] + 0.5));
            if (rgb < 0) continue;
            sr += rgb >> 16 & 255;
            sg += rgb >> 8 & 255;
            sb += rgb & 255;
            ns++;
        }
        // Each channel is averaged with integer division and repacked as 0xRRGGBB.
        return ns < 3 ? -1 : (sr / ns) << 16 | (sg / ns) << 8 | (sb / ns);
    }

    /** Bloc de revêtement à un point de la chaussée. Avec l'ortho : couleur moyenne sur
     *  cinq points en croix, classée à la luminance si elle est d'un gris neutre. Sinon :
     *  variation stable tirée d'un bruit. */
    private String asphaltAt(int x, int z) {
        if (s.ortho) {
            int sr = 0, sg = 0, sb = 0, ns = 0;
            for (int[] o : new int[][]{{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}}) {
                int rgb = Ortho.rgb(p.lat(z + o[1] + 0.5), p.lon(x + o[0] + 0.5));
                if (rgb < 0) continue;
                sr += rgb >> 16 & 255;
                sg += rgb >> 8 & 255;
                sb += rgb & 255;
                ns++;
            }
            // Fewer than 3 covered samples falls through to the noise variant.
            if (ns >= 3) {
                int r = sr / ns, g = sg / ns, b = sb / ns;
                int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
                double lum = 0.299 * r + 0.587 * g + 0.114 * b;
                // Neutral means the channel spread is under 28. Luminance uses the
                // 0.299/0.587/0.114 weights. For example, r = g = b = 90 gives lum 90, which maps
                // to polished_deepslate. A coloured mean also falls through to the noise.
                if (max - min < 28)      // gris neutre
                    return lum < 80 ? "minecraft:gray_concrete"
                            : lum < 110 ? "minecraft:polished_deepslate" : "minecraft:tuff";
            }
        }
        // 75% comes from 7-block patches and 25% from a per-column hash. Both are derived from the
        // coordinates alone, so every run gives the same pick.
        double n = valueNoise(x, z, 7, 21) * 0.75 + hash01(x, z, 22) * 0.25;
        return n < 0.58 ? "minecraft:gray_concrete"
                : n < 0.86 ? "minecraft:polished_deepslate" : "minecraft:tuff";
    }

    /** Peut-on peindre un marquage au sol ici : chaussée (mask 2) hors de l'eau, dont le
     *  bloc de surface est un revêtement d'asphalte. */
    private boolean paintable(int x, int z) {
        if (!inGrid(x, z)) return false;
        int i = idx(x, z);
        // Sidewalks (mask 1) and water columns are never painted.
        if (roadMask[i] != 2 || waterTop[i] != Integer.MIN_VALUE) return false;
        return isAsphalt(world.getState(x, ground[i], z));
    }

    /** Ligne blanche tiretée (gap 0 : continue) décalée de off par rapport au tracé */
    private void markLine(double[][] line, double off, double dash, double gap, boolean avoidJunctions) {
        short white = world.id("minecraft:white_concrete");
        double acc = 0;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] a = line[k], b = line[k + 1];
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            // Zero-length segments are skipped, because the normal divides by len.
            if (len < 1e-6) continue;
            // The offset runs along the normal (-dz, dx) scaled by off. A negative off puts the
            // line on the opposite side.
            double nx = -(b[1] - a[1]) / len * off, nz = (b[0] - a[0]) / len * off;
            for (double t = 0; t < len; t += 0.5) {
                // The dash phase is measured from the start of the whole polyline (acc), so dashes
                // run on across vertices instead of restarting at each segment.
                if (gap > 0 && ((acc + t) % (dash + gap)) >= dash) continue;
                int x = (int) Math.floor(a[0] + nx + (b[0] - a[0]) * t / len);
                int z = (int) Math.floor(a[1] + nz + (b[1] - a[1]) * t / len);
                if (!paintable(x, z)) continue;
                // un marquage dans une intersection ne veut rien dire : on évite
                if (avoidJunctions && roadHits[idx(x, z)] > 1) continue;
                world.set(x, ground[idx(x, z)], z, white);
            }
            acc += len;
        }
    }

    /** Bande bus peinte devant chaque arrêt de bus des grands axes urbains,
     *  avec l'inscription « BUS » sur la voie. */
    private void busLanes(List<Osm.Feature> roads, List<Osm.Feature> feats) {
        double sc = s.scale;
        List<double[]> stops = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.point != null && f.is("highway", "bus_stop")) stops.add(f.point);
        }
        if (stops.isEmpty()) return;
        for (Osm.Feature f : roads) {
            String hw = f.tag("highway");
            if (hw == null || !Set.of("primary", "secondary", "trunk").contains(hw)) continue;
            if (f.has("tunnel") || f.has("bridge")) continue;
            RoadType t = roadType(f);
            double w = Math.max(1, t.widthM * sc);
            if (w < 10 * sc) continue;   // trop étroit pour une bande bus
            double[][] line = f.outers.get(0);
            for (double[] st : stops) {
                // segment le plus proche de l'arrêt
                double bd = Double.MAX_VALUE; int bk = -1; double bt = 0;
                for (int k = 0; k + 1 < line.length; k++) {
                    double dx = line[k + 1][0] - line[k][0], dz = line[k + 1][1] - line[k][1];
                    double l2 = dx * dx + dz * dz;
                    if (l2 < 1e-6) continue;
                    // This projects the stop onto the segment, with tt clamped to [0,1] so the
                    // nearest point stays between the two vertices.
                    double tt = Math.max(0, Math.min(1, ((st[0] - line[k][0]) * dx + (st[1] - line[k][1]) * dz) / l2));
                    double d = Math.hypot(st[0] - line[k][0] - tt * dx, st[1] - line[k][1] - tt * dz);
                    if (d < bd) { bd = d; bk = k; bt = tt; }
                }
                // The stop must lie within half the road width plus 6 m of the axis.
                if (bk < 0 || bd > w / 2 + 6 * sc || !urbanAt(st[0], st[1])) continue;   // l'arrêt n'est pas devant cet axe
                double[] a = line[bk], b = line[bk + 1];
                double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
                double ux = (b[0] - a[0]) / len, uz = (b[1] - a[1]) / len;
                double nx = -uz, nz = ux;
                // du côté de l'arrêt
                double side = Math.signum((st[0] - a[0]) * nx + (st[1] - a[1]) * nz);
                // A stop exactly on the axis would give side 0 and paint nothing sideways, so it
                // is treated as side 1.
                if (side == 0) side = 1;
                double cx = a[0] + ux * len * bt, cz = a[1] + uz * len * bt;
                // The stripe sits 3.2 m inside the road edge on the stop's side.
                double laneOff = w / 2 - 3.2 * sc;
                short white = world.id("minecraft:white_concrete");
                // Positions are taken along -side times the segment direction, so the flip follows
                // the stop's side.
                for (double tt = -50 * sc; tt <= 15 * sc; tt += 0.5) {   // la bande s'étend surtout en amont de l'arrêt
                    for (double ww = 0; ww <= 0.5 * sc; ww += 0.5) {
                        int x = (int) Math.floor(cx + ux * tt * -side + nx * side * (laneOff + ww));
                        int z = (int) Math.floor(cz + uz * tt * -side + nz * side * (laneOff + ww));
                        if (paintable(x, z)) world.set(x, ground[idx(x, z)], z, white);
                    }
                }
                // inscription « BUS »
                double fx = ux * -side, fz = uz * -side;   // vers où roulent les bus
                // The word is centred 25 m before the stop and 1.6 m further into the lane than
                // the stripe.
                busWord(cx - fx * 25 * sc + nx * side * (laneOff + 1.6 * sc),
                        cz - fz * 25 * sc + nz * side * (laneOff + 1.6 * sc), fx, fz);
            }
        }
    }

    /** « BUS » peint au sol, lettres de 3×5 pixels de px blocs, lisible dans le sens fx,fz */
    private void busWord(double cx, double cz, double fx, double fz) {
        int[][] glyphs = {   // 3×5, haut des lettres vers fx
                {0b110, 0b101, 0b110, 0b101, 0b110},   // B
                {0b101, 0b101, 0b101, 0b101, 0b111},   // U
                {0b011, 0b100, 0b010, 0b001, 0b110},   // S
        };
        // Each glyph pixel is half the scale rounded, with a minimum of 1 block. For example,
        // scale 4 gives 2-block pixels.
        double px = Math.max(1, Math.round(s.scale * 0.5));
        double rx = -fz, rz = fx;
        short white = world.id("minecraft:white_concrete");
        for (int g = 0; g < 3; g++) for (int row = 0; row < 5; row++) for (int col = 0; col < 3; col++) {
            // Bit 2 is the left column, so 0b110 lights the left two columns.
            if ((glyphs[g][row] >> (2 - col) & 1) == 0) continue;
            // Letters repeat every 6 pixels (5 rows plus a 1-pixel gap). Row 0 lies furthest along
            // fx, so the top of each letter points along fx.
            double along = (2 - g) * 6 * px + (4 - row) * px;   // la première lettre est la plus loin dans le sens de lecture
            double across = (col - 1) * px;
            // Half-block sub-steps fill every block a rotated pixel covers, leaving no holes on
            // diagonals.
            for (double a = 0; a < px; a += 0.5) for (double c = 0; c < px; c += 0.5) {
                int x = (int) Math.floor(cx + fx * (along + a) + rx * (across + c));
                int z = (int) Math.floor(cz + fz * (along + a) + rz * (across + c));
                if (paintable(x, z)) world.set(x, ground[idx(x, z)], z, white);
            }
        }
    }

    /** Une flèche de marquage au sol : tige + tête */
    private void arrow(double px, double pz, double dx, double dz) {
        double len = Math.hypot(dx, dz);
        if (len < 1e-6) return;
        dx /= len; dz /= len;
        double sc = s.scale;
        double nx = -dz, nz = dx;
        short white = world.id("minecraft:white_concrete");
        for (double t = -3 * sc; t <= 2 * sc; t += 0.4)
            for (double u = -1.2 * sc; u <= 1.2 * sc; u += 0.4) {
                // tige derrière, tête triangulaire devant, pointée vers dx,dz
                boolean shaft = t < 0 && Math.abs(u) <= 0.3 * sc;
                // The head narrows from 1.2 m half-width at t=0 to a point at t=2 m.
                boolean head = t >= 0 && Math.abs(u) <= (2 * sc - t) * 0.6;
                if (!shaft && !head) continue;
                int x = (int) Math.floor(px + dx * t + nx * u);
                int z = (int) Math.floor(pz + dz * t + nz * u);
                if (paintable(x, z)) world.set(x, ground[idx(x, z)], z, white);
            }
    }

    /** Panneau directionnel vers les lieux nommés, posé à un nœud dans une zone peu bâtie */
    private void directionSign(double px, double pz, double dx, double dz, double w, List<Object[]> at, int k, double[][] l) {
        if (Boolean.getBoolean("realworld.debugSignals")) dirDbg[0]++;
        // The sign is skipped where 25 or more built blocks surround it, or when there are no
        // named places.
        if (builtAround(px, pz) >= 25 || placesForSigns.isEmpty()) {
            if (Boolean.getBoolean("realworld.debugSignals")) dirDbg[placesForSigns.isEmpty() ? 1 : 2]++;
            return;
        }
        double[] node = l[k];
        // sorties possibles : les autres brins du nœud, sauf celui qu'on remonte
        List<double[]> outs = new ArrayList<>();
        for (Object[] o : at) {
            double[][] ol = (double[][]) o[2]; int ok = (Integer) o[1];
            for (int dir = -1; dir <= 1; dir += 2) {
                int n = ok + dir;
                if (n < 0 || n >= ol.length) continue;
                double ex = ol[n][0] - ol[ok][0], ez = ol[n][1] - ol[ok][1];
                double el = Math.hypot(ex, ez);
                if (el < 1e-6) continue;
                ex /= el; ez /= el;
                // Exits whose direction is within about 26° of dx,dz (cosine above 0.9) are not
                // counted as exits.
                if (ex * dx + ez * dz > 0.9) continue;   // demi-tour quasi immédiat : pas une sortie
                outs.add(new double[]{ex, ez});
            }
        }
        if (outs.isEmpty()) return;
        // lieu signalé pour chaque sortie : le meilleur qui se trouve dans son cône
        List<String> lines = new ArrayList<>();
        double fx = -dx, fz = -dz;   // avant du panneau
        for (double[] o : outs) {
            Osm.Feature best = null; double bd = Double.MAX_VALUE;
            for (Osm.Feature f : placesForSigns) {
                double vx = f.point[0] - node[0], vz = f.point[1] - node[1];
                // d is in metres, because block distance is divided by scale. Only places from 1
                // km to 40 km away are signed.
                double d = Math.hypot(vx, vz) / s.scale;
                if (d < 1000 || d > 40000) continue;
                // The dot product is divided by the block distance (d * scale), so this is a true
                // cosine against the unit exit vector.
                double cos = (vx * o[0] + vz * o[1]) / (d * s.scale);
                if (cos < 0.85) continue;   // cône d'environ ±32°
                // distance pondérée par l'importance du lieu
                double score = d * (f.is("place", "city") ? 0.5 : f.is("place", "town") ? 0.8 : 1.2);
                if (score < bd) { bd = score; best = f; }
            }
            if (best == null) continue;   // une sortie sans destination nommée n'a rien à lire
            // flèche = la sortie relativement à l'avant du panneau
            double cross = fx * o[1] - fz * o[0];
            double dot = fx * o[0] + fz * o[1];
            // dot > 0.7 is roughly within 45° of straight ahead. Any other exit gets a side arrow
            // from the sign of the cross product.
            String arrow = dot > 0.7 ? "↑" : cross > 0 ? "→" : "←";   // ↑ seulement pour tout droit
            int km = (int) Math.max(1, Math.round(Math.hypot(best.point[0] - node[0], best.point[1] - node[1]) / s.scale / 1000));
            String name = best.tag("name");
            // names are never null here, because placesForSigns keeps only features with a name.
            if (name.length() > 11) name = name.substring(0, 11);   // place pour la flèche et la distance sur la ligne
            // la flèche doit être du côté vers lequel elle pointe
            String line = arrow.equals("←") ? "← " + name + " " + km : name + " " + km + " " + arrow;
            if (!lines.contains(line)) lines.add(line);   // pas de ligne en double
        }
        if (lines.isEmpty()) {   // sorties trouvées, mais sans destination
            if (Boolean.getBoolean("realworld.debugSignals")) dirDbg[3]++;
            return;
        }
        if (Boolean.getBoolean("realworld.debugSignals") && dirDbg[4]++ < 5) System.out.println("[direction] " + lines);
        // pied à droite de la chaussée, un peu après le nœud
        double rx = dz, rz = -dx;
        double sc = s.scale;
        int sx = (int) Math.floor(px + dx * 3 * sc + rx * (w / 2 + 1.5 * sc));
        int sz = (int) Math.floor(pz + dz * 3 * sc + rz * (w / 2 + 1.5 * sc));
        if (!sidewalkFree(sx, sz, 5)) return;   // pas la place d'un panneau ici : il s'en passera
        // Signs hang on the dominant axis of dx,dz. A tie goes to x, and oz is used only when ox
        // is 0.
        int ox = Math.abs(dx) >= Math.abs(dz) ? (int) Math.signum(dx) : 0;   // côté où pendent les pancartes
        int oz = ox == 0 ? (int) Math.signum(dz) : 0;
        int g = ground[idx(sx, sz)];
        for (int y = 1; y <= 2 + Math.min(3, lines.size()); y++) world.set(sx, g + y, sz, "realworldmc:poteau");
        // au plus trois pancartes, la première ligne en haut
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            // With three lines, line 0 sits at g+5 (the top of the pole) and line 2 at g+3. With
            // fewer lines, all signs sit lower along with the shorter pole.
            int y = g + 4 + (Math.min(3, lines.size()) - 1 - i) - 1;
            if (inGrid(sx + ox, sz + oz) && world.isAir(sx + ox, y, sz + oz)) {
                world.sign(sx + ox, y, sz + oz, "minecraft:birch_wall_sign[facing=" + BuildingGenerator.facing(ox, oz) + ",waterlogged=false]",
                        new String[]{"", lines.get(i), "", ""}, "blue");
            }
        }
    }

    /** Zébras aux passages piétons : x,z,ux,uz,largeur */
    private final List<double[]> zebras = new ArrayList<>();

    private void zebra(double px, double pz, double dx, double dz, double widthBlocks) {
        double len = Math.hypot(dx, dz);
        if (len < 1e-6) return;
        zebras.add(new double[]{px, pz, dx / len, dz / len, widthBlocks});
        dx /= len; dz /= len;
        double nx = -dz, nz = dx;
        // depth is the half-length of the stripes along the road, never under 2 blocks.
        double half = widthBlocks / 2, depth = Math.max(2, 2 * s.scale);
        short white = world.id("minecraft:white_concrete");
        int r = (int) Math.ceil(half + depth + 1);
        for (int z = (int) Math.floor(pz) - r; z <= (int) Math.floor(pz) + r; z++) {
            for (int x = (int) Math.floor(px) - r; x <= (int) Math.floor(px) + r; x++) {
                double ux = x + 0.5 - px, uz = z + 0.5 - pz;
                double along = ux * dx + uz * dz;
                double across = ux * nx + uz * nz;
                // The 0.4 margin keeps the stripes off the road edges.
                if (Math.abs(along) > depth || Math.abs(across) > half - 0.4) continue;
                if (!paintable(x, z)) continue;
                // Parity of the offset from the road edge alternates white and bare blocks across
                // the road.
                if (Math.floorMod((int) Math.floor(across + half), 2) != 0) continue;   // bandes d'un bloc blanc sur un gris
                world.set(x, ground[idx(x, z)], z, white);
            }
        }
    }

    /** Marquages au sol des chaussées : lignes de rive hors agglomération, axe central,
     *  séparations de voies d'après « lanes » (ou un nombre par défaut), puis bandes bus,
     *  passages piétons et signalisation. */
    private void paintMarkings(List<Osm.Feature> roads, List<Osm.Feature> feats) {
        if (s.detail == Settings.Detail.LOW) return;
        double sc = s.scale;
        for (Osm.Feature f : roads) {
            // A bridge or tunnel tag equal to "no" does not exclude the road.
            if (f.has("bridge") && !"no".equals(f.tag("bridge"))
                    || f.has("tunnel") && !"no".equals(f.tag("tunnel"))) continue;   // ni ponts ni tunnels
            String hw = f.tag("highway");
            RoadType t = roadType(f);
            if (t == null || !t.block.equals("minecraft:gray_concrete")) continue;   // seules les chaussées en béton gris
            double w = Math.max(1, t.widthM * sc);
            double[][] line = f.outers.get(0);
            // ville ou campagne, jugé au milieu du tracé
            double[] mid = line[line.length / 2];
            boolean urban = urbanAt(mid[0], mid[1]);
            boolean oneway = "yes".equals(f.tag("oneway")) || hw.startsWith("motorway");
            Double lanesTag = Building.meters(f.tag("lanes"));
            // A lanes value outside 1..10, or one that does not parse, falls back to the default.
            int lanes = lanesTag != null && lanesTag >= 1 && lanesTag <= 10 ? (int) Math.round(lanesTag)
                    : hw.startsWith("motorway") || hw.equals("trunk") ? 4 : 2;   // par défaut : 4 voies sur autoroutes et trunks, 2 ailleurs
            boolean major = Set.of("motorway", "trunk", "primary", "secondary", "tertiary").contains(hw);
            // seuls les grands axes, et les unclassified larges hors ville
            if (!major && (!hw.equals("unclassified") || !(w >= 5) || urban)) continue;
            // lignes de rive hors agglomération seulement
            if (!urban && w >= 5) {
                // The edge line sits 0.8 blocks inside the edge whatever the scale.
                double off = w / 2 - 0.8;
                // autoroutes et trunks : ligne de rive continue
                boolean solid = hw.startsWith("motorway") || hw.equals("trunk");
                markLine(line, off, 3 * sc, solid ? 0 : 3.5 * sc, true);
                markLine(line, -off, 3 * sc, solid ? 0 : 3.5 * sc, true);
            }
            double gap = (urban ? 5 : 10) * sc;   // traits plus espacés hors ville
            if (oneway) {   // séparations entre voies
                // Dividers are spaced w/lanes apart, with at most 5 lines. For example, w=12 and 3
                // lanes give offsets -2 and 2.
                for (int k = 1; k < Math.min(lanes, 6); k++) markLine(line, -w / 2 + w * k / lanes, 3 * sc, gap, true);
            } else if (w >= 5) {   // l'axe central seulement sur une vraie chaussée
                markLine(line, 0, 3 * sc, gap, true);
                // For example, 4 lanes give perSide 2 and extra lines at ±w/4. With 3 lanes or
                // fewer, only the centre line is drawn.
                int perSide = Math.max(1, lanes / 2);
                for (int k = 1; k < perSide; k++) {
                    double off = w / 2 * k / perSide;
                    markLine(line, off, 3 * sc, gap, true);
                    markLine(line, -off, 3 * sc, gap, true);
                }
            }
        }
        busLanes(roads, feats);
        crossings(roads, feats);
        if (Boolean.getBoolean("realworld.debugSignals")) {
            System.out.println("[direction] lieux : " + feats.stream().filter(f -> f.point != null && f.has("place")).count());
        }
        // lieux nommés utilisables par les panneaux directionnels
        this.placesForSigns = feats.stream().filter(f -> f.point != null && f.has("place") && f.tag("name") != null).toList();
        // sans mobilier, pas de signaux
        if (s.furniture) signals(roads);
        if (Boolean.getBoolean("realworld.debugSignals")) {
            System.out.println("[direction] appels/sans lieux/en ville/sans ville/posés : " + Arrays.toString(dirDbg));
        }
    }

    private List<Osm.Feature> placesForSigns = List.of();
    /**
     * Counters: 0 calls, 1 no places, 2 built up, 3 no destination, 4 signs reaching the print
     * step (the print is capped at five).
     */
    private final int[] dirDbg = new int[6];
    private boolean directionSigns; // potences directionnelles aux carrefours

    /**
     * Carrefours : lignes d'arrêt, flèches au sol et panneaux de stop et de
     * cédez-le-passage, selon la convention de conduite du lieu.
     */
    private void signals(List<Osm.Feature> roads) {
        double sc = s.scale;
        directionSigns = s.modBlocks && s.signs && s.detail != Settings.Detail.LOW;
        // Regroupe les sommets des routes par position quantifiée au quart de case
        Map<Long, List<Object[]>> nodes = new HashMap<>();
        for (Osm.Feature r : roads) {
            if ((r.has("tunnel") && !"no".equals(r.tag("tunnel"))) || Signals.rank(r.tag("highway")) < 0) {
                continue;
            }
            for (double[][] l : r.outers) {
                for (int k = 0; k < l.length; k++) {
                    // The key packs the x and z coordinates, each rounded to a quarter block, into
                    // one long: x in the high 32 bits and z masked to the low 32. For example,
                    // (10.3, -2.1) becomes x = 41 and z = -8, so vertices of different ways within
                    // rounding of each other share one entry.
                    nodes.computeIfAbsent(Math.round(l[k][0] * 4) << 32
                            ^ (Math.round(l[k][1] * 4) & 0xFFFFFFFFL), x -> new ArrayList<>())
                            .add(new Object[]{r, k, l});
                }
            }
        }
        short white = world.id("minecraft:white_concrete");
        int placed = 0;
        // Diagnostic (-Drealworld.debugSignals) : où chaque carrefour tombe-t-il ?
        int[] why = new int[6];
        for (List<Object[]> at : nodes.values()) {
            // A key with only one entry is a plain vertex of a single way, so there is no junction
            // to sign.
            if (at.size() < 2) {
                continue;
            }
            List<String> branches = new ArrayList<>();
            double wmax = 0;
            for (Object[] o : at) {
                Osm.Feature r = (Osm.Feature) o[0];
                int k = (int) o[1];
                int len = ((double[][]) o[2]).length;
                // A way adds one branch for each neighbour it has at this vertex: two for an
                // interior vertex, one for an end.
                if (k > 0) {
                    branches.add(r.tag("highway"));
                }
                if (k < len - 1) {
                    branches.add(r.tag("highway"));
                }
                // The setback uses the widest road meeting here, in scaled blocks, so stop lines
                // clear every crossing carriageway.
                wmax = Math.max(wmax, roadWidthM(r.tag("highway")) * sc);
            }
            // La convention de conduite est jugée à la position du carrefour
            double[][] l0 = (double[][]) at.get(0)[2];
            double[] node = l0[(int) at.get(0)[1]];
            // The projection takes z (index 1) as latitude and x (index 0) as longitude.
            boolean us = Signals.american(p.lat(node[1]), p.lon(node[0]));
            Signals.Kind kind = Signals.classify(branches, us);
            if (kind == Signals.Kind.NONE) {
                continue;
            }
            why[0]++;
            for (Object[] o : at) {
                Osm.Feature r = (Osm.Feature) o[0];
                String hw = r.tag("highway");
                Signals.Branch b = Signals.branch(kind, branches, hw);
                if (b == Signals.Branch.FREE) {
                    continue;
                }
                double[][] l = (double[][]) o[2];
                int k = (int) o[1];
                boolean oneway = "yes".equals(r.tag("oneway")) || "yes".equals(r.tag("traffic:oneway"));
                for (int dir = -1; dir <= 1; dir += 2) {
                    int n = k + dir;
                    if (n < 0 || n >= l.length) {
                        continue;
                    }
                    // On a one-way street only the branch toward the previous vertex (dir = -1) is
                    // treated as arriving traffic.
                    if (oneway && dir == 1) {
                        continue; // sens unique : une seule branche d'arrivée
                    }
                    // Point et direction sur la chaussée, reculés de la ligne
                    double off = wmax / 2 + 2.5 * sc + Math.max(2.0, 2.0 * sc) + 1.5;
                    double px = Double.NaN; // Point d'accroche à ce recul
                    double pz = 0, dx = 0, dz = 0;
                    double left = off;
                    // This walks along the way from the node, spending the setback segment by
                    // segment and skipping zero-length segments. If the way ends first, px stays
                    // NaN.
                    for (int a = k, bIdx = n;
                            bIdx >= 0 && bIdx < l.length;
                            a = bIdx, bIdx += dir) {
                        double sx = l[bIdx][0] - l[a][0], sz = l[bIdx][1] - l[a][1];
                        double sl = Math.hypot(sx, sz);
                        if (sl < 1e-6) {
                            continue;
                        }
                        if (left <= sl) {
                            dx = sx / sl;
                            dz = sz / sl;
                            px = l[a][0] + dx * left;
                            pz = l[a][1] + dz * left;
                            break;
                        }
                        left -= sl;
                    }
                    why[1]++;
                    if (Double.isNaN(px)) {
                        why[2]++;
                        continue;
                    }
                    double w = roadWidthM(hw) * sc;
                    // Ligne d'arrêt en travers de la chaussée (demi-largeur à double sens)
                    double rx = dz, rz = -dx;
                    // A two-way road only gets a line from the centre to the edge, stopping 0.3
                    // short of it. A one-way road gets a line across its full width.
                    double from = oneway ? -w / 2 : 0;
                    double to = w / 2 - 0.3;
                    int step = 0;
                    for (double offset = from; offset <= to; offset += 0.5, step++) {
                        // Steps are 0.5 block apart. Steps 0–1 are painted, 2–3 skipped, 4–5
                        // painted, and so on, which gives a dashed line.
                        if (b == Signals.Branch.GIVE_WAY && (step / 2) % 2 == 1) {
                            continue; // cédez-le-passage : trait interrompu
                        }
                        int x = (int) Math.floor(px + rx * offset), z = (int) Math.floor(pz + rz * offset);
                        if (inGrid(x, z) && paintable(x, z)) {
                            world.set(x, ground[idx(x, z)], z, white);
                        }
                    }
                    // Flèche au sol sur les grands axes
                    if (w >= 5 && Signals.rank(hw) >= 2) {
                        // The arrow sits 5·sc from the anchor back toward the node, centred on the
                        // half carriageway of two-way roads, and points toward the node.
                        arrow(px - dx * (5 * sc) + rx * (oneway ? 0 : w / 4),
                                pz - dz * (5 * sc) + rz * (oneway ? 0 : w / 4), -dx, -dz);
                    }
                    // Potence directionnelle
                    if (directionSigns) {
                        directionSign(px, pz, dx, dz, w, at, k, l);
                    }
                    // Traffic-light branches get a stop line, an arrow and a direction sign, but
                    // no post.
                    if (b == Signals.Branch.LIGHT) {
                        continue;
                    }
                    // Le poteau près du nœud, côté trottoir
                    int sx = (int) Math.floor(px + rx * (w / 2 + 1.3 * sc));
                    int sz = (int) Math.floor(pz + rz * (w / 2 + 1.3 * sc));
                    if (!inGrid(sx, sz)) {
                        why[3]++;
                        continue;
                    }
                    int i = idx(sx, sz);
                    int gy = ground[i];
                    // The post needs dry, non-carriageway ground and free air at gy+1 and gy+3.
                    // gy+2 is only checked later, for the supplementary plate.
                    if (roadMask[i] == 2 || waterTop[i] != Integer.MIN_VALUE || !world.isAir(sx, gy + 1, sz)
                            || !world.isAir(sx, gy + 3, sz)) {
                        why[4]++;
                        continue;
                    }
                    // Orientation du panneau, arrondie à l'axe dominant de la route
                    int ox = Math.abs(dx) >= Math.abs(dz) ? (int) Math.signum(dx) : 0;
                    int oz = ox == 0 ? (int) Math.signum(dz) : 0;
                    // This rejection is not counted in the diagnostic.
                    if (!inGrid(sx + ox, sz + oz) || !world.isAir(sx + ox, gy + 3, sz + oz)) {
                        continue;
                    }
                    boolean stop = b == Signals.Branch.STOP;
                    if (s.modBlocks) {
                        // A stop branch gets a stop sign. Otherwise the yield panel depends on the
                        // driving convention.
                        signPost(sx, sz, stop ? "panneau_stop" : us ? "panneau_yield" : "panneau_cedez", ox, oz,
                                null);
                        if (us && kind == Signals.Kind.ALL_STOP && world.isAir(sx + ox, gy + 2, sz + oz)) {
                            // Panonceau «ALL WAY» sous le stop
                            world.sign(sx + ox, gy + 2, sz + oz,
                                    "minecraft:birch_wall_sign[facing=" + BuildingGenerator.facing(ox, oz)
                                            + ",waterlogged=false]",
                                    new String[]{"", "ALL WAY", "", ""}, "red");
                        }
                        placed++;
                        // Hors USA, sur une petite rue en zone bâtie dense : panneau
                        // zone 30 de l'autre côté de la chaussée
                        if (!us && r.tag("highway") != null && Signals.rank(hw) == 0
                                && builtAround(px, pz) >= 22) {
                            int zx = (int) Math.floor(px - rx * (w / 2 + 1.3 * sc) + dx * 3);
                            int zz = (int) Math.floor(pz - rz * (w / 2 + 1.3 * sc) + dz * 3);
                            if (sidewalkFree(zx, zz, 3)) {
                                signPost(zx, zz, "panneau_zone_30", -ox, -oz, null);
                            }
                        }
                        // Returning here keeps the vanilla post from also being built where mod
                        // blocks are used.
                        continue;
                    }
                    // The vanilla fallback is a two-block wall post with a coloured head at gy+3,
                    // and the wall sign sits on the oriented face.
                    world.set(sx, gy + 1, sz, "minecraft:polished_andesite_wall");
                    world.set(sx, gy + 2, sz, "minecraft:polished_andesite_wall");
                    world.set(sx, gy + 3, sz, stop ? "minecraft:red_concrete" : "minecraft:white_concrete");
                    String face = BuildingGenerator.facing(ox, oz);
                    if (stop) {
                        world.sign(sx + ox, gy + 3, sz + oz, "minecraft:crimson_wall_sign[facing=" + face
                                + ",waterlogged=false]", new String[]{"", "STOP", "", ""}, "white");
                    } else {
                        world.sign(sx + ox, gy + 3, sz + oz, "minecraft:birch_wall_sign[facing=" + face
                                + ",waterlogged=false]", new String[]{"CÉDEZ", "LE", "PASSAGE", ""}, "red");
                    }
                    placed++;
                }
            }
        }
        if (placed > 0) {
            job.log(placed + " panneaux de stop et de cédez-le-passage");
        }
        // why[] counts: 0 classified junctions, 1 branches tried, 2 no anchor point, 3 post
        // outside the grid, 4 post cell occupied.
        if (Boolean.getBoolean("realworld.debugSignals")) {
            Map<String, Integer> hw = new TreeMap<>();
            for (Osm.Feature r : roads) {
                hw.merge(String.valueOf(r.tag("highway")), 1, Integer::sum);
            }
            // Vrais carrefours : nœuds où trois branches ou plus se rejoignent
            int big = 0;
            for (List<Object[]> at : nodes.values()) {
                int br = 0;
                for (Object[] o : at) {
                    int node = (int) o[1];
                    int len2 = ((double[][]) o[2]).length;
                    if (node > 0) {
                        br++;
                    }
                    if (node < len2 - 1) {
                        br++;
                    }
                }
                if (br >= 3) {
                    big++;
                }
            }
            System.out.println("[signalisation] routes " + hw + " ; nœuds à 3 branches ou plus : " + big);
            System.out.println("[signalisation] carrefours " + why[0] + ", branches " + why[1] + ", sans point "
                    + why[2] + ", hors zone " + why[3] + ", case occupée " + why[4] + ", panneaux " + placed);
        }
    }

    /**
     * Passages piétons, sur les rues bordées de trottoirs (ni ponts ni tunnels) :
     * <ul>
     *   <li>les «highway=crossing» cartographiés, sauf «crossing=unmarked» ;</li>
     *   <li>les croisements d'un chemin piéton ou cyclable avec une rue, en ville ;</li>
     *   <li>chaque branche d'un carrefour urbain, un peu en retrait du nœud.</li>
     * </ul>
     * Deux passages ne sont jamais peints trop près l'un de l'autre.
     */
    private void crossings(List<Osm.Feature> roads, List<Osm.Feature> feats) {
        double sc = s.scale;
        List<double[]> done = new ArrayList<>(); // points déjà traités
        // The test records the point when it accepts it. Passes that run earlier therefore take
        // precedence: mapped crossings, then path intersections, then junction branches. Points
        // closer than 6·sc to an accepted one are refused.
        Predicate<double[]> fresh = pt -> {
            for (double[] d : done) {
                if (Math.hypot(d[0] - pt[0], d[1] - pt[1]) < 6 * sc) {
                    return false; // même passage déjà peint
                }
            }
            done.add(pt);
            return true;
        };
        // Voies qui reçoivent vraiment un passage : là où l'on marche déjà
        List<Osm.Feature> streets = new ArrayList<>();
        for (Osm.Feature r : roads) {
            // Any bridge or tunnel tag excludes the way, whatever its value.
            if (sidewalkRoad(r.tag("highway")) && !r.has("bridge") && !r.has("tunnel")) {
                streets.add(r);
            }
        }
        // Direction et largeur de la voie la plus proche, à moins de 3 m (à l'échelle)
        Function<double[], double[]> nearest = pt -> {
            // Only the first outer ring of each street is searched. The direction returned is the
            // raw segment vector, not a unit one.
            double best = 3 * sc;
            double[] out = null;
            for (Osm.Feature r : streets) {
                double[][] l = r.outers.get(0);
                for (int j = 0; j + 1 < l.length; j++) {
                    double d = Raster.distSeg(pt[0], pt[1], l[j], l[j + 1]);
                    if (d < best) {
                        best = d;
                        // dx,dz = tracé, w = largeur de la chaussée
                        out = new double[]{l[j + 1][0] - l[j][0], l[j + 1][1] - l[j][1],
                                roadWidthM(r.tag("highway")) * sc};
                    }
                }
            }
            return out;
        };
        // Passages cartographiés
        for (Osm.Feature f : feats) {
            if (f.point == null || !f.is("highway", "crossing") || f.is("crossing", "unmarked")) {
                continue;
            }
            // A mapped crossing reserves its spot even when no street lies within range to paint
            // it on.
            if (!fresh.test(f.point)) {
                continue;
            }
            double[] r = nearest.apply(f.point);
            if (r != null) {
                zebra(f.point[0], f.point[1], r[0], r[1], r[2]);
            }
        }
        // chemin piéton qui croise une rue
        for (Osm.Feature f : feats) {
            String hw = f.tag("highway");
            if (hw == null || !Set.of("footway", "path", "pedestrian", "cycleway", "steps").contains(hw)) {
                continue;
            }
            if (f.outers.isEmpty() || !"way".equals(f.kind)) {
                continue;
            }
            double[][] a = f.outers.get(0);
            for (Osm.Feature r : streets) {
                double[][] b = r.outers.get(0);
                for (int i = 0; i + 1 < a.length; i++) {
                    for (int j = 0; j + 1 < b.length; j++) {
                        double[] q = intersect(a[i], a[i + 1], b[j], b[j + 1]);
                        // The freshness test comes last because it records the point. A rural or
                        // non-intersecting point must not reserve a spot.
                        if (q == null || !urbanAt(q[0], q[1]) || !fresh.test(q)) {
                            continue;
                        }
                        zebra(q[0], q[1], b[j + 1][0] - b[j][0], b[j + 1][1] - b[j][1],
                                roadWidthM(r.tag("highway")) * sc);
                    }
                }
            }
        }
        // carrefours : une bande pour chaque branche qui les rejoint
        Map<Long, List<Object[]>> nodes = new HashMap<>();
        for (Osm.Feature r : streets) {
            double[][] l = r.outers.get(0);
            for (int k = 0; k < l.length; k++) {
                nodes.computeIfAbsent(Math.round(l[k][0] * 4) << 32
                        ^ (Math.round(l[k][1] * 4) & 0xFFFFFFFFL), x -> new ArrayList<>())
                        .add(new Object[]{r, k});
            }
        }
        for (List<Object[]> at : nodes.values()) {
            if (at.size() < 2) {
                continue;
            }
            Set<Osm.Feature> distinct = new HashSet<>();
            double wmax = 0;
            for (Object[] o : at) {
                distinct.add((Osm.Feature) o[0]);
                wmax = Math.max(wmax, roadWidthM(((Osm.Feature) o[0]).tag("highway")) * sc);
            }
            // A closed way hits the same key with its first and last vertex, which must not count
            // as a junction.
            if (distinct.size() < 2) {
                continue; // même voie, rien à traverser
            }
            for (Object[] o : at) {
                Osm.Feature r = (Osm.Feature) o[0];
                double[][] l = r.outers.get(0);
                int k = (int) o[1];
                if (!urbanAt(l[k][0], l[k][1])) {
                    continue; // aucun piéton en rase campagne
                }
                for (int dir = -1; dir <= 1; dir += 2) {
                    int n = k + dir;
                    if (n < 0 || n >= l.length) {
                        continue;
                    }
                    double dx = l[n][0] - l[k][0], dz = l[n][1] - l[k][1];
                    double len = Math.hypot(dx, dz);
                    // segment trop court pour y placer la bande : rien
                    double off = wmax / 2 + 2.5 * sc;
                    if (len < off + 3 * sc) {
                        continue;
                    }
                    double[] q = {l[k][0] + dx / len * off, l[k][1] + dz / len * off};
                    if (!fresh.test(q)) {
                        continue;
                    }
                    zebra(q[0], q[1], dx, dz, roadWidthM(r.tag("highway")) * sc);
                }
            }
        }
    }

    /** Intersection de deux segments, null si disjoints ou parallèles. */
    private static double[] intersect(double[] a, double[] b, double[] c, double[] d) {
        // a + t·r is the first segment and c + u·s the second. den is the cross product of r and
        // s, which is zero for parallel or collinear segments.
        double rx = b[0] - a[0], rz = b[1] - a[1], sx = d[0] - c[0], sz = d[1] - c[1];
        double den = rx * sz - rz * sx;
        if (Math.abs(den) < 1e-9) {
            return null;
        }
        double t = ((c[0] - a[0]) * sz - (c[1] - a[1]) * sx) / den;
        double u = ((c[0] - a[0]) * rz - (c[1] - a[1]) * rx) / den;
        // The bounds are inclusive, so segments touching at an end or a shared vertex still
        // intersect.
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new double[]{a[0] + rx * t, a[1] + rz * t};
    }

    private int parkingsLogged = 0;

    /** Les parkings de surface, ni souterrains ni étagés : les autres ont leur volume. */
    private void parking(Osm.Feature f) {
        String pk = f.tag("parking");
        // These parking types are skipped.
        if (pk != null && Set.of("underground", "multi-storey", "rooftop").contains(pk)) {
            return;
        }
        String surf = f.tag("surface");
        // Revêtement non stabilisé : mousse, terre ou gravier ; l'herbe reste telle quelle
        if (surf != null && Set.of("grass", "gravel", "fine_gravel", "dirt", "ground", "grass_paver", "compacted",
                "pebblestone").contains(surf)) {
            if (surf.equals("grass")) {
                return;
            }
            // grass_paver gives moss, dirt and ground give coarse dirt, and the other unpaved
            // values give gravel. Water, occupied and carriageway cells are left as they are.
            String bl = surf.equals("grass_paver") ? "minecraft:moss_block"
                    : surf.equals("dirt") || surf.equals("ground") ? "minecraft:coarse_dirt" : "minecraft:gravel";
            Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
                if (!inGrid(x, z)) {
                    return;
                }
                int i = idx(x, z);
                if (waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0 || roadMask[i] == 2) {
                    return;
                }
                cover[i] = C_NONE;
                treeDensity[i] = 0;
                surface[i] = bl;
                world.set(x, ground[i], z, bl);
            });
            return;
        }
        // Orientation des rangées : axe dominant du cadre du polygone, arrondi à un axe du monde
        double[] fr = frame(f.outers.get(0));
        // (ax, az) is a unit world axis. If both components of the frame are zero, the extents
        // collapse to zero and the size check returns.
        double ax = Math.abs(fr[2]) >= Math.abs(fr[3]) ? Math.signum(fr[2]) : 0;
        double az = ax == 0 ? Math.signum(fr[3]) : 0;
        // Enveloppe dans le repère du terrain
        double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE;
        double vmin = Double.MAX_VALUE, vmax = -Double.MAX_VALUE;
        for (double[] q : f.outers.get(0)) {
            // This is a 90° rotation or the identity, so the extents form an axis-aligned bounding
            // box.
            double u = q[0] * ax + q[1] * az, v = -q[0] * az + q[1] * ax;
            umin = Math.min(umin, u);
            umax = Math.max(umax, u);
            vmin = Math.min(vmin, v);
            vmax = Math.max(vmax, v);
        }
        double lu = (umax - umin) / 2, lv = (vmax - vmin) / 2;
        double uc = (umin + umax) / 2, vc = (vmin + vmax) / 2;
        double cx = uc * ax - vc * az, cz = uc * az + vc * ax; // centre en monde
        double sc = s.scale;
        // lu and lv are half-extents, so the lot must measure at least about 5·sc by 4.8·sc.
        if (Math.max(lu, lv) < 2.5 * sc || Math.min(lu, lv) < 2.4 * sc) {
            return; // trop petit pour une rangée d'emplacements
        }
        // Only the first lot reaching here is logged, and the counter does not advance when earth
        // is set.
        if (!earth && parkingsLogged++ == 0 && inGrid((int) cx, (int) cz)) {
            job.log("  exemple de parking en " + (int) cx + " " + ground[idx((int) cx, (int) cz)] + " " + (int) cz);
        }
        // With sc = 1: stallW is 3, depth 5, aisle 6 and period 16. Row A covers v from 0 to 4,
        // the aisle 5 to 10, and row B 11 to 15.
        int stallW = Math.max(3, (int) Math.round(2.5 * sc)); // largeur d'un emplacement
        int depth = Math.max(4, (int) Math.round(5 * sc)); // profondeur d'une rangée
        int aisle = Math.max(5, (int) Math.round(6 * sc)); // allée de circulation
        int period = 2 * depth + aisle;
        short white = world.id("minecraft:white_concrete");
        double[][] ring = f.outers.get(0);
        // Grand parking (au moins 2 500 m² ramenés à l'échelle) : il accueille des camions
        boolean bigLot = 4.0 * lu * lv / (sc * sc) >= 2_500;
        Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
            if (!inGrid(x, z)) {
                return;
            }
            int i = idx(x, z);
            if (waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0 || roadMask[i] == 2) {
                return;
            }
            int g = ground[i];
            paved[i] = true;
            cover[i] = C_NONE;
            treeDensity[i] = 0;
            surface[i] = "minecraft:gray_concrete";
            world.set(x, g, z, asphaltAt(x, z));
            // Pas de marquage le long du bord
            if (Raster.distToRing(x + 0.5, z + 0.5, ring) < 1.2) {
                return;
            }
            double px = x + 0.5 - cx, pz = z + 0.5 - cz;
            // Adding the half-extents shifts the box so that cells inside it have u and v ≥ 0.
            int ub = (int) Math.floor(px * ax + pz * az + lu); // u, v ≥ 0 dans le repère du terrain
            int vb = (int) Math.floor(-px * az + pz * ax + lv);
            int rowPos = Math.floorMod(vb, period);
            int stall = Math.floorDiv(ub, stallW);
            int inStall = Math.floorMod(ub, stallW);
            boolean rowA = rowPos < depth;
            boolean rowB = rowPos >= depth + aisle;
            if (!rowA && !rowB) {
                return; // l'allée entre les deux rangées reste dégagée
            }
            // k is the depth into the row: 0 at the back of the stall and depth-1 next to the
            // aisle, for both rows.
            int k = rowA ? rowPos : (period - 1 - rowPos);
            // Ligne de séparation entre emplacements
            if (inStall == 0) {
                world.set(x, g, z, white);
                return;
            }
            if (s.detail == Settings.Detail.LOW || !s.furniture) {
                return;
            }
            // Une place sur 24 de la première rangée est peinte en bleu
            int row = Math.floorDiv(vb, period) * 2 + (rowA ? 0 : 1);
            if (Math.floorMod(stall, 24) == 2 && row == 0) {
                world.set(x, g, z, "minecraft:blue_concrete");
                return;
            }
            // The seed depends only on lot, stall and row. Every cell of a stall therefore makes
            // the same choices, and a vehicle is spawned from one cell only.
            long seed = f.id * 31L + stall * 1_000_003L + row * 7919L;
            double r = Architecture.rnd(seed, 1);
            // Grand parking : certains groupes de six places reçoivent un camion
            boolean truckGroup = bigLot && Architecture.rnd(f.id * 31L + Math.floorDiv(stall, 6) * 1_000_003L
                    + row * 7919L + 5L, 9) < 0.3;
            if (truckGroup && Math.floorMod(stall, 6) != 0) {
                // The truck is spawned once, from stall 3 of the group, and the other cells of the
                // group stay empty.
                if (Math.floorMod(stall, 6) == 3 && inStall == 1 && k == Math.max(0, (depth - 4) / 2)) {
                    double vx = -az, vz = ax; // côté de la rangée
                    double kx = rowA ? vx : -vx, kz = rowA ? vz : -vz; // toward the aisle
                    double tx = x + 0.5 + ax * (stallW / 2.0 - 0.5) + kx * 1.5;
                    double tz = z + 0.5 + az * (stallW / 2.0 - 0.5) + kz * 1.5;
                    // Le camion est garé le long de la rangée, dans un sens ou dans l'autre
                    double sgn = Architecture.rnd(seed, 3) < 0.5 ? 1 : -1;
                    world.mob("realworldmc:car", tx, g + 1, tz,
                            (float) Math.toDegrees(Math.atan2(-ax * sgn, az * sgn)), VehicleType.TRUCK.spawnData());
                }
                return;
            }
            // Îlot planté au bout de certains groupes de six places, en détail élevé
            if (Math.floorMod(stall, 6) == 5 && r < 0.6 && s.detail == Settings.Detail.HIGH) {
                // The island is one cell: the middle of the stall, second from the back.
                if (k == 1 && inStall == stallW / 2 + (stallW % 2 == 0 ? 0 : 0)) {
                    world.set(x, g, z, "minecraft:grass_block");
                    tree(x, z, T_URBAN);
                }
                return;
            }
            // Environ 55 % des places sont occupées
            if (r > 0.55) {
                return;
            }
            // One car per stall: the cell one in from the separator at depth max(0, (depth−4)/2).
            // With depth 5 that depth is 0.
            if (inStall == 1 && k == Math.max(0, (depth - 4) / 2)) {
                double vx = -az, vz = ax; // côté de la rangée
                double kx = rowA ? vx : -vx, kz = rowA ? vz : -vz; // toward the aisle
                double px0 = x + 0.5 + ax * 0.5 + kx * 1.5, pz0 = z + 0.5 + az * 0.5 + kz * 1.5;
                // Le plus souvent garée face au fond de la place, sinon face à l'allée
                boolean nose = Architecture.rnd(seed, 3) < 0.6;
                double fx = nose ? -kx : kx;
                double fz = nose ? -kz : kz;
                float yaw = (float) Math.toDegrees(Math.atan2(-fx, fz));
                world.mob("realworldmc:car", px0, g + 1, pz0, yaw,
                        VehicleType.parked(Architecture.rnd(seed, 7), urbanAt(px0, pz0), bigLot).spawnData());
            }
        });
    }

    /** Parking souterrain sans limite de niveaux. */
    private void undergroundParking(Osm.Feature f, List<double[]> entrances) {
        // Integer.MAX_VALUE stands for no limit on the number of levels.
        undergroundParkingAt(f, entrances, Integer.MAX_VALUE);
    }

    /**
     * Identity-based on purpose: two entrances at equal coordinates are still tracked separately.
     */
    private final Set<double[]> usedEntrances = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Marked-bay underground parking level below a parking polygon, with up to two ramps
     * down from the given entrances.
     *
     * <p>The bays are laid out in the polygon's own frame, so a bent or rotated lot gets
     * its rows along its main axis.</p>
     *
     * @param lowMax upper bound for the reference height the level is dug below
     */
    private void undergroundParkingAt(Osm.Feature f, List<double[]> entrances, int lowMax) {
        double[][] ring = f.outers.get(0);
        // Area in real square metres.
        double sc = s.scale;
        // Lots under 150 square metres get no parking level.
        if (Math.abs(Raster.area(ring)) / (sc * sc) < 150) return;
        IntBinaryOperator G = (x, z) -> earth ? rawGround(x, z) : groundAt(x, z);
        double[] c = Raster.centroid(ring);
        int lowest = G.applyAsInt((int) Math.floor(c[0]), (int) Math.floor(c[1]));
        // Only about 24 ring points are sampled: a 100-vertex ring steps by 4. The centroid counts
        // as one sample.
        for (int i = 0; i < ring.length; i += Math.max(1, ring.length / 24))
            lowest = Math.min(lowest, G.applyAsInt((int) Math.floor(ring[i][0]), (int) Math.floor(ring[i][1])));
        lowest = Math.min(lowest, lowMax);
        // The floor sits 7 below the lowest sampled ground, with the room at F+1..F+3 and the
        // ceiling at F+4.
        int F = lowest - 7;

        double[] fr = frame(ring);
        // The main axis is snapped to the nearest of x or z. Exactly one of ax and az is nonzero,
        // so the bay rows run along the block grid.
        double ax = Math.abs(fr[2]) >= Math.abs(fr[3]) ? Math.signum(fr[2]) : 0;
        double az = ax == 0 ? Math.signum(fr[3]) : 0;

        // Bay width, bay depth and aisle width in real metres.
        int stallW = Math.max(3, (int) Math.round(2.5 * sc));
        int depth  = Math.max(4, (int) Math.round(5.0 * sc));
        int aisle  = Math.max(5, (int) Math.round(6.0 * sc));
        int period = 2 * depth + aisle;
        short white = world.id("minecraft:white_concrete");

        Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
            if (!inGrid(x, z)) return;
            int i = idx(x, z);
            // Unsampled cells may lie lower than the samples. Cells with ground below F+6, or with
            // water, are skipped so that at least one block stays above the ceiling.
            if (waterTop[i] != Integer.MIN_VALUE || ground[i] < F + 6) return;

            world.set(x, F - 1, z, "minecraft:stone");
            world.set(x, F, z, "minecraft:gray_concrete");
            // Cells near the ring become wall; the rest is a three-high room under a lit ceiling.
            boolean wall = Raster.distToRing(x + 0.5, z + 0.5, ring) < 1.2;
            for (int y = F + 1; y <= F + 3; y++)
                world.set(x, y, z, wall ? "minecraft:light_gray_concrete" : "minecraft:air");
            world.set(x, F + 4, z, Math.floorMod(x, 6) == 3 && Math.floorMod(z, 6) == 3
                    ? "minecraft:sea_lantern" : "minecraft:light_gray_concrete");
            if (wall) return;

            // Position in the polygon's frame: u along the rows, v across them.
            double px = x + 0.5 - c[0], pz = z + 0.5 - c[1];
            // The 1000 offset only shifts the phase of the bay pattern; floor and floorMod keep
            // the pattern continuous across negative values.
            int u = (int) Math.floor(px * ax + pz * az + 1000);
            int v = (int) Math.floor(-px * az + pz * ax + 1000);
            // v is split into periods of two back-to-back bay rows around one aisle. At scale 1
            // the stall is 3, the depth 5 and the aisle 6, so the period is 16: q 0..4 is row A,
            // 5..10 is the aisle and 11..15 is row B.
            int q = Math.floorMod(v, period);
            int stall = Math.floorDiv(u, stallW);
            int inStall = Math.floorMod(u, stallW);
            boolean rowA = q < depth, rowB = q >= depth + aisle;
            if (!(rowA || rowB)) return;
            // k is the depth into the bay counted from the shared back line, so rows A and B are
            // mirrored and both open onto the aisle.
            int k = rowA ? q : period - 1 - q;

            // The first column of every stall is painted white as the bay divider.
            if (inStall == 0) { world.set(x, F, z, white); return; }
            if (s.detail == Settings.Detail.LOW || !s.furniture || !s.modBlocks) return;
            long kt = f.id * 31L + stall * 1000003L + Math.floorDiv(v, period) * 15485863L + (rowA ? 0 : 7);
            // One car per bay at most, in the middle column at a fixed depth. It is kept only
            // where rnd(kt,1) is at most 0.6. kt mixes feature id, stall, period index and row, so
            // each bay gets the same result on every run.
            if (inStall != 1 || k != Math.max(0, (depth - 4) / 2) || Architecture.rnd(kt, 1) > 0.6) return;
            // (bx,bz) points towards increasing v. It is flipped for row B, so d always points
            // from the back line towards the aisle.
            double bx = -az, bz = ax, dx = rowA ? bx : -bx, dz = rowA ? bz : -bz;
            world.mob("realworldmc:car", x + 0.5 + ax * 0.5 + dx * 1.5, F + 1, z + 0.5 + az * 0.5 + dz * 1.5,
                    (float) Math.toDegrees(Math.atan2(dx, -dz)),
                    VehicleType.parked(Architecture.rnd(kt, 7), urbanAt(x, z), true).spawnData());
        });

        // Up to two ramps, from entrances inside or near the ring.
        int ramps = 0;
        for (double[] e : entrances) {
            if (ramps >= 2) break;
            // Entrances inside the ring count as distance 0. Outside ones may be up to 25 real
            // metres away.
            double d = Raster.inside(e[0], e[1], ring) ? 0 : Raster.distToRing(e[0], e[1], ring);
            if (d > 25 * sc) continue;
            double dx = c[0] - e[0], dz = c[1] - e[1];
            // The ramp runs along the dominant axis towards the centroid.
            int ox = Math.abs(dx) >= Math.abs(dz) ? (int) Math.signum(dx) : 0, oz = ox == 0 ? (int) Math.signum(dz) : 0;
            if (ox == 0 && oz == 0) continue;
            int sx = (int) Math.floor(e[0]), sz = (int) Math.floor(e[1]);
            // Two steps per block of descent; no ramp where there is nothing to descend or too much.
            int gs = G.applyAsInt(sx, sz);
            // Each step descends half a block. Entrance ground at F+7 gives 14 steps, and the cap
            // of 60 allows at most 30 blocks of descent.
            int steps = 2 * (gs - F);
            if (steps <= 0 || steps > 60) continue;
            ramps++;
            // The set compares arrays by identity, so only this exact entrance array counts as
            // used, not another array with equal coordinates.
            usedEntrances.add(e);

            // Half a block down per step, until the floor is reached inside the ring.
            for (int k = 0; k < steps + 60; k++) {
                double top = Math.max(F + 1, gs + 1 - (k + 1) * 0.5);
                int bx = sx + ox * k, bz = sz + oz * k;
                boolean in = Raster.inside(bx + 0.5, bz + 0.5, ring)
                        && Raster.distToRing(bx + 0.5, bz + 0.5, ring) > 2.0;
                for (int w = -2; w <= 2; w++) {
                    // (oz,-ox) is perpendicular to the ramp. The ramp is 5 wide and the outer two
                    // columns are walls.
                    int x = bx + oz * w, z = bz - ox * w;
                    if (!inGrid(x, z)) continue;
                    int i = idx(x, z), g = ground[i];
                    // Subtracting 0.01 makes a whole top such as F+3.0 use base F+2 with a full
                    // block. A top of F+2.5 also uses base F+2, but with a bottom slab.
                    int base = (int) Math.floor(top - 0.01);
                    if (Math.abs(w) == 2) {
                        // Side walls, outside the ring only.
                        if (!Raster.inside(x + 0.5, z + 0.5, ring))
                            for (int y = base - 1; y <= Math.max(g, base + 3); y++)
                                world.set(x, y, z, "minecraft:light_gray_concrete");
                        continue;
                    }
                    world.set(x, base - 1, z, "minecraft:stone");
                    world.set(x, base, z, top - base > .75 ? "minecraft:gray_concrete"
                            : "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
                    // Near the mouth the air is cleared up to g+2, so the ramp cuts open through
                    // the surface.
                    for (int y = base + 1; y <= Math.max(base + 3, top >= g - 1 ? g + 2 : base + 3); y++)
                        world.set(x, y, z, "minecraft:air");
                    // Ceiling over the ramp where the ground is above it.
                    if (base + 4 < g) world.set(x, base + 4, z,
                            top <= F + 1 ? "minecraft:light_gray_concrete" : "minecraft:light_gray_concrete");
                }
                if (top <= F + 1 && in) break;
            }
            // Parking sign beside the ramp entrance.
            if (s.modBlocks) {
                // The sign stands 3 blocks to the side and one step back from the entrance. It is
                // placed only off the road, on a free cell, with air above the ground.
                int px = sx - oz * 3 - ox, pz = sz + ox * 3 - oz;
                if (inGrid(px, pz) && roadMask[idx(px, pz)] != 2 && occupant[idx(px, pz)] < 0
                        && world.isAir(px, ground[idx(px, pz)] + 1, pz))
                    signPost(px, pz, "panneau_parking", -ox, -oz, null);
            }
        }
    }

    private static boolean sidewalkRoad(String hw) {
        // A null highway tag gets no sidewalk.
        if (hw == null) return false;
        return switch (hw) {
            case "primary", "secondary", "tertiary", "residential", "unclassified" -> true;
            default -> false;
        };
    }

    /**
     * Dashed central lane line.
     *
     * <p>The phase is carried along the whole line, including across segment joins.</p>
     */
    private void centerLine(double[][] line) {
        short white = world.id("minecraft:white_concrete");
        double acc = 0, dash = 3.0 * s.scale, gap = 3.0 * s.scale;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] a = line[k], b = line[k + 1];
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            // Sampling every half block keeps diagonal dashes without holes.
            for (double t = 0; t < len; t += 0.5) {
                // The phase carries acc across vertices. At scale 1, dash and gap are 3 each, so
                // phase 0..3 of every 6 is painted.
                double phase = (acc + t) % (dash + gap);
                if (phase >= dash) continue;
                int x = (int) Math.floor(a[0] + (b[0] - a[0]) * t / len);
                int z = (int) Math.floor(a[1] + (b[1] - a[1]) * t / len);
                if (inGrid(x, z) && waterTop[idx(x, z)] == Integer.MIN_VALUE)
                    world.set(x, ground[idx(x, z)], z, white);
            }
            acc += len;
        }
    }

    /**
     * The station along a line where {@code (px,pz)} is closest to it, the line's length,
     * and the distance to it.
     */
    private static double[] along(double[][] line, double px, double pz) {
        double acc = 0, bd = Double.MAX_VALUE, bs = 0;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] a = line[k], b = line[k + 1];
            double dx = b[0] - a[0], dz = b[1] - a[1], len = Math.hypot(dx, dz);
            if (len < 1e-9) continue;
            // The projection is clamped to the segment. Zero-length segments are skipped, and on
            // ties the earlier segment wins. A line with fewer than two points returns {0, 0,
            // Double.MAX_VALUE}.
            double t = Math.max(0, Math.min(len, ((px - a[0]) * dx + (pz - a[1]) * dz) / len));
            double qx = a[0] + dx * t / len, qz = a[1] + dz * t / len;
            double d = Math.hypot(px - qx, pz - qz);
            if (d < bd) { bd = d; bs = acc + t; }
            acc += len;
        }
        return new double[]{bs, acc, bd};
    }

    /** Ground height under a point. */
    private int groundAny(double[] pt) {
        int x = (int) Math.floor(pt[0]), z = (int) Math.floor(pt[1]);
        return earth ? rawGround(x, z) : groundAt(x, z);
    }

    /**
     * Catenary masts with transverse arms along a rail line; with mod blocks on the
     * {@code earth} pass, overhead wires are spanned between consecutive masts.
     */
    private void catenaryMasts(double[][] line, double width, int tracks, double gauge, boolean tram) {
        List<double[]> masts = new ArrayList<>();   // posts actually set, in track order
        double step = Math.max(16.0, 30.0 * s.scale);
        double acc = 0; int armH = Math.max(5, (int) Math.round(6.0 * s.scale));
        double out = width / 2.0 + 1.5;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] a = line[k], b = line[k + 1];
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            if (len < 1e-6) continue;
            double ux = (b[0] - a[0]) / len, uz = (b[1] - a[1]) / len;
            double nx = -uz, nz = ux;
            // Continues the spacing across vertices. With step 30 and acc 50, the first mast on
            // this segment is at t=10, which is 60 along the line.
            for (double t = (step - acc % step) % step; t < len; t += step) {
                double px = a[0] + ux * t, pz = a[1] + uz * t;
                int mx = (int) Math.floor(px + nx * out), mz = (int) Math.floor(pz + nz * out);
                // Masts are not set on water or occupied cells. Those gaps leave missing entries
                // in masts.
                if (!inGrid(mx, mz) || waterTop[idx(mx, mz)] != Integer.MIN_VALUE
                        || occupant[idx(mx, mz)] >= 0) continue;
                int g = ground[idx(mx, mz)], top = g + armH;
                masts.add(new double[]{px, pz, nx, nz, g + 1});
                for (int y = g + 1; y <= top; y++) world.set(mx, y, mz, "minecraft:iron_bars");
                // The arm reaches across the track, only through air.
                for (double d = out - 1.0; d >= -width / 2.0; d -= 0.7) {
                    int ax = (int) Math.floor(px + nx * d), az = (int) Math.floor(pz + nz * d);
                    if (inGrid(ax, az) && world.isAir(ax, top, az))
                        world.set(ax, top, az, "minecraft:iron_bars");
                }
            }
            acc += len;
        }
        // Wires are only added on the earth pass with mod blocks.
        if (!earth || !s.modBlocks) return;
        int wireH = Math.max(4, (int) Math.round(5.0 * s.scale));
        for (int i = 0; i + 1 < masts.size(); i++) {
            double[] a = masts.get(i), b = masts.get(i + 1);
            // Spans longer than three mast steps, left by skipped masts, get no wire.
            if (Math.hypot(b[0] - a[0], b[1] - a[1]) > 3 * Math.max(16.0, 30.0 * s.scale)) continue;
            for (int t = 0; t < (tram ? 1 : tracks); t++) {
                // The tracks are centred on the line. Two tracks with gauge g get offsets -g/2 and
                // +g/2, and a tram gets only the first.
                double off = (t - (tracks - 1) / 2.0) * gauge;
                double ax = a[0] + a[2] * off, az = a[1] + a[3] * off;
                double bx = b[0] + b[2] * off, bz = b[1] + b[3] * off;
                double ay = a[4] + wireH + 0.6, by = b[4] + wireH + 0.6;
                world.mob("realworldmc:cable", ax, ay, az, 0,
                        String.format(Locale.ROOT, "%.2f,%.2f,%.2f,%.3f,%.0f",
                                bx - ax, by - ay, bz - az, 0.05, 40000.0));
            }
        }
    }

    /** Raised deck along a line; returns the deck y of every cell it covers. */
    private Map<Long, Integer> buildBridge(double[][] line, double width, String block) {
        int ya = groundAny(line[0]), yb = groundAny(line[line.length - 1]);
        int maxWater = Integer.MIN_VALUE, maxGround = Integer.MIN_VALUE;
        for (double[] p : line) {
            int x = (int) Math.floor(p[0]), z = (int) Math.floor(p[1]);
            // Land cells hold Integer.MIN_VALUE, so maxWater stays at that value unless some point
            // of the line is over water.
            if (inGrid(x, z)) maxWater = Math.max(maxWater, waterTop[idx(x, z)]);
        }
        double total = 0;
        for (int k = 0; k + 1 < line.length; k++)
            total += Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
        for (int k = 0; k + 1 < line.length; k++) {
            double len = Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
            for (double t = 0; t < len; t += 2)
                maxGround = Math.max(maxGround, groundAny(new double[]{
                        line[k][0] + (line[k + 1][0] - line[k][0]) * t / Math.max(1e-9, len),
                        line[k][1] + (line[k + 1][1] - line[k][1]) * t / Math.max(1e-9, len)}));
        }
        // Clearance above the highest water under the line, or else above the highest ground.
        int clear = maxWater != Integer.MIN_VALUE ? maxWater + 3 : maxGround + 5;
        double L = total;
        // The deck follows the line between the end heights, but rises one block per two along
        // from each end, up to the clearance. With both ends at 64, L=40 and clear=70, s=4 gives
        // 66 and s=20 gives 70.
        DoubleToIntFunction deckAt = sAlong -> {
            double lin = ya + (yb - ya) * (L <= 0 ? 0 : sAlong / L);
            double ramp = Math.min(ya + sAlong / 2.0, yb + (L - sAlong) / 2.0);
            return (int) Math.floor(Math.max(lin, Math.min(clear, ramp)));
        };

        short deckB = world.id(block);
        short railB = world.id("minecraft:stone_brick_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]");
        Map<Long, Integer> deck = new HashMap<>();       // cell key -> deck y
        Raster.thickLine(line, width, (x, z) -> {
            if (!inGrid(x, z)) return;
            double[] al = along(line, x + 0.5, z + 0.5);
            int d = deckAt.applyAsInt(al[0]), g = ground[idx(x, z)];
            world.set(x, d, z, deckB);
            // Low over dry land the deck is filled down to the ground; elsewhere it gets
            // one block of support.
            if (d - g <= 3 && waterTop[idx(x, z)] == Integer.MIN_VALUE) {
                for (int y = g + 1; y < d; y++) world.set(x, y, z, "minecraft:stone_bricks");
            } else world.set(x, d - 1, z, "minecraft:stone_bricks");
            for (int y = d + 1; y <= d + 3; y++) world.set(x, y, z, "minecraft:air");
            // x goes in the high 32 bits and z in the low 32 bits, the same as ck.
            deck.put((long) x << 32 ^ (z & 0xffffffffL), d);
            paved[idx(x, z)] = true;
            roadMask[idx(x, z)] = 2;
        });
        // Parapets on edge cells that stand clear of the ground.
        for (Map.Entry<Long, Integer> e : deck.entrySet()) {
            long k = e.getKey();
            int x = (int) (k >> 32), z = (int) k, d = e.getValue();
            // An edge cell is one that lacks any of its four neighbours on the deck.
            boolean edge = !deck.containsKey((long) (x + 1) << 32 ^ (z & 0xffffffffL))
                    || !deck.containsKey((long) (x - 1) << 32 ^ (z & 0xffffffffL))
                    || !deck.containsKey((long) x << 32 ^ ((z + 1) & 0xffffffffL))
                    || !deck.containsKey((long) x << 32 ^ ((z - 1) & 0xffffffffL));
            // Parapets are placed only where the ground is below the support block.
            if (!edge || !inGrid(x, z) || ground[idx(x, z)] >= d - 1) continue;
            world.set(x, d + 1, z, railB);
            connectables.add(new long[]{x, d + 1, z});
        }
        // Piers at regular steps along the centreline.
        double acc = 0, step = Math.max(6.0, 10.0 * s.scale);
        for (int k = 0; k + 1 < line.length; k++) {
            double[] p0 = line[k], p1 = line[k + 1];
            double len = Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
            if (len < 1e-6) continue;
            // Piers are at least 6 blocks apart, and their phase runs on across vertices.
            for (double t = (step - acc % step) % step; t < len; t += step) {
                int x = (int) Math.floor(p0[0] + (p1[0] - p0[0]) * t / len);
                int z = (int) Math.floor(p0[1] + (p1[1] - p0[1]) * t / len);
                // A 2x2 pier from the ground up to just under the deck.
                for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++) {
                    int xx = x + dx, zz = z + dz;
                    Integer dd = deck.get((long) xx << 32 ^ (zz & 0xffffffffL));
                    if (dd == null || !inGrid(xx, zz)) continue;
                    int g = ground[idx(xx, zz)];
                    // Piers are built only where the gap is more than 3 blocks. They stop under
                    // the support block at dd-1.
                    if (g < dd - 3)
                        for (int y = g; y < dd - 1; y++) world.set(xx, y, zz, "minecraft:stone_bricks");
                }
            }
            acc += len;
        }
        return deck;
    }

    // =======================================================================
    // Tunnels -- carved down through the land
    // =======================================================================

    /** Carved tunnel along a line; returns the floor y of every carved inner cell. */
    private Map<Long, Integer> buildTunnel(double[][] line, double width, String block) {
        int ya = groundAny(line[0]), yb = groundAny(line[line.length - 1]);
        double L = 0;
        for (int k = 0; k + 1 < line.length; k++)
            L += Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
        final double total = L;
        Map<Long, Integer> floor = new HashMap<>();
        short road = world.id(block), lining = world.id("minecraft:stone_bricks");
        short air = 0;
        // Two extra width gives one block of lining on each side of the carved part.
        Raster.thickLine(line, width + 2.0, (x, z) -> {
            if (!inGrid(x, z)) return;
            int i = idx(x, z); double[] al = along(line, x + 0.5, z + 0.5);
            // The floor is interpolated linearly between the ground heights at the two ends.
            int f = (int) Math.floor(ya + (yb - ya) * (total <= 0 ? 0 : al[0] / total));
            int g = ground[i];
            boolean inner = al[2] <= width / 2.0 + 0.01;
            // Where the ground is at most one above the floor, the cell is paved at ground level
            // and nothing is carved.
            if (g <= f + 1) {                       // ground not above the floor: pave, no carving
                if (inner && waterTop[i] == Integer.MIN_VALUE) {
                    world.set(x, g, z, road); paved[i] = true; roadMask[i] = 2;
                }
                return;
            }
            if (inner) {
                world.set(x, f, z, road);
                for (int y = f + 1; y <= f + 4; y++) world.set(x, y, z, air);
                // The ceiling lining is set only where the ground reaches f+5.
                if (g >= f + 5) world.set(x, f + 5, z, lining);
                floor.put((long) x << 32 ^ (z & 0xffffffffL), f);
            } else {
                for (int y = f; y <= Math.min(g, f + 5); y++) world.set(x, y, z, lining);
            }
        });
        // Ceiling lights every 8 blocks along the centreline.
        double acc = 0;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] p0 = line[k], p1 = line[k + 1];
            double len = Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
            if (len < 1e-6) continue;
            for (double t = (8 - acc % 8) % 8; t < len; t += 8) {
                int x = (int) Math.floor(p0[0] + (p1[0] - p0[0]) * t / len);
                int z = (int) Math.floor(p0[1] + (p1[1] - p0[1]) * t / len);
                Integer f = floor.get((long) x << 32 ^ (z & 0xffffffffL));
                if (f != null && inGrid(x, z) && ground[idx(x, z)] >= f + 5)
                    world.set(x, f + 5, z, "minecraft:sea_lantern");
            }
            acc += len;
        }
        return floor;
    }

    private static boolean underground(Osm.Feature f) {
        // A tunnel tag other than "no" wins. A bridge tag other than "no" then rules out a
        // negative layer.
        if (f.has("tunnel") && !"no".equals(f.tag("tunnel"))) return true;
        if (f.has("bridge") && !"no".equals(f.tag("bridge"))) return false;
        Double ly = Building.meters(f.tag("layer"));
        // A null layer means the feature is not underground.
        return ly != null && ly < 0;
    }

    // =======================================================================
    // Metro -- underground networks
    // =======================================================================

    private static final Set<String> METRO_KINDS = Set.of("subway", "light_rail", "tram");
    private static boolean isMetro(Osm.Feature f) {
        String rw = f.tag("railway");
        // Only open ways with at least two points qualify.
        return rw != null && METRO_KINDS.contains(rw) && "way".equals(f.kind)
                && !f.isClosed() && !f.outers.isEmpty() && f.outers.get(0).length >= 2
                && underground(f);
    }
    private static int metroTracks(Osm.Feature f) {
        Double tr = Building.meters(f.tag("tracks"));
        // Accepts 1..4 rounded, so "3" gives 3, while "6" or an absent tag gives 2.
        return tr != null && tr >= 1 && tr <= 4 ? (int) Math.round(tr) : 2;
    }
    private static long ck(int x, int z) { return (long) x << 32 ^ (z & 0xffffffffL); }
    /** Metro depth in blocks, scaled and held to 10..28. */
    private int metroDepth() { return (int) Math.max(10, Math.min(28, Math.round(16.0 * s.scale))); }


    /** Hauteur du sol aux nœuds d'une grille de 16 blocs, mise en cache. */
    private final Map<Long, Integer> metroLattice = new HashMap<>();

    /** Niveau du sol du tunnel en (x, z) : sol interpolé entre les nœuds, moins la profondeur du métro. */
    private int metroFloor(double x, double z) {
        // The tunnel floor is interpolated between cached ground heights on a 16-block lattice, so
        // it follows the terrain smoothly instead of every bump. For x = 24, ix = 1 and fx = 0.5.
        // Math.floor keeps fx in [0, 1) for negative coordinates too.
        int ix = (int) Math.floor(x / 16), iz = (int) Math.floor(z / 16);
        double fx = x / 16 - ix, fz = z / 16 - iz;
        double a = latticeY(ix, iz) * (1 - fx) + latticeY(ix + 1, iz) * fx;
        double b = latticeY(ix, iz + 1) * (1 - fx) + latticeY(ix + 1, iz + 1) * fx;
        return (int) Math.floor(a * (1 - fz) + b * fz) - metroDepth();
    }

    private int latticeY(int ix, int iz) {
        // The cache key is built from lattice indices, not block coordinates, so each node is
        // sampled only once for all lines.
        return metroLattice.computeIfAbsent(ck(ix, iz),
                k -> groundAny(new double[] {ix * 16.0, iz * 16.0}));
    }

    /** Point (x, z) et tangente unitaire à l'abscisse s le long d'une polyligne. */
    private static double[] pointAt(double[][] line, double s) {
        double acc = 0;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] a = line[k], b = line[k + 1];
            double dx = b[0] - a[0], dz = b[1] - a[1], len = Math.hypot(dx, dz);
            if (len < 1e-9) continue;
            // The last segment always answers, with t clamped, so an s past the end returns the
            // end point and a negative s returns the start of the first non-degenerate segment.
            if (acc + len >= s || k + 2 == line.length) {
                double t = Math.max(0, Math.min(1, (s - acc) / len));
                return new double[] {a[0] + dx * t, a[1] + dz * t, dx / len, dz / len};
            }
            acc += len;
        }
        // This is reached only when every segment has zero length.
        return new double[] {line[0][0], line[0][1], 1, 0};
    }

    /** Une colonne du vide métro : niveau du sol, haut du vide, type et appartenance à une station. */
    private static final class MetroCell {
        int floor, top;
        byte kind; // 0 = voie, 1 = quai, 2 = bord de quai
        boolean station;
        MetroCell(int floor, int top, byte kind, boolean station) {
            this.floor = floor; this.top = top; this.kind = kind; this.station = station;
        }
    }

    /**
     * Creuse le réseau de métro souterrain : tunnels, quais des stations, lampes, panneaux
     * et bouches de métro. Retourne, par ligne, le niveau de la voie pour chaque colonne.
     */
    private Map<Osm.Feature, Map<Long, Integer>> buildMetroNetwork(List<Osm.Feature> feats) {
        List<Osm.Feature> lines = new ArrayList<>(), stations = new ArrayList<>(),
                entrances = new ArrayList<>();
        List<double[]> surfaceEnds = new ArrayList<>(); // extrémités des tronçons en surface
        for (Osm.Feature f : feats) {
            String rw = f.tag("railway");
            if (rw == null) continue;
            if (f.point != null) {
                Double lv = Building.meters(f.tag("level"));
                // && binds tighter than ||, so any named station is kept, while a named tram_stop
                // is kept only with no level or a negative one. Unnamed points and named
                // tram_stops at level 0 or above fall through to the entrance test.
                if (f.tag("name") != null
                        && (rw.equals("station") || rw.equals("tram_stop") && (lv == null || lv < 0))) {
                    stations.add(f);
                } else if (rw.equals("subway_entrance")) entrances.add(f);
            } else if (isMetro(f)) lines.add(f);
            else if (METRO_KINDS.contains(rw) && "way".equals(f.kind) && !f.isClosed()
                    && !f.outers.isEmpty()) {
                double[][] l = f.outers.get(0);
                surfaceEnds.add(l[0]);
                surfaceEnds.add(l[l.length - 1]);
            }
        }
        // Boolean.getBoolean reads a system property and is true only when it equals "true",
        // ignoring case.
        if (Boolean.getBoolean("realworld.debugMetro")) {
            for (Osm.Feature f : feats) {
                if (f.point != null && f.tag("railway") != null)
                    System.out.println("[métro] nœud " + f.tags + " en "
                            + Math.round(f.point[0]) + " " + Math.round(f.point[1]));
            }
        }
        if (lines.isEmpty()) return Map.of();

        Map<Long, MetroCell> inner = new HashMap<>();
        Map<Long, int[]> walls = new HashMap<>(); // parois : bas, haut, station
        Map<Osm.Feature, Map<Long, Integer>> decks = new HashMap<>();
        Map<Osm.Feature, double[]> geom = new HashMap<>(); // demi-largeur des voies, largeur et longueur de quai
        Map<Osm.Feature, List<double[]>> lineStations = new HashMap<>(); // (abscisse, idx gare)
        Set<Integer> usedStations = new HashSet<>();
        for (Osm.Feature f : lines) {
            double[][] line = f.outers.get(0);
            double total = 0;
            for (int k = 0; k + 1 < line.length; k++)
                total += Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
            double len = total;
            double[] a = line[0], b = line[line.length - 1];
            boolean pa = nearAny(surfaceEnds, a, 3), pb = nearAny(surfaceEnds, b, 3);
            int ya = groundAny(a), yb = groundAny(b);
            List<double[]> st = new ArrayList<>(); // (abscisse, idx gare dans stations)
            for (int k = 0; k < stations.size(); k++) {
                Osm.Feature n = stations.get(k);
                double[] al = along(line, n.point[0], n.point[1]);
                // Stations more than 40·scale blocks from the axis are ignored.
                if (al[2] > 40.0 * s.scale) continue; // gare trop loin de ce tronçon
                Double lv = Building.meters(n.tag("level"));
                // arrêt de tram sans niveau près d'une extrémité reliée à la surface : arrêt en surface
                double ramp = metroDepth() * 4 + 20.0 * s.scale;
                if ("tram_stop".equals(n.tag("railway")) && lv == null
                        && ((pa && al[0] < ramp) || (pb && len - al[0] < ramp))) continue;
                boolean dup = false;
                // A station with the same name within 60·scale along the line is a duplicate, and
                // only the first one is kept. usedStations counts indices, so a station shared by
                // two lines is counted once.
                for (double[] o : st) if (Math.abs(o[0] - al[0]) < 60.0 * s.scale
                        && n.tag("name").equals(stations.get((int) o[1]).tag("name"))) { dup = true; break; }
                if (!dup) {
                    st.add(new double[] {al[0], k});
                    usedStations.add(k);
                }
            }
            lineStations.put(f, st);
            // Tracks are 4·scale apart plus 3.5·scale of clearance. Two tracks at scale 1 give
            // half = (4 + 3.5) / 2 = 3.75.
            double half = ((metroTracks(f) - 1) * 4.0 * s.scale + 3.5 * s.scale) / 2;
            double pw = Math.max(3, 4.0 * s.scale); // largeur du quai
            double lp = Math.max(30, 75.0 * s.scale); // longueur de quai
            geom.put(f, new double[] {half, pw, lp});
            Map<Long, Integer> deck = new HashMap<>();
            decks.put(f, deck);
            // The band covers the platforms on both sides plus a ring for the walls. Cells between
            // h + 0.01 and h + 1.2 become walls, and cells farther out are dropped.
            Raster.thickLine(line, 2 * (half + pw) + 3, (x, z) -> {
                if (!inGrid(x, z)) return;
                double[] al = along(line, x + 0.5, z + 0.5);
                boolean station = false;
                for (double[] q : st) if (Math.abs(al[0] - q[0]) <= lp / 2) { station = true; break; }
                double h = half + (station ? pw : 0);
                if (al[2] > h + 1.2) return;
                // rampe d'un bloc sur quatre vers les extrémités reliées à la surface
                int fl = metroFloor(x + 0.5, z + 0.5);
                // The ramp rises one block for every four along the line from a surface-linked
                // end, and max keeps the higher floor. With ya = 70 and al[0] = 8, the floor is at
                // least 68.
                if (pa) fl = Math.max(fl, ya - (int) Math.floor(al[0] / 4));
                if (pb) fl = Math.max(fl, yb - (int) Math.floor((len - al[0]) / 4));
                // Skipped when the bedding block under the floor would sit at or below the world's
                // lowest layer.
                if (fl - 1 <= world.minY) return;
                int top = fl + (station ? 6 : 5); // plafond plus haut en station
                long key = ck(x, z);
                if (al[2] <= h + 0.01) {
                    // Track lies within half of the axis, the platform edge in the next block, and
                    // the platform beyond it.
                    byte kind = al[2] <= half + 0.01 ? 0 : al[2] <= half + 1.01 ? (byte) 2 : 1;
                    MetroCell c = inner.get(key);
                    if (c == null) inner.put(key, new MetroCell(fl, top, kind, station));
                    else {
                        c.floor = Math.min(c.floor, fl);
                        c.top = Math.max(c.top, top);
                        // Where lines overlap, track beats any platform, edge (2) beats platform
                        // (1), the floor takes the lowest value and the top the highest. The
                        // result does not depend on the order the lines are drawn.
                        c.kind = c.kind == 0 || kind == 0 ? 0 : (byte) Math.max(c.kind, kind);
                        c.station |= station;
                    }
                    if (kind == 0) deck.put(key, fl);
                } else {
                    walls.merge(key, new int[] {fl - 1, top + 1, station ? 1 : 0},
                            (o, n) -> new int[] {Math.min(o[0], n[0]), Math.max(o[1], n[1]),
                                    o[2] | n[2]});
                }
            });
        }
        // parois des tunnels, carrelées en station
        short lining = world.id("minecraft:stone_bricks");
        short tile = world.id("minecraft:smooth_quartz");
        short cave = world.id("minecraft:cave_air");
        short gravel = world.id("minecraft:gravel");
        short plat = world.id("minecraft:polished_andesite"); // quai
        short edge = world.id("minecraft:white_concrete"); // bord de quai
        for (Map.Entry<Long, int[]> e : walls.entrySet()) {
            // A column that is inside the tunnel for any line never gets a wall, even when another
            // line's wall ring covers it.
            if (inner.containsKey(e.getKey())) continue;
            // The key holds x in the high 32 bits and z in the low 32.
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            int g = ground[idx(x, z)];
            int[] w = e.getValue();
            for (int y = w[0]; y <= Math.min(w[1], g); y++)
                world.set(x, y, z, w[2] == 1 ? tile : lining);
        }
        // colonnes du tunnel : assise, ballast ou quai, vide et plafond
        for (Map.Entry<Long, MetroCell> e : inner.entrySet()) {
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            int i = idx(x, z), g = ground[i];
            MetroCell c = e.getValue();
            // At a ramp end the floor reaches the terrain, so nothing is carved. Track columns
            // only get surface gravel, and only when the column has no water.
            if (c.floor >= g) {
                // tunnel au niveau du sol : ballast en surface, hors de l'eau
                if (c.kind == 0 && waterTop[i] == Integer.MIN_VALUE) {
                    world.set(x, g, z, gravel); paved[i] = true; cover[i] = C_NONE; surface[i] = "minecraft:gravel";
                }
                continue;
            }
            world.set(x, c.floor - 1, z, lining);
            if (c.kind == 0) {
                world.set(x, c.floor, z, gravel); // ballast sous le rail
            } else {
                // The platform surface is one block above the track gravel, so air starts one
                // block higher on platforms.
                world.set(x, c.floor, z, lining);
                world.set(x, c.floor + 1, z, c.kind == 2 ? edge : plat); // bord de quai / quai
            }
            // A roof needs at least one block of ground above it. Otherwise the void is opened up
            // to the terrain and the column becomes an open cut.
            boolean roofed = g >= c.top + 2; // plafond si le sol le couvre
            for (int y = c.kind == 0 ? c.floor + 1 : c.floor + 2; y <= (roofed ? c.top : g); y++)
                world.set(x, y, z, cave);
            if (roofed) world.set(x, c.top + 1, z, c.station ? tile : lining);
            else { paved[i] = true; cover[i] = C_NONE; } // percée à ciel ouvert
        }
        // niveau de la voie pour chaque colonne du tablier
        for (Map<Long, Integer> deck : decks.values())
            for (Map.Entry<Long, Integer> e : deck.entrySet()) {
                MetroCell c = inner.get(e.getKey());
                int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
                int g = ground[idx(x, z)];
                // This uses the merged cell, so crossing lines share the lowest floor. Where the
                // tunnel comes out at the surface, the track level is the terrain height instead.
                e.setValue(c.floor >= g ? g : c.floor);
            }
        // équipement : lampes le long des tronçons et des quais, panneaux des stations
        for (Osm.Feature f : lines) {
            double[][] line = f.outers.get(0);
            double[] gm = geom.get(f);
            double half = gm[0], pw = gm[1], lp = gm[2];
            double total = 0;
            for (int k = 0; k + 1 < line.length; k++)
                total += Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
            // Axis lamps are 8 blocks apart, starting at 4. Platform lamps are 6 apart over the
            // platform minus 3 at each end, centred on each platform.
            for (double sp = 4; sp < total; sp += 8)
                lamp(inner, pointAt(line, sp), 0);
            for (double[] st : lineStations.get(f)) {
                for (double sp = st[0] - lp / 2 + 3; sp <= st[0] + lp / 2 - 3; sp += 6) {
                    if (sp < 0 || sp > total) continue;
                    double[] q = pointAt(line, sp);
                    lamp(inner, q, half + pw / 2);
                    lamp(inner, q, -(half + pw / 2));
                }
                if (!s.signs) continue;
                String name = stations.get((int) st[1]).tag("name");
                for (double off : new double[] {-lp / 3, 0, lp / 3}) {
                    double sp = st[0] + off;
                    if (sp < 0 || sp > total) continue;
                    double[] q = pointAt(line, sp);
                    for (int side = -1; side <= 1; side += 2) {
                        // panneau au bord extérieur du quai, de chaque côté
                        double nx = -q[3] * side, nz = q[2] * side;
                        int x = (int) Math.floor(q[0] + nx * (half + pw - 0.5));
                        int z = (int) Math.floor(q[1] + nz * (half + pw - 0.5));
                        MetroCell c = inner.get(ck(x, z));
                        if (c == null || c.kind == 0 || !inGrid(x, z)
                                || ground[idx(x, z)] < c.top + 2) continue;
                        // sens vers la voie
                        int ox = Math.abs(nx) >= Math.abs(nz) ? (int) -Math.signum(nx) : 0;
                        int oz = ox == 0 ? (int) -Math.signum(nz) : 0;
                        // recule jusqu'à la paroi, de 4 blocs au plus
                        int t = 0;
                        // Stepping outward moves the sign until the next cell out is no longer
                        // inside the tunnel, so it hangs on the wall. The sign is dropped if that
                        // wall is more than 4 steps away, if the cell is no longer platform, or if
                        // the wall lies outside the grid.
                        while (t < 4 && inner.containsKey(ck(x - ox, z - oz))) { x -= ox; z -= oz; t++; }
                        MetroCell c2 = inner.get(ck(x, z));
                        if (c2 == null || c2.kind == 0 || inner.containsKey(ck(x - ox, z - oz))
                                || !inGrid(x - ox, z - oz)) continue;
                        world.sign(x, c.floor + 3, z, "minecraft:dark_oak_wall_sign[facing="
                                        + BuildingGenerator.facing(ox, oz) + ",waterlogged=false]",
                                signLines(name), "white");
                    }
                }
            }
        }
        int n = 0;
        for (Osm.Feature e : entrances) if (buildMetroEntrance(e, lines, inner, geom)) n++;
        job.log(lines.size() + " tronçons de métro souterrains, " + usedStations.size()
                + " stations, " + n + " bouches de métro");
        if (Boolean.getBoolean("realworld.debugMetro"))
            System.out.println("[métro] région " + gx0 + " " + gz0 + " : " + lines.size()
                    + " tronçons, gares " + stations.size() + " (" + usedStations.size()
                    + " sur une ligne), bouches " + entrances.size() + " (" + n + " creusées)");
        return decks;
    }

    private static boolean nearAny(List<double[]> pts, double[] p, double r) {
        // The test is a square of side 2r, not a circle.
        for (double[] q : pts) if (Math.abs(q[0] - p[0]) <= r && Math.abs(q[1] - p[1]) <= r)
            return true;
        return false;
    }

    /** Lampe au plafond, décalée de lat par rapport à l'axe, si la colonne est couverte. */
    private void lamp(Map<Long, MetroCell> inner, double[] q, double lat) {
        // The lateral offset is along the normal (-tz, tx). Lamps go only into roofed columns,
        // using the same test as the roof.
        int x = (int) Math.floor(q[0] - q[3] * lat), z = (int) Math.floor(q[1] + q[2] * lat);
        MetroCell c = inner.get(ck(x, z));
        if (c == null || !inGrid(x, z) || ground[idx(x, z)] < c.top + 2) return;
        world.set(x, c.top + 1, z, "minecraft:sea_lantern");
    }

    /**
     * Bouche de métro : escalier droit depuis la surface, descendant d'un bloc par pas,
     * puis couloir horizontal jusqu'à l'axe du tunnel le plus proche.
     * Vrai si quelque chose a été creusé.
     */
    private boolean buildMetroEntrance(Osm.Feature e, List<Osm.Feature> lines,
            Map<Long, MetroCell> inner, Map<Osm.Feature, double[]> geom) {
        double ex = e.point[0], ez = e.point[1];
        Osm.Feature best = null;
        double[] bal = null; // abscisse en 0, écart à l'axe en 2
        for (Osm.Feature f : lines) {
            double[] al = along(f.outers.get(0), ex, ez);
            if (bal == null || al[2] < bal[2]) { best = f; bal = al; }
        }
        // The entrance connects to the line whose axis is closest. It is rejected beyond 120·scale
        // blocks.
        if (best == null || bal[2] > 120.0 * s.scale) return false;
        double[][] line = best.outers.get(0);
        double half = geom.get(best)[0];
        int sx = (int) Math.floor(ex), sz = (int) Math.floor(ez);
        int gS = groundAny(e.point);
        double[] p = pointAt(line, bal[0]);
        int yT = metroFloor(p[0], p[1]) + 1;
        int vx = 0, vz = 0, steps = 0, bx = sx, bz = sz;
        // The first pass takes the floor at the point nearest the entrance. If the floor nearest
        // the stair foot differs, the stair length is recomputed once. A third mismatch is kept as
        // it is.
        for (int pass = 0; pass < 2; pass++) { // 2e passe : pente ajustée au niveau du pied de l'escalier
            steps = gS - yT;
            if (steps < 3) return false; // trop peu profond
            double dx = p[0] - ex, dz = p[1] - ez;
            // A straight approach would put the stair foot inside the tunnel, so the stair follows
            // the line's tangent instead.
            if (Math.hypot(dx, dz) < steps + half + 4) { dx = p[2]; dz = p[3]; } // trop près : suivre la tangente
            if (Math.abs(dx) >= Math.abs(dz)) { vx = (int) Math.signum(dx); vz = 0; }
            else { vx = 0; vz = (int) Math.signum(dz); }
            // A zero direction falls back to +x.
            if (vx == 0 && vz == 0) vx = 1;
            // pied de l'escalier
            bx = sx + vx * steps; bz = sz + vz * steps;
            double[] q = pointAt(line, along(line, bx + 0.5, bz + 0.5)[0]);
            int y2 = metroFloor(q[0], q[1]) + 1;
            if (y2 == yT) break;
            yT = y2;
        }
        short lining = world.id("minecraft:stone_bricks");
        short cave = world.id("minecraft:cave_air");
        short floorB = world.id("minecraft:polished_andesite");
        short bars = world.id("minecraft:iron_bars");
        String stair = "minecraft:stone_brick_stairs[facing=" + BuildingGenerator.facing(-vx, -vz)
                + ",half=bottom,shape=straight,waterlogged=false]";
        int wx = -vz, wz = vx; // latéral
        // escalier de 3 de large, descendant d'un bloc par pas
        Set<Long> dug = new HashSet<>();
        boolean any = false;
        for (int k = 0; k < steps; k++) {
            int y = gS - 1 - k;
            for (int u = -1; u <= 1; u++) {
                int x = sx + vx * k + wx * u, z = sz + vz * k + wz * u;
                // Cells already inside the tunnel are left untouched.
                if (!inGrid(x, z) || inner.containsKey(ck(x, z))) continue;
                int i = idx(x, z), g = ground[i];
                world.set(x, y - 1, z, lining); // assise
                world.set(x, y, z, stair);
                for (int yy = y + 1; yy <= Math.max(y + 4, g); yy++)
                    world.set(x, yy, z, yy <= g ? cave : 0);
                // The stair is roofed only while at least one block of ground stays above the
                // roof. Higher up it is open to the sky.
                if (y + 5 < g) world.set(x, y + 5, z, lining);
                else { paved[i] = true; cover[i] = C_NONE; }
                dug.add(ck(x, z));
                any = true;
            }
        }
        // parois de l'escalier, barreaux autour de l'ouverture
        for (int k = -1; k < steps; k++) {
            // Row k = -1 closes the wall behind the top step at the same height as step 0.
            int y = gS - 1 - Math.max(k, 0);
            for (int u = -2; u <= 2; u++) {
                if (k >= 0 && Math.abs(u) <= 1) continue;
                int x = sx + vx * k + wx * u, z = sz + vz * k + wz * u;
                if (!inGrid(x, z) || inner.containsKey(ck(x, z)) || dug.contains(ck(x, z))) continue;
                int g = ground[idx(x, z)];
                for (int yy = y - 1; yy <= Math.min(y + 5, g); yy++) world.set(x, yy, z, lining);
                // Where the stair comes within 4 blocks of the surface, iron bars replace the wall
                // top so the opening is fenced.
                if (y + 4 >= g) { // près de la surface : barreaux
                    world.set(x, g + 1, z, bars);
                    // retire les petites plantes au-dessus des barreaux
                    for (int yy = g + 2; yy <= g + 3; yy++) {
                        if (!world.isAir(x, yy, z) && isSmallPlant(world.getState(x, yy, z)))
                            world.set(x, yy, z, "minecraft:air");
                    }
                }
            }
        }
        // couloir horizontal jusqu'à l'axe du tunnel
        double[] q = pointAt(line, along(line, bx + 0.5, bz + 0.5)[0]);
        double[][] hall = {{bx + 0.5, bz + 0.5}, {q[0], q[1]}};
        final int fy = yT;
        Set<Long> hallIn = new HashSet<>();
        Raster.thickLine(hall, 3, (x, z) -> {
            if (!inGrid(x, z) || inner.containsKey(ck(x, z)) || dug.contains(ck(x, z))) return;
            int g = ground[idx(x, z)];
            // Corridor cells whose roof would reach the terrain are not dug.
            if (fy + 5 >= g) return; // trop près de la surface
            world.set(x, fy, z, floorB);
            for (int y = fy + 1; y <= fy + 4; y++) world.set(x, y, z, cave);
            world.set(x, fy + 5, z, lining);
            hallIn.add(ck(x, z));
        });
        Raster.thickLine(hall, 5, (x, z) -> { // enceinte du couloir
            long k = ck(x, z);
            if (!inGrid(x, z) || inner.containsKey(k) || dug.contains(k) || hallIn.contains(k)) return;
            int g = ground[idx(x, z)];
            for (int y = fy; y <= Math.min(fy + 5, g); y++) world.set(x, y, z, lining);
        });
        double hl = Math.hypot(q[0] - bx - 0.5, q[1] - bz - 0.5);
        for (double t = 3; t < hl; t += 6) {
            int x = (int) Math.floor(bx + 0.5 + (q[0] - bx - 0.5) * t / hl);
            int z = (int) Math.floor(bz + 0.5 + (q[1] - bz - 0.5) * t / hl);
            if (hallIn.contains(ck(x, z))) world.set(x, fy + 5, z, "minecraft:sea_lantern");
        }
        // The result is true if at least one stair or corridor cell was dug.
        return any || !hallIn.isEmpty();
    }

    private List<Building> collectBuildings(List<Osm.Feature> feats) {
        List<Building> out = new ArrayList<>();
        // Parkings à étages : un bâtiment dont le centre y tombe devient un parking.
        List<double[][]> garages = new ArrayList<>();
        for (Osm.Feature f : feats)
            if (f.is("amenity", "parking") && f.is("parking", "multi-storey") && f.isClosed())
                garages.add(f.outers.get(0));
        for (Osm.Feature f : feats) {
            if (!f.has("building") && !f.has("building:part") || !f.isClosed() || f.is("building", "no")
                    || f.is("building:part", "no") || f.has("location") && f.is("location", "underground")
                    || f.is("building", "construction") && s.detail == Settings.Detail.LOW) continue;
            Building b = new Building(f);
            // Only whole buildings not already tagged parking are tested, using the centroid
            // against each multi-storey parking ring.
            if (!b.part && !"parking".equals(b.type) && !garages.isEmpty()) {
                double[] bc0 = Raster.centroid(b.ring);
                for (double[][] gr : garages)
                    if (Raster.inside(bc0[0], bc0[1], gr)) { b.type = "parking"; break; }
            }
            if (earth) b.baseY = footprintBase(b);
            // Les cellules hors de la grille ne comptent pas.
            for (int lz = 0; lz < b.h; lz++)
                for (int lx = 0; lx < b.w; lx++)
                    if (b.cells[lz * b.w + lx] && !inGrid(b.x0 + lx, b.z0 + lz)) {
                        b.cells[lz * b.w + lx] = false;
                        b.count--;
                    }
            if (b.count == 0) continue;
            double[] bc = Raster.centroid(b.ring);
            boolean replaced = false;
            for (Landmarks.Placed pl : landmarks)
                if (pl.covers(bc[0], bc[1])) { replaced = true; break; }
            // Only footprints under 900 m² at the current scale can give way to a placed
            // structure.
            if (!replaced && !structures.isEmpty() && Math.abs(Raster.area(b.ring)) < 900 * s.scale * s.scale
                    && Structures.replaces(structures, b.ring, s.scale)) replaced = true;
            if (!replaced) out.add(b);
        }
        // Un contour qui contient des parties laisse la place à ces parties.
        List<Building> parts = out.stream().filter(b1 -> b1.part).toList();
        List<Building> result = new ArrayList<>();
        for (Building b : out) {
            if (!b.part) {
                boolean hasParts = false;
                for (Building pt : parts) {
                    double[] c = Raster.centroid(pt.ring);
                    if (Raster.inside(c[0], c[1], b.ring)) { hasParts = true; break; }
                }
                if (hasParts) { outlinesWithParts.add(b); continue; }
            }
            result.add(b);
        }
        for (int bi = 0; bi < result.size(); bi++) {
            Building b = result.get(bi);
            for (int lz = 0; lz < b.h; lz++)
                for (int lx = 0; lx < b.w; lx++)
                    if (b.cells[lz * b.w + lx] && inGrid(b.x0 + lx, b.z0 + lz)) {
                        int i = idx(b.x0 + lx, b.z0 + lz);
                        // Full buildings overwrite any earlier claim, while parts take only cells
                        // still free, so an outline wins over an overlapping part. The stored
                        // index points into the returned list, not into the features.
                        if (occupant[i] < 0 || !b.part) occupant[i] = bi;
                        paved[i] = true;
                    }
        }
        return result;
    }

    /** Estime la hauteur des bâtiments sans hauteur connue d'après leur surface et leurs voisins. */
    private void estimateHeights(List<Building> buildings) {
        double sc = Building.scaleHint;
        Map<Long, List<Building>> grid = new HashMap<>();
        for (Building b : buildings) {
            if (b.part) continue;
            double[] c = Raster.centroid(b.ring);
            // This index files buildings by centroid cell only. The 5x5 window around a centroid
            // reaches at least 64 units on every side.
            grid.computeIfAbsent(cell32((int) Math.floor(c[0] / 32), (int) Math.floor(c[1] / 32)),
                    k -> new ArrayList<>()).add(b);
        }
        int n = 0;
        for (Building b : buildings) {
            if (b.heightKnown || b.part || b.f.has("bdtopo:hauteur")) continue;
            double[] c = Raster.centroid(b.ring);
            int cx = (int) Math.floor(c[0] / 32), cz = (int) Math.floor(c[1] / 32);
            List<Double> known = new ArrayList<>();
            int dense = 0;
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    for (Building o : grid.getOrDefault(cell32(cx + dx, cz + dz), List.of())) {
                        if (o == b) continue;
                        double[] oc = Raster.centroid(o.ring);
                        double d = Math.hypot(oc[0] - c[0], oc[1] - c[1]);
                        if (d <= 64 * sc) dense++;
                        // Neighbours contribute wall height only, total minus roof, so the
                        // estimate can be recombined with this building's own roof.
                        if (d <= 40 * sc && (o.heightKnown || o.f.has("bdtopo:hauteur")))
                            known.add(o.heightM - o.roofHeightM);
                    }
            // Dividing by scale squared turns ring area back into square metres for the fixed
            // thresholds.
            double area = Math.abs(Raster.area(b.ring)) / (sc * sc);
            double wall;
            // Order matters: tiny sheds first, then the upper median of at least three measured
            // neighbours, then large halls, then density. The clamp applies to every branch, so a
            // 100 m² house among 15 m neighbours still gets 9 m.
            if (area < 30) wall = 2.8;
            else if (known.size() >= 3) { Collections.sort(known); wall = known.get(known.size() / 2); }
            else if (area > 1500) wall = 8.0;
            else wall = dense >= 60 ? 12.0 : dense >= 25 ? 7.5 : 5.5;
            wall = Math.max(2.5, Math.min(wall, area < 120 ? 9.0 : 40.0));
            // Heights are rebuilt as base plus wall plus roof, matching how neighbour wall heights
            // were extracted.
            b.heightM = b.minHeightM + wall + b.roofHeightM;
            n++;
        }
        if (!earth && n > 0) job.log(n + " hauteurs de b\u00e2timents estim\u00e9es (voisins, densit\u00e9)");
    }

    private final List<double[][]> aprons = new ArrayList<>();

    private static final String LEAF = "[persistent=true,distance=1,waterlogged=false]";

    /** Renseigne région, année, type et style de chaque bâtiment, puis sa toiture. */
    private void assignDefaultStyles(List<Building> buildings, List<Osm.Feature> feats) {
        for (Osm.Feature f : feats)
            if (f.is("aeroway:area", "apron") && !f.outers.isEmpty() && f.isClosed())
                aprons.add(f.outers.get(0));
        // Index des bâtiments en cellules de 32 m.
        Map<Long, List<Building>> grid = new HashMap<>();
        // Each building is filed under every 32-unit cell its bounding box touches, so a
        // single-cell lookup of a point finds every ring that could contain it. sharedFraction
        // relies on this.
        for (Building b : buildings) {
            if (b.part) continue;
            double[] bb = bbox(b.ring);
            for (int cx = (int) Math.floor(bb[0] / 32); cx <= (int) Math.floor(bb[2] / 32); cx++)
                for (int cz = (int) Math.floor(bb[1] / 32); cz <= (int) Math.floor(bb[3] / 32); cz++)
                    grid.computeIfAbsent(cell32(cx, cz), k -> new ArrayList<>()).add(b);
        }
        // Un POI déclaré sous l'empreinte d'un bâtiment nomme l'enseigne : l'œil du joueur va toujours
        // vers le panonceau, rarement vers la teinte de la façade.
        Map<Building, String> poi = new IdentityHashMap<>();
        for (Osm.Feature f : feats) {
            if (f.point == null || !(f.has("shop") || f.has("amenity"))) continue;
            // Shops are keyed without their value, while amenities keep theirs.
            String tag = f.has("amenity") ? "amenity=" + f.tag("amenity") : "shop";
            boolean inside = false;
            for (Building b : grid.getOrDefault(cell32((int) Math.floor(f.point[0] / 32),
                    (int) Math.floor(f.point[1] / 32)), List.of()))
                if (Raster.inside(f.point[0], f.point[1], b.ring)) {
                    inside = true;
                    if (f.has("shop")) b.shopCount++;
                    break;
                }
            // Service public posé hors bâtiment : il baptise le bâtiment assez grand le plus proche (≤ 25 m).
            if (!inside && tag.matches("amenity=(fire_station|police|hospital)")) {
                Building near = null;
                double bd = 25 * s.scale;
                int pcx = (int) Math.floor(f.point[0] / 32), pcz = (int) Math.floor(f.point[1] / 32);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        for (Building b : grid.getOrDefault(cell32(pcx + dx, pcz + dz), List.of())) {
                            if (b.count < 60 * s.scale * s.scale) continue;
                            double d = ringDistance(f.point, b.ring);
                            if (d < bd) { bd = d; near = b; }
                        }
                if (near != null && near.service == null) {
                    near.service = f.tag("amenity");
                    if (near.shopType == null) near.shopType = f.tag("amenity");
                    if (near.shopName == null) near.shopName = f.tag("name");
                    poi.put(near, tag);
                }
            }
            // Une enseigne posée près d'un grand bâtiment sans commerce le baptise.
            if (!inside && f.has("shop")) {
                Building near = null;
                double bd = 20 * s.scale;
                int pcx = (int) Math.floor(f.point[0] / 32), pcz = (int) Math.floor(f.point[1] / 32);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        for (Building b : grid.getOrDefault(cell32(pcx + dx, pcz + dz), List.of())) {
                            // Only large buildings of at least 600·scale² cells with no shop type
                            // yet qualify. putIfAbsent keeps any POI tag already set.
                            if (b.count < 600 * s.scale * s.scale || b.shopType != null) continue;
                            double d = ringDistance(f.point, b.ring);
                            if (d < bd) { bd = d; near = b; }
                        }
                if (near != null) {
                    if (near.shopName == null) near.shopName = f.tag("name");
                    near.shopType = f.tag("shop");
                    poi.putIfAbsent(near, tag);
                }
            }
            // This second lookup fills only the building that contains the point. Place-of-worship
            // tags replace an existing POI tag; other tags keep the first one.
            for (Building b : grid.getOrDefault(cell32((int) Math.floor(f.point[0] / 32),
                    (int) Math.floor(f.point[1] / 32)), List.of()))
                if (Raster.inside(f.point[0], f.point[1], b.ring)) {
                    if (!poi.containsKey(b) || tag.startsWith("amenity=place_of_worship")) poi.put(b, tag);
                    if (b.shopName == null && f.tag("name") != null
                            && (f.has("shop") || tag.matches(
                                    "amenity=(restaurant|cafe|bar|pub|fast_food|pharmacy|bank|post_office)")))
                        b.shopName = f.tag("name");
                    if (b.shopType == null)
                        b.shopType = f.has("shop") ? f.tag("shop") : f.tag("amenity");
                    if (f.is("amenity", "townhall")) b.townhall = true;
                    // Unlike the nearby-building fallback, a service inside a building always
                    // overwrites any earlier service.
                    if (tag.matches("amenity=(fire_station|police|hospital)")) b.service = f.tag("amenity");
                    break;
                }
        }
        double sc = Building.scaleHint;
        Map<String, Integer> counts = new TreeMap<>();
        for (Building b : buildings) {
            double[] c = Raster.centroid(b.ring);
            double lat = p.lat(c[1]), lon = p.lon(c[0]);
            // Elevation falls back to 0 when no elevation model is loaded.
            b.region = Architecture.regionOf(lat, lon, elev != null ? elev.at(lat, lon) : 0);
            b.lat = lat; b.lon = lon;
            String an = b.f.tag("bdtopo:annee");
            if (an == null) an = b.f.tag("start_date");
            // Only four leading digits count: "1890-05" gives 1890, "vers 1890" gives no year.
            // bdtopo:annee takes precedence over start_date.
            if (an != null && an.length() >= 4 && an.substring(0, 4).matches("[0-9]{4}"))
                b.year = Integer.parseInt(an.substring(0, 4));
            double area = Math.abs(Raster.area(b.ring)) / (sc * sc);
            // Parts are never classified; they inherit OTHER.
            b.kind = b.part ? Architecture.Kind.OTHER
                    : Architecture.classify(b, area, sharedFraction(b, grid), poi.get(b));
            // Aérogare : grand bâtiment qui touche une aire de stationnement d'avions.
            if (!b.part && area > 2500 && !aprons.isEmpty()) {
                double[] cc = Raster.centroid(b.ring);
                for (double[][] ap : aprons) {
                    double[] ab = bbox(ap);
                    if (cc[0] < ab[0] - 120 || cc[0] > ab[2] + 120
                            || cc[1] < ab[1] - 120 || cc[1] > ab[3] + 120) continue;
                    boolean touch = false;
                    for (double[] q : b.ring)
                        if (ringDistance(q, ap) < 25 * s.scale || Raster.inside(q[0], q[1], ap)) {
                            touch = true; break;
                        }
                    if (touch && Boolean.getBoolean("realworld.debugStreetLife"))
                        System.out.printf(Locale.ROOT, "[ici] a\u00e9rogare %.6f,%.6f%n", b.lat, b.lon);
                    // Being a terminal overrides the classification: it becomes PUBLIC and loses
                    // its store and warehouse roles.
                    if (touch) { b.terminal = true; b.kind = Architecture.Kind.PUBLIC; b.store = null;
                        b.warehouse = false; break; }
                }
            }
            // Style must come after kind, including the terminal override, and before
            // roofFromPhoto, which returns early while style is null.
            Architecture.style(b, s, rectangularity(b), b.halfWidthMeters());
            roofFromPhoto(b);
            counts.merge(b.kind.name(), 1, Integer::sum);
        }
        // Only the first building's region is reported.
        if (!earth && !buildings.isEmpty()) job.log("Types : " + counts + " ; style r\u00e9gional "
                + buildings.get(0).region.label);
    }

    /**
     * Teinte la toiture d'après la photo aérienne, échantillonnée au centre et vers les sommets du
     * contour. Ne retient que les couleurs dont un matériau Minecraft s'approche. Les toits étiquetés
     * OSM gardent leur matériau.
     */
    private void roofFromPhoto(Building b) {
        if (s.detail == Settings.Detail.LOW || b.f.has("roof:material")
                || b.f.has("roof:colour") || b.style == null) return;
        // Ni les immeubles haussmanniens ni les églises, et seulement là où la BD TOPO couvre.
        if (b.style.haussmann || b.kind == Architecture.Kind.CHURCH
                || !BdTopo.covers(b.lat, b.lon)) return;
        double[] c = Raster.centroid(b.ring);
        long sr = 0, sg = 0, sb = 0; int n = 0;
        // Index -1 samples the centroid; the others sample up to eight vertices, excluding the
        // closing duplicate, pulled 55% of the way in. Points that fall outside a concave ring are
        // skipped.
        for (int i = -1; i < Math.min(8, b.ring.length - 1); i++) {
            double px = c[0], pz = c[1];
            if (i >= 0) { px = c[0] + (b.ring[i][0] - c[0]) * .55; pz = c[1] + (b.ring[i][1] - c[1]) * .55; }
            if (!Raster.inside(px, pz, b.ring)) continue;
            int rgb = Ortho.rgb(p.lat(pz), p.lon(px));
            if (rgb < 0) return;          // pas de photo ici : on abandonne
            int r = rgb >> 16 & 255, g = rgb >> 8 & 255, bl = rgb & 255;
            double lum = .299 * r + .587 * g + .114 * bl;
            // On écarte les pixels sombres (ombres) et nettement verts (végétation).
            if (lum < 38 || (g > r + 12 && g > bl + 8)) continue;
            sr += r; sg += g; sb += bl; n++;
        }
        // A single clean sample is not trusted.
        if (n < 2) return;
        int r = (int) (sr / n), g = (int) (sg / n), bl = (int) (sb / n);
        int mx = Math.max(r, Math.max(g, bl)), dn = Math.min(r, Math.min(g, bl));
        double lum = .299 * r + .587 * g + .114 * bl, sat = mx == 0 ? 0 : (mx - dn) / (double) mx;
        boolean flat = "flat".equals(b.roofShape);
        String roof;
        // Example: an average of (150,90,70) has saturation 0.53 and luminance 105.7, so a pitched
        // roof outside the southern regions becomes bricks.
        if (r > g + 18 && r > bl + 22 && sat > .22) {
            boolean south = b.region == Architecture.Region.MEDITERRANEE
                    || b.region == Architecture.Region.SUD_OUEST
                    || b.region == Architecture.Region.PAYS_BASQUE;
            roof = flat ? "minecraft:red_terracotta" : south ? "minecraft:polished_granite"
                    : lum < 105 ? "minecraft:red_nether_bricks" : "minecraft:bricks";
        } else if (flat && g >= r && g > bl + 5 && sat > .12) roof = "minecraft:moss_block";   // toit végétalisé
        else if (sat < .18) roof = flat ? (lum < 95 ? "minecraft:gray_concrete"
                    : lum < 160 ? "minecraft:light_gray_concrete" : "minecraft:smooth_stone")
                : (lum < 100 ? "minecraft:deepslate_tiles" : "minecraft:polished_andesite");
        else if (r >= g && g >= bl && !flat) roof = lum < 90 ? "minecraft:dark_oak_planks" : "minecraft:red_nether_bricks";
        else return;                      // teinte ambiguë : on n'y touche pas
        b.roofBlock = roof;
    }

    /**
     * The cz mask keeps a negative cz from sign-extending over the cx half: cx=1, cz=-1 gives
     * 0x00000001_FFFFFFFF, distinct from every other pair.
     */
    private static long cell32(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }

    private static double ringDistance(double[] p, double[][] ring) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < ring.length; i++) {
            double ax = ring[i][0], az = ring[i][1];
            double dx = ring[i + 1][0] - ax, dz = ring[i + 1][1] - az;
            double l2 = dx * dx + dz * dz;
            // Projection is clamped to the segment, and a zero-length segment measures to its
            // start vertex. A ring with fewer than two points yields Double.MAX_VALUE.
            double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - ax) * dx + (p[1] - az) * dz) / l2));
            best = Math.min(best, Math.hypot(p[0] - ax - t * dx, p[1] - az - t * dz));
        }
        return best;
    }

    private static double[] bbox(double[][] r) {
        // Returns {minX, minZ, maxX, maxZ}.
        double a = Double.MAX_VALUE, b = a, c = -Double.MAX_VALUE, d = c;
        for (double[] q : r) { a = Math.min(a, q[0]); b = Math.min(b, q[1]);
            c = Math.max(c, q[0]); d = Math.max(d, q[1]); }
        return new double[]{a, b, c, d};
    }

    /** Fraction du contour mitoyenne d'un autre bâtiment. */
    private static double sharedFraction(Building b, Map<Long, List<Building>> grid) {
        int n = 0, shared = 0;
        for (int i = 0; i + 1 < b.ring.length; i++) {
            double[] a = b.ring[i], e = b.ring[i + 1];
            double dx = e[0] - a[0], dz = e[1] - a[1], len = Math.hypot(dx, dz);
            if (len < 1e-6) continue;
            double nx = dz / len, nz = -dx / len;
            // Probes every unit from 0.5 along each edge. The side is flipped if the first guess
            // lands inside the ring itself, so either winding works.
            for (double t = 0.5; t < len; t += 1.0) {
                double px = a[0] + dx * t / len, pz = a[1] + dz * t / len;
                // Sonde à 0,7 m du bord, du côté extérieur.
                double ox = px + nx * 0.7, oz = pz + nz * 0.7;
                if (Raster.inside(ox, oz, b.ring)) { ox = px - nx * 0.7; oz = pz - nz * 0.7; }
                n++;
                for (Building o : grid.getOrDefault(cell32((int) Math.floor(ox / 32), (int) Math.floor(oz / 32)), List.of()))
                    if (o != b && Raster.inside(ox, oz, o.ring)) { shared++; break; }
            }
        }
        // A ring with no usable edge counts as not shared.
        return n == 0 ? 0 : (double) shared / n;
    }

    /** Surface réelle sur surface de son boîtier autour de l'axe principal. */
    private static double rectangularity(Building b) {
        double[] ax = b.mainAxis();
        double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE, vmin = umin, vmax = -umin;
        for (double[] q : b.ring) {
            double u = q[0] * ax[0] + q[1] * ax[1];
            double v = -q[0] * ax[1] + q[1] * ax[0];
            umin = Math.min(umin, u); umax = Math.max(umax, u);
            vmin = Math.min(vmin, v); vmax = Math.max(vmax, v);
        }
        double box = (umax - umin) * (vmax - vmin);
        // An axis-aligned rectangle gives 1, an L filling three quarters of its box gives 0.75,
        // and a degenerate box gives 0.
        return box <= 0 ? 0 : Math.abs(Raster.area(b.ring)) / box;
    }


    private void applyMapillary(List<Building> buildings) throws UserError {
        Mapillary api = new Mapillary(s.mapillaryToken);
        List<Mapillary.Image> imgs = api.search(p, f -> job.sub(f * 0.25));
        job.log(imgs.size() + " images Mapillary dans la zone");
        if (imgs.isEmpty()) { job.log("Aucune image Mapillary : façades automatiques."); return; }

        Map<Building, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < buildings.size(); i++) index.put(buildings.get(i), i);
        List<FacadeAnalyzer.Match> matches = FacadeAnalyzer.match(buildings, imgs, s.scale,
                (x, z) -> inGrid(x, z) ? occupant[idx(x, z)] : -1, index);
        // The number of matches analysed is capped by the detail level, and matches beyond the cap
        // keep their automatic facade.
        int cap = switch (s.detail) { case LOW -> 30; case MEDIUM -> 80; case HIGH -> 200; };
        job.log(matches.size() + " bâtiments ont une image exploitable (analyse de " + Math.min(cap, matches.size()) + " max)");

        int n = 0, ok = 0;
        // Thumbnails are cached by image id, so an image matched to several buildings is fetched
        // and decoded only once.
        Map<String, BufferedImage> cache = new HashMap<>();
        for (FacadeAnalyzer.Match m : matches) {
            if (n >= cap) break;
            n++;
            // Progress: the search used the first quarter, and analysis fills the remaining three
            // quarters over at most cap matches.
            job.sub(0.25 + 0.75 * n / Math.min(cap, matches.size()));
            try {
                BufferedImage img = cache.get(m.image().id);
                if (img == null) {
                    img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(Mapillary.thumbnail(m.image())));
                    // ImageIO.read gives null for an unreadable image, and that match is skipped
                    // without caching.
                    if (img == null) continue;
                    cache.put(m.image().id, img);
                }
                Building b = m.building();
                double[][] edge = b.edges().get(m.edge());
                // Wall height excludes the roof and the raised base, with a floor of 3 m. For
                // example, 12 m tall with a 3 m roof and a 0 m base gives 9 m.
                double wallH = Math.max(3, b.heightM - b.roofHeightM - b.minHeightM);
                int[] size = new int[2];
                int[] rect = FacadeAnalyzer.rectifyRegistered(img, m.image(), edge, wallH, s.scale, size);
                FacadeStyle st = FacadeAnalyzer.analyze(rect, size[0], size[1], s.scale, b, b.style);
                String debug = System.getProperty("realworld.debugFacades");
                if (debug != null) {
                    java.nio.file.Path dd = java.nio.file.Path.of(debug);
                    java.nio.file.Files.createDirectories(dd);
                    BufferedImage out = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
                    // The rectified pixels are row-major at the given width, and negative pixels
                    // are drawn magenta.
                    for (int i = 0; i < rect.length; i++) out.setRGB(i % size[0], i / size[0], rect[i] < 0 ? 0xFF00FF : rect[i]);
                    String base = "osm" + b.f.id + "_img" + m.image().id;
                    javax.imageio.ImageIO.write(out, "png", dd.resolve(base + "_facade.png").toFile());
                    javax.imageio.ImageIO.write(img, "jpg", dd.resolve(base + "_photo.jpg").toFile());
                    job.log("  [debug] " + base + (st == null ? " → rejetée : " + FacadeAnalyzer.lastReason : " → " + st));
                }
                if (st == null) continue;
                st.source = m.image().id; st.matchedEdge = m.edge();
                // Tagged OSM colour or material keeps the existing wall over the colour taken from
                // the photo.
                if (b.f.has("building:colour") || b.f.has("building:material")) st.wall = b.style.wall;
                b.style = st;
                ok++;
                String credit = "Image " + m.image().id + " par " + m.image().creator + " — " + Mapillary.link(m.image().id) + " (CC BY-SA 4.0)";
                // The same image can credit several buildings, so each credit line is listed once.
                if (!mapillaryCredits.contains(credit)) mapillaryCredits.add(credit);
            } catch (UserError | java.io.IOException e) {
                job.log("  image " + m.image().id + " ignorée : " + e.getMessage());
            }
        }
        facadesFromImages = ok;
        job.log(ok + " façades enrichies à partir d'images ; les autres utilisent la façade automatique.");
    }



    private void placeBuildings(List<Building> buildings, List<Osm.Feature> feats) {
        List<double[][]> streets = new ArrayList<>();
        // Only highway ways with a known road type count as streets, and each is split into
        // two-point segments.
        for (Osm.Feature f : feats) if ("way".equals(f.kind) && f.has("highway") && roadType(f) != null) {
            double[][] l = f.outers.get(0);
            for (int i = 0; i + 1 < l.length; i++) streets.add(new double[][]{l[i], l[i + 1]});
        }

        // Base de chaque bâtiment d'abord ; les parties reprennent ensuite la base la plus
        // basse du bâtiment qui les porte.
        Map<Building, Integer> parentBase = new IdentityHashMap<>();
        for (Building b : buildings) {
            // En mode earth, une base déjà fixée est conservée.
            if (!earth || b.baseY == Integer.MIN_VALUE) b.baseY = footprintBase(b);
            // Bases are recorded before any part is lowered, so the lookup below compares against
            // unlowered bases.
            parentBase.put(b, b.baseY);
        }

        if (earth) {
            // Une partie descend à la base de l'emprise qui contient son centre.
            for (Building a : buildings) {
                if (!a.part) continue;
                double[] c = Raster.centroid(a.ring);
                for (Building o : outlinesWithParts)
                    if (Raster.inside(c[0], c[1], o.ring)) { a.baseY = Math.min(a.baseY, footprintBase(o)); break; }
            }
        } else {
            for (Building a : buildings) {
                if (!a.part) continue;
                for (Building c : buildings) {
                    if (!c.part || c == a) continue;
                    double[] cc = Raster.centroid(c.ring);
                    if (Raster.inside(cc[0], cc[1], a.ring) ||
                            Math.abs(Raster.centroid(a.ring)[0] - cc[0]) + Math.abs(Raster.centroid(a.ring)[1] - cc[1]) < 30 * s.scale)
                        a.baseY = Math.min(a.baseY, parentBase.get(c));
                }
            }
        }

        // Une partie surélevée qu'aucun bâtiment plus bas ne porte repose au sol.
        for (Building a : buildings) {
            // Parts starting below 2 m are already treated as grounded.
            if (!a.part || a.minHeightM < 2) continue;
            double[] c = Raster.centroid(a.ring); boolean held = false;
            for (Building o : buildings)
                if (o != a && o.heightM >= a.minHeightM - 3 && o.minHeightM < a.minHeightM
                        && Raster.inside(c[0], c[1], o.ring)) { held = true; break; }
            if (!held) a.minHeightM = 0;
        }

        BuildingGenerator gen = new BuildingGenerator(world, s.scale, s.detail,
                (x, z) -> inGrid(x, z) ? occupant[idx(x, z)] : -2);
        gen.interiors = s.interiors;
        gen.signs = s.signs;
        gen.modBlocks = s.modBlocks;
        int n = 0;
        for (Building b : buildings) {
            // Porte côté rue, seulement pour les bâtiments entiers assez grands.
            int door = -1;
            // Parts never get a door, and neither do footprints under 9 cells or LOW detail.
            if (!b.part && b.count >= 9 && s.detail != Settings.Detail.LOW) door = doorEdge(b, streets);
            b.doorEdge = door;
            gen.build(b, this::groundAt, door);
            // Progress is reported every 20 buildings.
            if ((++n) % 20 == 0) job.sub(n / (double) buildings.size());
        }
    }


    private int footprintBase(Building b) {
        int min = Integer.MAX_VALUE;
        for (int lz = 0; lz < b.h; lz++)
            for (int lx = 0; lx < b.w; lx++)
                if (b.cells[lz * b.w + lx]) {
                    int x = b.x0 + lx, z = b.z0 + lz;
                    // In earth mode the raw terrain height is used instead of groundAt.
                    min = Math.min(min, earth ? rawGround(x, z) : groundAt(x, z));
                }
        // A footprint with no cells falls back to SEA_Y.
        return min == Integer.MAX_VALUE ? SEA_Y : min;
    }


    private int doorEdge(Building b, List<double[][]> streets) {
        List<double[][]> edges = b.edges();
        int best = -1; double bd = Double.MAX_VALUE;
        for (int i = 0; i < edges.size(); i++) {
            double[][] e = edges.get(i);
            // Edges shorter than 3 are too short for a door.
            if (Math.hypot(e[1][0] - e[0][0], e[1][1] - e[0][1]) < 3) continue;
            double mx = (e[0][0] + e[1][0]) / 2, mz = (e[0][1] + e[1][1]) / 2;
            for (double[][] st : streets) {
                // This is a cheap pre-filter on x only, with a fixed threshold of 60 that does not
                // scale.
                if (Math.abs(st[0][0] - mx) > 60 && Math.abs(st[1][0] - mx) > 60) continue;
                double d = Raster.distSeg(mx, mz, st[0], st[1]);
                if (d < bd) { bd = d; best = i; }
            }
        }
        // The nearest street must be within 40 blocks per unit of scale, otherwise -1 means no
        // door.
        return bd < 40 * s.scale ? best : -1;
    }

    private static final String[] MEADOW_FLOWERS = {"minecraft:dandelion", "minecraft:poppy", "minecraft:oxeye_daisy",
            "minecraft:azure_bluet", "minecraft:cornflower"};
    private static final String[] GARDEN_FLOWERS = {"minecraft:poppy", "minecraft:red_tulip", "minecraft:pink_tulip",
            "minecraft:white_tulip", "minecraft:orange_tulip", "minecraft:allium", "minecraft:oxeye_daisy",
            "minecraft:lily_of_the_valley"};

    private void placeVegetation(List<Osm.Feature> feats) {
        int trees = 0;

        for (Osm.Feature f : feats) {
            String sp = f.tag("forest:species");
            if (sp == null || f.outers.isEmpty()) continue;
            int g = switch (sp) {
                case "oak", "chestnut" -> T_OAK;
                case "beech" -> T_BEECH;
                case "robinia" -> T_ROBINIA;
                case "poplar" -> T_POPLAR;
                case "maritime_pine" -> T_MARITIME;
                case "scots_pine" -> T_SCOTS;
                case "fir" -> T_FIR;
                case "broadleaved" -> T_BROAD;
                // Unlisted species map to 0.
                default -> T_MIXED;
            };
            final byte kind = (byte) g;
            Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
                if (!inGrid(x, z)) return;
                int i = idx(x, z);
                // L'essence OSM s'applique aux cellules boisées du polygone.
                if (cover[i] == C_FOREST || treeDensity[i] > 0) treeKind[i] = kind;
            });
        }



        for (Osm.Feature f : feats) {
            if (f.point != null && f.is("natural", "tree")) {
                int tx = (int) Math.floor(f.point[0]), tz = (int) Math.floor(f.point[1]);
                Double hm = Building.meters(f.tag("height"));
                // The forced height applies to this one tree only and is reset right after.
                forcedTreeH = hm == null ? 0 : hm;
                // Without a genus, kind 4 is used.
                if (tree(tx, tz, f.has("genus") ? kindOfGenus(f.tag("genus")) : T_URBAN)) trees++;
                forcedTreeH = 0;
            } else if (f.is("natural", "tree_row") && s.detail != Settings.Detail.LOW) {
                // Alignements : un arbre tous les 8 m.
                for (double[][] l : f.outers) trees += treesAlong(l, 8 * s.scale, T_URBAN, 0);
            }
        }

        if (s.detail != Settings.Detail.LOW) {
            // Probability per cell of one unit of density, for example 1/10000 at scale 1.
            double perCell = 1.0 / (10000.0 * s.scale * s.scale);

            for (int z = 0; z < H; z++)
                for (int x = 0; x < W; x++) {
                    int i = z * W + x;
                    int wx = gx0 + x, wz = gz0 + z;
                    if (treeDensity[i] != 0) {
                        // For example, density 50 at scale 1 gives 50 × 10 / 10000 = 0.05, or
                        // 0.075 at HIGH.
                        double prob = treeDensity[i] * 10 * perCell * (s.detail == Settings.Detail.HIGH ? 1.5 : 1);
                        // A cell that received a tree gets no ground plant.
                        if (hash01(wx, wz, 1) < prob && tree(wx, wz, treeKind[i])) { trees++; continue; }
                    }
                    // Vergers : un pommier tous les 6 blocs, sinon couvert au sol.
                    if (cover[i] == C_ORCHARD && Math.floorMod(wx, 6) == 0 && Math.floorMod(wz, 6) == 0
                            && appleTree(wx, wz)) trees++;
                    else plant(i, wx, wz);
                }
        }
        job.log(trees + " arbres");
    }


    private int treesAlong(double[][] l, double step, byte kind, int salt) {
        int n = 0;
        double acc = 0;
        for (int k = 0; k + 1 < l.length; k++) {
            double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
            // Skipping near-zero segments avoids dividing by len below.
            if (len < 1e-6) continue;
            // acc carries distance across vertices so spacing continues along the whole line. For
            // example, step 8 with acc 13 puts the next tree 3 into this segment.
            for (double t = (step - acc % step) % step; t < len; t += step) {
                // Décalage pseudo-aléatoire le long du segment (aucun si salt vaut 0).
                double jitter = salt == 0 ? 0 : (hash01((int) Math.floor(l[k][0] + t),
                        (int) Math.floor(l[k][1]), salt) - 0.5) * step * 0.6;
                // Jitter is up to ±30% of step, clamped to stay on the segment.
                double tt = Math.max(0, Math.min(len, t + jitter));
                int tx = (int) Math.floor(l[k][0] + (l[k + 1][0] - l[k][0]) * tt / len);
                int tz = (int) Math.floor(l[k][1] + (l[k + 1][1] - l[k][1]) * tt / len);
                if (tree(tx, tz, kind)) n++;
            }
            acc += len;
        }
        return n;
    }


    private void plant(int i, int x, int z) {
        // waterTop of Integer.MIN_VALUE means no water, so paved, occupied and wet cells get
        // nothing.
        if (paved[i] || occupant[i] >= 0 || waterTop[i] != Integer.MIN_VALUE) return;
        int g = ground[i]; int y = g + 1;
        if (!world.isAir(x, y, z)) return;
        // Salt 3 keeps the choice stable per cell across runs.
        double r = hash01(x, z, 3);

        int row = rowIdx[i];

        String top = surface[i], b = null, upper = null;
        boolean farm = top.startsWith("minecraft:farmland");

        // Herbe au pied d'une marche de terrain.
        if (top.equals("minecraft:grass_block") && cover[i] != C_RAPESEED && cover[i] != C_FLAX
                && cover[i] != C_VINEYARD && stepAbove(x, z, g)) {
            if (r < 0.35) { b = "minecraft:tall_grass[half=lower]"; upper = "minecraft:tall_grass[half=upper]"; }
            else if (r < 0.85) b = "minecraft:short_grass";
            // If the second block is not air, or r ≥ 0.85, this falls through to the normal rules
            // below.
            if (b != null && (upper == null || world.isAir(x, y + 1, z))) {
                world.set(x, y, z, b);
                if (upper != null) world.set(x, y + 1, z, upper);
                return;
            }
        }

        // Culture vivante : null laisse le sol nu, une chaîne vide passe au couvert ordinaire.
        if (fieldState[i] != 0) {
            String lp = livePlant(i, row, r);
            if (lp == null) return;
            if (!lp.isEmpty()) {
                // Les cultures ne poussent que sur farmland.
                if ((lp.contains("wheat") || lp.contains("potatoes") || lp.contains("beetroots")
                        || lp.contains("carrots")) && !farm) return;
                world.set(x, y, z, lp);
                return;
            }
        }

        switch (cover[i]) {
            // blé
            case C_CEREAL -> {
                // Every twelfth row stays bare.
                if (farm && Math.floorMod(row, 12) != 0) b = "minecraft:wheat[age=7]";
            }
            case C_MAIZE -> {
                if (farm && Math.floorMod(row, 2) == 0) {
                    b = "minecraft:tall_grass[half=lower]"; upper = "minecraft:tall_grass[half=upper]";
                }
            }
            case C_RAPESEED ->b = r < 0.85 ? "minecraft:dandelion" : "minecraft:short_grass";
            case C_FLAX -> b = r < 0.8 ? "minecraft:cornflower" : "minecraft:short_grass";
            // pommes de terre
            case C_POTATO -> {
                if (farm && Math.floorMod(row, 3) != 2) b = "minecraft:potatoes[age=7]";
            }
            // betteraves
            case C_BEET -> {
                if (farm && Math.floorMod(row, 3) != 2) b = "minecraft:beetroots[age=3]";
            }
            // carottes et pommes de terre en alternance
            case C_VEG -> {
                if (farm) b = Math.floorMod(row, 4) < 2 ? "minecraft:carrots[age=7]" : "minecraft:potatoes[age=7]";
            }
            // prairie fleurie
            case C_MEADOW -> {
                // hash01 is below 1, so the index stays within the array.
                if (r < 0.03)      b = MEADOW_FLOWERS[(int)(hash01(x, z, 4) * MEADOW_FLOWERS.length)];
                else if (r < 0.06) { b = "minecraft:tall_grass[half=lower]"; upper = "minecraft:tall_grass[half=upper]"; }
                else if (r < 0.4)  b = "minecraft:short_grass";
            }
            case C_FALLOW         -> { if (r < 0.3) b = "minecraft:short_grass"; }
            // verger
            case C_ORCHARD        -> { if (r < 0.25) b = "minecraft:short_grass"; }
            // rangs palissés : piquet et feuillage un rang sur trois
            case C_VINEYARD -> {
                if (Math.floorMod(row, 3) == 0) { b = "minecraft:spruce_fence"; upper = "minecraft:azalea_leaves[persistent=true,distance=1,waterlogged=false]"; }
                else if (r < 0.2) b = "minecraft:short_grass";
            }
            // jardin
            case C_GARDEN -> {
                if (!top.equals("minecraft:grass_block")) return;
                // Thresholds are cumulative: 2.5% flowers, then 1% bush, 0.2% tree, and the rest
                // up to 15% grass.
                if (r < 0.025)                b = GARDEN_FLOWERS[(int)(hash01(x, z, 4) * GARDEN_FLOWERS.length)];
                else if (r < 0.035 && clearAround(x, z, 1)) b = "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]";
                else if (r < 0.037 && clearAround(x, z, 3)) { tree(x, z, T_URBAN); return; }
                else if (r < 0.15)            b = "minecraft:short_grass";
            }
            // broussailles
            case C_SCRUB -> {
                if (r < 0.14)     b = (hash01(x, z, 5) < 0.5 ? "minecraft:oak_leaves" : "minecraft:azalea_leaves") + "[persistent=true,distance=1,waterlogged=false]";
                else if (r < 0.4) b = "minecraft:short_grass";
                else if (r < 0.45) b = "minecraft:sweet_berry_bush[age=1]";
            }
            // sous-bois
            case C_FOREST -> {
                if (r < 0.1)       b = "minecraft:fern";
                else if (r < 0.13) b = "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]";
                else if (r < 0.25) b = "minecraft:short_grass";
                else if (r < 0.26) b = "minecraft:brown_mushroom";
            }
            case C_PARK -> {
                if (r < 0.04)     b = GARDEN_FLOWERS[(int)(hash01(x, z, 4) * GARDEN_FLOWERS.length)];
                else if (r < 0.15) b = "minecraft:short_grass";
            }
            // allées de gravier, dalles et petits murets en bandes
            case C_CEMETERY -> {
                int crow = Math.floorMod(rowIdx[i], 4), col = Math.floorMod(colIdx[i], 3);
                // Gravel replaces the ground block itself rather than sitting on top.
                if (crow == 0) { world.set(x, g, z, "minecraft:gravel"); return; }
                if      (col == 2) { if (r < 0.2) b = "minecraft:short_grass"; }
                else if (crow == 1 || crow == 2) b = r < 0.12 ? null : "minecraft:polished_andesite_slab[type=bottom,waterlogged=false]";
                else b = r < 0.12 ? null : col == 0
                        ? (r < 0.3 ? "minecraft:stone_brick_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]" : "minecraft:andesite_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]")
                        : (r < 0.5 ? "minecraft:poppy" : null);
            }
            default -> {
                if (!top.equals("minecraft:grass_block")) return;
                if (r < 0.012)      b = MEADOW_FLOWERS[(int)(hash01(x, z, 4) * MEADOW_FLOWERS.length)];
                else if (r < 0.1)   b = "minecraft:short_grass";
            }
        }
        if (b == null) return;
        // Two-block plants are dropped when the upper block is not air.
        if (upper != null && !world.isAir(x, y + 1, z)) return;
        // Les clôtures se raccordent à leurs voisines.
        if (b.endsWith("_fence")) connectable(x, y, z, b); else world.set(x, y, z, b);
        if (upper != null) world.set(x, y + 1, z, upper);
    }


    // Vrai si une cellule voisine a un sol plus haut.
    private boolean stepAbove(int x, int z, int g) {
        // Neighbours outside the grid are ignored.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            if (inGrid(x + d[0], z + d[1]) && ground[idx(x + d[0], z + d[1])] > g) return true;
        return false;
    }


    private boolean clearAround(int x, int z, int r) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // Any cell off the grid counts as blocked.
            if (!inGrid(x + dx, z + dz)) return false;
            int i = idx(x + dx, z + dz);
            if (occupant[i] >= 0 || roadMask[i] != 0) return false;
        }
        return true;
    }

    // Hachage déterministe d'une cellule et d'un sel.
    static long hash(int x, int z, int salt) {
        // The result is the same for the same cell and salt, so generation is reproducible.
        long h = (long) x * 0x9E3779B97F4A7C15L ^ (long) z * 0xC2B2AE3D27D4EB4FL ^ (long) salt * 0x165667B19E3779F9L;
        h ^= h >>> 31; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 29; h *= 0x94D049BB133111EBL; h ^= h >>> 32;
        return h;
    }


    /**
     * The top 53 bits are scaled by 2^-53, giving a value in [0, 1) that never reaches 1.
     */
    static double hash01(int x, int z, int salt) { return (hash(x, z, salt) >>> 11) * 0x1.0p-53; }

    /** Plante un arbre de l'essence donnée ; renvoie false si la cellule n'est pas libre. */
    private boolean tree(int x, int z, byte kind) {
        if (!inGrid(x, z)) return false;
        int i = idx(x, z);
        // Only road value 2 blocks a tree; other road values do not.
        if (waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0 || roadMask[i] == 2 || reserved[i])
            return false;
        // The seed comes from the cell alone, so a given cell always gets the same species and
        // shape. Reordering any rnd call below changes every tree.
        Random rnd = new Random(hash(x, z, 2));
        double r = rnd.nextDouble();
        String sp = switch (kind) {
            case T_BROAD -> r < 0.62 ? "oak" : (r < 0.82 ? "birch" : "big_oak");
            case T_NEEDLE -> r < 0.85 ? "spruce" : "birch";
            case T_POPLAR -> "poplar";
            case T_URBAN -> r < 0.55 ? "oak" : (r < 0.8 ? "birch" : "poplar");
            case T_OAK -> (r < 0.65 ? "oak" : "big_oak");
            case T_BEECH -> "beech";
            case T_SCOTS -> "scots";
            case T_MARITIME -> "maritime";
            case T_ROBINIA -> "robinia";
            case T_FIR -> "spruce";
            case T_PLANE -> "plane";
            case T_LIME -> "lime";
            default -> r < 0.45 ? "oak" : (r < 0.65 ? "birch" : (r < 0.85 ? "spruce" : "big_oak"));
        };
        // The scale is clamped to [0.6, 2.0] for tree sizes. With scale 3, an oak trunk is
        // (4..6)*2 = 8..12 blocks.
        double k = Math.min(2.0, Math.max(0.6, s.scale));
        int g = ground[i];
        // Sol sous le tronc : terre à la place de l'herbe, revêtement conservé sur le pavé.
        if ("minecraft:grass_block".equals(surface[i]) || paved[i])
            world.set(x, g, z, paved[i] ? surface[i] : "minecraft:dirt");
        switch (sp) {
            case "spruce" -> { // conifère conique, à palier
                int h = (int) Math.round((7 + rnd.nextInt(5)) * k);
                String leaves = "minecraft:spruce_leaves[persistent=true,distance=1,waterlogged=false]";
                for (int y = 3; y <= h + 1; y++) {
                    // Odd layers are shrunk to 70% to make the tiers. With h=9: y=3 gives
                    // round(7*0.38*0.7)=2 and y=4 gives round(6*0.38)=2. The radius reaches 0 at
                    // y=h+1.
                    int rad = (int) Math.round(Math.max(0, (h + 1 - y) * 0.38 * (y % 2 == 0 ? 1.0 : 0.7)));
                    blob(x, g + y, z, rad, 0, leaves, rnd, true);
                }
                // A single leaf tops the spruce one block above the last loop layer.
                world.set(x, g + h + 2, z, leaves);
                // The column is written unconditionally, so the trunk replaces any leaves the
                // blobs put on its axis.
                column(x, z, g + 1, g + h, "minecraft:spruce_log[axis=y]");
            }
            case "birch" -> {
                int h = (int) Math.round((5 + rnd.nextInt(3)) * k);
                blob(x, g + h - 1, z, Math.max(1, (int) Math.round(1.6 * k)), 2,
                        "minecraft:birch_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                column(x, z, g + 1, g + h, "minecraft:birch_log[axis=y]");
            }
            case "poplar" -> { // très haut et effilé
                int h = (int) Math.round((9 + rnd.nextInt(4)) * k);
                String leaves = (rnd.nextBoolean() ? "minecraft:birch_leaves" : "minecraft:oak_leaves")
                        + "[persistent=true,distance=1,waterlogged=false]";
                for (int y = 3; y <= h + 1; y++)
                    blob(x, g + y, z, (y > 4 && y < h) ? 1 : 0, 0, leaves, rnd, true);
                column(x, z, g + 1, g + h, "minecraft:birch_log[axis=y]");
            }
            case "big_oak" -> {
                int h = (int) Math.round((6 + rnd.nextInt(3)) * k);
                String leaves = "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]";
                int rad = Math.max(2, (int) Math.round(3.4 * k));
                blob(x, g + h, z, rad, 2, leaves, rnd, false);
                for (int b = 0; b < 3; b++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    int bx = x + (int) Math.round(Math.cos(a) * rad * 0.6);
                    int bz = z + (int) Math.round(Math.sin(a) * rad * 0.6);
                    blob(bx, g + h - 1 + rnd.nextInt(2), bz, Math.max(1, rad - 1), 1, leaves, rnd, false);
                }
                column(x, z, g + 1, g + h, "minecraft:oak_log[axis=y]");
            }
            case "beech" -> { // large canopée sombre
                int h = th(7, 3, rnd, k);
                blob(x, g + h - 1, z, Math.max(2, (int) Math.round(2.8 * k)), 2,
                        "minecraft:dark_oak_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                // The beech trunk stops at the canopy centre, one block lower than the others.
                column(x, z, g + 1, g + h - 1, "minecraft:oak_log[axis=y]");
            }
            case "scots" -> { // pin sylvestre : houppier plat en parasol
                int h = th(10, 3, rnd, k);
                blob(x, g + h, z, Math.max(1, (int) Math.round(1.8 * k)), 1,
                        "minecraft:spruce_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                world.set(x, g + h + 2, z, "minecraft:spruce_leaves[persistent=true,distance=1,waterlogged=false]");
                column(x, z, g + 1, g + h, "minecraft:spruce_log[axis=y]");
            }
            case "maritime" -> { // pin maritime : deux étages plats et larges
                int h = th(9, 3, rnd, k);
                int rad = Math.max(2, (int) Math.round(3.0 * k));
                blob(x, g + h, z, rad, 0, "minecraft:spruce_leaves[persistent=true,distance=1,waterlogged=false]", rnd, true);
                blob(x, g + h + 1, z, Math.max(1, rad - 1), 0, "minecraft:spruce_leaves[persistent=true,distance=1,waterlogged=false]", rnd, true);
                column(x, z, g + 1, g + h, "minecraft:dark_oak_log[axis=y]");
            }
            case "robinia" -> { // houppier léger clair
                int h = th(5, 3, rnd, k);
                blob(x, g + h, z, Math.max(1, (int) Math.round(2.0 * k)), 1,
                        "minecraft:acacia_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                column(x, z, g + 1, g + h, "minecraft:acacia_log[axis=y]");
            }
            case "plane" -> { // grosse canopée, écorce claire
                int h = th(8, 4, rnd, k);
                blob(x, g + h, z, Math.max(2, (int) Math.round(3.2 * k)), 2,
                        "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                column(x, z, g + 1, g + h, "minecraft:stripped_birch_log[axis=y]");
            }
            case "lime" -> { // tilleul : couronne haute et arrondie
                int h = th(6, 3, rnd, k);
                blob(x, g + h, z, Math.max(1, (int) Math.round(2.3 * k)), 3,
                        "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                column(x, z, g + 1, g + h, "minecraft:oak_log[axis=y]");
            }
            default -> { // chêne
                int h = (int) Math.round((4 + rnd.nextInt(3)) * k);
                blob(x, g + h, z, Math.max(1, (int) Math.round(2.4 * k)), 2,
                        "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                column(x, z, g + 1, g + h, "minecraft:oak_log[axis=y]");
            }
        }
        return true;
    }

    /** Hauteur de tronc : imposée par forcedTreeH, sinon aléatoire mise à l'échelle. */
    private int th(int base, int var, Random rnd, double k) {
        // A forced height ignores species base and variance and uses the unclamped scale. Forced
        // 10 with scale 1 gives 8; the result is never below 3.
        if (forcedTreeH > 0) return Math.max(3, (int) Math.round(forcedTreeH * s.scale * 0.8));
        return (int) Math.round((base + rnd.nextInt(var)) * k);
    }

    /** Type les essences à partir du genre OSM. */
    private static byte kindOfGenus(String g) {
        // Null and unknown genera fall back to 12 (lime). These codes must match the cases in
        // tree().
        if (g == null) return T_LIME;
        return switch (g.toLowerCase(Locale.ROOT)) {
            case "pinus" -> T_SCOTS;
            case "fagus", "carpinus" -> T_BEECH;
            case "quercus", "aesculus", "castanea", "juglans" -> T_OAK;
            case "betula" -> T_POPLAR;
            case "platanus" -> T_PLANE;
            case "robinia", "sophora", "styphnolobium", "gleditsia", "albizia" -> T_ROBINIA;
            case "cedrus", "abies", "picea", "taxus", "sequoia", "sequoiadendron", "cupressus", "thuja", "metasequoia" -> T_FIR;
            case "salix" -> T_POPLAR;
            case "populus" -> T_POPLAR;
            default -> T_LIME;
        };
    }


    /** Pommier nain (verger) : tronc court et houppier arrondi. */
    private boolean appleTree(int x, int z) {
        if (!inGrid(x, z)) return false;
        int i = idx(x, z);
        if (waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0 || paved[i]) return false;
        Random rnd = new Random(hash(x, z, 6));
        int g = ground[i];
        // The trunk is 2 or 3 blocks, and the log column reaches the canopy centre at g+h+1.
        int h = 2 + rnd.nextInt(2);
        blob(x, g + h + 1, z, 2, 1, (rnd.nextInt(4) == 0 ? "minecraft:flowering_azalea_leaves" : "minecraft:oak_leaves")
                + "[persistent=true,distance=1,waterlogged=false]", rnd, false);
        column(x, z, g + 1, g + h + 1, "minecraft:oak_log[axis=y]");
        return true;
    }

    private void column(int x, int z, int y0, int y1, String block) {
        short id = world.id(block);
        for (int y = y0; y <= y1; y++) world.set(x, y, z, id);
    }

    /** Boule de feuillage en remplaçant {@code air} uniquement (ne détruit rien). */
    private void blob(int x, int y, int z, int rad, int vy, String leaves, Random rnd, boolean flat) {
        short id = world.id(leaves);
        int ry = flat ? 0 : Math.max(1, vy);
        for (int dy = -ry; dy <= ry; dy++)
            for (int dx = -rad; dx <= rad; dx++)
                for (int dz = -rad; dz <= rad; dz++) {
                    // The vertical offset is scaled by rad/ry so the ball becomes an ellipsoid of
                    // half-height ry. With rad=2 and ry=1, dy=±1 adds 4, so the cell straight
                    // above the centre has d=2 and is kept. When flat, ry is 0 and the term is
                    // skipped, which avoids a division by zero.
                    double d = Math.sqrt(dx * dx + dz * dz + (ry == 0 ? 0 : (double) (dy * dy) * (rad * rad) / (ry * ry)));
                    if (d > rad + 0.5) continue;
                    // Edge cells are dropped one time in three. rnd is only drawn here, so
                    // changing rad changes every later draw for that tree.
                    if (d > rad - 0.3 && rnd.nextInt(3) == 0) continue; // bord irrégulier
                    if (world.isAir(x + dx, y + dy, z + dz)) world.set(x + dx, y + dy, z + dz, id);
                }
    }

    // --- Clôtures, murs et haies ---------------------------------------------

    private void placeBarriers(List<Osm.Feature> feats, List<Building> buildings) {
        // This return also skips garden boundaries, courtyards and farmyards.
        if (s.detail == Settings.Detail.LOW) return;
        for (Osm.Feature f : feats) {
            String b = f.tag("barrier");
            if (b == null || !"way".equals(f.kind)) continue;
            String block;
            int height;
            switch (b) {
                case "wall", "retaining_wall", "city_wall" -> {
                    block = "minecraft:stone_brick_wall";
                    height = Math.max(1, (int) Math.round(1.5 * s.scale));
                }
                case "fence", "guard_rail", "railing" -> {
                    block = "minecraft:oak_fence";
                    height = 1;
                }
                case "hedge" -> {
                    block = "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]";
                    height = Math.max(2, (int) Math.round(2.0 * s.scale));
                }
                // Other barrier values place nothing.
                default -> { continue; }
            }
            for (double[][] l : f.outers)
                Raster.thickLine(l, b.equals("hedge") ? Math.max(1.0, 1.5 * s.scale) : 1.0, (x, z) -> {
                    if (!inGrid(x, z)) return;
                    int i = idx(x, z);
                    // No barrier is placed on buildings, water or any road cell.
                    if (occupant[i] >= 0 || waterTop[i] != Integer.MIN_VALUE || roadMask[i] != 0) return;
                    for (int y = 1; y <= height; y++) {
                        int yy = ground[i] + y;
                        // Only air or small plants are replaced, so existing structures are kept.
                        if (world.isAir(x, yy, z) || isSmallPlant(world.getState(x, yy, z)))
                            connectable(x, yy, z, block);
                    }
                });
            if (b.equals("hedge") && f.has("hedge:trees")) // arbres le long de la haie
                for (double[][] l : f.outers)
                    treesAlong(l, 7.0 * s.scale, T_BROAD, 7);
        }
        // These run after the barriers. Their air checks then see fences and walls as occupied
        // cells.
        gardenBoundaries(feats, buildings);
        courtyards(feats);
        farmyards(buildings);
    }

    /**
     * Courettes : vides fermés par des façades et non bâtis. Petites (ou au
     * hasard) = pavées avec quelques pots ; sinon fleurs, arbres, murs sur le
     * bord des parcelles et, dans les grandes, au plus une cabane.
     */
    private void courtyards(List<Osm.Feature> feats) {
        if (s.detail == Settings.Detail.LOW) return;
        boolean[] seen = new boolean[W * H];
        // With scale 2 the cap becomes 12000 cells.
        int cap = (int) (3000 * s.scale * s.scale); // plus grand = jardin, pas courette
        // Computed only once, when the first qualifying courtyard is found.
        boolean[] parcelEdge = null; // calcul paresseux (seulement s'il y a une courette)
        // The queue is reused for each component. After the fill, queue[0..tail) holds exactly
        // that component, and decorateCourtyard reads it before the next start overwrites it.
        // Since seen is shared, each cell is queued at most once overall, so W*H slots are enough.
        int[] queue = new int[W * H];
        for (int start = 0; start < W * H; start++) {
            if (seen[start] || !openLand(start)) continue;
            int head = 0, tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            boolean closed = true;
            int walls = 0;
            while (head < tail) {
                int c = queue[head++];
                int cx = c % W, cz = c / W;
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nx = cx + d[0], nz = cz + d[1];
                    // Touching the grid edge, a road, water or a paved cell opens the region.
                    // Building cells are counted as walls instead, once per neighbouring side.
                    if (nx < 0 || nz < 0 || nx >= W || nz >= H) { closed = false; continue; }
                    int n = nz * W + nx;
                    if (occupant[n] >= 0) walls++;
                    else if (!openLand(n)) closed = false;
                    else if (!seen[n]) { seen[n] = true; queue[tail++] = n; }
                }
            }
            int size = tail;
            // With scale 1, a courtyard must have 6 to 3000 cells and at least 8 building-side
            // contacts.
            if (!closed || size < 6 || size > cap || walls < 8) continue;
            if (parcelEdge == null) parcelEdge = parcelEdges(feats);
            decorateCourtyard(queue, size, parcelEdge);
        }
    }

    /** Cellule libre : ni bâtie, ni route, ni eau, ni pavée. */
    private boolean openLand(int i) {
        return occupant[i] < 0 && roadMask[i] == 0 && waterTop[i] == Integer.MIN_VALUE && !paved[i];
    }

    /** Cellules « bord de parcelle » : le premier contour extérieur des parcelles cadastrales. */
    private boolean[] parcelEdges(List<Osm.Feature> feats) {
        boolean[] e = new boolean[W * H];
        for (Osm.Feature f : feats)
            if (f.has("cadastre:parcel") && !f.outers.isEmpty())
                Raster.thickLine(f.outers.get(0), 1.0, (x, z) -> {
                    if (inGrid(x, z)) e[idx(x, z)] = true;
                });
        return e;
    }

    private void decorateCourtyard(int[] cells, int n, boolean[] parcelEdge) {
        int first = Integer.MAX_VALUE;
        for (int k = 0; k < n; k++) first = Math.min(first, cells[k]);
        // The seed uses the lowest cell index in world coordinates, so the decoration does not
        // depend on scan order. The low two bits choose paving, bit 4 the wall block and bit 8 the
        // paving block.
        long seed = hash(gx0 + first % W, gz0 + first / W, 71);
        // With scale 1, courtyards under 40 cells are always paved; larger ones are paved one time
        // in four.
        boolean paved = n < 40 * s.scale * s.scale || (seed & 3) == 0;
        String pave = (seed >>> 8 & 1) == 0 ? "minecraft:polished_andesite" : "minecraft:stone_bricks";
        Set<Integer> in = new HashSet<>();
        for (int k = 0; k < n; k++) in.add(cells[k]);
        boolean shed = false;
        for (int k = 0; k < n; k++) {
            int i = cells[k];
            // Cell indices are local to the area (i = z*W + x); world coordinates add gx0/gz0.
            int x = gx0 + i % W, z = gz0 + i / W;
            int g = ground[i];
            // Cells already holding a barrier, a tree or a shed are left as they are.
            if (!world.isAir(x, g + 1, z) && !isSmallPlant(world.getState(x, g + 1, z))) continue; // cellule déjà occupée
            boolean byWall = false;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                if (inGrid(x + d[0], z + d[1]) && occupant[idx(x + d[0], z + d[1])] >= 0) byWall = true;
            double r = hash01(x, z, 72);
            if (paved) {
                world.set(x, g, z, pave);
                // Potted plants appear only against a facade, on about 12% of those cells.
                world.set(x, g + 1, z, byWall && r < 0.12 ? (r < 0.06 ? "minecraft:potted_fern" : "minecraft:potted_red_tulip") : "minecraft:air");
            } else if (parcelEdge[i] && !byWall) { // mur de clôture sur le contour de la parcelle
                connectable(x, g + 1, z, (seed >>> 4 & 1) == 0 ? "minecraft:brick_wall" : "minecraft:cobblestone_wall");
            } else if (!shed && n > 150 * s.scale * s.scale && byWall && r < 0.08
                    && in.contains(i + 1) && in.contains(i + W) && in.contains(i + W + 1)
                    && !parcelEdge[i + 1] && !parcelEdge[i + W] && !parcelEdge[i + W + 1]) {
                // A closed courtyard never touches the grid border, so i+1 and i+W are the real
                // east and south neighbours. The in.contains checks run before the parcelEdge
                // lookups, which keeps those indices inside the array.
                shed = true; // cabane 2×2 de fond de cour : une seule par courette
                for (int q : new int[]{i, i + 1, i + W, i + W + 1}) {
                    int qx = gx0 + q % W, qz = gz0 + q / W, qg = ground[q];
                    world.set(qx, qg + 1, qz, "minecraft:spruce_planks");
                    world.set(qx, qg + 2, qz, "minecraft:spruce_planks");
                    world.set(qx, qg + 3, qz, "minecraft:spruce_slab[type=bottom,waterlogged=false]");
                }
            } else if (r < 0.03 && clearAround(x, z, 2)) tree(x, z, T_URBAN);
            else if (r < 0.10) world.set(x, g + 1, z, new String[]{"minecraft:poppy", "minecraft:dandelion",
                    "minecraft:azure_bluet", "minecraft:oxeye_daisy"}[(int) (r * 100) % 4]);
            else if (r < 0.13) world.set(x, g + 1, z, "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]");
        }
    }

    /** Balles de foin aux abords des grands bâtiments agricoles. */
    private void farmyards(List<Building> buildings) {
        if (s.detail == Settings.Detail.LOW) return;
        // This is a diagnostic count on stderr, enabled by the JVM system property.
        if (Boolean.getBoolean("realworld.debugFarms")) {
            int farms = 0;
            for (Building b : buildings) if (b.kind == Architecture.Kind.FARM) farms++;
            System.err.println("[fermes] " + farms + " bâtiments agricoles");
        }
        for (Building b : buildings) {
            // Kept: whole FARM buildings of at least 30 count that are not silos, and about 60% of
            // them by id.
            if (b.kind != Architecture.Kind.FARM || b.part || b.count < 30 || "silo".equals(b.type)
                    || Architecture.rnd(b.f.id, 73) > 0.60) continue;
            // Each retained farm wants 2 to 5 bales.
            int placed = 0, want = 2 + (int) (Architecture.rnd(b.f.id, 74) * 4);
            // The scan covers a 2-cell ring around the bounding box and stops once enough bales
            // are placed. As a result, bales tend to sit on the low-x side.
            for (int x = b.x0 - 2; x < b.x0 + b.w + 2 && placed < want; x++)
                for (int z = b.z0 - 2; z < b.z0 + b.h + 2 && placed < want; z++) {
                    if (!inGrid(x, z) || b.in(x, z) || hash01(x, z, 75) > 0.08) continue;
                    int i = idx(x, z);
                    if (occupant[i] >= 0 || roadMask[i] != 0 || waterTop[i] != Integer.MIN_VALUE || reserved[i]) continue;
                    int g = ground[i];
                    if (!world.isAir(x, g + 1, z) && !isSmallPlant(world.getState(x, g + 1, z))) continue;
                    world.set(x, g + 1, z, "minecraft:hay_block[axis=" + (hash01(x, z, 76) < 0.5 ? "x" : "z") + "]");
                    // About 40% of the bales get a second, upright bale on top.
                    if (hash01(x, z, 77) < 0.4) world.set(x, g + 2, z, "minecraft:hay_block[axis=y]");
                    placed++;
                }
        }
    }

    private static boolean isSmallPlant(String st) {
        // Matching is by substring on the full block state string, so any state containing one of
        // these words counts.
        return st.contains("grass") || st.contains("flower") || st.contains("tulip")
                || st.contains("poppy") || st.contains("fern") || st.contains("daisy")
                || st.contains("dandelion") || st.contains("bluet") || st.contains("allium")
                || st.contains("lily_of") || st.contains("cornflower") || st.contains("wheat")
                || st.contains("potatoes") || st.contains("carrots") || st.contains("beetroots")
                || st.contains("mushroom") || st.contains("berry");
    }

    /** Clôtures des jardins : haie, barrière ou muret sur les parcelles cadastrales bâties. */
    private void gardenBoundaries(List<Osm.Feature> feats, List<Building> buildings) {
        List<Osm.Feature> parcels = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.has("cadastre:parcel") && !f.outers.isEmpty()) {
                parcels.add(f);
            }
        }
        if (parcels.isEmpty()) {
            return;
        }
        // Later parcels see the blocks placed by earlier ones through the isAir checks. Sorting by
        // id makes the result independent of input order.
        parcels.sort(Comparator.comparingLong(parcel -> parcel.id));
        // Centres des maisons, rangés par cellule de 32 blocs.
        Map<Long, List<double[]>> grid = new HashMap<>();
        for (Osm.Feature f : feats) {
            if (f.has("building") && !f.outers.isEmpty() && f.isClosed() && houseLike(f)) {
                double[] c = Raster.centroid(f.outers.get(0));
                // Floor, not truncation: a centroid at x = -5 goes to cell -1, not 0, so negative
                // coordinates land in the cells the parcel bbox scan visits.
                grid.computeIfAbsent(cell32((int) Math.floor(c[0] / 32.0), (int) Math.floor(c[1] / 32.0)),
                        k -> new ArrayList<>()).add(c);
            }
        }
        // Centres des bâtiments agricoles, même découpage.
        Map<Long, List<double[]>> farms = new HashMap<>();
        for (Osm.Feature f : feats) {
            if (f.has("building") && !f.outers.isEmpty() && f.isClosed()) {
                String t = f.tag("building");
                if (!"Agricole".equals(f.tag("bdtopo:usage"))
                        && !Set.of("farm", "farmhouse", "barn", "farm_auxiliary", "cowshed", "stable").contains(t)) {
                    continue;
                }
                double[] c = Raster.centroid(f.outers.get(0));
                farms.computeIfAbsent(cell32((int) Math.floor(c[0] / 32.0), (int) Math.floor(c[1] / 32.0)),
                        k -> new ArrayList<>()).add(c);
            }
        }
        for (Osm.Feature f : parcels) {
            double[][] ring = f.outers.get(0);
            double[] bb = bbox(ring);
            // bb is {minX, minZ, maxX, maxZ}. Only parcels lying wholly outside the grid are
            // skipped.
            if (bb[2] < gx0 || bb[0] > gx0 + W || bb[3] < gz0 || bb[1] > gz0 + H) {
                continue;
            }
            boolean house = false;
            search:
            for (int cx = (int) Math.floor(bb[0] / 32.0); cx <= (int) Math.floor(bb[2] / 32.0); cx++) {
                for (int cz = (int) Math.floor(bb[1] / 32.0); cz <= (int) Math.floor(bb[3] / 32.0); cz++) {
                    for (double[] c : grid.getOrDefault(cell32(cx, cz), List.of())) {
                        if (Raster.inside(c[0], c[1], ring)) {
                            house = true;
                            break search;
                        }
                    }
                }
            }
            double[] pc = Raster.centroid(ring);
            Architecture.Region reg = Architecture.regionOf(p.lat(pc[1]), p.lon(pc[0]), 0.0);
            // This is checked before the house test, so a large Normandy parcel with a farm
            // building inside becomes a clos-masure even without a house. Area divided by scale
            // squared is in square metres: at scale 2, 16000 block² is 4000 m².
            if (reg == Architecture.Region.NORMANDIE
                    && Math.abs(Raster.area(ring)) / (s.scale * s.scale) > 4000.0
                    && farmIn(farms, bb, ring)) {
                if (Boolean.getBoolean("realworld.debugFarms")) {
                    System.err.println("[fermes] clos-masure parcelle " + f.id);
                }
                closMasure(f, ring);
                continue;
            }
            if (!house) {
                continue;
            }
            boolean bocage = reg == Architecture.Region.NORMANDIE || reg == Architecture.Region.BRETAGNE;
            double r = Architecture.rnd(f.id, 21);
            // Hedge/fence/wall odds: 50/25/25 in bocage regions, 30/30/40 elsewhere. Salts 21, 22
            // and 23 keep each per-parcel draw independent and repeatable.
            String kind = r < (bocage ? 0.5 : 0.3) ? "hedge" : r < (bocage ? 0.75 : 0.6) ? "fence" : "wall";
            final String block;
            switch (kind) {
                case "hedge":
                    block = "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]";
                    break;
                case "fence":
                    block = Architecture.rnd(f.id, 22) < 0.5 ? "minecraft:spruce_fence" : "minecraft:dark_oak_fence";
                    break;
                default:
                    // Walls are always brick in Normandie and Nord. Elsewhere they are brick 30%
                    // of the time.
                    block = reg != Architecture.Region.NORMANDIE && reg != Architecture.Region.NORD
                            && !(Architecture.rnd(f.id, 23) < 0.3) ? "minecraft:cobblestone_wall"
                            : "minecraft:brick_wall";
                    break;
            }
            for (int k = 0; k + 1 < ring.length; k++) {
                double[] a = ring[k];
                double[] c = ring[k + 1];
                double len = Math.hypot(c[0] - a[0], c[1] - a[1]);
                if (len < 0.5) {
                    continue;
                }
                double mx = (a[0] + c[0]) / 2.0;
                double mz = (a[1] + c[1]) / 2.0;
                // Côté rue : un passage reste ouvert au milieu du segment.
                boolean front = nearRoad((int) Math.floor(mx), (int) Math.floor(mz), 3);
                Raster.thickLine(new double[][]{a, c}, 1.0, (x, z) -> {
                    if (!inGrid(x, z)) {
                        return;
                    }
                    int i = idx(x, z);
                    // Fences only go on free, dry, non-road, unpaved cells, so they never cut
                    // buildings, water or streets.
                    if (occupant[i] < 0 && waterTop[i] == Integer.MIN_VALUE && roadMask[i] == 0 && !paved[i]) {
                        // Near a road, cells whose centre lies within 1.3 of the segment midpoint
                        // stay open as a gate.
                        if (front && Math.hypot(x + 0.5 - mx, z + 0.5 - mz) < 1.3) {
                            return;
                        }
                        int y = ground[i] + 1;
                        if (!world.isAir(x, y, z)) {
                            String cur = world.getState(x, y, z);
                            if (!isSmallPlant(cur)) {
                                return;
                            }
                            // Tall grass has a top half at y + 1. It is cleared so no half-plant
                            // is left floating over the fence.
                            if (cur.contains("tall_grass")) {
                                world.set(x, y + 1, z, "minecraft:air");
                            }
                        }
                        connectable(x, y, z, block);
                    }
                });
            }
        }
    }

    private static boolean farmIn(Map<Long, List<double[]>> farms, double[] bb, double[][] ring) {
        for (int cx = (int) Math.floor(bb[0] / 32.0); cx <= (int) Math.floor(bb[2] / 32.0); cx++) {
            for (int cz = (int) Math.floor(bb[1] / 32.0); cz <= (int) Math.floor(bb[3] / 32.0); cz++) {
                for (double[] c : farms.getOrDefault(cell32(cx, cz), List.of())) {
                    if (Raster.inside(c[0], c[1], ring)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Clos-masure : talus planté en bordure et pommiers en quinconce à l'intérieur. */
    private void closMasure(Osm.Feature f, double[][] ring) {
        for (int k = 0; k + 1 < ring.length; k++) {
            double[] a = ring[k];
            double[] c = ring[k + 1];
            double mx = (a[0] + c[0]) / 2.0;
            double mz = (a[1] + c[1]) / 2.0;
            boolean front = nearRoad((int) Math.floor(mx), (int) Math.floor(mz), 4);
            // The bank is at least one block wide and grows with scale: 1.6 blocks at scale 1.
            Raster.thickLine(new double[][]{a, c}, Math.max(1.0, 1.6 * s.scale), (x, z) -> {
                if (!inGrid(x, z)) {
                    return;
                }
                int i = idx(x, z);
                if (occupant[i] < 0 && waterTop[i] == Integer.MIN_VALUE && roadMask[i] == 0 && !paved[i]) {
                    if (front && Math.hypot(x + 0.5 - mx, z + 0.5 - mz) < 2.5) {
                        return;
                    }
                    int y = ground[i] + 1;
                    if (!world.isAir(x, y, z) && !isSmallPlant(world.getState(x, y, z))) {
                        return;
                    }
                    // The bank is raised one block above ground. 55% of bank cells carry a hedge,
                    // and the rest carry short grass where the cell above is air.
                    world.set(x, y, z, "minecraft:grass_block");
                    if (hash01(x, z, 78) < 0.55) {
                        world.set(x, y + 1, z, "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]");
                    } else if (world.isAir(x, y + 1, z)) {
                        world.set(x, y + 1, z, "minecraft:short_grass");
                    }
                }
            });
            treesAlong(new double[][]{a, c}, 6.0 * s.scale, T_BROAD, 79);
        }
        double[] bb = bbox(ring);
        // Orchard spacing: 8 blocks at scale 1, never below 5 (scale 0.5 gives round(4) = 4,
        // raised to 5).
        int step = Math.max(5, (int) Math.round(8.0 * s.scale));
        for (int x = (int) Math.floor(bb[0]); x <= bb[2]; x++) {
            for (int z = (int) Math.floor(bb[1]); z <= bb[3]; z++) {
                // floorMod keeps the grid aligned across negative coordinates. About a quarter of
                // the grid points are dropped by hash to break up the pattern.
                if (Math.floorMod(x, step) == 0 && Math.floorMod(z, step) == 0 && inGrid(x, z)
                        && Raster.inside(x + 0.5, z + 0.5, ring) && clearAround(x, z, 3) && !(hash01(x, z, 80) < 0.25)
                        && (world.isAir(x, ground[idx(x, z)] + 1, z)
                        || isSmallPlant(world.getState(x, ground[idx(x, z)] + 1, z)))) {
                    appleTree(x, z);
                }
            }
        }
    }

    /** Maison individuelle, d'après le tag building ou l'usage BDTopo et la surface. */
    private boolean houseLike(Osm.Feature f) {
        String t = f.tag("building");
        if (t != null && Set.of("house", "detached", "semidetached_house", "terrace", "bungalow", "farmhouse", "villa")
                .contains(t)) {
            return true;
        }
        String u = f.tag("bdtopo:usage");
        double area = Math.abs(Raster.area(f.outers.get(0))) / (s.scale * s.scale);
        if (u != null) {
            // When a BD TOPO usage tag exists it decides alone: residential, under 400 m², and not
            // a light structure.
            return u.equals("R\u00e9sidentiel") && area < 400.0 && !"yes".equals(f.tag("bdtopo:legere"));
        }
        // Generic building tags count as houses only between 40 and 250 m².
        return ("yes".equals(t) || "residential".equals(t)) && area >= 40.0 && area < 250.0;
    }

    private boolean nearRoad(int x, int z, int r) {
        // Square search: any road cell within r on both axes counts, so diagonal reach is r·√2.
        // Off-grid cells are ignored.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (inGrid(x + dx, z + dz) && roadMask[idx(x + dx, z + dz)] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Cellules d'une voie ferrée décalée de off ; un pas en diagonale ajoute une cellule de coin. */
    private static LinkedHashSet<Long> railPath(double[][] line, double off) {
        LinkedHashSet<Long> out = new LinkedHashSet<>();
        // Integer.MIN_VALUE marks "no previous cell yet", so the first sampled cell never gets a
        // corner cell.
        int px = Integer.MIN_VALUE;
        int pz = 0;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] a = line[k];
            double[] b = line[k + 1];
            double dx = b[0] - a[0];
            double dz = b[1] - a[1];
            double len = Math.hypot(dx, dz);
            if (len < 1e-06) {
                continue;
            }
            // The offset runs along the left normal (-dz, dx) of each segment; a negative off
            // shifts to the other side.
            double nx = -dz / len * off;
            double nz = dx / len * off;
            // Sampling every quarter block makes it very unlikely that a cell the line crosses is
            // skipped. The LinkedHashSet drops repeats and keeps path order.
            for (double t = 0.0; t <= len; t += 0.25) {
                int x = (int) Math.floor(a[0] + nx + dx * t / len);
                int z = (int) Math.floor(a[1] + nz + dz * t / len);
                if (x != px || z != pz) {
                    if (px != Integer.MIN_VALUE && x != px && z != pz) {
                        // On a diagonal step the corner cell (new x, previous z) is added too, so
                        // consecutive rail cells always share an edge and railState can see each
                        // one's neighbours.
                        out.add(((long) x << 32) ^ (pz & 0xffffffffL));
                    }
                    // Key layout: x in the high 32 bits, z masked to the low 32 bits, so negative
                    // z does not overwrite x. railState builds the same keys.
                    out.add(((long) x << 32) ^ (z & 0xffffffffL));
                    px = x;
                    pz = z;
                }
            }
        }
        return out;
    }

    private int railGround(int x, int z) {
        // Off-grid cells return MIN_VALUE, which never equals a real ground value plus one, so no
        // slope points off the grid.
        return inGrid(x, z) ? ground[idx(x, z)] : Integer.MIN_VALUE;
    }

    /** État du rail selon ses voisins sur le tracé, en pente si le sol monte d'un bloc. */
    private static String railState(Set<Long> path, int x, int z, IntBinaryOperator gnd) {
        boolean n = path.contains(((long) x << 32) ^ ((z - 1) & 0xffffffffL));
        boolean sth = path.contains(((long) x << 32) ^ ((z + 1) & 0xffffffffL));
        boolean e = path.contains(((long) (x + 1) << 32) ^ (z & 0xffffffffL));
        boolean w = path.contains(((long) (x - 1) << 32) ^ (z & 0xffffffffL));
        String shape;
        // Outer test: with a north or south neighbour and no east or west one, the rail is
        // north_south.
        if (!n && !sth || e || w) {
            // With an east or west neighbour and no north or south one, the rail is east_west.
            // Other cases try the curves.
            if (!e && !w || n || sth) {
                if (n && e && !sth && !w) {
                    shape = "north_east";
                } else if (n && w && !sth && !e) {
                    shape = "north_west";
                } else if (sth && e && !n && !w) {
                    shape = "south_east";
                } else if (sth && w && !n && !e) {
                    shape = "south_west";
                } else {
                    // A curve needs exactly two perpendicular neighbours. Otherwise the rail falls
                    // back to straight, and a cell with no neighbour at all becomes east_west.
                    shape = !n && !sth ? "east_west" : "north_south";
                }
            } else {
                shape = "east_west";
            }
        } else {
            shape = "north_south";
        }
        // A null ground function gives flat rails. The slope faces the neighbour whose ground is
        // exactly one block higher; larger steps stay flat.
        if (gnd != null) {
            int g = gnd.applyAsInt(x, z);
            if (shape.equals("north_south")) {
                if (gnd.applyAsInt(x, z - 1) == g + 1) {
                    shape = "ascending_north";
                } else if (gnd.applyAsInt(x, z + 1) == g + 1) {
                    shape = "ascending_south";
                }
            } else if (shape.equals("east_west")) {
                if (gnd.applyAsInt(x + 1, z) == g + 1) {
                    shape = "ascending_east";
                } else if (gnd.applyAsInt(x - 1, z) == g + 1) {
                    shape = "ascending_west";
                }
            }
        }
        return "minecraft:rail[shape=" + shape + ",waterlogged=false]";
    }

    /** Quais maçonnés le long de l'eau en zone urbaine. */
    private void placeQuays() {
        // Skipping the border row and column keeps i±1 and i±W inside the array and on the same
        // row.
        for (int z = 1; z < H - 1; z++) {
            for (int x = 1; x < W - 1; x++) {
                int i = z * W + x;
                if (waterTop[i] != Integer.MIN_VALUE || roadMask[i] == 2) {
                    continue;
                }
                boolean edge = waterTop[i - 1] != Integer.MIN_VALUE || waterTop[i + 1] != Integer.MIN_VALUE
                        || waterTop[i - W] != Integer.MIN_VALUE || waterTop[i + W] != Integer.MIN_VALUE;
                if (!edge) {
                    continue;
                }
                int wx = gx0 + x;
                int wz = gz0 + z;
                if (!urbanAt(wx + 0.5, wz + 0.5)) {
                    continue;
                }
                int g = ground[i];
                // Parement maçonné entre l'eau voisine et le niveau du quai.
                for (int n : new int[]{i - 1, i + 1, i - W, i + W}) {
                    if (waterTop[n] != Integer.MIN_VALUE) {
                        int nx = gx0 + n % W;
                        int nz = gz0 + n / W;
                        // The facing fills from just above the neighbour's water up to just below
                        // the quay. Nothing is placed when the ground is at most one block above
                        // the water.
                        for (int y = waterTop[n] + 1; y < g; y++) {
                            world.set(nx, y, nz, "minecraft:stone_bricks");
                        }
                    }
                }
                world.set(wx, g, wz, "minecraft:stone_bricks");
                surface[i] = "minecraft:stone_bricks";
                // Marking the quay paved and clearing cover and trees keeps later passes from
                // planting on it.
                paved[i] = true;
                cover[i] = C_NONE;
                treeDensity[i] = 0;
                if (world.isAir(wx, g + 1, wz) && s.detail != Settings.Detail.LOW) {
                    connectable(wx, g + 1, wz, "minecraft:stone_brick_wall");
                }
            }
        }
    }

    private final List<double[]> playgrounds = new ArrayList<>();

    private void placeLeisure(List<Osm.Feature> feats) {
        // Quays are placed even at LOW detail. The other leisure features are not.
        placeQuays();
        if (s.detail == Settings.Detail.LOW) {
            return;
        }
        List<double[][]> airside = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.has("aeroway:area") && !f.outers.isEmpty() && f.isClosed()) {
                airside.add(f.outers.get(0));
            }
        }
        for (Osm.Feature f : feats) {
            // Underground parkings are left to placeUnderground.
            if (!isArea(f) || f.outers.isEmpty() || (f.is("amenity", "parking") && f.is("parking", "underground"))) {
                continue;
            }
            // Parkings en zone aéroportuaire ignorés.
            if (f.is("amenity", "parking") && !airside.isEmpty()) {
                double[] c = Raster.centroid(f.outers.get(0));
                boolean onAirside = false;
                for (double[][] r : airside) {
                    if (Raster.inside(c[0], c[1], r)) {
                        onAirside = true;
                        break;
                    }
                }
                if (onAirside) {
                    continue;
                }
            }
            if (f.is("leisure", "pitch")) {
                pitch(f);
            } else if (f.is("landuse", "cemetery") || f.is("amenity", "grave_yard")) {
                enclosure(f, "minecraft:stone_brick_wall", 2);
            } else if (f.is("amenity", "school") || f.is("amenity", "kindergarten")) {
                enclosure(f, "minecraft:iron_bars", 2);
            } else if (f.is("leisure", "swimming_pool")) {
                poolEdge(f);
            } else if (f.is("amenity", "parking")) {
                parking(f);
            } else if (f.is("leisure", "playground")
                    && !duplicate(playgrounds, Raster.centroid(f.outers.get(0)), 5.0)) {
                playground(f);
            }
        }
    }

    /** Places de stationnement le long des allées de parking hors emprise de parking. */
    private void aisleParkings(List<Osm.Feature> feats) {
        if (s.detail == Settings.Detail.LOW) {
            return;
        }
        List<double[][]> lots = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.is("amenity", "parking") && f.isClosed()) {
                lots.add(f.outers.get(0));
            }
        }
        double sc = s.scale;
        int stallW = Math.max(3, (int) Math.round(2.5 * sc));
        int depth = Math.max(4, (int) Math.round(5.0 * sc));
        short white = world.id("minecraft:white_concrete");
        for (Osm.Feature f : feats) {
            if (!f.is("service", "parking_aisle") || f.outers.isEmpty() || f.has("tunnel") || f.has("bridge")) {
                continue;
            }
            double[][] l = f.outers.get(0);
            double[] mid = l[l.length / 2];
            boolean inLot = false;
            for (double[][] r : lots) {
                if (Raster.inside(mid[0], mid[1], r)) {
                    inLot = true;
                    break;
                }
            }
            if (inLot) {
                continue;
            }
            // Stalls start half a block beyond the service road's half-width, just clear of the
            // carriageway.
            double half = roadWidthM("service") * sc / 2.0 + 0.5;
            for (int k = 0; k + 1 < l.length; k++) {
                double dx = l[k + 1][0] - l[k][0];
                double dz = l[k + 1][1] - l[k][1];
                double len = Math.hypot(dx, dz);
                // Segments shorter than a stall plus two blocks are skipped, leaving a one-block
                // margin at each end, matching the t range below.
                if (len < stallW + 2) {
                    continue;
                }
                double ux = dx / len;
                double uz = dz / len;
                int stallIdx = 0;
                for (double t = 1.0; t + stallW <= len - 1.0; t += stallW) {
                    for (int side = -1; side <= 1; side += 2) {
                        double nx = -uz * side;
                        double nz = ux * side;
                        boolean free = true;
                        // {x, z, 1 si marquage blanc}
                        List<int[]> cells = new ArrayList<>();
                        // Two samples per block along both axes catch every cell the rotated stall
                        // covers, though a cell may appear several times.
                        for (double a = 0.25; a < stallW; a += 0.5) {
                            for (double b = 0.25; b < depth; b += 0.5) {
                                int x = (int) Math.floor(l[k][0] + ux * (t + a) + nx * (half + b));
                                int z = (int) Math.floor(l[k][1] + uz * (t + a) + nz * (half + b));
                                if (!inGrid(x, z)) {
                                    free = false;
                                    break;
                                }
                                int i = idx(x, z);
                                if (occupant[i] >= 0 || roadMask[i] == 2 || waterTop[i] != Integer.MIN_VALUE
                                        || reserved[i]) {
                                    free = false;
                                    break;
                                }
                                // Only the first sample line along the aisle is marked white,
                                // which draws the line between neighbouring stalls.
                                cells.add(new int[]{x, z, a < 0.6 ? 1 : 0});
                            }
                        }
                        // A stall is all or nothing: if any cell is blocked or off-grid, nothing
                        // of it is written.
                        if (!free) {
                            continue;
                        }
                        for (int[] c : cells) {
                            int i = idx(c[0], c[1]);
                            paved[i] = true;
                            cover[i] = C_NONE;
                            treeDensity[i] = 0;
                            surface[i] = "minecraft:gray_concrete";
                            world.set(c[0], ground[i], c[1],
                                    c[2] == 1 ? white : world.id(asphaltAt(c[0], c[1])));
                        }
                        if (s.furniture && s.modBlocks) {
                            // The seed mixes parking aisle, segment, stall and side, so each stall
                            // draws its own repeatable values. About 60% of stalls get a car.
                            long seed = f.id * 31L + k * 7919L + stallIdx * 104729L + side;
                            if (!(Architecture.rnd(seed, 2) > 0.6)) {
                                double cx = l[k][0] + ux * (t + stallW / 2.0) + nx * (half + depth / 2.0);
                                double cz = l[k][1] + uz * (t + stallW / 2.0) + nz * (half + depth / 2.0);
                                int gx = (int) Math.floor(cx);
                                int gz = (int) Math.floor(cz);
                                boolean forward = Architecture.rnd(seed, 3) < 0.6;
                                double fx = forward ? nx : -nx;
                                double fz = forward ? nz : -nz;
                                // (nx, nz) points away from the aisle. The yaw atan2(-fx, fz)
                                // gives 0 when facing +z and 90 when facing -x, matching
                                // Minecraft's yaw.
                                world.mob("realworldmc:car", cx, ground[idx(gx, gz)] + 1, cz,
                                        (float) Math.toDegrees(Math.atan2(-fx, fz)),
                                        VehicleType.parked(Architecture.rnd(seed, 7), urbanAt(cx, cz),
                                        false).spawnData());
                            }
                        }
                    }
                    // Incremented once per position, so both sides share the index and side alone
                    // tells them apart in the seed.
                    stallIdx++;
                }
            }
        }
    }

    private void placeUnderground(List<Osm.Feature> feats) {
        // Runs before the LOW and earth checks below. aisleParkings does its own LOW check.
        aisleParkings(feats);
        if (s.detail == Settings.Detail.LOW || (earth && !s.modBlocks)) {
            return;
        }
        List<double[]> entrances = new ArrayList<>();
        List<Osm.Feature> entranceFeats = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.point != null && f.is("amenity", "parking_entrance") && !f.is("parking", "multi-storey")
                    && !f.is("parking", "surface")) {
                entrances.add(f.point);
                entranceFeats.add(f);
            }
        }
        // Cleared before each run, so entrances recorded by a previous call do not suppress
        // synthetic parkings now.
        usedEntrances.clear();
        for (Osm.Feature f : feats) {
            if (isArea(f) && !f.outers.isEmpty() && f.is("amenity", "parking") && f.is("parking", "underground")) {
                undergroundParking(f, entrances);
            }
        }
        // Entrées non rattachées à un parking souterrain : parking synthétique.
        for (Osm.Feature e : entranceFeats) {
            // Membership is by array reference, not coordinates: only the very point object taken
            // from the feature counts as used.
            if (!usedEntrances.contains(e.point)) {
                syntheticUnderground(e);
            }
        }
    }
    private static final String LAMP_POST = "minecraft:polished_blackstone_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]";
    private boolean realBins;
    private boolean realBikes;

    private void syntheticUnderground(Osm.Feature e) {
        int ex = (int) Math.floor(e.point[0]), ez = (int) Math.floor(e.point[1]);
        if (!inGrid(ex, ez)) return;
        double sc = s.scale;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int[] best = null; int bestScore = Integer.MIN_VALUE;
        // Ties keep the earlier direction in dirs, because only a strictly higher score replaces
        // it.
        for (int[] d : dirs) {
            int score = 0;
            // Nine samples from 4 to 20 blocks out. One water sample (−10) already pushes a
            // direction past the −6 cut unless occupied parcels offset it.
            for (int k = 4; k <= 20; k += 2) {
                int x = ex + d[0] * k, z = ez + d[1] * k;
                if (!inGrid(x, z)) { score -= 2; continue; }
                int i = idx(x, z);
                if (roadMask[i] == 2) score -= 3;          // rentrer dans une bande circulée = percer la route
                if (occupant[i] >= 0) score += 2;          // une parcelle occupée attend une entrée de parking
                if (waterTop[i] != Integer.MIN_VALUE) score -= 10;
            }
            if (score > bestScore) { bestScore = score; best = d; }
        }
        if (best == null || bestScore < -6) return;        // encerclé d'eau : rien à poser
        int gs = earth ? rawGround(ex, ez) : groundAt(ex, ez);   // earth : niveau du terrain brut
        // At scale 1 the slab is 24 blocks long and 16 wide (half = 8), starting 16 blocks from
        // the entrance along the chosen direction.
        double start = 16, len = 24 * sc, half = 8 * sc;
        double ux = best[0], uz = best[1];
        double vx = -uz, vz = ux;
        double ox = ex + 0.5 + ux * start, oz = ez + 0.5 + uz * start;
        // The ring is closed (last corner repeats the first), like the feature rings it replaces.
        double[][] rect = {
            {ox + vx * half, oz + vz * half},
            {ox + ux * len + vx * half, oz + uz * len + vz * half},
            {ox + ux * len - vx * half, oz + uz * len - vz * half},
            {ox - vx * half, oz - vz * half},
            {ox + vx * half, oz + vz * half}};
        Osm.Feature f = e.copy();
        f.point = null;
        f.outers.clear();
        f.outers.add(rect);
        f.tags.put("amenity", "parking");
        f.tags.put("parking", "underground");
        undergroundParkingAt(f, List.of(e.point), gs);
    }

    // ===== Terrains équipés : terrains de sport =====

    /** Rectangle orienté d'un terrain : centre, axe long (ux,uz), demi-longueurs (lu,lv) de l'emprise. */
    private static double[] frame(double[][] ring) {
        double[] ax = longestEdgeAxis(ring);
        double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE, vmin = Double.MAX_VALUE, vmax = -Double.MAX_VALUE;
        for (double[] q : ring) {
            double u = q[0]*ax[0] + q[1]*ax[1], v = -q[0]*ax[1] + q[1]*ax[0];
            umin=Math.min(umin,u); umax=Math.max(umax,u); vmin=Math.min(vmin,v); vmax=Math.max(vmax,v);
        }
        // Maps the box centre back from (u,v) with the inverse rotation x = u·ax − v·az, z = u·az
        // + v·ax, the same one the helper "at" in pitch uses.
        double uc=(umin+umax)/2, vc=(vmin+vmax)/2, cx=uc*ax[0]-vc*ax[1], cz=uc*ax[1]+vc*ax[0];
        double lu=(umax-umin)/2, lv=(vmax-vmin)/2;
        // Swapping the axis for its 90° turn keeps u as the long side whatever edge was longest,
        // so the sport thresholds and goal ends always use lu as length.
        if (lv>lu) { ax=new double[]{-ax[1],ax[0]}; double t=lu; lu=lv; lv=t; }   // assure u = longueur
        return new double[]{cx,cz,ax[0],ax[1],lu,lv};
    }

    /** Terrain de sport : surface + lignes + équipements (buts, filet, paniers). */
    private void pitch(Osm.Feature f) {
        double[] fr = frame(f.outers.get(0));
        double cx=fr[0], cz=fr[1], ax=fr[2], az=fr[3], lu=fr[4], lv=fr[5];
        double sc = s.scale;
        String sport = f.tag("sport"), sp;
        // Inference only applies without a sport tag. lu and lv are half-lengths, hence ×2. Order
        // matters: a 30×20 ground becomes tennis before the basketball test is reached.
        if (sport != null) {
            sp = sport;
        } else if (lu*2 >= 60*sc && lv*2 >= 35*sc) {
            sp = "soccer";
        } else if (lu*2 >= 18*sc && lu*2 <= 42*sc && lv*2 <= 22*sc) {
            sp = "tennis";
        } else if (lu*2 >= 24*sc && lu*2 <= 34*sc) {
            sp = "basketball";
        } else {
            sp = "multi";
        }
        String surf;
        switch (sp) {
            case "tennis"     -> surf = Architecture.rnd(f.id, 30) < 0.6 ? "minecraft:terracotta" : "minecraft:green_terracotta";
            case "basketball", "multi" -> surf = "minecraft:gray_concrete";
            default           -> surf = f.is("surface", "artificial_turf") ? "minecraft:green_concrete" : "minecraft:moss_block";
        }
        short line = world.id("minecraft:white_concrete"), base = world.id(surf);
        double R = Math.min(9.15*sc, lv*0.4);          // cercle du foot, borné par la largeur dispo
        Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0+W-1, gz0+H-1, (x, z) -> {
            if (!inGrid(x, z)) return;
            int i = idx(x, z);
            // Water and traffic bands keep their blocks; the pitch surface only replaces dry
            // off-road ground.
            if (waterTop[i] != Integer.MIN_VALUE || roadMask[i] == 2) return;
            double px = x + .5 - cx, pz = z + .5 - cz;
            double u = px*ax + pz*az, v = -px*az + pz*ax;
            double eu = lu - Math.abs(u), ev = lv - Math.abs(v);
            // Edge line is the outermost block inside the footprint. Lines are 1 block wide
            // because each test accepts |distance| < 0.5.
            boolean mark = (eu < 1.0 || ev < 1.0) && eu >= 0 && ev >= 0;       // limite emprise OSM
            switch (sp) {
                case "soccer" -> {
                    mark |= Math.abs(u) < 0.5;                                  // ligne médiane
                    mark |= Math.abs(Math.hypot(u, v) - R) < 0.5;               // rond central
                    double bd = 16.5*sc, bw = Math.min(20.15*sc, lv*0.75);      // surface de réparation
                    mark |= Math.abs(eu - bd) < 0.5 && Math.abs(v) <= bw;
                    mark |= eu <= bd && Math.abs(Math.abs(v) - bw) < 0.5;
                }
                case "tennis" -> {
                    // Bounded by lv − 1 and lu − 1 so the singles and service lines stay inside
                    // the edge line on small courts.
                    double sv = Math.min(4.11*sc, lv - 1), sl = Math.min(6.4*sc, lu - 1);
                    mark |= Math.abs(Math.abs(v) - sv) < 0.5;                   // couloirs simple
                    mark |= Math.abs(Math.abs(u) - sl) < 0.5 && Math.abs(v) <= sv;
                    mark |= Math.abs(v) < 0.5 && Math.abs(u) <= sl;             // ligne médiane de service
                }
                case "basketball" -> {
                    mark |= Math.abs(u) < 0.5;                                  // ligne médiane
                    mark |= Math.abs(Math.hypot(u, v) - 1.8*sc) < 0.5;          // rond central
                    // Three-point arc: a circle centred on the end-line midpoint, kept only in the
                    // last 6.75·scale of the court so it does not close on itself.
                    mark |= Math.abs(Math.hypot(lu - Math.abs(u), v)
                            - Math.min(6.75*sc, lv - 1)) < 0.5 && Math.abs(u) > lu - 6.75*sc;
                }
                default -> {}
            }
            world.set(x, ground[i], z, mark ? line : base);
            paved[i] = true;
            cover[i] = C_NONE;
            treeDensity[i] = 0;
        });
        BiFunction<Double, Double, int[]> at =
                (u, v) -> new int[]{(int)Math.floor(cx + u*ax - v*az), (int)Math.floor(cz + u*az + v*ax)};
        switch (sp) {
            case "soccer" -> {
                double gw = Math.min(3.66*sc, lv*0.3);
                // At least 2 blocks tall so very small scales still leave a walkable goal.
                int gh = Math.max(2, (int)Math.round(2.44*sc));
                for (int side = -1; side <= 1; side += 2) {
                    // Goal sits half a block inside the end line. The crossbar is set on every
                    // sample, posts only where |v| is within 0.3 of gw.
                    double u = side * (lu - 0.5);
                    for (double v = -gw; v <= gw + 0.01; v += 0.5) {
                        int[] cc = at.apply(u, v);
                        if (!inGrid(cc[0], cc[1])) continue;
                        int g = ground[idx(cc[0], cc[1])];
                        boolean post = Math.abs(Math.abs(v) - gw) < 0.3;
                        if (post) for (int y = 1; y <= gh; y++)
                            world.set(cc[0], g + y, cc[1], "minecraft:white_concrete");
                        world.set(cc[0], g + gh + 1, cc[1], "minecraft:white_concrete");
                        if (!post) {  // filets entre les poteaux : derrière le but
                            // Net goes one block beyond the goal line (u + side), never on a
                            // traffic band.
                            int[] n = at.apply(u + side, v);
                            if (inGrid(n[0], n[1]) && roadMask[idx(n[0], n[1])] != 2)
                                for (int y = 1; y <= gh; y++) connectable(n[0], ground[idx(n[0], n[1])] + y,
                                        n[1], "minecraft:white_stained_glass_pane");
                        }
                    }
                }
            }
            case "tennis" -> {
                // Net reaches 0.9·scale past the singles line on each side.
                double sv = Math.min(4.11*sc, lv - 1) + 0.9*sc;   // filet au milieu du court
                for (double v = -sv; v <= sv + 0.01; v += 0.5) {
                    int[] cc = at.apply(0.0, v);
                    if (inGrid(cc[0], cc[1])) connectable(cc[0], ground[idx(cc[0], cc[1])] + 1,
                            cc[1], "minecraft:white_stained_glass_pane");
                }
            }
            case "basketball" -> {
                for (int side = -1; side <= 1; side += 2) {
                    int[] cc = at.apply(side * (lu - 1.2*sc), 0.0);
                    if (!inGrid(cc[0], cc[1])) continue;
                    int g = ground[idx(cc[0], cc[1])];
                    for (int y = 1; y <= 3; y++) world.set(cc[0], g + y, cc[1], "minecraft:iron_bars");
                    world.set(cc[0], g + 4, cc[1], "minecraft:white_concrete");
                    // Board uses the pole's ground height g, not its own cell's, so it lines up
                    // with the top of the bars.
                    int[] h = at.apply(side * (lu - 2.2*sc), 0.0);              // panneau
                    if (inGrid(h[0], h[1])) world.set(h[0], g + 3, h[1], "minecraft:orange_stained_glass_pane");
                }
            }
            default -> {}
        }
    }

    /** Clôture le long du contour d'enceinte ; une ouverture de portail est laissée au milieu
     *  des côtés proches d'une route. */
    private void enclosure(Osm.Feature f, String block, int height) {
        double[][] ring = f.outers.get(0);
        for (int k = 0; k + 1 < ring.length; k++) {
            double[] a = ring[k], c = ring[k + 1];
            // Segments under half a block are skipped; they would only redraw a point.
            if (Math.hypot(c[0]-a[0], c[1]-a[1]) < 0.5) continue;
            double mx = (a[0]+c[0])/2, mz = (a[1]+c[1])/2;
            // Tested once per segment at its midpoint, so a gate is either on a side's middle or
            // absent from that side.
            boolean front = nearRoad((int)Math.floor(mx), (int)Math.floor(mz), 3);   // secteur du portail
            Raster.thickLine(new double[][]{a, c}, 1.0, (x, z) -> {
                if (!inGrid(x, z)) return;
                int i = idx(x, z);
                // Any road mask, including embankment, stops the fence as well as parcels and
                // water.
                if (occupant[i] >= 0 || waterTop[i] != Integer.MIN_VALUE || roadMask[i] != 0) return;
                // Radius 1.6 around the midpoint leaves a gap about three blocks wide.
                if (front && Math.hypot(x + 0.5 - mx, z + 0.5 - mz) < 1.6) return;   // ouverture de portail
                for (int y = 1; y <= height; y++) connectable(x, ground[i] + y, z, block);
                cover[i] = C_NONE;
                treeDensity[i] = 0;
                paved[i] = true;
            });
        }
    }

    // ===== Piscines : contour bassin =====

    /** Bord de bassin : anneau carrelé et dégagé autour de l'anneau d'eau. */
    private void poolEdge(Osm.Feature f) {
        for (double[][] r : f.outers)
            Raster.thickLine(r, Math.max(2.0, 2.5 * s.scale), (x, z) -> {
                if (!inGrid(x, z)) return;
                int i = idx(x, z);
                if (waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0) return;
                world.set(x, ground[i], z, "minecraft:smooth_quartz");
                paved[i] = true;
                cover[i] = C_NONE;
                treeDensity[i] = 0;
            });
    }

    // ===== Urbain vs nature : tissu bâti voisin =====

    private boolean urbanAt(double x, double z) {
        int cx = (int) Math.floor(x / dcell()), cz = (int) Math.floor(z / dcell()), n = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            n += builtDensity.getOrDefault(cell32(cx + dx, cz + dz), 0);
        // Six built units summed over the 3×3 cells around the point count as urban.
        return n >= 6;
    }

    /** Largeur de chaussée en mètres selon la classe. */
    public static double roadWidthM(String hw) {
        // No class gives 5 m; an unknown class gives 6 m.
        if (hw == null) return 5;
        return switch (hw) {
            case "motorway", "trunk" -> 14;
            case "primary" -> 11;
            case "secondary" -> 9;
            case "tertiary" -> 8;
            case "service", "track" -> 4;
            case "path", "footway", "cycleway", "pedestrian", "steps" -> 2;
            default -> 6;
        };
    }

    // ===== Mobilier urbain =====

    /** Emplacement dégagé en bord de voie : premier point du côté demandé, hors bande et hors eau,
     *  libre sur 4 blocs de haut. Retourne {x,z,nx,nz}. */
    private int[] roadside(double[] a, double[] b, double t, double dist, int side) {
        double dx = b[0]-a[0], dz = b[1]-a[1], len = Math.hypot(dx, dz);
        if (len < 1e-6) return null;
        // side (±1) picks the left or right normal. t is a distance along the segment from a, not
        // a 0–1 fraction.
        double nx = -dz/len * side, nz = dx/len * side;
        // Six samples outward from dist. Band or water pushes further out; a parcel, the grid edge
        // or a blocked column ends the search with null.
        for (double d = dist; d <= dist + 2.5; d += 0.5) {
            int x = (int) Math.floor(a[0] + dx*t/len + nx*d), z = (int) Math.floor(a[1] + dz*t/len + nz*d);
            if (!inGrid(x, z)) return null;
            int i = idx(x, z);
            if (roadMask[i] == 2 || waterTop[i] != Integer.MIN_VALUE) continue;      // bande ou eau : on s'écarte encore
            if (occupant[i] >= 0) return null;                                       // dans une parcelle bâtie
            int g = ground[i];
            for (int y = 1; y <= 4; y++)                                             // hauteur dégagée
                if (!world.isAir(x, g + y, z) && !isSmallPlant(world.getState(x, g + y, z))) return null;
            // The normal is rounded per component, so on a diagonal road both nx and nz can be
            // nonzero.
            return new int[]{x, z, (int) Math.round(nx), (int) Math.round(nz)};
        }
        return null;
    }

    /** Orientation (blockstate "facing") qui regarde le sens (ox,oz), axe dominant (convention
     *  wall_sign, cf. BuildingGenerator.facing). */
    private static String facingTo(double dx, double dz) {
        // x wins when |dx| = |dz|. A zero vector falls back to oz = −1.
        int ox = Math.abs(dx) >= Math.abs(dz) ? (int) Math.signum(dx) : 0;
        int oz = ox == 0 ? (int) Math.signum(dz) : 0;
        if (ox == 0 && oz == 0) oz = -1;
        return realworld.gen.BuildingGenerator.facing(ox, oz);
    }

    /** Densité bâtie cumulée des 3×3 cellules voisines (même portée que {@link #urbanAt}). */
    private int builtAround(double x, double z) {
        int cx = (int) Math.floor(x / dcell()), cz = (int) Math.floor(z / dcell()), n = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            n += builtDensity.getOrDefault(cell32(cx + dx, cz + dz), 0);
        return n;
    }

    /** Case praticable (trottoir) : sol libre sur h blocs d'air (petites plantes tolérées), hors
     *  voie, parcelle, eau. */
    private boolean sidewalkFree(int x, int z, int h) {
        if (!inGrid(x, z)) return false;
        int i = idx(x, z);
        if (roadMask[i] == 2 || waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0) return false;
        for (int y = 1; y <= h; y++)
            if (!world.isAir(x, ground[i] + y, z) && !isSmallPlant(world.getState(x, ground[i] + y, z))) return false;
        return true;
    }

    /** Poteau + panonceau en hauteur : tige de deux blocs surmontée du bloc {@code sign} orienté
     *  vers (ox,oz). Si un nom est donné et que les panneaux sont activés, un panneau mural au nom
     *  est posé devant le panonceau. */
    private void signPost(int x, int z, String sign, double ox, double oz, String name) {
        int g = ground[idx(x, z)];
        clearPlants(x, g + 1, g + 3, z);           // dégage les plantes sur la hauteur du poteau
        world.set(x, g + 1, z, "realworldmc:poteau");
        world.set(x, g + 2, z, "realworldmc:poteau");
        String face = facingTo(ox, oz);
        world.set(x, g + 3, z, "realworldmc:" + sign + "[facing=" + face + "]");
        if (name != null && s.signs) {
            // étiquette sur la case voisine dans le sens dominant, à hauteur du panonceau
            int fx = Math.abs(ox) >= Math.abs(oz) ? (int) Math.signum(ox) : 0;
            int fz = fx == 0 ? (int) Math.signum(oz) : 0;
            if (inGrid(x + fx, z + fz) && world.isAir(x + fx, g + 3, z + fz))
                world.sign(x + fx, g + 3, z + fz,
                        "minecraft:birch_wall_sign[facing=" + face + ",waterlogged=false]",
                        signLines(name.toUpperCase(Locale.FRANCE)), "black");
        }
    }

    /** Ville/village de rattachement : le lieu nommé (place) le plus proche parmi les objets,
     *  sinon repli Nominatim. */
    private String townAt(List<Osm.Feature> feats, double x, double z) {
        // Search limit is 6000·scale. Villages count 1.6× farther, so a town up to 1.6 times as
        // distant still wins.
        String best = null; double bd = 6000 * s.scale;
        for (Osm.Feature f : feats) {
            if (f.point == null || !f.has("place") || f.tag("name") == null) continue;
            double d = Math.hypot(f.point[0] - x, f.point[1] - z) * (f.is("place", "village") ? 1.6 : 1.0);
            if (d < bd) { bd = d; best = f.tag("name"); }
        }
        if (best != null) return best;
        try {
            // Rounding to two decimals makes nearby points build the same request URL.
            double lat = Math.round(p.lat(z) * 100.0) / 100.0, lon = Math.round(p.lon(x) * 100.0) / 100.0;
            String url = String.format(Locale.ROOT,
                    "https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=10&accept-language=fr"
                            + "&lat=%.2f&lon=%.2f", lat, lon);
            Map<String, Object> r = Json.obj(Json.parse(new String(
                    Http.get(url, "Nominatim", true), StandardCharsets.UTF_8)));
            Map<String, Object> a = Json.obj(r.get("address"));
            for (String k : new String[]{"city", "town", "village", "municipality"})
                if (a.get(k) != null) return a.get(k).toString();
        } catch (Exception ignored) { }
        return null;
    }

    /** Famille de mobilier urbain d'un objet ponctuel, null = ignoré. */
    private static String streetKind(Osm.Feature f) {
        if (f.point == null) return null;
        String k = f.tag("street");
        // An existing street tag overrides every other tag.
        if (k != null) return k;                // déjà classé
        String a = f.tag("amenity");
        if (a != null) switch (a) {
            case "waste_basket", "bicycle_parking", "bicycle_rental",
                    "drinking_water", "recycling", "post_box", "charging_station",
                    "bench", "toilets", "atm", "telephone", "fuel" -> { return a; }
            default -> {}
        }
        if (f.is("barrier", "bollard")) return "bollard";
        if (f.is("historic", "memorial") || f.is("historic", "monument")) return "memorial";
        if (f.is("leisure", "marina")) return "marina";
        // Information points other than map or board return null without testing further tags.
        if (f.is("tourism", "information"))
            return f.is("information", "map") ? "info_map"
                    : f.is("information", "board") ? "info_board" : null;
        return null;
    }

    /** Case praticable libre ({@link #sidewalkFree} sur h blocs d'air) la plus proche du point
     *  dans un rayon r. Score : proximité, préférence trottoir (remblai de voie) sur le reste. */
    private int[] nearFree(double px, double pz, int r, int h) {
        int fx = (int) Math.floor(px), fz = (int) Math.floor(pz);
        int[] best = null; int bestScore = Integer.MAX_VALUE;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            int x = fx + dx, z = fz + dz;
            if (!sidewalkFree(x, z, h)) continue;
            // A non-embankment cell pays 6 extra: an embankment cell at squared distance 2 (score
            // 8) beats another at distance 1 (score 10). Ties keep the first cell scanned.
            int score = (dx*dx + dz*dz) * 4 + (roadMask[idx(x, z)] == 1 ? 0 : 6);   // trottoir (remblai) d'abord
            if (score < bestScore) { bestScore = score; best = new int[]{x, z}; }
        }
        return best;
    }

    /**
     * Order matters: where a loop breaks on the first match, the earlier direction wins.
     */
    private static final int[][] N4W = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Direction (nx,nz) cardinale vers une route circulée à portée (r²≤25), sinon null. */
    private int[] towardRoad(int x, int z) {
        int bx = 0, bz = 0, bd = Integer.MAX_VALUE;
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            int d = dx*dx + dz*dz;
            // Skipping d ≥ bd keeps the nearest band cell; equal distances keep the first in scan
            // order.
            if (d == 0 || d > 25 || d >= bd || !inGrid(x+dx, z+dz)) continue;
            if (roadMask[idx(x+dx, z+dz)] == 2) { bd = d; bx = dx; bz = dz; }
        }
        if (bd == Integer.MAX_VALUE) return null;
        // Only the dominant axis is kept, x on a tie, giving one of four cardinal directions.
        return Math.abs(bx) >= Math.abs(bz) ? new int[]{Integer.signum(bx), 0} : new int[]{0, Integer.signum(bz)};
    }

    /**
     * Index 0 counts drawn shops, 1 kept shops, 2 shops with no adjacent road.
     */
    private final int[] dbgDel = new int[3]; // diagnostic : tirés, retenus, sans chaussée voisine

    /** Heritage features placed, summed over every street-life pass. */
    public static int heritagePlaced;

    /** Street life: mapped street furniture, then kiosks, market stalls,
     *  parking meters, heritage, delivery bays, commercial ports and
     *  garlands; logs a summary of what was placed. */
    private void streetLife(List<Osm.Feature> feats) {
        int bins = 0, bikes = 0;
        for (Osm.Feature f : feats) { String k = streetKind(f);
            if ("waste_basket".equals(k)) bins++; else if ("bicycle_parking".equals(k)) bikes++; }
        if (Boolean.getBoolean("realworld.debugStreetLife")) {
            Map<String, Integer> all = new TreeMap<>();
            for (Osm.Feature f : feats) {
                String k = streetKind(f);
                if (k == null && f.point != null && f.is("shop", "kiosk")) k = "kiosque";
                if (k != null && f.point != null && inGrid((int) Math.floor(f.point[0]),
                        (int) Math.floor(f.point[1]))) all.merge(k, 1, Integer::sum);
            }
            System.out.println("[données] " + all);
        }
        // These thresholds count every mapped feature, including ones outside the grid and
        // duplicates. The results are kept in fields, so they outlast this call.
        realBins = bins >= 15;
        realBikes = bikes >= 8;
        int terraces = terraces(feats);
        Map<String, Integer> counts = new TreeMap<>();
        Map<String, List<double[]>> done = new HashMap<>();
        for (Osm.Feature f : feats) {
            String k = streetKind(f);
            if (k == null || !inGrid((int) Math.floor(f.point[0]), (int) Math.floor(f.point[1]))) continue;
            // One fixture per 3 m per kind.
            if (duplicate(done.computeIfAbsent(k, q -> new ArrayList<>()), f.point, 3.0)) continue;
            // Outside urban areas only benches, drinking water, fuel,
            // marinas and memorials are placed.
            if (!urbanAt(f.point[0], f.point[1])
                    && !k.matches("bench|drinking_water|fuel|marina|memorial")) continue;
            String country = Countries.of(p.lat(f.point[1]), p.lon(f.point[0]));
            // Canada shares the US post-box style.
            boolean us = "USA".equals(country) || "CAN".equals(country);
            // Bollards stand on the sidewalk cell itself, never on the
            // carriageway.
            if (k.equals("bollard")) {
                int x = (int) Math.floor(f.point[0]), z = (int) Math.floor(f.point[1]);
                if (sidewalkFree(x, z, 2) && roadMask[idx(x, z)] != 2) {
                    world.set(x, ground[idx(x, z)] + 1, z, "realworldmc:potelet");
                    counts.merge(k, 1, Integer::sum);
                }
                continue;
            }
            // ATMs go into a facade, toilets into a cabin.
            if (k.equals("atm")) {
                if (facadeAtm(f.point)) counts.merge(k, 1, Integer::sum);
                continue;
            }
            if (k.equals("toilets")) {
                if (cabin(f.point, false)) counts.merge(k, 1, Integer::sum);
                continue;
            }
            if (k.equals("fuel")) {
                if (fuelStation(f.point)) counts.merge(k, 1, Integer::sum);
                continue;
            }
            // Marinas are counted by the number of boats placed, under their own key.
            if (k.equals("marina")) { counts.merge("bateaux", marina(f.point), Integer::sum); continue; }
            if (k.equals("memorial")) {
                if (memorial(f.point)) counts.merge(k, 1, Integer::sum);
                continue;
            }

            // Nearest free spot within about 3 m.
            int[] c = nearFree(f.point[0], f.point[1], (int) Math.ceil(3.0 * s.scale), 3);
            if (c == null) continue;
            int x = c[0], z = c[1], g = ground[idx(x, z)];
            int[] tr = towardRoad(x, z);
            // Facings toward the road and toward the walker.
            String toRoad = tr == null ? "south" : BuildingGenerator.facing(tr[0], tr[1]);
            String toWalk = tr == null ? "north" : BuildingGenerator.facing(-tr[0], -tr[1]);
            clearPlants(x, g + 1, g + 3, z);
            boolean ok = true;
            switch (k) {
                case "waste_basket" -> world.set(x, g + 1, z, "realworldmc:poubelle");
                case "drinking_water" -> world.set(x, g + 1, z,
                        "realworldmc:" + ("FRA".equals(country) ? "fontaine" : "fontaine_eau"));
                case "post_box" -> world.set(x, g + 1, z,
                        "realworldmc:" + (us ? "boite_lettres_us" : "boite_lettres")
                                + "[facing=" + toWalk + "]");
                case "recycling" -> world.set(x, g + 1, z,
                        "realworldmc:conteneur_verre[facing=" + toWalk + "]");
                case "charging_station" -> world.set(x, g + 1, z,
                        "realworldmc:borne_recharge[facing=" + toRoad + "]");
                case "bench" -> world.set(x, g + 1, z,
                        "realworldmc:banc[facing=" + toRoad + "]");
                case "info_map" -> world.set(x, g + 1, z,
                        "realworldmc:plan_quartier[facing=" + toWalk + "]");
                case "info_board" -> world.set(x, g + 1, z,
                        "realworldmc:panneau_info[facing=" + toWalk + "]");
                case "telephone" -> world.set(x, g + 1, z,
                        "realworldmc:borne_telephone[facing=" + toWalk + "]");
                case "bicycle_parking", "bicycle_rental" -> {
                    // Rental: a terminal then docks; parking: a row of hoops.
                    // Both run along the kerb while the sidewalk lasts.
                    boolean station = k.equals("bicycle_rental");
                    // Hoops and docks run perpendicular to the road direction, along x when there
                    // is none.
                    int ax = tr == null ? 1 : Math.abs(tr[1]), az = tr == null ? 0 : Math.abs(tr[0]);
                    String hoop = tr != null && tr[0] == 0 ? "east" : "north";
                    for (int i = 0, total = station ? 5 : 3; i < total; i++) {
                        int xx = x + ax * i, zz = z + az * i;
                        // The first cell is already free from nearFree. Later cells stop at the
                        // first one that is not free sidewalk.
                        if (i > 0 && !sidewalkFree(xx, zz, 2)) break;
                        int gg = ground[idx(xx, zz)];
                        world.set(xx, gg + 1, zz, station && i == 0
                                ? "realworldmc:borne_velo[facing=" + toWalk + "]"
                                : station
                                ? "realworldmc:dock_velo[bike=" + (Architecture.rnd(f.id + i, 99) < 0.6)
                                        + ",facing=" + toWalk + "]"
                                : "realworldmc:arceau_velo[facing=" + hoop + "]");
                    }
                }
                // Kinds without a fixture here are neither placed nor counted.
                default -> { ok = false; }
            }
            if (ok) counts.merge(k, 1, Integer::sum);
            // Debug: where the first few of each kind landed.
            if (ok && Boolean.getBoolean("realworld.debugStreetLife")
                    && counts.get(k) <= 2)
                System.out.printf(Locale.ROOT, "[mobilier ici] %s %.6f,%.6f%n", k,
                        p.lat(z), p.lon(x));
        }

        // Kiosk cabins for shop=kiosk and amenity=kiosk points on free ground.
        List<double[]> kiosks = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.point == null || !(f.is("shop", "kiosk") || f.is("amenity", "kiosk"))) continue;
            int x = (int) Math.floor(f.point[0]), z = (int) Math.floor(f.point[1]);
            // The kiosk's own cell must be unoccupied, and kiosks within 4 m of an earlier one are
            // dropped.
            if (inGrid(x, z) && occupant[idx(x, z)] < 0 && !duplicate(kiosks, f.point, 4.0)
                    && cabin(f.point, true)) counts.merge("kiosque", 1, Integer::sum);
        }
        counts.merge("étals", markets(feats), Integer::sum);
        counts.merge("horodateurs", parkingMeters(feats), Integer::sum);
        int hp = heritage(feats);
        // This static total accumulates across every pass and is never reset here.
        heritagePlaced += hp;
        counts.merge("patrimoine", hp, Integer::sum);
        counts.merge("livraisons", deliveryBays(feats), Integer::sum);
        if (Boolean.getBoolean("realworld.debugStreetLife"))
            System.out.println("[livraisons] " + Arrays.toString(dbgDel));
        counts.merge("conteneurs", commercialPorts(feats), Integer::sum);
        counts.merge("guirlandes", garlands(feats), Integer::sum);
        if (Boolean.getBoolean("realworld.debugStreetLife"))
            System.out.println("[vie de rue] " + counts + " poubelles " + bins
                    + " arceaux " + bikes);
        job.log("Vie de rue : " + terraces + " terrasses, mobilier réel " + counts
                + (realBins ? " (poubelles réelles)" : "")
                + (realBikes ? " (arceaux réels)" : ""));
    }

    /** Facade ATM: set into the nearest building wall within about 5 m that
     *  faces free sidewalk. Returns false when there is none. */
    private boolean facadeAtm(double[] pt) {
        int fx = (int) Math.floor(pt[0]), fz = (int) Math.floor(pt[1]);
        int bx = 0, bz = 0, fxy = 0, fzy = 0, bd = Integer.MAX_VALUE,
                a = (int) Math.ceil(5.0 * s.scale);
        for (int dx = -a; dx <= a; dx++) for (int dz = -a; dz <= a; dz++) {
            int x = fx + dx, z = fz + dz;
            // Only building cells are candidates. Cells no nearer than the best so far are
            // skipped, so among equal distances the first one scanned wins.
            if (!inGrid(x, z) || occupant[idx(x, z)] < 0 || dx * dx + dz * dz >= bd) continue;
            for (int[] d : N4W) {
                int sx = x + d[0], sz = z + d[1];
                if (!sidewalkFree(sx, sz, 2)) continue;
                // Needs a solid wall at that height, not air or a door.
                String wall = world.getState(x, ground[idx(sx, sz)] + 2, z);
                if (wall.equals("minecraft:air") || wall.contains("door")) continue;
                bd = dx * dx + dz * dz; bx = x; bz = z; fxy = d[0]; fzy = d[1];
                // The first qualifying side of a cell is used and the others are not compared.
                break;
            }
        }
        if (bd == Integer.MAX_VALUE) return false;
        world.set(bx, ground[idx(bx + fxy, bz + fzy)] + 2, bz,
                "realworldmc:distributeur[facing="
                        + BuildingGenerator.facing(fxy, fzy) + "]");
        return true;
    }

    /** Two-bay cabin (kiosk or toilets) on level free sidewalk, searched in
     *  rings up to 6 cells around the point and built away from the road.
     *  Returns true when placed. */
    private boolean cabin(double[] pt, boolean kiosk) {
        int fx = (int) Math.floor(pt[0]), fz = (int) Math.floor(pt[1]);
        for (int r = 0; r <= 6; r++) for (int dx = -r; dx <= r; dx++)
        for (int dz = -r; dz <= r; dz++) {
            // Only cells on the ring at Chebyshev distance r are tried, so nearer rings always
            // win. r = 0 is the point itself.
            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
            int x = fx + dx, z = fz + dz;
            int[] tr0 = towardRoad(x, z);
            if (tr0 == null) continue; // no road direction from here
            int wx = -tr0[0], wz = -tr0[1];           // away from the road
            // The road direction's components are swapped, so the second bay runs along the kerb
            // rather than toward it.
            int ax = Math.abs(tr0[1]), az = Math.abs(tr0[0]);
            int g0 = inGrid(x, z) ? ground[idx(x, z)] : 0;
            // Two cells deep when there is room, otherwise one.
            int depth = 0;
            // Depth 2 is tried before 1. The check covers one cell beyond the built depth (j up to
            // dd), so the cell past the face must also be free sidewalk at the same height.
            for (int dd = 2; dd >= 1 && depth == 0; dd--) {
                boolean good = true;
                for (int i = 0; i < 2 && good; i++)
                    for (int j = 0; j <= dd && good; j++) {
                        int xx = x + ax * i + wx * j, zz = z + az * i + wz * j;
                        // Every cell must sit exactly at g0, so cabins go only on level ground.
                        good = sidewalkFree(xx, zz, 4) && ground[idx(xx, zz)] == g0;
                    }
                if (good) depth = dd;
            }
            if (depth == 0) continue;
            String front = BuildingGenerator.facing(wx, wz);
            for (int i = 0; i < 2; i++) for (int j = 0; j < depth; j++) {
                int xx = x + ax * i + wx * j, zz = z + az * i + wz * j;
                // The face is the row farthest from the road.
                boolean face = j == depth - 1;
                if (kiosk) {
                    world.set(xx, g0 + 1, zz, "minecraft:green_terracotta");
                    world.set(xx, g0 + 2, zz, face
                            ? "minecraft:chiseled_bookshelf[facing=" + front
                              + ",slot_0_occupied=true,slot_1_occupied=true,"
                              + "slot_2_occupied=true,slot_3_occupied=true,"
                              + "slot_4_occupied=false,slot_5_occupied=true]"
                            : "minecraft:green_terracotta");
                    world.set(xx, g0 + 3, zz, "minecraft:waxed_oxidized_cut_copper");
                    world.set(xx, g0 + 4, zz, "minecraft:waxed_oxidized_cut_copper_slab"
                            + "[type=bottom,waterlogged=false]");
                } else {
                    // Only the first bay's face cell gets the two-high door. Every other cell is
                    // solid wall.
                    if (face && i == 0) {
                        world.set(xx, g0 + 1, zz, "minecraft:iron_door[facing="
                                + BuildingGenerator.facing(-wx, -wz)
                                + ",half=lower,hinge=left,open=false,powered=false]");
                        world.set(xx, g0 + 2, zz, "minecraft:iron_door[facing="
                                + BuildingGenerator.facing(-wx, -wz)
                                + ",half=upper,hinge=left,open=false,powered=false]");
                    } else {
                        world.set(xx, g0 + 1, zz, "minecraft:light_gray_concrete");
                        world.set(xx, g0 + 2, zz, "minecraft:light_gray_concrete");
                    }
                    world.set(xx, g0 + 3, zz, "minecraft:smooth_stone_slab"
                            + "[type=bottom,waterlogged=false]");
                }
            }
            return true;
        }
        return false;
    }

    /** Market stalls from market=yes points and marketplace centroids: up to
     *  four rows laid along the axis with the longer sidewalk run. Colour and
     *  variant hash the feature id; open or closed follows the local time.
     *  Returns the number of stalls placed. */
    private int markets(List<Osm.Feature> feats) {
        int n = 0;
        // One timestamp for the whole pass, so every market's open state is judged at the same
        // moment.
        long now = System.currentTimeMillis();
        List<double[]> seen = new ArrayList<>();
        for (Osm.Feature f : feats) {
            double[] pt = f.point != null ? f.point
                    : f.is("amenity", "marketplace") && !f.outers.isEmpty()
                    ? Raster.centroid(f.outers.get(0)) : null;
            // Prints every market candidate, including duplicates and those outside the grid.
            if (pt != null && (f.is("market", "yes") || f.is("amenity", "marketplace"))
                    && Boolean.getBoolean("realworld.debugStreetLife"))
                System.out.printf(Locale.ROOT, "[marché] %s %.6f,%.6f%n",
                        f.tag("name"), p.lat(pt[1]), p.lon(pt[0]));
            if (pt == null || !(f.is("market", "yes") || f.is("amenity", "marketplace")))
                continue;
            // Markets within 10 m of one already seen are dropped, before the grid check.
            if (duplicate(seen, pt, 10.0)) continue;
            int fx = (int) Math.floor(pt[0]), fz = (int) Math.floor(pt[1]);
            if (!inGrid(fx, fz)) continue;
            // One variant for the whole market.
            int var = (int) Math.floorMod(Architecture.mix(f.id + 17L), 4L);
            boolean out = NightLights.marketOpen(var,
                    p.lat(fz), p.lon(fx), now);
            // Axis along the longest sidewalk run through the market point.
            int bestAx = 1, bestLen = -1;
            for (int[] a : new int[][] {{1, 0}, {0, 1}}) {
                int len = 0;
                for (int i = -10; i <= 10; i++)
                    if (sidewalkFree(fx + a[0] * i, fz + a[1] * i, 3)) len++;
                // bestLen starts at -1 so the x axis is always taken first. z wins only with a
                // strictly longer run.
                if (len > bestLen) { bestLen = len; bestAx = a[0]; }
            }
            // (ax, az) is the row axis and (nx, nz) the perpendicular that rows step along. For
            // the x axis that is ax = 1, az = 0, nx = 0, nz = 1.
            int ax = bestAx, az = 1 - bestAx, nx = az, nz = ax, rows = 0;
            for (int k = 0; k < 9 && rows < 4; k++) {
                // Row offsets alternate around the market point: 0, -3, 3, -6, 6, -9, 9, -12, 12.
                // dir points back toward the centre row, which for offset 0 is taken as -1.
                int off = (k % 2 == 0 ? 1 : -1) * ((k + 1) / 2) * 3;
                int cx = fx + nx * off, cz = fz + nz * off, dir = off >= 0 ? -1 : 1;
                // Stalls fill the longest run of usable cells along the row.
                List<int[]> run = new ArrayList<>(), bestRun = new ArrayList<>();
                // The loop runs one step past the last usable index. i = 9 is always rejected,
                // which closes the final run so it can still become bestRun.
                for (int i = -8; i <= 9; i++) {
                    int x = cx + ax * i, z = cz + az * i;
                    boolean ok = i <= 8 && sidewalkFree(x, z, 3)
                            && sidewalkFree(x + nx * dir, z + nz * dir, 3)
                            && (!inGrid(x, z) || roadMask[idx(x, z)] != 2);
                    if (ok) run.add(new int[] {x, z});
                    else { if (run.size() > bestRun.size()) bestRun = run; run = new ArrayList<>(); }
                }
                if (bestRun.size() >= 3) {
                    // Long runs are trimmed to their middle 8 cells. A run of 12 keeps indices 2
                    // to 9.
                    if (bestRun.size() > 8) bestRun = bestRun.subList((bestRun.size() - 8) / 2, (bestRun.size() - 8) / 2 + 8);
                    String face = BuildingGenerator.facing(nx * dir, nz * dir);
                    for (int[] c : bestRun) {
                        // Colour is 0..3 per stall, derived from the feature id and the cell
                        // coordinates.
                        int color = (int) Math.floorMod(Architecture.mix(f.id * 31L + c[0] * 7L + c[1]), 4L);
                        world.set(c[0], ground[idx(c[0], c[1])] + 1, c[1],
                                "realworldmc:etal[color=" + color + ",facing=" + face
                                        + ",out=" + out + ",var=" + var + "]");
                        n++;
                    }
                    rows++;
                }
            }
        }
        return n;
    }

    /** Light garlands strung between facing buildings across shopping
     *  streets, every 14 m along axis-aligned road segments; their state
     *  comes from NightLights.festive. Returns the number of lines. */
    private int garlands(List<Osm.Feature> feats) {
        // Commercial density per ~16 m cell from shop POIs.
        Map<Long, Integer> shops = new HashMap<>();
        for (Osm.Feature f : feats) if (f.point != null && f.has("shop"))
            shops.merge(cell32((int) Math.floor(f.point[0] / (16.0 * s.scale)),
                    (int) Math.floor(f.point[1] / (16.0 * s.scale))), 1, Integer::sum);
        // Without any shop POIs no garlands are placed.
        if (shops.isEmpty()) return 0;
        long now = System.currentTimeMillis();
        int lines = 0;
        for (Osm.Feature f : feats) {
            // The 250-line cap skips rather than breaks, so the remaining features are still
            // iterated.
            if (lines >= 250 || !"way".equals(f.kind) || f.outers.isEmpty()) continue;
            String hw = f.tag("highway");
            if (hw == null || !(sidewalkRoad(hw) || hw.equals("pedestrian"))
                    || f.has("tunnel") || f.has("bridge")) continue;
            double[][] l = f.outers.get(0);
            double half = roadWidthM(hw) * s.scale / 2.0;
            double acc = 0;
            for (int k = 0; k + 1 < l.length; k++) {
                double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                // Near-zero segments are skipped to avoid dividing by their length.
                if (len < 1e-6) continue;
                double ux = (l[k + 1][0] - l[k][0]) / len, uz = (l[k + 1][1] - l[k][1]) / len;
                // Spacing carries over from earlier segments, so garlands stay 14 apart along the
                // whole way. With acc = 20, 20 % 14 = 6 and the first point sits 8 into this
                // segment, 28 from the start; with acc = 0 the outer % 14 turns 14 into 0.
                for (double t = (14.0 - acc % 14.0) % 14.0; t < len; t += 14.0) {
                    double px = l[k][0] + ux * t, pz = l[k][1] + uz * t;
                    int nx, nz; // across the street
                    // 0.94 accepts segments within about 20 degrees of an axis. The garland then
                    // runs across the street on the other axis.
                    if (Math.abs(ux) > 0.94) { nx = 0; nz = 1; }
                    else if (Math.abs(uz) > 0.94) { nx = 1; nz = 0; }
                    else continue; // only axis-aligned runs
                    int cx = (int) Math.floor(px), cz = (int) Math.floor(pz);
                    if (!inGrid(cx, cz) || !urbanAt(px, pz)) continue;
                    int shopCount = 0;
                    // Shops are summed over a 5 × 5 block of 16 m cells, about 80 m square, and at
                    // least 4 are required.
                    for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                        shopCount += shops.getOrDefault(cell32(
                                (int) Math.floor(px / (16.0 * s.scale)) + dx,
                                (int) Math.floor(pz / (16.0 * s.scale)) + dz), 0);
                    if (shopCount < 4) continue;
                    int y = ground[idx(cx, cz)] + 6, a = -1, b = -1;
                    // Each side is searched outward up to half the road width plus 8 cells for the
                    // first building cell.
                    for (int d = 1; d <= half + 8 && a < 0; d++)
                        if (inGrid(cx - nx * d, cz - nz * d) && occupant[idx(cx - nx * d, cz - nz * d)] >= 0) a = d;
                    for (int d = 1; d <= half + 8 && b < 0; d++)
                        if (inGrid(cx + nx * d, cz + nz * d) && occupant[idx(cx + nx * d, cz + nz * d)] >= 0) b = d;
                    // Both sides need a building, and the two distances together may not exceed 30
                    // cells.
                    if (a < 0 || b < 0 || a + b > 30) continue;
                    if (world.isAir(cx - nx * a, y, cz - nz * a)
                            || world.isAir(cx + nx * b, y, cz + nz * b)) continue;
                    boolean clear = true;
                    // Every cell strictly between the two buildings must be air at y, so a line
                    // never overwrites anything.
                    for (int d = -a + 1; d < b && clear; d++)
                        clear = world.isAir(cx + nx * d, y, cz + nz * d);
                    if (!clear) continue;
                    int st = NightLights.festive(p.lat(cz), p.lon(cx), now);
                    String axis = nx != 0 ? "x" : "z";
                    for (int d = -a + 1; d < b; d++)
                        world.set(cx + nx * d, y, cz + nz * d,
                                "realworldmc:guirlande[axis=" + axis + ",state=" + st + "]");
                    lines++;
                }
                // acc grows with every segment, including ones where nothing was placed, so
                // spacing stays measured along the way.
                acc += len;
            }
        }
        return lines;
    }

    /**
     * Aire de jeux d’un jardin public : balançoire, toboggan, bac à sable et
     * bancs en bordure. Calée sur les cases praticables.
     */
    private void playground(Osm.Feature f) {
        if (f.outers.isEmpty()) return;
        double[][] ring = f.outers.get(0);
        double[] bb = bbox(ring);
        List<int[]> cells = new ArrayList<>();
        for (int x = (int) Math.floor(bb[0]); x <= (int) Math.ceil(bb[2]); x++)
            for (int z = (int) Math.floor(bb[1]); z <= (int) Math.ceil(bb[3]); z++)
                if (inGrid(x, z) && Raster.inside(x + 0.5, z + 0.5, ring)
                        && roadMask[idx(x, z)] != 2 && waterTop[idx(x, z)] == Integer.MIN_VALUE)
                    cells.add(new int[]{x, z});
        // Areas with fewer than 30 usable cells get nothing.
        if (cells.size() < 30) return;
        if (Boolean.getBoolean("realworld.debugStreetLife"))
            System.out.printf(Locale.ROOT, "[aire de jeux] %d cases, %.6f,%.6f%n", cells.size(),
                    p.lat(Raster.centroid(ring)[1]), p.lon(Raster.centroid(ring)[0]));
        Set<Long> in = new HashSet<>();
        for (int[] c : cells) in.add(cell32(c[0], c[1]));
        final Set<Long> used = new HashSet<>();
        double[] cen = Raster.centroid(ring);
        // Nearest-to-centroid order makes spot prefer central cells and makes benches fill from
        // the centre outward. Swing, slide and sandbox are placed in that order, so the swing gets
        // the best spot.
        cells.sort(Comparator.comparingDouble(c -> Math.hypot(c[0] - cen[0], c[1] - cen[1])));
        // Première case (la plus centrale) dont l'emprise, marge comprise, est libre et plane
        BiFunction<Integer, Integer, int[]> spot = (w, l) -> {
            for (int[] cell : cells) {
                int g = ground[idx(cell[0], cell[1])];
                boolean ok = true;
                for (int dx = -1; dx <= w && ok; dx++) for (int dz = -1; dz <= l && ok; dz++) {
                    int tx = cell[0] + dx, tz = cell[1] + dz;
                    ok = in.contains(cell32(tx, tz)) && !used.contains(cell32(tx, tz))
                            && ground[idx(tx, tz)] == g
                            && world.isAir(tx, g + 1, tz) && world.isAir(tx, g + 2, tz)
                            && world.isAir(tx, g + 3, tz);
                }
                if (ok) {
                    for (int dx = -1; dx <= w; dx++) for (int dz = -1; dz <= l; dz++)
                        used.add(cell32(cell[0] + dx, cell[1] + dz));
                    return cell;
                }
            }
            return null;
        };
        // Balançoire : deux poteaux, traverse, chaînes et assise
        int[] sw = spot.apply(4, 1);
        if (sw != null) {
            int g = ground[idx(sw[0], sw[1])];
            int x = sw[0], z = sw[1];
            for (int y = g + 1; y <= g + 3; y++) {                            // poteaux
                // Only the top post block links east or west toward the crossbar.
                world.set(x, y, z, "minecraft:spruce_fence[east=" + (y == g + 3) + ",west=false,north=false,south=false,waterlogged=false]");
                world.set(x + 3, y, z, "minecraft:spruce_fence[east=false,west=" + (y == g + 3) + ",north=false,south=false,waterlogged=false]");
            }
            for (int i = 1; i <= 2; i++) {                                    // traverse, chaîne, assise
                world.set(x + i, g + 3, z, "minecraft:spruce_fence[east=true,west=true,north=false,south=false,waterlogged=false]");
                world.set(x + i, g + 2, z, "minecraft:chain[axis=y,waterlogged=false]");
                world.set(x + i, g + 1, z, "minecraft:spruce_slab[type=top,waterlogged=false]");
            }
        }
        // Toboggan : échelle, plate-forme sur clôtures, glissière en escaliers
        int[] sl = spot.apply(1, 4);
        if (sl != null) {
            int g = ground[idx(sl[0], sl[1])];
            int x = sl[0], z = sl[1];
            world.set(x, g + 1, z, "minecraft:ladder[facing=south,waterlogged=false]");
            world.set(x, g + 2, z, "minecraft:ladder[facing=south,waterlogged=false]");
            world.set(x, g + 1, z + 1, "minecraft:spruce_fence[east=false,west=false,north=false,south=false,waterlogged=false]");
            world.set(x, g + 2, z + 1, "minecraft:spruce_fence[east=false,west=false,north=false,south=false,waterlogged=false]");
            world.set(x, g + 3, z + 1, "minecraft:spruce_slab[type=bottom,waterlogged=false]");
            // The stairs drop from the platform at g+3 to the ground. The quartz block fills the
            // gap under the upper stair.
            world.set(x, g + 2, z + 2, "minecraft:smooth_quartz_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]");
            world.set(x, g + 1, z + 3, "minecraft:smooth_quartz_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]");
            world.set(x, g + 1, z + 2, "minecraft:smooth_quartz");
        }
        // Bac à sable 3×3 bordé de dalles
        int[] sb = spot.apply(3, 3);
        if (sb != null) {
            int g = ground[idx(sb[0], sb[1])];
            for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++) {
                int x = sb[0] + dx, z = sb[1] + dz;
                // Sand replaces the ground block itself; the slab rim sits one above.
                world.set(x, g, z, "minecraft:sand");                          // sable
                if (dx == 1 && dz == 1) continue;                             // centre sans rebord
                world.set(x, g + 1, z, "minecraft:oak_slab[type=bottom,waterlogged=false]");
            }
        }
        // Bancs en bordure, tournés vers l'intérieur
        int benches = 0;
        for (int[] c : cells) {
            if (benches >= 3) break;
            int g = ground[idx(c[0], c[1])];
            boolean border = false;
            int[] inward = null;
            for (int[] d : N4W)
                if (!in.contains(cell32(c[0] + d[0], c[1] + d[1]))) { border = true; inward = new int[]{-d[0], -d[1]}; }
            // inward is the reverse of the last outside neighbour in N4W order. The modulo test
            // keeps about one border cell in five, chosen by position, so the result repeats.
            if (!border || used.contains(cell32(c[0], c[1]))
                    || !world.isAir(c[0], g + 1, c[1]) || (c[0] * 7 + c[1] * 3) % 5 != 0) continue;
            // Without modBlocks no bench is placed, yet the cell is still claimed and counted
            // toward the three.
            if (s.modBlocks) world.set(c[0], g + 1, c[1],
                    "realworldmc:banc[facing=" + BuildingGenerator.facing(-inward[0], -inward[1]) + "]");
            used.add(cell32(c[0], c[1]));
            benches++;
        }
    }

    /**
     * Environs des grandes surfaces : un abri à chariots près de l’entrée, un
     * totem à l’enseigne du magasin sur le trottoir, et un camion garé à son
     * quai de livraison.
     */
    private void storeSurroundings(List<Building> buildings) {
        int shelters = 0, totems = 0, lorries = 0;
        for (Building b : buildings) {
            if (b.store != null && Boolean.getBoolean("realworld.debugStreetLife"))
                System.out.printf(Locale.ROOT, "[magasin] %s %s (%s) %d cases, porte %d, %.6f,%.6f%n",
                        b.store, b.shopName, b.shopType, b.count, b.doorEdge, b.lat, b.lon);
            // Only whole buildings with a known door, of at least 150 cells, that are stores or
            // warehouses.
            if (b.part || b.doorEdge < 0 || (b.store == null && !b.warehouse) || b.count < 150) continue;
            // Read here as door position (0-1), integer outward step (2-3) and tangent (4-5).
            double[] d = BuildingGenerator.doorFrame(b, b.doorEdge);
            if (d == null) continue;
            int ox = (int) d[2], oz = (int) d[3];
            double tx = d[4], tz = d[5];
            // — Abri à chariots : 3 cases sur le trottoir, de part et d'autre de la porte
            if (b.store != null) {
                // Tries 4 to 12 cells out from the door and 7 cells to each side along the
                // tangent; the first fit ends the search. The row runs across the outward step: a
                // door facing east (ox = 1) gives ax = 0, az = 1, a row along z.
                place: for (int dist = 4; dist <= 12; dist++) for (int side = -1; side <= 1; side += 2) {
                    double px = d[0] + ox * dist + tx * side * 7.0, pz = d[1] + oz * dist + tz * side * 7.0;
                    int x = (int) Math.floor(px), z = (int) Math.floor(pz);
                    int ax = Math.abs(ox) > 0 ? 0 : 1, az = 1 - ax;
                    boolean ok = true;
                    for (int i = 0; i < 3 && ok; i++)
                        ok = sidewalkFree(x + ax * i, z + az * i, 3)
                                && occupant[idx(x + ax * i, z + az * i)] < 0
                                && ground[idx(x + ax * i, z + az * i)] == ground[idx(x, z)];
                    if (!ok) continue;
                    int g = ground[idx(x, z)];
                    for (int i = 0; i < 3; i++) {                        // chariots sous une toiture en dalles
                        int xx = x + ax * i, zz = z + az * i;
                        world.set(xx, g + 1, zz, s.modBlocks
                                ? "realworldmc:chariot[facing=" + BuildingGenerator.facing(ox, oz) + "]"
                                : "minecraft:hopper[enabled=true,facing=down]");
                        world.set(xx, g + 3, zz, "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
                    }
                    // One post just before the first cell and one just past the third; each is
                    // skipped alone if its cell is taken.
                    for (int e : new int[]{0, 2}) {                      // poteaux aux extrémités (barres)
                        int xx = e == 0 ? x - ax : x + ax * 3, zz = e == 0 ? z - az : z + az * 3;
                        if (!sidewalkFree(xx, zz, 3)) continue;
                        world.set(xx, g + 1, zz, "minecraft:iron_bars[east=false,west=false,north=false,south=false,waterlogged=false]");
                        world.set(xx, g + 2, zz, "minecraft:iron_bars[east=false,west=false,north=false,south=false,waterlogged=false]");
                        world.set(xx, g + 3, zz, "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
                    }
                    shelters++;
                    break place;
                }
                // — Totem : colonne de 6 blocs sur le trottoir, enseigne côté rue
                int[] best = null;
                double bd = Double.MAX_VALUE;
                // Searches a 61×61 window centred 8 cells out from the door, keeping the candidate
                // nearest that centre by squared distance. A candidate needs a carriageway one or
                // two cells toward the road.
                int cx = (int) Math.floor(d[0] + ox * 8), cz = (int) Math.floor(d[1] + oz * 8);
                for (int dx = -30; dx <= 30; dx++) for (int dz = -30; dz <= 30; dz++) {
                    int x = cx + dx, z = cz + dz;
                    if (!sidewalkFree(x, z, 7) || occupant[idx(x, z)] >= 0 || roadMask[idx(x, z)] == 2) continue;
                    int[] tr = towardRoad(x, z);
                    if (tr == null || !inGrid(x + tr[0], z + tr[1])
                            || (roadMask[idx(x + tr[0], z + tr[1])] != 2
                                && !(inGrid(x + 2 * tr[0], z + 2 * tr[1])
                                    && roadMask[idx(x + 2 * tr[0], z + 2 * tr[1])] == 2))) continue;
                    double dd = dx * dx + dz * dz;
                    if (dd < bd) { bd = dd; best = new int[]{x, z, tr[0], tr[1]}; }
                }
                if (best != null && b.style != null) {
                    int x = best[0], z = best[1];
                    int g = ground[idx(x, z)];
                    String band = b.style.shopBand != null ? b.style.shopBand : "minecraft:red_concrete";
                    // White mast from g+1 to g+4 with a two-block head in the shop colour, red
                    // when the style has none.
                    for (int y = g + 1; y <= g + 6; y++)                  // mât blanc + tête aux couleurs
                        world.set(x, y, z, y >= g + 5 ? band : "minecraft:white_concrete");
                    // Sign at g+4 on the road side, only where that block is air.
                    if (s.signs && b.shopName != null && inGrid(x + best[2], z + best[3])
                            && world.isAir(x + best[2], g + 4, z + best[3]))
                        world.sign(x + best[2], g + 4, z + best[3],
                                "minecraft:oak_wall_sign[facing=" + BuildingGenerator.facing(best[2], best[3]) + ",waterlogged=false]",
                                signLines(b.shopName), "black");
                    totems++;
                }
            }
            // — Camion garé face à son quai de livraison
            if (s.modBlocks && Architecture.rnd(b.f.id, 97) < (b.store != null ? 0.8 : 0.6)) {
                // A store faces its truck away from the door, starting at the centroid. A
                // warehouse faces it out of the door, starting at the door point.
                int sx = b.store != null ? -ox : ox, sz = b.store != null ? -oz : oz;  // arrière du magasin, devant la porte de l'entrepôt
                double[] c0 = Raster.centroid(b.ring);
                double px = b.store != null ? c0[0] : d[0], pz = b.store != null ? c0[1] : d[1];
                int k = 0;
                while (k < 120 && b.in((int) Math.floor(px + sx * k), (int) Math.floor(pz + sz * k))) k++;
                int wx = (int) Math.floor(px + sx * (k - 1)), wz = (int) Math.floor(pz + sz * (k - 1));
                int x = (int) Math.floor(px + sx * (k + 6)), z = (int) Math.floor(pz + sz * (k + 6));
                boolean ok = inGrid(x, z);
                // Clearance box of 11 cells along the facing by 3 across. Swapping sx and sz gives
                // the crosswise step, which holds only for axis-aligned unit steps.
                for (int j = -5; j <= 5 && ok; j++) for (int w = -1; w <= 1 && ok; w++) {
                    int xx = x + sx * j + sz * w, zz = z + sz * j + sx * w;
                    ok = inGrid(xx, zz) && occupant[idx(xx, zz)] < 0 && roadMask[idx(xx, zz)] != 2
                            && sidewalkFree(xx, zz, 4);
                }
                if (!ok) continue;
                if (b.store != null && b.in(wx, wz)) {            // porte de quai en fer dans le mur
                    // Height comes from the truck's cell, not the wall's. Only solid blocks become
                    // iron, so openings in the wall stay open.
                    int g = ground[idx(x, z)];
                    for (int w = -1; w <= 1; w++)
                        for (int y = g + 1; y <= g + 3; y++)
                            if (!world.isAir(wx + sz * w, y, wz + sx * w))
                                world.set(wx + sz * w, y, wz + sx * w, "minecraft:iron_block");
                }
                // Yaw in degrees from the facing step: (sx, sz) = (0, 1) gives 0, (1, 0) gives -90
                // and (0, -1) gives 180.
                float yaw = (float) Math.toDegrees(Math.atan2(-sx, sz));
                world.mob("realworldmc:car", x + 0.5, ground[idx(x, z)] + 1, z + 0.5, yaw, VehicleType.TRUCK.spawnData());
                lorries++;
            }
        }
        if (shelters + totems + lorries > 0)
            job.log("Grandes surfaces : " + shelters + " abris à chariots, " + totems
                    + " totems, " + lorries + " camions à quai");
    }

    /** Stèle commémorative sur la place libre la plus proche. */
    private boolean memorial(double[] pt) {
        int[] c = nearFree(pt[0], pt[1], 4, 5);
        if (c == null) return false;
        int x = c[0], z = c[1];
        int g = ground[idx(x, z)];
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (!sidewalkFree(x + dx, z + dz, 5)) return false;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            world.set(x + dx, g + 1, z + dz, dx == 0 && dz == 0
                    ? "minecraft:polished_andesite"
                    : "minecraft:stone_brick_slab[type=bottom,waterlogged=false]");
        // Plinth at g+1, then three shaft blocks, a capital at g+5 and a post at g+6.
        for (int y = g + 2; y <= g + 4; y++) world.set(x, y, z, "minecraft:polished_andesite");
        world.set(x, g + 5, z, "minecraft:chiseled_stone_bricks");
        world.set(x, g + 6, z, "minecraft:andesite_wall[east=none,north=none,south=none,up=true,waterlogged=false,west=none]");
        return true;
    }

    /** Ponton orienté vers l’eau + bateaux ; renvoie le nombre amarré. */
    private int marina(double[] pt) {
        int fx = (int) Math.floor(pt[0]), fz = (int) Math.floor(pt[1]);
        int[] best = null;
        int bd = Integer.MAX_VALUE;
        for (int dx = -40; dx <= 40; dx++) for (int dz = -40; dz <= 40; dz++) {
            int x = fx + dx, z = fz + dz;
            // Keeps the dry cell nearest the point by squared distance; on a tie the first found
            // stays.
            if (!inGrid(x, z) || waterTop[idx(x, z)] != Integer.MIN_VALUE || dx * dx + dz * dz >= bd) continue;
            for (int[] d : N4W) {
                boolean water = true;
                // A direction qualifies only if all 14 cells beyond the cell are water, enough for
                // the full pier.
                for (int k = 1; k <= 14 && water; k++)
                    water = inGrid(x + d[0] * k, z + d[1] * k) && waterTop[idx(x + d[0] * k, z + d[1] * k)] != Integer.MIN_VALUE;
                if (water) { bd = dx * dx + dz * dz; best = new int[]{x, z, d[0], d[1]}; break; }
            }
        }
        if (best == null) return 0;
        int ox = best[2], oz = best[3];
        int ax = Math.abs(oz), az = Math.abs(ox);
        int boats = 0;
        // The whole pier sits one block above the surface of the first water cell.
        int wy = waterTop[idx(best[0] + ox, best[1] + oz)];
        for (int k = 1; k <= 14; k++) {
            int x = best[0] + ox * k, z = best[1] + oz * k;
            world.set(x, wy + 1, z, "minecraft:spruce_slab[type=bottom,waterlogged=false]");
            // Boats at steps 2, 6, 10 and 14, two cells to each side, so at most eight. The seed
            // depends on position and side.
            if (k % 4 == 2) for (int side = -1; side <= 1; side += 2)
                boats += boat(x + ax * side * 2, wy, z + az * side * 2, ox, oz,
                        Architecture.rnd(x * 31L + z, side + 5)) ? 1 : 0;
        }
        return boats;
    }

    /** Bateau plat 5×2 : extrémités peintes, pont en dalles, mât et voile. */
    private boolean boat(int x0, int wy, int z0, int ox, int oz, double r) {
        int ax = Math.abs(oz), az = Math.abs(ox);
        for (int k = -1; k <= 3; k++) for (int w = 0; w <= 1; w++) {
            int x = x0 + ox * k + ax * w, z = z0 + oz * k + az * w;
            // The whole 5×2 hull must be on water with air above, or nothing is placed.
            if (!inGrid(x, z) || waterTop[idx(x, z)] == Integer.MIN_VALUE || !world.isAir(x, wy + 1, z)) return false;
        }
        // Assumes r in [0, 1): about 70 % white, 15 % blue, 15 % red.
        String hull = r < 0.7 ? "minecraft:white_concrete" : r < 0.85 ? "minecraft:blue_concrete" : "minecraft:red_concrete";
        for (int k = -1; k <= 3; k++) for (int w = 0; w <= 1; w++) {
            int x = x0 + ox * k + ax * w, z = z0 + oz * k + az * w;
            boolean edge = (k == -1 || k == 3);
            world.set(x, wy + 1, z, edge ? hull.replace("concrete", "concrete") : "minecraft:spruce_slab[type=bottom,waterlogged=false]");
        }
        // Mast one step in from the stern end; the sail goes one step further at the lowest mast
        // level.
        int mx = x0 + ox, mz = z0 + oz;
        if (Boolean.getBoolean("realworld.debugStreetLife"))
            System.out.printf(Locale.ROOT, "[ici] bateau %.6f,%.6f%n", p.lat(z0), p.lon(x0));
        for (int y = wy + 2; y <= wy + 6; y++)                          // mât
            world.set(mx, y, mz, "minecraft:spruce_fence[east=false,west=false,north=false,south=false,waterlogged=false]");
        world.set(mx + ox, wy + 2, mz + oz, "minecraft:white_wool");    // voile
        return true;
    }

    /**
     * Station-service : auvent 7×5 à bordure rouge sur 4 piliers, deux pompes
     * au centre, posée sur l’emprise libre la plus proche.
     * Renvoie false si aucune place ne convient.
     */
    private boolean fuelStation(double[] pt) {
        int fx = (int) Math.floor(pt[0]), fz = (int) Math.floor(pt[1]);
        // recherche en anneaux croissants d'une emprise 7 × 5 libre et plane
        for (int r = 0; r <= 12; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
            int x0 = fx + dx, z0 = fz + dz;
            if (!inGrid(x0, z0)) continue;
            int g = ground[idx(x0, z0)];
            boolean ok = true;
            for (int x = x0; x < x0 + 7 && ok; x++) for (int z = z0; z < z0 + 5 && ok; z++)
                ok = sidewalkFree(x, z, 6) && occupant[idx(x, z)] < 0 && Math.abs(ground[idx(x, z)] - g) <= 0;
            if (!ok) continue;
            for (int x = x0; x < x0 + 7; x++) for (int z = z0; z < z0 + 5; z++)
                world.set(x, g + 5, z, x == x0 || x == x0 + 6 || z == z0 || z == z0 + 4
                        ? "minecraft:red_concrete" : "minecraft:white_concrete");
            // Pillars stand one cell in from each corner and carry the canopy at g+5.
            for (int[] c : new int[][]{{x0 + 1, z0 + 1}, {x0 + 5, z0 + 1}, {x0 + 1, z0 + 3}, {x0 + 5, z0 + 3}})
                for (int y = g + 1; y <= g + 4; y++) world.set(c[0], y, c[1], "minecraft:white_concrete");
            if (s.modBlocks) {
                world.set(x0 + 3, g + 1, z0 + 1, "realworldmc:pompe_essence[facing=east]");
                world.set(x0 + 3, g + 1, z0 + 3, "realworldmc:pompe_essence[facing=east]");
            }
            return true;
        }
        return false;
    }

    /** Zones portuaires (landuse=industrial bordé d’eau) : rangées de conteneurs empilés et
      * portiques de quai au-dessus de l’eau. */
    private int commercialPorts(java.util.List<realworld.data.Osm.Feature> feats) {
        int n = 0;
        double sc = s.scale;
        String[] colours = {"red", "blue", "green", "orange", "white", "gray", "brown", "cyan"};
        for (realworld.data.Osm.Feature f : feats) {
            if (!f.is("landuse", "industrial") || f.outers.isEmpty() || !f.isClosed()) continue;
            double[][] ring = f.outers.get(0);
            // The threshold scales with the square of scale. abs ignores ring orientation.
            if (Math.abs(realworld.geo.Raster.area(ring)) < 20000.0 * sc * sc) continue;
            // relevé du contour : chaque point qui donne sur l’eau devient un bout de quai
            int water = 0;
            java.util.List<int[]> quay = new java.util.ArrayList<>();
            for (int k = 0; k + 1 < ring.length; k++) {
                double len = Math.hypot(ring[k + 1][0] - ring[k][0], ring[k + 1][1] - ring[k][1]);
                // A zero-length segment takes no samples, so the division by len never runs with
                // len=0.
                for (double t = 0; t < len; t += 2) {
                    double x = ring[k][0] + (ring[k + 1][0] - ring[k][0]) * t / len;
                    double z = ring[k][1] + (ring[k + 1][1] - ring[k][1]) * t / len;
                    for (int[] d : N4W) {
                        // This probes 4 units out on each axis. The first wet direction becomes
                        // the quay's facing (q[2], q[3]), pointing toward the water.
                        int wx = (int) Math.floor(x + d[0] * 4), wz = (int) Math.floor(z + d[1] * 4);
                        if (inGrid(wx, wz) && waterTop[idx(wx, wz)] != Integer.MIN_VALUE) {
                            water++;
                            quay.add(new int[]{(int) Math.floor(x), (int) Math.floor(z), d[0], d[1]});
                            break;
                        }
                    }
                }
            }
            // Samples are 2 units apart, so 40 wet samples mean about 80 units of shoreline.
            if (water < 40) continue; // trop peu de bord sur l’eau : pas un port
            double[] bb = bbox(ring);
            // conteneurs sur terrain plat, libre et hors route, dans l’emprise
            int cw = Math.max(2, (int) Math.round(2.4 * sc));   // largeur (et hauteur) d’un conteneur
            int cl = Math.max(5, (int) Math.round(12.0 * sc));  // longueur d’un conteneur
            // Rows step cl + 1, leaving a one-column gap along x. Along z the stacks touch.
            for (int x0 = (int) bb[0]; x0 + cl < bb[2]; x0 += cl + 1) {
                for (int z0 = (int) bb[1]; z0 + cw < bb[3]; z0 += cw) {
                    // floorMod keeps the slot index in 0..5 even when z0 is negative, so every
                    // sixth slot stays empty.
                    if (Math.floorMod(z0 / cw, 6) == 5) continue; // cheminement libre
                    boolean ok = true;
                    // Every cell must lie inside the ring, be off the road, and sit at the
                    // corner's ground height. inGrid comes first so idx stays valid.
                    for (int x = x0; x < x0 + cl && ok; x++) for (int z = z0; z < z0 + cw && ok; z++)
                        ok = inGrid(x, z) && realworld.geo.Raster.inside(x + 0.5, z + 0.5, ring)
                                && sidewalkFree(x, z, 10) && roadMask[idx(x, z)] == 0
                                && ground[idx(x, z)] == ground[idx(x0, z0)];
                    if (!ok) continue;
                    // The seed depends only on the feature and the slot, so reruns give the same
                    // stacks and colours.
                    long seed = f.id * 131L + x0 * 7919L + z0;
                    if (Boolean.getBoolean("realworld.debugStreetLife") && n == 0)
                        System.out.printf(Locale.ROOT, "[ici] conteneurs %.6f,%.6f%n", p.lat(z0), p.lon(x0));
                    // pile de un à quatre conteneurs, couleur tirée par niveau
                    int h = 1 + (int) (Architecture.rnd(seed, 1) * 4);
                    for (int lv = 0; lv < h; lv++) {
                        // Salt 10 + lv draws each level's colour apart from the height draw (salt
                        // 1).
                        String col = "minecraft:" + colours[(int) (Architecture.rnd(seed, 10 + lv) * colours.length)] + "_concrete";
                        for (int x = x0; x < x0 + cl; x++) for (int z = z0; z < z0 + cw; z++)
                            for (int y = 0; y < cw; y++) world.set(x, ground[idx(x0, z0)] + 1 + lv * cw + y, z, col);
                    }
                    n++;
                }
            }
            // portiques de quai à intervalles réguliers : deux jambes et une poutre au-dessus de l’eau
            int every = (int) Math.round(60 * sc), i = 0;
            for (int[] q : quay) {
                // The first quay sample always gets a gantry, then one every every-th sample.
                if (i++ % every != 0) continue;
                int g = ground[idx(q[0], q[1])];
                // This local H shadows the field H.
                int H = (int) Math.round(35 * sc), reach = (int) Math.round(40 * sc);
                // The along-quay axis is perpendicular to the water direction, so the components
                // swap.
                int ax = Math.abs(q[3]), az = Math.abs(q[2]); // le long du quai
                for (int leg = -1; leg <= 1; leg += 2) { // deux jambes, en retrait du bord
                    // The legs sit 6 cells back from the edge, ±4 along the quay, 8 apart.
                    int lx = q[0] - q[2] * 6 + ax * leg * 4, lz = q[1] - q[3] * 6 + az * leg * 4;
                    if (inGrid(lx, lz)) for (int y = g + 1; y <= g + H; y++) world.set(lx, y, lz, "minecraft:yellow_concrete");
                }
                // The beam runs from 8 cells behind the quay point to reach cells over the water,
                // one block above the leg tops.
                for (int k = -8; k <= reach; k++) { // la poutre, jusqu’au-dessus de l’eau
                    int bx = q[0] + q[2] * k, bz = q[1] + q[3] * k;
                    if (inGrid(bx, bz)) world.set(bx, g + H + 1, bz, "minecraft:yellow_concrete");
                }
            }
        }
        return n;
    }
    /** Points présents dans la donnée, avant tout filtre. */
    public static int heritageSeen;

    /** Aires de livraison devant une partie des commerces en tissu bâti : bande jaune pointillée
      * peinte au sol, le long de la chaussée la plus proche. */
    private int deliveryBays(List<Osm.Feature> feats) {
        int n = 0;
        short yellow = world.id("minecraft:yellow_concrete");
        List<double[]> done = new ArrayList<>();
        for (Osm.Feature f : feats) {
            // rnd with salt 41 keeps a fixed, repeatable fifth of shops. The dbgDel counters move
            // only when the debug property is set.
            if (f.point == null || !f.has("shop") || Architecture.rnd(f.id, 41) >= 0.2) continue;
            if (Boolean.getBoolean("realworld.debugStreetLife")) dbgDel[0]++;
            // builtAround runs first, so sparse shops are never recorded in done and do not block
            // later ones.
            if (builtAround(f.point[0], f.point[1]) < 25 || duplicate(done, f.point, 25.0 * s.scale)) continue;
            if (Boolean.getBoolean("realworld.debugStreetLife")) dbgDel[1]++;
            int fx = (int) Math.floor(f.point[0]), fz = (int) Math.floor(f.point[1]);
            // case peignable la plus proche qui touche la chaussée
            int[] best = null;
            int bd = Integer.MAX_VALUE;
            int dr = (int) Math.ceil(12.0 * s.scale);
            for (int dx = -dr; dx <= dr; dx++) for (int dz = -dr; dz <= dr; dz++) {
                int x = fx + dx, z = fz + dz;
                // Keeps the closest cell by squared distance. On equal distance, the first found
                // wins.
                if (!paintable(x, z) || dx * dx + dz * dz >= bd) continue;
                for (int[] d : N4W) {
                    if (inGrid(x + d[0], z + d[1]) && roadMask[idx(x + d[0], z + d[1])] == 1) {
                        bd = dx * dx + dz * dz;
                        best = new int[]{x, z, d[0], d[1]};
                        break;
                    }
                }
            }
            if (best == null) {
                if (Boolean.getBoolean("realworld.debugStreetLife")) dbgDel[2]++;
                continue;
            }
            int tx = Math.abs(best[3]), tz = Math.abs(best[2]); // parallèle à la rue
            int len = (int) Math.round(12.0 * s.scale);
            // At sc=1, i runs from -6 to 6 and skips -4, -1, 2 and 5, giving two painted cells,
            // then one gap.
            for (int i = -len / 2; i <= len / 2; i++) {
                if (Math.floorMod(i, 3) == 2) continue; // pointillés
                int x = best[0] + tx * i, z = best[1] + tz * i;
                // Each dash is painted at ground level, replacing the surface block. A cell is
                // painted only if it still borders the road on the same side.
                if (paintable(x, z) && inGrid(x + best[2], z + best[3])
                        && roadMask[idx(x + best[2], z + best[3])] == 1)
                    world.set(x, ground[idx(x, z)], z, yellow);
            }
            // The shop counts once a spot is found, even if no dash was painted.
            n++;
        }
        return n;
    }

    /** Rotation (0-15) d’un panneau sur pied tourné vers (dx, dz). */
    private static int signRotation(double dx, double dz) {
        // The 16 steps are 22.5° each. (0,1) gives 0, (-1,0) gives 4 and (1,0) gives -4, which
        // floorMod turns into 12. Rounding can give 16 at the back, and floorMod wraps that to 0.
        return Math.floorMod((int) Math.round(Math.atan2(-dx, dz) / (2 * Math.PI) * 16.0), 16);
    }

    /** Panneau sur pied tourné vers la route la plus proche. */
    private void standingSign(int x, int y, int z, String[] lines, String wood, String color) {
        int[] d = towardRoad(x, z);
        // With no road found, the sign keeps rotation 0.
        int rot = d == null ? 0 : signRotation(d[0], d[1]);
        world.sign(x, y, z, "minecraft:" + wood + "_sign[rotation=" + rot + ",waterlogged=false]", lines, color);
    }

    /** Jusqu’à trois lignes du nom, puis {@code last} en quatrième ligne. */
    private static String[] linesWith(String name, String last) {
        String[] l = signLines(name);
        String[] out = {"", "", "", last == null ? "" : last};
        int n = 0;
        for (String line : l) {
            // Null or empty lines are dropped and the rest moved up. Anything past three lines is
            // lost.
            if (line != null && !line.isEmpty() && n < 3) out[n++] = line;
        }
        return out;
    }

    /** Petit patrimoine et repères ponctuels ({@code bdtopo:detail}, bornes {@code pr:route}) :
      * lavoirs, sources, cascades, grottes, cols et sommets. Rien en détail LOW. */
    private int heritage(java.util.List<realworld.data.Osm.Feature> feats) {
        if (s.detail == Settings.Detail.LOW) return 0;
        // Counted before any filter, out-of-grid and duplicate points included. Both counters are
        // static, so they add up across runs in one process.
        for (realworld.data.Osm.Feature f : feats) if (f.point != null
                && (f.has("bdtopo:detail") || f.has("pr:route"))) heritageSeen++;
        int n = 0;
        java.util.List<double[]> done = new java.util.ArrayList<>();
        for (realworld.data.Osm.Feature f : feats) {
            if (f.point == null) continue;
            String kind = f.tag("bdtopo:detail");
            boolean pr = f.has("pr:route"); // borne de point de repère
            if (kind == null && !pr) continue;
            int px = (int) Math.floor(f.point[0]), pz = (int) Math.floor(f.point[1]);
            // Bounds are checked first, so out-of-grid points never reach done.
            if (!inGrid(px, pz) || duplicate(done, f.point, 8 * s.scale)) continue;
            String name = f.tag("name");
            // Without elevation data alt is 0, and the altitude line is then left off.
            int alt = elev == null ? 0 : (int) Math.round(elev.at(p.lat(f.point[1]), p.lon(f.point[0])));
            if (pr) { // borne bicolore + plaque tournée vers la route
                int[] c = nearFree(f.point[0], f.point[1], (int) Math.round(8 * s.scale), 2);
                if (c == null) continue;
                int g = ground[idx(c[0], c[1])];
                boolean nat = f.tag("pr:route").startsWith("N"); // N = nationale (rouge), sinon jaune
                world.set(c[0], g + 1, c[1], "minecraft:white_concrete");
                world.set(c[0], g + 2, c[1], nat ? "minecraft:red_concrete" : "minecraft:yellow_concrete");
                int[] d = towardRoad(c[0], c[1]);
                if (d != null && inGrid(c[0] + d[0], c[1] + d[1]) && world.isAir(c[0] + d[0], g + 1, c[1] + d[1]))
                    world.sign(c[0] + d[0], g + 1, c[1] + d[1], "minecraft:birch_wall_sign[facing="
                            + BuildingGenerator.facing(d[0], d[1]) + ",waterlogged=false]",
                            new String[]{"", f.tag("pr:route").replaceAll("^([ND])", "$1 "),
                                    f.tag("pr:numero"), ""}, "black");
                n++;
                continue;
            }
            // kind cannot be null here: a null kind passes the filter above only when pr is true,
            // and the pr branch always ends in continue. A switch on a null String would throw.
            switch (kind) {
                case "lavoir": // bassin couvert à margelles
                    if (lavoir(f.point[0], f.point[1], name)) n++;
                    break;
                case "source": { // bassin d’eau dans une margelle de pierres moussues
                    int[] c = nearFree(f.point[0], f.point[1], 4, 2);
                    if (c != null && roadMask[idx(c[0], c[1])] == 0) {
                        int g = ground[idx(c[0], c[1])];
                        // The water replaces the surface block. The mossy ring sits at each
                        // neighbour's own ground level.
                        world.set(c[0], g, c[1], "minecraft:water");
                        for (int[] d : N4W) if (inGrid(c[0] + d[0], c[1] + d[1]) && roadMask[idx(c[0] + d[0], c[1] + d[1])] == 0)
                            world.set(c[0] + d[0], ground[idx(c[0] + d[0], c[1] + d[1])], c[1] + d[1], "minecraft:mossy_cobblestone");
                        if (name != null && inGrid(c[0] + 2, c[1]) && world.isAir(c[0] + 2, ground[idx(c[0] + 2, c[1])] + 1, c[1]))
                            standingSign(c[0] + 2, ground[idx(c[0] + 2, c[1])] + 1, c[1], linesWith(name, null), "dark_oak", "white");
                        n++;
                    }
                    break;
                }
                case "cascade", "grotte": { // plaque seule
                    if (name == null) break;
                    int[] c = nearFree(f.point[0], f.point[1], (int) Math.round(10 * s.scale), 2);
                    if (c == null) break;
                    standingSign(c[0], ground[idx(c[0], c[1])] + 1, c[1], linesWith(name, null), "dark_oak", "white");
                    n++;
                    break;
                }
                case "col": { // poteau + plaque avec l’altitude
                    int[] c = nearFree(f.point[0], f.point[1], (int) Math.round(10 * s.scale), 2);
                    if (c == null) break;
                    int g = ground[idx(c[0], c[1])];
                    world.set(c[0], g + 1, c[1], "minecraft:dark_oak_fence");
                    standingSign(c[0], g + 2, c[1], linesWith(name, alt > 0 ? "ALT. " + alt + " m" : null), "dark_oak", "white");
                    n++;
                    break;
                }
                case "sommet": {
                    // The search starts at the point itself, even on a road. Only strictly higher
                    // cells replace it, so ties keep the earlier cell.
                    int bx = px, bz = pz; int bg = ground[idx(px, pz)];
                    // point le plus haut hors route dans un rayon de 3 autour du point
                    for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
                        if (inGrid(px + dx, pz + dz) && ground[idx(px + dx, pz + dz)] > bg
                                && roadMask[idx(px + dx, pz + dz)] == 0) {
                            bg = ground[idx(px + dx, pz + dz)]; bx = px + dx; bz = pz + dz;
                        }
                    if (!world.isAir(bx, bg + 1, bz)) break;
                    int h = Math.max(4, (int) Math.round(2.5 * s.scale));
                    for (int y = bg + 1; y <= bg + h; y++) world.set(bx, y, bz, "minecraft:dark_oak_fence");
                    // bras horizontaux : croix sommitale
                    int arm = Math.max(1, (int) Math.round(0.6 * s.scale));
                    for (int a = 1; a <= arm; a++) {
                        // The arms lie on the x axis only, one block below the top of the post.
                        if (inGrid(bx + a, bz)) world.set(bx + a, bg + h - 1, bz, "minecraft:dark_oak_fence");
                        if (inGrid(bx - a, bz)) world.set(bx - a, bg + h - 1, bz, "minecraft:dark_oak_fence");
                    }
                    if (inGrid(bx, bz + 2) && world.isAir(bx, ground[idx(bx, bz + 2)] + 1, bz + 2))
                        standingSign(bx, ground[idx(bx, bz + 2)] + 1, bz + 2, linesWith(name, alt > 0 ? alt + " m" : null), "dark_oak", "white");
                    n++;
                    break;
                }
                default: break;
            }
        }
        return n;
    }

    /** Lavoir : bassin d’eau à margelle, quatre poteaux et toit de dalles, seulement sur terrain
      * plat, libre et hors route. Renvoie false si la place manque. */
    private boolean lavoir(double px, double pz, String name) {
        // At sc=1 the basin is 5 by 3. The checked footprint adds a one-cell margin all round.
        int L = Math.max(4, (int) Math.round(5 * s.scale));
        int Wd = Math.max(3, (int) Math.round(3 * s.scale));
        int x0 = (int) Math.floor(px) - L / 2, z0 = (int) Math.floor(pz) - Wd / 2;
        // The two opposite corners bound the whole footprint for the cell loop below.
        if (!inGrid(x0 - 1, z0 - 1) || !inGrid(x0 + L, z0 + Wd)) return false;
        int g = ground[idx(x0 + L / 2, z0 + Wd / 2)];
        for (int x = x0 - 1; x <= x0 + L; x++) for (int z = z0 - 1; z <= z0 + Wd; z++) {
            int i = idx(x, z);
            // Every footprint cell must be off road, within 1 of the centre ground g, and have air
            // above.
            if (roadMask[i] != 0 || Math.abs(ground[i] - g) > 1 || !world.isAir(x, ground[i] + 1, z)) return false;
        }
        int H = Math.max(3, (int) Math.round(2.6 * s.scale));
        for (int x = x0; x < x0 + L; x++) for (int z = z0; z < z0 + Wd; z++) {
            boolean rim = x == x0 || z == z0 || x == x0 + L - 1 || z == z0 + Wd - 1;
            // The basin is laid at the centre height g. The rim gets stone bricks with a slab on
            // top, and the inside gets water.
            world.set(x, g, z, rim ? "minecraft:stone_bricks" : "minecraft:water");
            if (rim) world.set(x, g + 1, z, "minecraft:stone_brick_slab[type=bottom,waterlogged=false]");
            for (int y = g + 2; y <= g + H; y++) world.set(x, y, z, "minecraft:air");
        }
        // The posts stand at the outer margin corners, from g + 1 up to g + H - 1, under the roof
        // at g + H.
        for (int[] c : new int[][]{{x0 - 1, z0 - 1}, {x0 + L, z0 - 1}, {x0 - 1, z0 + Wd}, {x0 + L, z0 + Wd}})
            for (int y = g + 1; y < g + H; y++) world.set(c[0], y, c[1], "minecraft:stone_brick_wall"); // 4 poteaux
        for (int x = x0 - 1; x <= x0 + L; x++) for (int z = z0 - 1; z <= z0 + Wd; z++)
            world.set(x, g + H, z, "minecraft:brick_slab[type=bottom,waterlogged=false]"); // toit de tuiles
        if (name != null && inGrid(x0 - 2, z0) && world.isAir(x0 - 2, ground[idx(x0 - 2, z0)] + 1, z0))
            standingSign(x0 - 2, ground[idx(x0 - 2, z0)] + 1, z0, linesWith(name, null), "dark_oak", "white");
        return true;
    }

    /** Horodateurs le long des rues résidentielles, tertiaires, secondaires et non classées
      * (hors tunnels et ponts) : un tous les 40 m en tissu bâti, en alternant les côtés. */
    private int parkingMeters(List<Osm.Feature> feats) {
        int n = 0;
        double sc = s.scale;
        for (Osm.Feature f : feats) {
            if (!"way".equals(f.kind) || f.outers.isEmpty()) continue;
            String hw = f.tag("highway");
            if (hw == null || !Set.of("residential", "tertiary", "secondary", "unclassified").contains(hw)
                    || f.has("tunnel") || f.has("bridge")) continue;
            double[][] l = f.outers.get(0);
            // Half the road width plus 0.6 puts the meter just outside the carriageway.
            double half = roadWidthM(hw) * sc / 2 + 0.6;
            double acc = 0;
            for (int k = 0; k + 1 < l.length; k++) {
                double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                // le pas de 40 m continue d’un segment à l’autre
                for (double t = (40 * sc - acc % (40 * sc)) % (40 * sc); t < len; t += 40 * sc) {
                    double px = l[k][0] + (l[k + 1][0] - l[k][0]) * t / len;
                    double pz = l[k][1] + (l[k + 1][1] - l[k][1]) * t / len;
                    if (builtAround(px, pz) < 25) continue;
                    // The side alternates on k + n. n counts meters placed so far in every
                    // feature, so a rejected position does not flip the side.
                    int[] c = roadside(l[k], l[k + 1], t, half, (k + n) % 2 == 0 ? 1 : -1);
                    if (c == null || !sidewalkFree(c[0], c[1], 3)) continue;
                    world.set(c[0], ground[idx(c[0], c[1])] + 1, c[1],
                            "realworldmc:horodateur[facing=" + BuildingGenerator.facing(-c[2], -c[3]) + "]");
                    if (Boolean.getBoolean("realworld.debugStreetLife") && n < 2)
                        System.out.printf(Locale.ROOT, "[mobilier ici] horodateur %.6f,%.6f%n", p.lat(c[1]), p.lon(c[0]));
                    n++;
                }
                acc += len;
            }
        }
        return n;
    }

    /** Vrai si un point déjà retenu est à moins de {@code r} ; sinon retient {@code pt}. */
    private static boolean duplicate(List<double[]> seen, double[] pt, double r) {
        for (double[] q : seen) {
            if (Math.hypot(q[0] - pt[0], q[1] - pt[1]) < r) return true;
        }
        // This side effect records the same array, not a copy. The check is a linear scan over all
        // kept points.
        seen.add(pt);
        return false;
    }

    /** Terrasse d’un établissement ponctuel : {variante, probabilité}, probabilité forcée à 1
      * si {@code outdoor_seating=yes} ; null si pas de terrasse. */
    private static double[] terraceOf(Osm.Feature f) {
        if (f.point == null || f.is("outdoor_seating", "no")) return null;
        // A shop tag takes precedence over amenity.
        String t = f.has("shop") ? f.tag("shop") : f.tag("amenity");
        if (t == null) return null;
        double[] r;
        switch (t) {
            case "cafe": r = new double[]{0.0, 0.85}; break;
            case "bar", "pub", "beer", "biergarten": r = new double[]{2.0, 0.75}; break;
            case "restaurant": r = new double[]{1.0, 0.55}; break;
            case "ice_cream": r = new double[]{0.0, 0.6}; break;
            case "fast_food": r = new double[]{1.0, 0.2}; break;
            default: r = null; break;
        }
        // r is a fresh array on each call, so forcing the probability changes no shared state.
        if (r != null && f.is("outdoor_seating", "yes")) r[1] = 1.0;
        return r;
    }

    /** Café and restaurant terraces: tables and chairs along the facade facing the road,
     *  or a small cluster of tables when no facade spot is found. Returns how many were placed. */
    private int terraces(List<Osm.Feature> feats) {
        int n = 0;
        // [candidates, in built area, facade spot found, chain built, rows placed, too narrow, table clusters]
        int[] dbg = new int[10];
        long now = System.currentTimeMillis();
        List<double[]> seen = new ArrayList<>();
        for (Osm.Feature f : feats) {
            double[] tk = terraceOf(f);
            // tk[1] is a threshold on this feature's draw, and tk[0] is used as the locale.
            if (tk == null || Architecture.rnd(f.id, 71) >= tk[1]) continue;

            // dedupe features at the same place
            if (duplicate(seen, f.point, 2.0)) continue;
            dbg[0]++;
            int x0 = (int) Math.floor(f.point[0]), z0 = (int) Math.floor(f.point[1]);
            if (!inGrid(x0, z0) || builtAround(x0, z0) < 4) continue;
            dbg[1]++;
            // floorMod keeps frame in 0..3 even when the mixed value is negative.
            int locale = (int) tk[0], frame = (int) Math.floorMod(Architecture.mix(f.id + 3L), 4L);
            boolean out = NightLights.terraceOut(locale == 1 ? 2 : 3, frame, false,
                    p.lat(z0), p.lon(x0), now);
            boolean umbrella = Architecture.rnd(f.id, 72) < (locale == 1 ? 0.6 : 0.35);
            int hue = (int) Math.floorMod(Architecture.mix(f.id + 9L), 4L);
            // Every table, chair and parasol of one terrace carries this same state.
            String state = "kind=" + locale + ",var=" + frame + ",out=" + out;

            // nearest free sidewalk cell facing the road with a building wall behind it
            int[] at = null;
            int atD = Integer.MAX_VALUE;
            // The search square grows with scale; scale 1.5 gives reach 12.
            int reach = (int) Math.ceil(8 * s.scale);
            for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
                int x = x0 + dx, z = z0 + dz;
                // Only cells strictly closer than the best so far are tested, so a tie keeps the
                // first cell in scan order.
                if (dx * dx + dz * dz >= atD || !sidewalkFree(x, z, 1)
                        || roadMask[idx(x, z)] != 1 && towardRoad(x, z) == null) continue;
                int[] step = towardRoad(x, z);
                if (step == null) continue;
                // The cell one step away from the road must hold a building (occupant not
                // negative).
                int wx = x - step[0], wz = z - step[1];
                if (!inGrid(wx, wz) || occupant[idx(wx, wz)] < 0) continue; // not a facade
                atD = dx * dx + dz * dz;
                // Holds the cell and the direction from the road toward the wall.
                at = new int[]{x, z, -step[0], -step[1]};
            }
            if (at == null) {
                if (bistroTables(x0, z0, state, umbrella ? hue : -1)) { n++; dbg[6]++; }
                continue;
            }
            dbg[2]++;
            int ox = -at[2], oz = -at[3]; // direction toward the road
            int depth = 0;
            while (depth < 7 && sidewalkFree(at[0] + ox * depth, at[1] + oz * depth, 1)) depth++;
            // A one-cell sidewalk with locale 1 gets neither a terrace nor the fallback tables.
            if (depth == 1 && tk[0] == 1) { dbg[5]++; continue; }
            // Five or more free cells allow a second row, one cell nearer the road.
            boolean twoRows = depth >= 5;
            dbg[3]++;
            // (-oz, ox) is the road direction turned a quarter, so the chain runs along the wall.
            List<int[]> row = facadeChain(at[0], at[1], -oz, ox);
            // keep the window of cells whose middle lies closest to the feature
            int maxRow = depth == 1 ? 3 : 9;
            if (row.size() > maxRow) {
                int bi = 0; double bd = Double.MAX_VALUE;
                // The middle of a window starting at i is i + maxRow/2, for example i + 4 with 9
                // cells. Ties keep the earliest window.
                for (int i = 0; i + maxRow <= row.size(); i++) {
                    double dd = Math.hypot(row.get(i + maxRow / 2)[0] - x0, row.get(i + maxRow / 2)[1] - z0);
                    if (dd < bd) { bd = dd; bi = i; }
                }
                row = new ArrayList<>(row.subList(bi, bi + maxRow));
            }
            // groups of three cells: chair, table, chair, centered on the chain
            int usable = row.size() / 3 * 3;
            if (usable < 3) {
                if (bistroTables(x0, z0, state, umbrella ? hue : -1)) { n++; dbg[6]++; }
                continue;
            }
            dbg[4]++;
            int start = (row.size() - usable) / 2;
            for (int i = 0; i < usable; i++) {
                int[] c = row.get(start + i);
                int slot = i % 3;
                // Slot 1 is the table (nb null). Slots 0 and 2 are chairs whose neighbour is that
                // table.
                int[] nb = slot == 0 ? row.get(start + i + 1) : slot == 2 ? row.get(start + i - 1) : null;
                for (int r = 0; r < (twoRows ? 2 : 1); r++) {
                    int xx = c[0] + ox * r, zz = c[1] + oz * r;
                    if (r > 0 && !sidewalkFree(xx, zz, 1)) continue;
                    int g = ground[idx(xx, zz)];
                    clearPlants(xx, g + 1, g + 3, zz);
                    if (nb == null) {
                        world.set(xx, g + 1, zz, "realworldmc:terrasse_table[" + state + "]");
                        // parasol only where there is room above the table
                        if (umbrella && world.isAir(xx, g + 2, zz) && world.isAir(xx, g + 3, zz)
                                && world.isAir(xx, g + 4, zz)) {
                            world.set(xx, g + 2, zz, "realworldmc:parasol[color=" + hue + ","
                                    + state + "]");
                        }
                    } else {
                        // chair faces its table
                        int ddx = nb[0] - c[0], ddz = nb[1] - c[1];
                        // Chain neighbours can be diagonal, so the larger offset decides the
                        // facing. A tie goes to the x axis.
                        String face = Math.abs(ddx) >= Math.abs(ddz)
                                ? BuildingGenerator.facing(Integer.signum(ddx), 0)
                                : BuildingGenerator.facing(0, Integer.signum(ddz));
                        world.set(xx, g + 1, zz, "realworldmc:terrasse_chaise[facing=" + face
                                + "," + state + "]");
                    }
                }
            }
            n++;
            if (Boolean.getBoolean("realworld.debugStreetLife")) System.out.printf(Locale.ROOT,
                    "[terrasse ici] %s %.6f,%.6f vers %d,%d (%d tables)%n", f.tag("name"),
                    p.lat(at[1]), p.lon(at[0]), ox, oz, usable / 3);
        }
        if (Boolean.getBoolean("realworld.debugStreetLife"))
            System.out.println("[terrasses] " + Arrays.toString(dbg) + " -> " + n);
        return n;
    }

    /** Up to two tables, each with four chairs around it, on the free spots closest to
     *  (cx, cz); a parasol is added when hue is not negative. */
    private boolean bistroTables(int cx, int cz, String state, int hue) {
        List<int[]> good = new ArrayList<>();
        for (int dx = -7; dx <= 7; dx++) for (int dz = -7; dz <= 7; dz++) {
            int x = cx + dx, z = cz + dz;
            // 49 is 7 squared, so candidates lie in a disc of radius 7. The third entry is the
            // squared distance used for sorting.
            if (dx * dx + dz * dz > 49 || !inGrid(x, z) || !clusterFree(x, z)) continue;
            good.add(new int[]{x, z, dx * dx + dz * dz});
        }
        good.sort(Comparator.comparingInt(c -> c[2]));
        int seats = 0; List<int[]> at = new ArrayList<>();
        for (int[] c : good) {
            if (seats == 2) break;
            boolean far = true;
            // Tables must be at least 3 apart on some axis, so their chairs, one cell out, never
            // share a cell.
            for (int[] a : at)
                if (Math.abs(a[0] - c[0]) < 3 && Math.abs(a[1] - c[1]) < 3) far = false;
            // the second table stays within 4.5 blocks of the first
            if (!far || seats == 1 && Math.hypot(c[0] - at.get(0)[0], c[1] - at.get(0)[1]) > 4.5
                    || !clusterFree(c[0], c[1])) continue;
            int g = ground[idx(c[0], c[1])];
            world.set(c[0], g + 1, c[1], "realworldmc:terrasse_table[" + state + "]");
            if (hue >= 0 && world.isAir(c[0], g + 2, c[1]) && world.isAir(c[0], g + 3, c[1])
                    && world.isAir(c[0], g + 4, c[1])) {
                world.set(c[0], g + 2, c[1], "realworldmc:parasol[color=" + hue
                        + "," + state + "]");
            }
            // one chair on each side, facing the table
            for (int[] d : N4W) {
                int xx = c[0] + d[0], zz = c[1] + d[1];
                clearPlants(xx, ground[idx(xx, zz)] + 1, ground[idx(xx, zz)] + 3, zz);
                world.set(xx, ground[idx(xx, zz)] + 1, zz, "realworldmc:terrasse_chaise[facing="
                        + BuildingGenerator.facing(-d[0], -d[1]) + "," + state + "]");
            }
            at.add(c);
            seats++;
        }
        // True when at least one table was placed.
        return seats > 0;
    }

    /** Whether a table with four chairs fits at (x, z): free sidewalk near a road, level
     *  neighbours, and the ring around the chairs free of buildings and obstacles. */
    private boolean clusterFree(int x, int z) {
        if (!sidewalkFree(x, z, 2) || towardRoad(x, z) == null) return false;
        int g0 = ground[idx(x, z)];
        for (int[] dir : N4W) {
            int nx = x + dir[0], nz = z + dir[1];
            // The four chair cells must be free and on the same ground as the table.
            if (!sidewalkFree(nx, nz, 1) || ground[idx(nx, nz)] != g0) return false;
        }
        // cells at distance 2: diagonals and two steps along an axis
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // Keeps the eight cells at Manhattan distance 2: (±2, 0), (0, ±2) and the four
            // diagonals.
            if (Math.abs(dx) + Math.abs(dz) != 2 && !(Math.abs(dx) == 1 && Math.abs(dz) == 1)) continue;
            int xx = x + dx, zz = z + dz;
            // Each ring cell must be on the grid and outside buildings, with air or a small plant
            // one block above its own ground.
            if (!inGrid(xx, zz) || occupant[idx(xx, zz)] >= 0 || !world.isAir(xx, ground[idx(xx, zz)] + 1, zz)
                    && !isSmallPlant(world.getState(xx, ground[idx(xx, zz)] + 1, zz))) return false;
        }
        return true;
    }

    /**
     * A free sidewalk cell by the road with a building on at least one side. A door in such a
     * wall, one to three blocks above this cell's ground, rules the cell out.
     */
    private boolean facadeCell(int x, int z) {
        if (!sidewalkFree(x, z, 1) || roadMask[idx(x, z)] != 1 && towardRoad(x, z) == null) return false;
        boolean wall = false;
        int g = ground[idx(x, z)];
        for (int[] d : N4W) {
            int xx = x + d[0], zz = z + d[1];
            if (!inGrid(xx, zz) || occupant[idx(xx, zz)] < 0) continue;
            wall = true;
            for (int y = g + 1; y <= g + 3; y++) if (world.getState(xx, y, zz).contains("_door")) return false;
        }
        return wall;
    }

    /** Facade cells connected to (x0, z0) through their eight neighbours, at most 7 away
     *  along (tx, tz) and at most 24 of them, ordered along (tx, tz) with one cell per position. */
    private List<int[]> facadeChain(int x0, int z0, int tx, int tz) {
        List<int[]> out = new ArrayList<>();
        // Returns an empty list when the start cell is not a facade cell.
        if (!facadeCell(x0, z0)) return out;
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        todo.add(new int[]{x0, z0});
        // Cells are marked seen before queuing, also when they fail facadeCell, so each is tested
        // at most once.
        seen.add(cell32(x0, z0));
        // The 24-cell cap stops the search early and keeps the cells reached first, fewest steps
        // from the start.
        while (!todo.isEmpty() && out.size() < 24) {
            int[] c = todo.poll();
            out.add(c);
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                int x = c[0] + dx, z = c[1] + dz;
                // Cells more than 7 from the start along (tx, tz) are never queued, which keeps
                // the chain within a band around the start cell.
                if ((dx != 0 || dz != 0) && Math.abs((x - x0) * tx + (z - z0) * tz) <= 7
                        && inGrid(x, z) && seen.add(cell32(x, z)) && facadeCell(x, z)) todo.add(new int[]{x, z});
            }
        }
        // Sorting by projection orders the cells along the facade. The list begins at the most
        // negative position, not at the start cell.
        out.sort(Comparator.comparingInt(c -> (c[0] - x0) * tx + (c[1] - z0) * tz));
        // skip cells at the same position as the previous one or too far from it
        List<int[]> line = new ArrayList<>();
        for (int[] c : out) {
            // Each cell is compared with the last kept one and skipped when it shares that
            // projection or lies more than 2 away in Manhattan distance.
            if (!line.isEmpty() && (Math.abs(c[0] - line.get(line.size() - 1)[0])
                    + Math.abs(c[1] - line.get(line.size() - 1)[1]) > 2
                    || (c[0] - x0) * tx + (c[1] - z0) * tz == (line.get(line.size() - 1)[0] - x0) * tx
                    + (line.get(line.size() - 1)[1] - z0) * tz)) continue;
            line.add(c);
        }
        return line;
    }

    /** Road signs (crossings, no entry, town entry and exit, speed limit) and street
     *  furniture (bollards, bins, planters, hydrants, bicycle racks). */
    private void streetSignsAndDecor(List<Osm.Feature> feats) {
        double sc = s.scale;
        int signs = 0, props = 0;
        // zebra crossings: crossing sign on wide roads, bollards at both ends on each side
        for (double[] z : zebras) {
            double zx = z[0], zz = z[1], axx = z[2], axz = z[3], wid = z[4];
            if (!urbanAt(zx, zz)) continue;
            for (int side = -1; side <= 1; side += 2) {
                double pnx = -axz * side, pnz = axx * side; // perpendicular to the carriageway
                // u is the zebra axis times side, so the signs on the two sides face opposite
                // ways.
                double ux = pnz, uz = -pnx;                  // along the carriageway
                if (wid >= 6.5 * sc) {
                    double px = zx + pnx * (wid / 2 + 1.3 * sc) - ux * 2;
                    double pz = zz + pnz * (wid / 2 + 1.3 * sc) - uz * 2;
                    int sx = (int) Math.floor(px), sz = (int) Math.floor(pz);
                    if (sidewalkFree(sx, sz, 3)) {
                        signPost(sx, sz, "panneau_passage_pieton", -ux, -uz, null);
                        signs++;
                    }
                }
                for (int e = -1; e <= 1; e += 2) {
                    // With scale 1 the bollards sit 2.9 from the crossing centre along its axis;
                    // with scale 2 they sit at 4.9.
                    double off = Math.max(2, 2 * sc) + 0.9;
                    int bx = (int) Math.floor(zx + pnx * (wid / 2 + 0.6) + axx * off * e);
                    int bz = (int) Math.floor(zz + pnz * (wid / 2 + 0.6) + axz * off * e);
                    if (sidewalkFree(bx, bz, 1)) {
                        world.set(bx, ground[idx(bx, bz)] + 1, bz, "realworldmc:potelet");
                        props++;
                    }
                }
            }
        }
        for (Osm.Feature f : feats) {
            if (!"way".equals(f.kind) || f.outers.isEmpty() || f.has("tunnel") || f.has("bridge")) continue;
            String hw = f.tag("highway");
            if (hw == null || "yes".equals(f.tag("area"))) continue;
            double rw = roadWidthM(hw) * sc;
            double[][] line = f.outers.get(0);
            if (line.length < 2) continue;
            // one-way streets: no-entry sign at the end the traffic leaves by
            String oneway = f.tag("oneway") != null ? f.tag("oneway") : f.tag("traffic:oneway");
            if (("yes".equals(oneway) || "-1".equals(oneway)) && Signals.rank(hw) >= 0
                    && urbanAt(line[0][0], line[0][1])) {
                // With oneway=yes the sign goes at the last node, and with -1 at the first. b is
                // the neighbouring node, so t points back into the way.
                boolean g = "yes".equals(oneway);
                double[] a = g ? line[line.length - 1] : line[0];
                double[] b = g ? line[line.length - 2] : line[1];
                double tx = b[0] - a[0], tz = b[1] - a[1], len = Math.hypot(tx, tz);
                // The end segment must exceed 6*scale, so the sign 3*scale in from the end stays
                // on it.
                if (len > 6 * sc) {
                    tx /= len; tz /= len;
                    double nx = -tz, nz = tx; // lateral
                    double px = a[0] + tx * (3 * sc) + nx * (rw / 2 + 1.3 * sc);
                    double pz = a[1] + tz * (3 * sc) + nz * (rw / 2 + 1.3 * sc);
                    int sx = (int) Math.floor(px), sz = (int) Math.floor(pz);
                    if (sidewalkFree(sx, sz, 3)) {
                        signPost(sx, sz, "panneau_sens_interdit", -tx, -tz, null);
                        signs++;
                    }
                }
            }
            // town entry and exit signs: sample the way and mark each point as built-up or not
            if (Signals.rank(hw) >= 1 || hw.equals("unclassified")) {
                double step = 8 * sc, run = 0; List<double[]> pts = new ArrayList<>();
                for (int k = 0; k + 1 < line.length; k++) {
                    double segLen = Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
                    if (segLen < 1e-6) continue;
                    double ux = (line[k + 1][0] - line[k][0]) / segLen, uz = (line[k + 1][1] - line[k][1]) / segLen;
                    // Starting at the distance left to the next multiple of step keeps the spacing
                    // even across vertices. With step 8 and run 13, the first sample in this
                    // segment sits at 3.
                    for (double tt = (step - (run % step)) % step; tt < segLen; tt += step) {
                        double sx0 = line[k][0] + ux * tt, sz0 = line[k][1] + uz * tt;
                        pts.add(new double[]{sx0, sz0, ux, uz, builtAround(sx0, sz0) >= 10 ? 1 : 0});
                    }
                    run += segLen;
                }
                if (Boolean.getBoolean("realworld.debugSignals")) {
                    int nTown = 0; for (double[] tp : pts) nTown += (int) tp[4];
                    System.out.println("[agglom\u00e9ration] route " + hw + " : " + (pts.size() * 8) + " m, dont "
                            + (nTown * 8) + " m en ville");
                }
                // two smoothing passes: short inner runs take the state of their neighbours
                for (int pass = 0; pass < 2; pass++) {
                    // Only inner runs can flip; the first and last runs keep their state. A town
                    // run shorter than 150 becomes rural, and a rural run shorter than 500 becomes
                    // town. The second pass re-checks runs after the first pass has merged
                    // neighbours.
                    for (int a = 0; a < pts.size(); ) {
                        int b = a; while (b + 1 < pts.size() && pts.get(b + 1)[4] == pts.get(a)[4]) b++;
                        // Lengths count 8 per sample whatever the scale.
                        double len = (b - a + 1) * 8; boolean tw = pts.get(a)[4] == 1;
                        if (a > 0 && b < pts.size() - 1 && len < (tw ? 150 : 500))
                            for (int g = a; g <= b; g++) pts.get(g)[4] = tw ? 0 : 1;
                        a = b + 1;
                    }
                }
                for (int k = 1; k < pts.size(); k++) {
                    if (pts.get(k)[4] == pts.get(k - 1)[4]) continue;
                    int before = 0, after = 0;
                    for (int g = k - 1; g >= 0 && pts.get(g)[4] == pts.get(k - 1)[4]; g--) before++;
                    for (int g = k; g < pts.size() && pts.get(g)[4] == pts.get(k)[4]; g++) after++;
                    boolean beforeRural = pts.get(k - 1)[4] == 0;
                    if (Boolean.getBoolean("realworld.debugSignals"))
                        System.out.println("[agglom\u00e9ration] transition " + hw + " : avant "
                            + before * 8 + " m, apr\u00e8s " + after * 8 + " m, "
                            + (beforeRural ? "campagne\u2192ville" : "ville\u2192campagne"));
                    // at least 400 m of countryside and 60 m of town around the change
                    boolean longEnough = (beforeRural ? before : after) * 8 >= 400
                            && (beforeRural ? after : before) * 8 >= 60;
                    if (!longEnough) continue;
                    double[] pk = pts.get(k);
                    int bgx = (int) pk[0], bgz = (int) pk[1];
                    if (!inGrid(bgx, bgz)) continue;
                    boolean enter = pk[4] == 1;
                    String town = townAt(feats, pk[0], pk[1]);
                    if (Boolean.getBoolean("realworld.debugSignals"))
                        System.out.println("[agglom\u00e9ration] " + hw + " " + f.tag("name") + " en " + (int) pk[0]
                            + " " + (int) pk[1] + " : " + (enter ? "entr\u00e9e" : "sortie")
                            + " (" + town + "), " + pts.size() + " points");
                    // one sign for each direction of travel
                    for (int dir = -1; dir <= 1; dir += 2) {
                        double txx = pk[2] * dir, tzz = pk[3] * dir;
                        // Samples point along the way's node order. With dir 1, traffic moves from
                        // point k-1 into point k, so it enters town exactly when point k is
                        // built-up; dir -1 reverses this.
                        boolean towardTown = enter == (dir == 1);
                        double nx2 = -tzz, nz2 = txx; // lateral
                        int sx = (int) Math.floor(pk[0] + nx2 * (rw / 2 + 1.5 * sc));
                        int sz = (int) Math.floor(pk[1] + nz2 * (rw / 2 + 1.5 * sc));
                        if (sidewalkFree(sx, sz, 3)) {
                            signPost(sx, sz, towardTown ? "panneau_entree" : "panneau_sortie", -txx, -tzz, town);
                            signs++;
                            // speed limit further on when leaving town on a major road
                            if (!towardTown && Signals.rank(hw) >= 2) {
                                // Placed 30*scale further on in the same direction of travel, on
                                // the same side.
                                int sx2 = (int) Math.floor(pk[0] + txx * (30 * sc) + nx2 * (rw / 2 + 1.5 * sc));
                                int sz2 = (int) Math.floor(pk[1] + tzz * (30 * sc) + nz2 * (rw / 2 + 1.5 * sc));
                                if (sidewalkFree(sx2, sz2, 3)) {
                                    signPost(sx2, sz2, "panneau_80", -txx, -tzz, null);
                                    signs++;
                                }
                            }
                        }
                    }
                }
            }

            // sidewalk furniture at a regular spacing, alternating sides
            if (!sidewalkRoad(hw) && !hw.equals("pedestrian")) continue;
            // Pedestrian ways put furniture inside the way, at least 1.5 from the centre line;
            // other roads place it 0.6 beyond the carriageway edge.
            double off = "pedestrian".equals(hw) ? Math.max(1.5, rw / 2 - 1) : rw / 2 + 0.6;
            double along = 0;
            int parity = 0;
            for (int k = 0; k + 1 < line.length; k++) {
                double segLen = Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
                // The double modulo keeps the first offset in [0, 45*scale) even once along passes
                // 17*scale. With scale 1 and along 30 this segment starts at t = 32 and then steps
                // by 22.5.
                for (double t = ((17 * sc - along) % (45 * sc) + 45 * sc) % (45 * sc); t < segLen;
                     t += 22.5 * sc) {
                    // Parity counts every sample, including rural and blocked ones, so the side
                    // and the furniture pattern stay fixed along the way.
                    parity++;
                    double mx2 = line[k][0] + (line[k + 1][0] - line[k][0]) * t / segLen;
                    double mz2 = line[k][1] + (line[k + 1][1] - line[k][1]) * t / segLen;
                    if (!urbanAt(mx2, mz2)) continue;
                    int side = parity % 2 == 0 ? 1 : -1;
                    int[] c = roadside(line[k], line[k + 1], t, off, side);
                    if (c == null || !sidewalkFree(c[0], c[1], 2)) continue;
                    // On roads, parity 1 to 10 gives: nothing, hydrant, nothing, bin, nothing,
                    // bin, hydrant, bin, nothing, bin. Pedestrian ways get a bin every third
                    // sample and a planter otherwise.
                    String state = "pedestrian".equals(hw) ? (parity % 3 == 0 ? "poubelle" : "jardiniere")
                            : (parity % 5 == 2 ? "borne_incendie" : (parity % 2 == 0 ? "poubelle" : null));
                    if (state == null) continue;
                    // mapped bins replace the generated ones
                    if (realBins && state.equals("poubelle")) continue;
                    int g = ground[idx(c[0], c[1])];
                    world.set(c[0], g + 1, c[1], "realworldmc:" + state);
                    props++;
                }
                // along carries the distance covered into the next segment's start offset.
                along += segLen;
            }
        }

        // bicycle rack on the nearest roadside cell for a share of shops and amenities,
        // unless racks come from the map
        l3:
        for (Osm.Feature f : feats) {
            if (f.point == null || !(f.has("shop") || f.has("amenity"))) continue;
            if (Architecture.rnd(f.id, 43) >= 0.25) continue;
            if (realBikes) continue;
            int fx = (int) Math.floor(f.point[0]), fz = (int) Math.floor(f.point[1]);
            // Searches rings of growing radius from 1 to 6. The first matching cell takes the
            // rack, and the loop moves on to the next feature.
            for (int r = 1; r <= 6; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring by ring
                int x = fx + dx, z = fz + dz;
                if (!sidewalkFree(x, z, 2) || roadMask[idx(x, z)] != 1) continue;
                // Faces north when the offset lies mostly along x, and east otherwise.
                String facing = Math.abs(dx) >= Math.abs(dz) ? "north" : "east";
                world.set(x, ground[idx(x, z)] + 1, z, "realworldmc:arceau_velo[facing=" + facing + "]");
                props++;
                continue l3;
            }
        }
        job.log(signs + " panneaux de signalisation, " + props + " \u00e9l\u00e9ments de mobilier urbain");
    }

    private void clearPlants(int x, int y0, int y1, int z) {
        for (int y = y0; y <= y1; y++)
            if (!world.isAir(x, y, z) && isSmallPlant(world.getState(x, y, z)))
                world.set(x, y, z, "minecraft:air");
    }

    /** Mobilier de rue : lampadaires en ville le long des voies à trottoir, plaques de rue, bancs,
     *  abribus, totems de gare, puis numéros civiques. Blocs dédiés si l'option est active, sinon
     *  équivalents vanille (mur de blackstone + lanterne, escalier en sapin). */
    private void placeStreetFurniture(List<Osm.Feature> feats, List<Building> buildings) {
        // At LOW detail nothing is placed, house numbers included.
        if (s.detail == Settings.Detail.LOW) return;
        int lamps = 0, names = 0, numbers = 0, stops = 0, benches = 0;
        double sc = s.scale;
        for (Osm.Feature f : feats) {
            if (!"way".equals(f.kind) || f.outers.isEmpty()) continue;
            String hw = f.tag("highway");
            // Nom affiché :
            //   1. street:name s'il est présent
            //   2. sinon name, seulement si la route fait au moins 4 m de large
            String streetName = f.tag("street:name");
            // The plain name is used only for roads of at least 4 m, to keep plates off narrow
            // ways.
            if (streetName == null && hw != null && roadWidthM(hw) >= 4) {
                streetName = f.tag("name");
            }


            if (s.furniture && hw != null && sidewalkRoad(hw)
                    && !"yes".equals(f.tag("area")) && !f.has("tunnel") && !f.has("bridge")) {
                // Half the scaled road width plus 0.6, so the point falls just past the road edge.
                double half = roadWidthM(hw) * sc / 2.0 + 0.6;
                // The 12 floor keeps lamps from crowding at small scales. Example: scale 0.25
                // gives 12 instead of 6.
                double step = Math.max(12.0, 24.0 * sc);
                double acc = 0; int n = 0;
                double[][] l = f.outers.get(0);
                for (int k = 0; k + 1 < l.length; k++) {
                    double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                    // Spacing carries across segment joints: acc % step is how far past the last
                    // mark the segment starts. Example: step 24, acc 30 gives t = 18, the point 48
                    // m along the way. The outer % step turns a remainder of 0 into t = 0 rather
                    // than t = step.
                    for (double t = (step - (acc % step)) % step; t < len; t += step) {
                        n++;
                        double px = l[k][0] + (l[k + 1][0] - l[k][0]) * t / len;
                        double pz = l[k][1] + (l[k + 1][1] - l[k][1]) * t / len;
                        if (!urbanAt(px, pz)) continue;
                        // n counts every candidate point, even those skipped above, so sides
                        // alternate by position along the way, not by lamps actually placed.
                        int[] c = roadside(l[k], l[k + 1], t, half, (n % 2 == 0) ? 1 : -1);
                        if (c == null || roadMask[idx(c[0], c[1])] != 1) continue; // trottoir uniquement
                        int g = ground[idx(c[0], c[1])];
                        clearPlants(c[0], g + 1, g + 5, c[1]);
                        if (s.modBlocks) {
                            // Tested before any block goes up, so no pole is left without its
                            // head. It applies to lanterns as well, though they only reach g+4.
                            if (!world.isAir(c[0], g + 5, c[1])) continue; // place de la tête déjà prise
                            int built = builtAround(px, pz);
                            // Lanterne : rues piétonnes et zones de rencontre, résidentielles à partir de
                            // 22 bâtiments autour — sinon lampadaire.
                            boolean classic = Set.of("living_street", "pedestrian")
                                .contains(hw) || (hw.equals("residential") && built >= 22);
                            // Extinction : secteur peu bâti, en France seulement.
                            boolean ext = built < 14 && "FRA".equals(
                                Countries.of(p.lat(pz), p.lon(px)));
                            if (classic) {
                                world.set(c[0], g + 1, c[1], "realworldmc:socle_lanterne");
                                world.set(c[0], g + 2, c[1], "realworldmc:mat_lanterne");
                                world.set(c[0], g + 3, c[1], "realworldmc:mat_lanterne");
                                world.set(c[0], g + 4, c[1], "realworldmc:lanterne" + (ext ? "[extinction=true]" : ""));
                            } else {
                                world.set(c[0], g + 1, c[1], "realworldmc:socle_lampadaire");
                                for (int y = 2; y <= 4; y++)
                                    world.set(c[0], g + y, c[1], "realworldmc:mat_lampadaire");
                                world.set(c[0], g + 5, c[1], "realworldmc:lampadaire[facing="
                                    + facingTo(-c[2], -c[3]) + (ext ? ",extinction=true" : "") + "]");
                            }
                        } else {
                            for (int y = 1; y <= 3; y++) world.set(c[0], g + y, c[1],
                                "minecraft:polished_blackstone_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]");
                            world.set(c[0], g + 4, c[1], "minecraft:lantern[hanging=false,waterlogged=false]");
                        }
                        lamps++;
                    }
                    acc += len;
                }
            }

            // Plaques de rue le long de la voie, espacées de 90 m à l'échelle.
            if (s.signs && streetName != null && !streetName.isBlank()) {
                String cls = f.tag("street:class") != null ? f.tag("street:class") : hw;
                // This continue goes to the next feature, so a named path or track also skips the
                // bench step below whenever signs are on.
                if ("path".equals(cls) || "track".equals(cls)) continue; // pas de plaque sur un chemin de terre
                // roadWidthM gets "residential" in place of "minor".
                double half = roadWidthM("minor".equals(cls) ? "residential" : cls) * sc / 2.0 + 0.6;
                String[] lines = signLines(streetName);
                double step = 90.0 * sc, acc = 0;
                double[][] l = f.outers.get(0);
                for (int k = 0; k + 1 < l.length; k++) {
                    double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                    // Java's % keeps the sign of the dividend, so (acc - 12*sc) % step is negative
                    // while acc < 12*sc; adding step and taking % again brings t back into [0,
                    // step). Example: sc=1, step 90, acc 0 gives (90 + 12) % 90 = 12, so the first
                    // plate sits 12 m into the way.
                    for (double t = ((step - (acc - 12.0 * sc) % step) % step + step) % step; t < len; t += step) {
                        int[] c = roadside(l[k], l[k + 1], t, half, +1);
                        if (c == null) c = roadside(l[k], l[k + 1], t, half, -1);
                        if (c == null) continue;
                        int g = ground[idx(c[0], c[1])];
                        clearPlants(c[0], g + 1, g + 2, c[1]);
                        world.set(c[0], g + 1, c[1], "minecraft:dark_oak_fence");
                        // Turns the angle into sign rotation steps of 1/16 turn; floorMod maps
                        // negative angles into 0..15. Example: c[2]=1, c[3]=0 gives atan2(1, -0) =
                        // π/2, so rotation 4.
                        int rot = Math.floorMod((int) Math.round(
                            Math.atan2(c[2], -c[3]) * 8.0 / Math.PI), 16); // face aux véhicules de la voie
                        world.sign(c[0], g + 2, c[1], "minecraft:dark_oak_sign[rotation=" + rot
                            + ",waterlogged=false]", lines, "white");
                        if (names++ == 0 && !earth)
                            job.log("  exemple de plaque « " + streetName + " » en "
                                + c[0] + " " + (g + 2) + " " + c[1]);
                    }
                    acc += len;
                }
            }

            // Bancs : un tous les ~22 m le long des trottoirs et des piétonnes.
            if (s.furniture && hw != null && Set.of("footway", "path", "pedestrian").contains(hw)) {
                double[][] l = f.outers.get(0);
                double step = Math.max(10.0, 22.0 * sc), acc = 0;
                int n = 0;
                for (int k = 0; k + 1 < l.length; k++) {
                    double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                    for (double t = (step - acc % step) % step; t < len; t += step) {
                        n++;
                        int mx = (int) Math.floor(l[k][0] + (l[k + 1][0] - l[k][0]) * t / len);
                        int mz = (int) Math.floor(l[k][1] + (l[k + 1][1] - l[k][1]) * t / len);
                        if (!inGrid(mx, mz)) continue;
                        // Unless the way is pedestrian, a bench is placed only where cover equals
                        // 15.
                        if (cover[idx(mx, mz)] != C_PARK && !f.is("highway", "pedestrian")) continue;
                        int[] c = roadside(l[k], l[k + 1], t, Math.max(1.5, roadWidthM(hw) * sc / 2 + 0.5),
                            (n % 2 == 0) ? 1 : -1);
                        // With integer offsets this keeps only a unit step along x or z, because
                        // stairs and benches take one of four facings.
                        if (c == null || Math.abs(c[2]) + Math.abs(c[3]) != 1) continue; // orientation alignée sur les axes
                        int g = ground[idx(c[0], c[1])];
                        clearPlants(c[0], g + 1, g + 2, c[1]);
                        if (s.modBlocks) {
                            // Tourné vers la voie.
                            world.set(c[0], g + 1, c[1], "realworldmc:banc[facing=" + facingTo(-c[2], -c[3]) + "]");
                        } else {
                            world.set(c[0], g + 1, c[1], "minecraft:spruce_stairs[facing="
                                + BuildingGenerator.facing(c[2], c[3]) + ",half=bottom,shape=straight,waterlogged=false]");
                        }
                        benches++;
                    }
                    acc += len;
                }
            }
        }
        // Abribus aux arrêts de bus ponctuels.
        for (Osm.Feature f : feats) {
            if (!s.furniture || f.point == null || !f.is("highway", "bus_stop")) continue;
            int sx = (int) Math.floor(f.point[0]), sz = (int) Math.floor(f.point[1]);
            if (busShelter(sx, sz, f.tag("name"))) {
                stops++;
                if (stops == 1 && !earth) job.log("  exemple d'abribus près de " + sx + " " + sz);
            }
        }
        // Totems des départs devant les gares françaises (hors métro).
        if (earth && s.modBlocks && s.furniture) {
            List<double[]> boards = new ArrayList<>();
            for (Osm.Feature f : feats) {
                if (f.point == null || !f.is("railway", "station") || f.is("station", "subway")) continue;
                // A station within 60 m (scaled) of one already seen gets no second board.
                if (duplicate(boards, f.point, 60 * s.scale)) continue; // un seul totem par gare
                if (!"FRA".equals(Countries.of(p.lat(f.point[1]), p.lon(f.point[0])))) continue;
                // d'abord tout près ; plus loin seulement si rien n'y tient
                int[] c = nearFree(f.point[0], f.point[1], (int) Math.round(12 * s.scale), 3);
                if (c == null) c = nearFree(f.point[0], f.point[1], (int) Math.round(45 * s.scale), 3);
                // Boolean.getBoolean reads a JVM system property, not an environment variable.
                if (Boolean.getBoolean("realworld.debugStreetLife"))
                    System.out.printf(Locale.ROOT, "[ici] gare %s %.6f,%.6f totem %s%n",
                        f.tag("name"), p.lat(f.point[1]), p.lon(f.point[0]), c == null ? "impossible" : "posé");
                if (c == null) continue;
                int g = ground[idx(c[0], c[1])];
                world.set(c[0], g + 1, c[1], "realworldmc:afficheur[mode=1]");
                standingSign(c[0], g + 2, c[1], new String[] { "DÉPARTS", "", "", "" }, "dark_oak", "yellow");
                departureBoards++;
            }
        }
        // Vie de rue et décor complémentaire, avec les blocs du mod.
        if (s.modBlocks && s.furniture)
        {
            streetLife(feats);
            streetSignsAndDecor(feats);
        }
        // Abords des commerces, puis numéros civiques.
        if (s.furniture && s.detail != Settings.Detail.LOW) storeSurroundings(buildings);
        if (s.signs) numbers = houseNumbers(feats, buildings);

        if (!earth)
            job.log(lamps + " lampadaires, " + names + " plaques de rue, " + numbers +
                " numéros, " + stops + " abribus, " + benches + " bancs");
    }


    /** Accès public au découpage des plaques. */
    public static String[] signLinesPublic(String name) { return signLines(name); }

    /** Découpage d'un nom de rue en 4 lignes de plaque au plus (15 caractères visés par ligne, 18 au
     *  maximum), centrées verticalement ; les lignes restantes valent null. */
    static String[] signLines(String name) {
        // A word longer than 15 characters gets a line of its own and is cut to 18 below. A blank
        // name yields one empty word that is never added, so all four entries stay null. Example:
        // "Rue de la République" gives "Rue de la" and "République" in rows 1 and 2.
        String[] words = name.trim().split("\\s+");
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            if (cur.length() > 0 && cur.length() + 1 + w.length() > 15) {
                lines.add(cur.toString());
                cur.setLength(0);
            }
            if (cur.length() > 0) cur.append(' ');
            cur.append(w);
        }
        if (cur.length() > 0) lines.add(cur.toString());
        // Plus de 4 lignes (nom démesuré) → on garde les 4 premières, tant pis pour la fin.
        if (lines.size() > 4) lines = lines.subList(0, 4);
        String[] out = new String[4];
        // Centres the text: one or two lines start at row 1, three or four at row 0.
        int pad = (4 - lines.size()) / 2;
        for (int i = 0; i < lines.size(); i++)
            out[pad + i] = lines.get(i).length() > 18 ? lines.get(i).substring(0, 18) : lines.get(i);
        return out;
    }

    /** Petit abribus contre la chaussée (paroi vitrée + toit + bancs) avec son poteau et sa plaque.
     *  Renvoie false si aucune place libre n'est trouvée. */
    private boolean busShelter(int x0, int z0, String name) {
        // Cherche, à 6 blocs au plus, la case libre la plus proche qui touche la chaussée.
        int bx = Integer.MIN_VALUE, bz = 0, dx = 0, dz = 0;
        double best = Double.MAX_VALUE;
        // Scans a 13×13 square around the stop. A candidate must not be roadway, must be free and
        // dry, and must have roadway as a 4-neighbour. Strict < keeps the first cell found at
        // equal distance. (dx, dz) points toward the road.
        for (int r = -6; r <= 6; r++) for (int q = -6; q <= 6; q++) {
            int x = x0 + r, z = z0 + q;
            if (!inGrid(x, z)) continue;
            int i = idx(x, z);
            if (roadMask[i] == 2) continue;
            if (occupant[i] >= 0 || waterTop[i] != Integer.MIN_VALUE) continue;
            for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } })
                if (inGrid(x + d[0], z + d[1]) && roadMask[idx(x + d[0], z + d[1])] == 2) {
                    double dd = Math.hypot(r, q);
                    if (dd < best) { best = dd; bx = x; bz = z; dx = d[0]; dz = d[1]; }
                }
        }
        if (bx == Integer.MIN_VALUE) return false;
        // Rotating (dx, dz) by 90° gives the direction along the road, used to lay the three cells
        // of the shelter.
        int px = -dz, pz = dx;                              // perpendiculaire à la direction vers la route
        int sx = bx - dx, sz = bz - dz;                     // on tente 1 bloc derrière
        if (!inGrid(sx, sz) || occupant[idx(sx, sz)] >= 0 || roadMask[idx(sx, sz)] == 2) {
            sx = bx; sz = bz;
        }
        // One ground height, taken at the centre cell, is used for all shelter cells.
        int g = ground[idx(sx, sz)];
        // Trois cases le long de la route : toit en dalles, paroi vitrée derrière, bancs aux deux bouts.
        for (int k = -1; k <= 1; k++) {
            int x = sx + k * px, z = sz + k * pz;
            int bxk = x - dx, bzk = z - dz;
            // Any occupied cell along the row abandons the shelter, and nothing placed for earlier
            // cells is undone.
            if (!inGrid(x, z) || occupant[idx(x, z)] >= 0) return false;
            clearPlants(x, g + 1, g + 3, z);
            if (inGrid(bxk, bzk) && occupant[idx(bxk, bzk)] < 0) {
                clearPlants(bxk, g + 1, g + 3, bzk);
                for (int y = 1; y <= 2; y++) connectable(bxk, g + y, bzk, "minecraft:glass_pane");
                world.set(bxk, g + 3, bzk, "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
            }
            world.set(x, g + 3, z, "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
            if (k != 0)  // banc sur les deux côtés latéraux
                world.set(x, g + 1, z, "minecraft:spruce_stairs[facing=" + BuildingGenerator.facing(-dx, -dz)
                    + ",half=bottom,shape=straight,waterlogged=false]");
        }
        // Poteau et plaque de l'arrêt, deux cases à côté de l'abri.
        int ex = sx + px * 2, ez = sz + pz * 2;
        if (inGrid(ex, ez) && occupant[idx(ex, ez)] < 0 && roadMask[idx(ex, ez)] != 2) {
            int ge = ground[idx(ex, ez)];
            clearPlants(ex, ge + 1, ge + 2, ez);
            world.set(ex, ge + 1, ez, earth && s.modBlocks ? "realworldmc:afficheur[mode=0]" : "minecraft:iron_bars");
            int rot = Math.floorMod((int) Math.round(Math.atan2(-dx, dz) * 8.0 / Math.PI), 16);
            world.sign(ex, ge + 2, ez, "minecraft:birch_sign[rotation=" + rot + ",waterlogged=false]",
                name == null ? new String[] { "", "Arrêt", "de bus", "" } : signLines("Bus " + name), "black");
        }
        return true;
    }

    /** Numéros civiques : un panneau mural près de chaque entrée numérotée (addr:housenumber porté
     *  par le bâtiment ou par un nœud proche), posé juste à l'extérieur de la porte. */
    private int houseNumbers(List<Osm.Feature> feats, List<Building> buildings) {
        // Address nodes are bucketed by 32-block cell, so each building only looks at the 3×3
        // cells around its centroid's cell.
        Map<Long, List<Osm.Feature>> pts = new HashMap<>();
        for (Osm.Feature f : feats) if (f.point != null && f.has("addr:housenumber"))
            pts.computeIfAbsent(cell32((int) Math.floor(f.point[0] / 32), (int) Math.floor(f.point[1] / 32)),
                k -> new ArrayList<>()).add(f);
        int n = 0;
        for (Building b : buildings) {
            if (b.part || b.doorEdge < 0) continue;
            String num = b.f.tag("addr:housenumber");
            if (num == null) { // un nœud tombant sur le bâtiment (ou à quelques mètres)
                // Nodes farther than 6 m (scaled) from the ring are ignored. A node inside the
                // ring scores 0, and with strict < the first such node wins.
                double[] c = Raster.centroid(b.ring); double best = 6.0 * s.scale;
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    for (Osm.Feature pf : pts.getOrDefault(cell32((int) Math.floor(c[0] / 32) + dx,
                            (int) Math.floor(c[1] / 32) + dz), List.of())) {
                        double d = Raster.inside(pf.point[0], pf.point[1], b.ring) ? 0
                            : Raster.distToRing(pf.point[0], pf.point[1], b.ring);
                        if (d < best) { best = d; num = pf.tag("addr:housenumber"); }
                    }
            }
            if (num == null) continue;
            double[][] e = b.edges().get(b.doorEdge);
            double ex = e[1][0] - e[0][0], ez = e[1][1] - e[0][1], len = Math.hypot(ex, ez);
            if (len < 3) continue;
            double mx = (e[0][0] + e[1][0]) / 2, mz = (e[0][1] + e[1][1]) / 2;
            // Unit normal of the door edge. The 0.6 probe below flips it when it points into the
            // ring, so the sign always lands outside.
            double nx = ez / len, nz = -ex / len; // normale extérieure
            if (Raster.inside(mx + nx * 0.6, mz + nz * 0.6, b.ring)) { nx = -nx; nz = -nz; }
            // Moves 1.6 along the edge from the door's midpoint and 0.6 outward, so the sign sits
            // beside the door rather than on it.
            double sxp = mx + (ex / len) * 1.6 + nx * 0.6, szp = mz + (ez / len) * 1.6 + nz * 0.6;
            int x = (int) Math.floor(sxp), z = (int) Math.floor(szp);
            // Snaps the normal to its dominant axis. The sign hangs on the block at (x-ox, z-oz),
            // which must belong to the building.
            int ox = Math.abs(nx) >= Math.abs(nz) ? (int) Math.signum(nx) : 0, oz = ox == 0 ? (int) Math.signum(nz) : 0;
            if (!inGrid(x, z) || occupant[idx(x, z)] >= 0 || !b.in(x - ox, z - oz)) continue;
            int y = b.baseY + (int) Math.round(b.minHeightM * s.scale) + 2;
            // Needs air for the sign and a non-pane block behind it to carry the wall sign.
            if (!world.isAir(x, y, z) || world.isAir(x - ox, y, z - oz) || world.getState(x - ox, y, z - oz).contains("pane")) continue;
            world.sign(x, y, z, "minecraft:dark_oak_wall_sign[facing=" + BuildingGenerator.facing(ox, oz)
                + ",waterlogged=false]", new String[] { "", num.length() > 12 ? num.substring(0, 12) : num, "", "" }, "white");
            if (n++ == 0 && !earth)
                job.log("  exemple de numéro « " + num + " » en " + x + " " + y + " " + z);
        }
        return n;
    }

    private void connectable(int x, int y, int z, String block) {
        world.set(x, y, z, block);
        connectables.add(new long[] { x, y, z });
    }

    /** Famille de bloc à relier (clôture, mur ou vitre/barreaux), ou null. */
    private static String family(String st) {
        // Gates count as fences. wall_sign and wall_torch are excluded because they also contain
        // "_wall".
        if (st.endsWith("_fence") || st.contains("_fence[") || st.contains("_fence_gate")) return "fence";
        if (st.contains("_wall") && !st.contains("wall_sign") && !st.contains("wall_torch")) return "wall";
        if (st.contains("iron_bars") || st.contains("glass_pane")) return "pane";
        return null;
    }

    /** Passe finale : relie chaque bloc posé comme connectable à ses voisins de la même famille. */
    void connectAll() {
        int[][] dirs = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        String[] names = { "east", "west", "south", "north" };
        // The state is read again at this point, so a position later overwritten by a block
        // outside any family is left untouched.
        for (long[] p : connectables) {
            int x = (int) p[0], y = (int) p[1], z = (int) p[2];
            String st = world.getState(x, y, z);
            String fam = family(st);
            if (fam == null) continue;
            String base = st.contains("[") ? st.substring(0, st.indexOf('[')) : st;
            boolean[] c = new boolean[4];
            for (int d = 0; d < 4; d++) {
                String nb = world.getState(x + dirs[d][0], y, z + dirs[d][1]);
                // Reliable au voisin exactement s'il en partage la famille
                c[d] = fam.equals(family(nb));
            }
            StringBuilder sb = new StringBuilder(base).append('[');
            for (int d = 0; d < 4; d++) {
                if (d > 0) sb.append(',');
                // Walls take low or none; fences and panes take true or false.
                sb.append(names[d]).append('=').append(fam.equals("wall") ? (c[d] ? "low" : "none") : String.valueOf(c[d]));
            }
            // Mur droit (deux voisins opposés seulement) : sans poteau central ; sinon poteau.
            if (fam.equals("wall"))
            {
                // Only a wall with exactly two opposite neighbours drops its post.
                boolean straight = (c[0] && c[1] && !c[2] && !c[3]) || (c[2] && c[3] && !c[0] && !c[1]);
                sb.append(",up=").append(!straight);
            }
            sb.append(",waterlogged=false]");
            world.set(x, y, z, sb.toString());
        }
        // Emptying the list makes a second call a no-op until new connectables are placed.
        connectables.clear();
    }

    private int[] findSpawn(List<Osm.Feature> feats) {
        // Anneaux carrés autour de l'origine : première case libre, hors eau, avec 2 blocs d'air.
        for (int r = 0; r < Math.max(W, H) / 2; r++)
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // Only the border of each square ring is tested, so cells are tried in order of
                // increasing ring distance from block (0, 0).
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                int x = dx, z = dz;
                if (!inGrid(x, z)) continue;
                int i = idx(x, z);
                if (occupant[i] >= 0 || waterTop[i] != Integer.MIN_VALUE) continue;
                int y = ground[i] + 1;
                if (world.isAir(x, y, z) && world.isAir(x, y + 1, z)) return new int[] { x, y, z };
            }
        // When no cell qualifies, x and z stay 0 while the height is read at (max(gx0,0),
        // max(gz0,0)).
        return new int[] { 0, ground[idx(Math.max(gx0, 0), Math.max(gz0, 0))] + 1, 0 };
    }

    private void writeCredits(Path dir) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("Monde généré par TrueEarth le ").append(LocalDate.now()).append("\n");
        // Locale.ROOT keeps a decimal point whatever the system locale.
        b.append(String.format(Locale.ROOT, "Zone : sud %.6f, ouest %.6f, nord %.6f, est %.6f — échelle %.2f bloc/m%n%n",
            s.south, s.west, s.north, s.east, s.scale));
        // The list below is printed whenever it is non-empty, even if s.mapillary is off.
        b.append(Credits.text(s.mapillary && !mapillaryCredits.isEmpty()));
        if (!mapillaryCredits.isEmpty()) {
            b.append("\nImages Mapillary utilisées pour les façades (CC BY-SA 4.0) :\n");
            for (String c : mapillaryCredits) b.append("  - ").append(c).append('\n');
        }
        // writeString encodes in UTF-8 and replaces any existing file.
        Files.writeString(dir.resolve("CREDITS.txt"), b.toString());
    }
}
