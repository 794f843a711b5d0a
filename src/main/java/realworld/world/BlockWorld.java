package realworld.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Grille de blocs en mémoire. Chaque chunk 16×16 est stocké en sections de
 * 16³ (4096 cellules, index {@code y<<8 | z<<4 | x}) ; une section absente
 * vaut l'air. Une palette ordonnée attribue un identifiant court à chaque
 * état de bloc via {@link #id(String)}.
 */
public final class BlockWorld {
    /** Plage verticale par défaut. */
    public static final int MIN_Y = -64, MAX_Y = 319, SECTIONS = 24;
    /** Bornes verticales et nombre de sections de cette instance. */
    public final int minY, maxY, sectionCount;

    /** Plage Y personnalisée ; une section par tranche de 16 blocs. */
    public BlockWorld(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
        // The default -64..319 gives 384 / 16 = 24 sections.
        this.sectionCount = (maxY - minY + 1) / 16;
    }
    public BlockWorld() { this(MIN_Y, MAX_Y); }

    /** Chunk 16×16 (coordonnées de chunk, pas de blocs). */
    public static final class Chunk {
        public final int cx, cz;
        /** Sections indexées par (y - minY) >> 4 ; null = section entièrement d'air. */
        final short[][] sections; // [section][y<<8 | z<<4 | x], 4096
        /** Biome par cellule de 4×4 colonnes, index ((z&15)>>2)*4 + ((x&15)>>2). */
        final String[] biomes = new String[16];
        Chunk(int cx, int cz, int sectionCount) {
            // A new chunk starts with plains in all 16 biome cells.
            java.util.Arrays.fill(biomes, "minecraft:plains");
            this.cx = cx; this.cz = cz; this.sections = new short[sectionCount][];
        }
    }

    /** Section brute d'un chunk, ou null si absente ou hors plage. */
    public short[] section(int cx, int cz, int sectionIndex) {
        Chunk c = chunk(cx, cz, false);
        return (c == null || sectionIndex < 0 || sectionIndex >= sectionCount) ? null : c.sections[sectionIndex];
    }
    /** Nombre d'états dans la palette. */
    public int stateCount() { return states.size(); }

    /**
     * cx fills the high 32 bits. cz is masked so a negative value cannot overwrite them: cx=1,
     * cz=-1 gives 0x1_FFFFFFFF.
     */
    static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

    // --- Palette d'états de blocs (interne, ordre d'insertion) --------------------
    private final List<String> states = new ArrayList<>(List.of("minecraft:air"));
    /**
     * Air is always id 0. get, set, isAir and absent sections all rely on that.
     */
    private final Map<String, Short> stateIds = new HashMap<>(Map.of("minecraft:air", (short) 0));

    public short id(String state) {
        Short s = stateIds.get(state);
        if (s != null) return s;
        // Ids stay between 0 and 32766, so the cast to short never turns negative.
        if (states.size() >= Short.MAX_VALUE) throw new IllegalStateException("Trop d'états de blocs");
        short n = (short) states.size();
        states.add(state);
        stateIds.put(state, n);
        return n;
    }

    /**
     * An unknown id throws from List.get.
     */
    public String state(int id) { return states.get(id); }

    // --- Chunks -------------------------------------------------------------------
    final Map<Long, Chunk> chunks = new HashMap<>();

    public Chunk chunk(int cx, int cz, boolean create) {
        long k = key(cx, cz);
        Chunk c = chunks.get(k);
        if (c == null && create) { c = new Chunk(cx, cz, sectionCount); chunks.put(k, c); }
        return c;
    }

    public java.util.Collection<Chunk> chunks() { return chunks.values(); }

    // --- Blocs --------------------------------------------------------------------
    public void set(int x, int y, int z, String state) { set(x, y, z, id(state)); }

    public void set(int x, int y, int z, short id) {
        // Blocks outside minY..maxY are silently dropped.
        if (y < minY || y > maxY) return;
        // The arithmetic shift floors negatives: x=-1 lands in chunk -1 at local x 15.
        Chunk c = chunk(x >> 4, z >> 4, true);
        int si = (y - minY) >> 4;
        short[] sec = c.sections[si];
        if (sec == null) {
            // Writing air into a missing section allocates nothing.
            if (id == 0) return; // l'air dans une section inexistante = no-op
            sec = c.sections[si] = new short[4096];
        }
        // y & 15 is the offset within the section only when minY is a multiple of 16, as with -64.
        sec[((y & 15) << 8) | ((z & 15) << 4) | (x & 15)] = id;
    }

    public short get(int x, int y, int z) {
        if (y < minY || y > maxY) return 0;
        Chunk c = chunk(x >> 4, z >> 4, false);
        if (c == null) return 0;
        short[] sec = c.sections[(y - minY) >> 4];
        // Reading never creates a chunk. A missing chunk or section reads as air.
        return sec == null ? 0 : sec[((y & 15) << 8) | ((z & 15) << 4) | (x & 15)];
    }

    public String getState(int x, int y, int z) { return states.get(get(x, y, z)); }

    public boolean isAir(int x, int y, int z) { return get(x, y, z) == 0; }

    /** Panneau : position, lignes de texte, couleur, suspendu ou non. */
    public record Sign(int x, int y, int z, String[] lines, String color, boolean hanging) {}
    /**
     * Per chunk key, a map from cell key to the sign at that cell.
     */
    private final Map<Long, Map<Long, Sign>> signs = new HashMap<>();

    /** Pose le bloc de panneau donné et mémorise son texte, un seul panneau
     *  par case : le dernier posé l'emporte. */
    public void sign(int x, int y, int z, String state, String[] lines, String color) {
        if (y < minY || y > maxY) return;
        set(x, y, z, state);
        // Local x sits at bit 40, local z at bit 32 and y in the low 32 bits. A second sign at the
        // same cell replaces the first but keeps its insertion position.
        signs.computeIfAbsent(key(x >> 4, z >> 4), k -> new java.util.LinkedHashMap<>())
                .put(((long) (x & 15) << 40) | ((long) (z & 15) << 32) | (y & 0xFFFFFFFFL),
                     new Sign(x, y, z, lines, color, state.contains("hanging_sign")));
    }

    /** Les panneaux d'un chunk, seulement ceux dont le bloc est encore un
     *  panneau. */
    public List<Sign> signs(int cx, int cz) {
        var m = signs.get(key(cx, cz));
        if (m == null) return List.of();
        List<Sign> out = new ArrayList<>();
        // A sign whose block was later overwritten stays stored but is left out here, at read
        // time.
        for (var sg : m.values()) if (getState(sg.x, sg.y, sg.z).contains("sign")) out.add(sg);
        return out;
    }

    /** Entité de bloc liée à une case : identifiant et bloc de base attendu. */
    public record Entity(int x, int y, int z, String id, String block) {}
    private final Map<Long, Map<Long, Entity>> entities = new HashMap<>();

    /** Pose un bloc d'état donné + entité liée, dédoublonné par case ; l'entité
     *  n'est gardée que si le bloc correspond encore. */
    public void entity(int x, int y, int z, String state, String id) {
        if (y < minY || y > maxY) return;
        set(x, y, z, state);
        // Properties are removed, so "minecraft:chest[facing=north]" is stored as
        // "minecraft:chest". The read check then ignores facing changes.
        String block = state.contains("[") ? state.substring(0, state.indexOf('[')) : state;
        entities.computeIfAbsent(key(x >> 4, z >> 4), k -> new java.util.LinkedHashMap<>())
                .put(((long) (x & 15) << 40) | ((long) (z & 15) << 32) | (y & 0xFFFFFFFFL),
                     new Entity(x, y, z, id, block));
    }

    public List<Entity> entities(int cx, int cz) {
        var m = entities.get(key(cx, cz));
        if (m == null) return List.of();
        List<Entity> out = new ArrayList<>();
        // An entity is returned only while its cell still holds a block whose state starts with
        // the stored base name.
        for (var e : m.values()) if (getState(e.x, e.y, e.z).startsWith(e.block)) out.add(e);
        return out;
    }

    /** Mob : id Minecraft, position flottante et lacet (orientation). */
    public record Mob(String id, double x, double y, double z, float yaw, String data) {}
    private final Map<Long, List<Mob>> mobs = new HashMap<>();

    public void mob(String id, double x, double y, double z, float yaw) {
        // floor runs before the cast, so x=-0.5 goes to chunk -1 instead of 0.
        mobs.computeIfAbsent(key((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4), k -> new ArrayList<>())
                .add(new Mob(id, x, y, z, yaw, null));
    }

    /** Mob avec des données supplémentaires {@code data}. */
    public void mob(String id, double x, double y, double z, float yaw, String data) {
        mobs.computeIfAbsent(key((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4), k -> new ArrayList<>())
                .add(new Mob(id, x, y, z, yaw, data));
    }

    /**
     * A chunk with mobs returns its own stored list, not a copy. Otherwise an immutable empty list
     * is returned.
     */
    public List<Mob> mobs(int cx, int cz) { return mobs.getOrDefault(key(cx, cz), List.of()); }
    /** Clés de chunk portant au moins un mob. */
    public Set<Long> mobChunks() { return mobs.keySet(); }

    /** Fixe le biome d'une colonne de bloc (résolution 4×4). */
    public void setBiome(int x, int z, String biome) {
        Chunk c = chunk(x >> 4, z >> 4, true);
        // Cells are 4×4 columns: x=5, z=9 gives (9>>2)*4 + (5>>2) = 9.
        c.biomes[((z & 15) >> 2) * 4 + ((x & 15) >> 2)] = biome;
    }

    public String biome(int x, int z) {
        Chunk c = chunk(x >> 4, z >> 4, false);
        return c == null ? "minecraft:plains" : c.biomes[((z & 15) >> 2) * 4 + ((x & 15) >> 2)];
    }

    /** Les 16 biomes du chunk, index ((z&15)>>2)*4 + ((x&15)>>2). */
    public static String[] biomes(Chunk c) { return c.biomes; }

    /** Remplit une plage verticale de la colonne {@code (x,z)} avec l'état donné, borne haute incluse. */
    public void column(int x, int z, int y0, int y1, String state) {
        // The id is resolved once for the whole run. Nothing is written when y0 > y1, and heights
        // outside the range are skipped by set.
        short id = id(state);
        for (int y = y0; y <= y1; y++) set(x, y, z, id);
    }
}
