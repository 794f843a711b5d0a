package realworld.gen;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleToIntFunction;

import javax.imageio.ImageIO;

import realworld.data.BdTopo;
import realworld.data.Dpe;
import realworld.data.Elevation;
import realworld.data.IgnLandscape;
import realworld.data.Osm;
import realworld.data.Sentinel2;
import realworld.data.VectorTiles;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.tools.Preview;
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

    // couches de la grille (indexées par (z-gz0)*W + (x-gx0))
    private int[] ground;            // sommet du terrain
    private int[] waterTop;          // niveau de l'eau, Integer.MIN_VALUE sans eau
    private String[] surface;        // bloc de surface
    private byte[] treeDensity;
    private boolean[] paved;
    private int[] occupant;          // -1 si libre
    private byte[] cover;
    /**
     * Entries are among the F_* constants.
     */
    private byte[] fieldState;       // état du champ (F_*), 0 = inconnu
    private float[] elevM;           // altitude réelle en mètres, avant lissage
    private int[] rowIdx;
    private int[] colIdx;
    private final List<long[]> connectables = new ArrayList<>();
    private Map<Long, Integer> builtDensity = Map.of();
    /**
     * Entries are among the T_* constants.
     */
    private byte[] treeKind;         // espèce d'arbre (T_*)
    private byte[] roadMask;

    private List<Building> builtList = List.of();
    private List<Landmarks.Placed> landmarks = List.of();
    private List<Structures.Item> structures = List.of();
    private List<Osm.Feature> featsForStructures = List.of();

    private boolean[] reserved;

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

    private double forcedTreeH = 0.0;
    private int baseY;
    private boolean earth = false;
    private Elevation elev;
    /** Altitude (mètres) → Y du monde. */
    private DoubleToIntFunction vmap;
    private final List<Building> outlinesWithParts = new ArrayList<>();

    /** Niveau de la mer du mode Terre, réglable par la propriété système « realworldmc.sea ». */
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

    public static int departureBoards;
    public static int helipadsPainted;

    private static final String ASPHALT = "minecraft:gray_concrete";
    private static final String ASPHALT_WORN = "minecraft:polished_deepslate";
    private static final String ASPHALT_OLD = "minecraft:tuff";
    private static final String WHITE = "minecraft:white_concrete";
    private byte[] roadHits;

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
}
