package realworld.world;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.DoubleConsumer;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import realworld.nbt.Nbt;

/**
 * Sérialise un {@link BlockWorld} en monde Minecraft Anvil. NBT écrit par {@link realworld.nbt.Nbt}.
 *
 * <p>Ce qui est écrit :
 * sections (Y&nbsp;&isin;&nbsp;[&minus;64,320), zones vides &eacute;conomis&eacute;es),
 * palettes d'&eacute;tats, biomes, Monde plat, spawn, entit&eacute;s, et les panneaux — avec le
 * <b>texte de la rue</b>, lisible sur pancarte dans le monde g&eacute;n&eacute;r&eacute;.</p>
 */
public final class WorldWriter {

    /** 1.21.1 */
    public static final int DATA_VERSION = 3955;
    public static final String VERSION_NAME = "1.21.1";

    private WorldWriter() { }

    /**
     * Écrit le monde dans {@code dir} (level.dat + region/*.mca).
     * @param progress fraction d'avancement [0..1] (peut être {@code null})
     */
    public static void write(BlockWorld w, Path dir, String levelName,
                             int spawnX, int spawnY, int spawnZ,
                             DoubleConsumer progress) throws IOException {
        // Both directories must exist before any region file or level.dat is opened for writing;
        // createDirectories does nothing if they already exist.
        Files.createDirectories(dir.resolve("region"));
        Files.createDirectories(dir.resolve("data"));
        writeLevelDat(dir.resolve("level.dat"), levelName, spawnX, spawnY, spawnZ);

        // 32×32 chunks par fichier Anvil
        Map<Long, List<BlockWorld.Chunk>> regions = new HashMap<>();
        // An arithmetic shift floors negative coordinates, so chunk -1 lands in region -1 rather
        // than 0, and chunk 40 in region 1.
        for (BlockWorld.Chunk c : w.chunks()) {
            regions.computeIfAbsent(BlockWorld.key(c.cx >> 5, c.cz >> 5), k -> new ArrayList<>()).add(c);
        }
        // The total is taken over every chunk so progress rises steadily across all regions, not
        // per file.
        int done = 0, total = w.chunks().size();
        for (List<BlockWorld.Chunk> list : regions.values()) {
            // Every chunk in a list shares one region key, so the first one is enough to name the
            // file.
            int rx = list.get(0).cx >> 5, rz = list.get(0).cz >> 5;
            // One slot per chunk of the region; slots left null are written as absent chunks by
            // writeRegion.
            byte[][] data = new byte[32 * 32][];
            for (BlockWorld.Chunk c : list) {
                byte[] nbt = Nbt.toBytes(chunkNbt(w, c));
                // The slot is x + z·32 within the region; for chunk (-1, 40) that is 31 + 8·32 =
                // 287.
                data[((c.cx & 31) + (c.cz & 31) * 32)] = zlib(nbt);
                done++;
                // Math.max guards the division, although the loop only runs when at least one
                // chunk exists.
                if (progress != null) progress.accept(done / (double) Math.max(1, total));
            }
            writeRegion(dir.resolve("region").resolve("r." + rx + "." + rz + ".mca"), data);
        }
        // Entities are written last and independently of terrain, so a chunk with mobs need not
        // have been in w.chunks().
        writeEntities(w, dir);
    }

    /** entities/r.rx.rz.mca : une "Compound root" par chunk AYANT des entités
     *  (distinct des chunks terrain). */
    private static void writeEntities(BlockWorld w, Path dir) throws IOException {
        // With no mob chunks, the entities folder is not even created.
        if (w.mobChunks().isEmpty()) return;
        Files.createDirectories(dir.resolve("entities"));
        Map<Long, byte[][]> files = new HashMap<>();
        // Seeding from the folder name makes the UUIDs repeat identically each time the same
        // folder name is written.
        Random uuid = new Random(dir.getFileName().toString().hashCode());
        for (long k : w.mobChunks()) {
            // Unpacks the key with cx in the high 32 bits and cz in the low 32 bits; the region loop below
            // reads its keys the same way.
            int cx = (int) (k >> 32), cz = (int) k;
            List<Object> ents = new ArrayList<>();
            for (BlockWorld.Mob m : w.mobs(cx, cz)) {
                Map<String, Object> e = Nbt.compound();
                e.put("id", m.id());
                e.put("Pos", List.of(m.x(), m.y(), m.z()));
                e.put("Motion", List.of(0.0, 0.0, 0.0));
                e.put("Rotation", List.of(m.yaw(), 0f));
                // Four random ints form the 128-bit UUID as an int array.
                int[] u = { uuid.nextInt(), uuid.nextInt(), uuid.nextInt(), uuid.nextInt() };
                e.put("UUID", u);
                e.put("OnGround", (byte) 1);
                e.put("PersistenceRequired", (byte) 1);
                ents.add(e);
            }
            Map<String, Object> root = Nbt.compound();
            root.put("DataVersion", DATA_VERSION);
            root.put("Position", new int[]{ cx, cz });
            root.put("Entities", ents);
            // Region files are created lazily with 1024 slots, using the same key and slot formula
            // as terrain regions.
            files.computeIfAbsent(BlockWorld.key(cx >> 5, cz >> 5), x -> new byte[1024][])
                    [((cx & 31) + (cz & 31) * 32)] = zlib(Nbt.toBytes(root));
        }
        for (var f : files.entrySet()) {
            int rx = (int) (f.getKey() >> 32), rz = (int) (long) f.getKey();
            writeRegion(dir.resolve("entities").resolve("r." + rx + "." + rz + ".mca"), f.getValue());
        }
    }

    /**
     * Deflater's default mode adds the zlib header and checksum, which matches the compression
     * type 2 that writeRegion declares.
     */
    private static byte[] zlib(byte[] raw) {
        Deflater d = new Deflater(Deflater.BEST_SPEED);
        d.setInput(raw);
        d.finish();
        // The initial size is just a guess at the compressed size; the stream grows if the output
        // is larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(raw.length / 4 + 64);
        byte[] buf = new byte[65536];
        while (!d.finished()) bos.write(buf, 0, d.deflate(buf));
        // end releases the deflater's native memory at once instead of waiting for garbage
        // collection.
        d.end();
        return bos.toByteArray();
    }

    /** Écrit l'entête de localisation Anvil (4 Ko) puis les secteurs de 4 Ko. */
    private static void writeRegion(Path file, byte[][] chunks) throws IOException {
        // A single timestamp in seconds is shared by all chunks of this file.
        int now = (int) (System.currentTimeMillis() / 1000);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] loc = new int[1024];
        // Sectors 0 and 1 hold the two 4 KiB header tables (locations, then timestamps), so chunk
        // data starts at sector 2.
        int sector = 2;
        for (int i = 0; i < 1024; i++) {
            byte[] c = chunks[i];
            if (c == null) continue;
            int len = c.length + 5;                 // 4 octets longueur + 1 octet type
            // Rounds up to whole sectors; a 5000-byte compressed chunk gives len 5005, so 2
            // sectors and 3187 padding bytes.
            int sectors = (len + 4095) / 4096;
            // The sector count must fit the single low byte of the location entry.
            if (sectors > 255) throw new IOException("Chunk trop volumineux pour le format Anvil");
            DataOutputStream o = new DataOutputStream(body);
            o.writeInt(c.length + 1);               // longueur = type + données
            o.writeByte(2);                         // compression zlib
            o.write(c);
            int pad = sectors * 4096 - len;
            o.write(new byte[pad]);
            // Location entry: sector offset in the upper 24 bits, sector count in the low byte; a
            // zero entry marks an absent chunk.
            loc[i] = (sector << 8) | sectors;
            sector += sectors;
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            for (int l : loc) out.writeInt(l);
            // Absent chunks keep a zero timestamp so both tables agree.
            for (int l : loc) out.writeInt(l == 0 ? 0 : now);
            body.writeTo(out);
        }
    }

    /** Biome local: 16 colonnes → grille 4×4×4 du sous-chunk (palette + indices). */
    static Map<String, Object> biomes(String[] cols) {
        // The palette is kept in first-seen order, and idx holds each column's palette index.
        List<String> pal = new ArrayList<>();
        int[] idx = new int[16];
        for (int i = 0; i < 16; i++) {
            int k = pal.indexOf(cols[i]);
            if (k < 0) { k = pal.size(); pal.add(cols[i]); }
            idx[i] = k;
        }
        Map<String, Object> m = Nbt.compound();
        m.put("palette", new ArrayList<>(pal));
        // A single biome needs no data array; the palette alone fills the section.
        if (pal.size() > 1) {
            // bits is the smallest width that holds the largest index; 3 biomes give bits 2, 32
            // entries per long, 2 longs.
            int bits = 32 - Integer.numberOfLeadingZeros(pal.size() - 1);
            int            per  = 64 / bits;
            long[] data = new long[(64 + per - 1) / per];
            for (int i = 0; i < 64; i++) {
                // All 64 cells are filled from the 16 columns with i & 15, so the four vertical
                // layers repeat the same indices.
                long v = idx[i & 15];
                data[i / per] |= v << ((i % per) * bits);
            }
            m.put("data", data);
        }
        return m;
    }

    /** Panneau: bloc-entité <b>sous sa forme complète</b> (keepPacked 0 + data),
     *  directement lisible par le jeu. Texte = plaque de rue. */
    static Map<String, Object> signNbt(BlockWorld.Sign sg) {
        Map<String, Object> m = Nbt.compound();
        // The hanging flag only chooses the block-entity id; the block itself comes from the
        // section palette.
        m.put("id", sg.hanging() ? "minecraft:hanging_sign" : "minecraft:sign");
        m.put("x", sg.x()); m.put("y", sg.y()); m.put("z", sg.z());
        m.put("keepPacked", (byte) 0);
        m.put("is_waxed", (byte) 1);
        // Texte MINIMAL : 4 messages en JSON (clair, sans alignement)
        m.put("front_text", signText(sg));
        // The back face gets the same text as the front, so the street name reads from either
        // side.
        m.put("back_text", signText(sg));
        return m;
    }

    private static Map<String, Object> signText(BlockWorld.Sign sg) {
        Map<String, Object> t = Nbt.compound();
        List<Object> msgs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Missing or null entries become empty lines, so exactly four messages are always
            // written.
            String line = (i < sg.lines().length && sg.lines()[i] != null) ? sg.lines()[i] : "";
            // Backslashes are escaped before quotes so the escape added for a quote is not
            // doubled; each line becomes a JSON text component.
            msgs.add("{\"text\":\"" + line.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        }
        t.put("messages", msgs);
        t.put("color", sg.color());
        t.put("has_glowing_text", (byte) 0);
        return t;
    }

    /** "minecraft:oak_stairs[facing=north]" → {Name, Properties{...}} */
    static Map<String, Object> paletteEntry(String state) {
        Map<String, Object> m = Nbt.compound();
        // Without brackets the whole string is the name and no Properties compound is added.
        int b = state.indexOf('[');
        if (b < 0) { m.put("Name", state); return m; }
        m.put("Name", state.substring(0, b));
        Map<String, Object> props = Nbt.compound();
        // Drops the opening bracket and the last character, then splits the rest into key=value
        // pairs; "facing=north,half=top" gives two properties.
        for (String kv : state.substring(b + 1, state.length() - 1).split(",")) {
            String[] p = kv.split("=", 2);
            props.put(p[0].trim(), p[1].trim());
        }
        m.put("Properties", props);
        return m;
    }

    // ---------------------------------------------------------------- chunk

    private static Map<String, Object> chunkNbt(BlockWorld w, BlockWorld.Chunk c) {
        Map<String, Object> root = Nbt.compound();
        root.put("DataVersion", DATA_VERSION);
        root.put("xPos", c.cx);
        // yPos -4 makes the lowest section start at block Y -64, which matches the section Y
        // values si - 4 below.
        root.put("yPos", -4);
        root.put("zPos", c.cz);
        root.put("Status", "minecraft:full");
        root.put("LastUpdate", 0L);
        root.put("InhabitedTime", 0L);
        root.put("isLightOn", (byte) 0);

        List<Object> sections = new ArrayList<>();
        // The same map instance goes into every section, since biomes are computed per column and
        // do not change with height.
        Map<String, Object> biomeNbt = biomes(BlockWorld.biomes(c)); // une fois, partagé
        for (int si = 0; si < BlockWorld.SECTIONS; si++) {
            Map<String, Object> sec = Nbt.compound();
            sec.put("Y", (byte) (si - 4));
            sec.put("block_states", blockStates(w, c.sections[si]));
            sec.put("biomes", biomeNbt);
            sections.add(sec);
        }
        root.put("sections", sections);

        List<Object> bes = new ArrayList<>();
        for (BlockWorld.Sign sg : w.signs(c.cx, c.cz)) bes.add(signNbt(sg));
        for (BlockWorld.Entity e : w.entities(c.cx, c.cz)) {
            Map<String, Object> m = Nbt.compound();
            m.put("id", e.id());
            m.put("x", e.x()); m.put("y", e.y()); m.put("z", e.z());
            m.put("keepPacked", (byte) 0);
            bes.add(m);
        }
        // An empty block_entities list is written as a typed empty list (tag 10, compound) rather
        // than a plain empty List.
        root.put("block_entities", bes.isEmpty()
                ? new Nbt.EmptyList((byte) 10) : bes);
        root.put("block_ticks", new Nbt.EmptyList((byte) 10));
        root.put("fluid_ticks", new Nbt.EmptyList((byte) 10));
        Map<String, Object> structures = Nbt.compound();
        structures.put("References", Nbt.compound());
        structures.put("starts", Nbt.compound());
        root.put("structures", structures);
        return root;
    }

    private static Map<String, Object> blockStates(BlockWorld w, short[] sec) {
        Map<String, Object> bs = Nbt.compound();
        // A null section writes a one-entry air palette and no data, so empty parts of the world
        // cost no packed array.
        if (sec == null) {                                    // section d'air
            bs.put("palette", List.of(paletteEntry("minecraft:air")));
            return bs;
        }
        // Palette locale du sous-chunk
        Map<Short, Integer> local = new LinkedHashMap<>();
        int[] idx = new int[16 * 16 * 16];
        for (int i = 0; i < idx.length; i++) {
            Integer li = local.get(sec[i]);
            if (li == null) { li = local.size(); local.put(sec[i], li); }
            idx[i] = li;
        }
        List<Object> palette = new ArrayList<>();
        // Each global state id is turned back into its state string by w.state and parsed into a
        // palette entry.
        for (short g : local.keySet()) palette.add(paletteEntry(w.state(g)));
        bs.put("palette", palette);

        if (palette.size() > 1) {
            // Block states use at least 4 bits; 20 states give 5 bits, 12 per long, so (4096 + 11)
            // / 12 = 342 longs.
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            // Un index ne chevauche jamais deux longs
            int            perLong = 64 / bits;
            long[] data   = new long[(4096 + perLong - 1) / perLong];
            for (int i = 0; i < idx.length; i++) {
                // The cast to long comes before the shift; an int shift would wrap at 32 bits.
                data[i / perLong] |= ((long) idx[i]) << ((i % perLong) * bits);
            }
            bs.put("data", data);
        }
        return bs;
    }

    // ------------------------------------------------------------ level.dat

    private static void writeLevelDat(Path file, String name, int sx, int sy, int sz)
            throws IOException {
        // The level data is a single compound nested under Data in an unnamed root, written
        // gzip-compressed.
        Map<String, Object> d = Nbt.compound();
        d.put("DataVersion", DATA_VERSION);
        d.put("version", 19133);                 // monde Anvil
        Map<String, Object> ver = Nbt.compound();
        ver.put("Id", DATA_VERSION);
        ver.put("Name", VERSION_NAME);
        ver.put("Series", "main");
        ver.put("Snapshot", (byte) 0);
        d.put("Version", ver);

        d.put("LevelName", name);
        // With mob spawning disabled by the game rules below, only the mobs written by
        // writeEntities will be present.
        d.put("GameType", 1);                    // créatif
        d.put("Difficulty", (byte) 0);           // paix (pas de mobs)
        d.put("hardcore", (byte) 0);
        d.put("allowCommands", (byte) 1);
        d.put("initialized", (byte) 1);
        d.put("SpawnX", sx); d.put("SpawnY", sy); d.put("SpawnZ", sz);
        d.put("SpawnAngle", 0f);
        // Time is set to 6000 ticks, and doDaylightCycle false keeps it there.
        d.put("Time", 6000L);
        d.put("DayTime", 6000L);
        d.put("LastPlayed", System.currentTimeMillis());
        d.put("raining", (byte) 0);
        d.put("rainTime", 1000000);
        d.put("thundering", (byte) 0);
        d.put("thunderTime", 1000000);
        d.put("clearWeatherTime", 1000000);
        d.put("WasModded", (byte) 0);

        Map<String, Object> rules = Nbt.compound();
        // Game rule values are stored as strings, even the numeric randomTickSpeed.
        rules.put("doDaylightCycle", "false");
        rules.put("doWeatherCycle", "false");
        rules.put("doMobSpawning", "false");
        rules.put("doFireTick", "false");
        rules.put("mobGriefing", "false");
        rules.put("randomTickSpeed", "0");
        d.put("GameRules", rules);

        Map<String, Object> packs = Nbt.compound();
        packs.put("Enabled", List.of("vanilla"));
        packs.put("Disabled", new Nbt.EmptyList((byte) 8));
        d.put("DataPacks", packs);

        // Génération des dimensions
        Map<String, Object> wgs = Nbt.compound();
        // A fixed seed and disabled features keep any terrain generation deterministic and empty
        // of decorations.
        wgs.put("seed", 0L);
        wgs.put("generate_features", (byte) 0);
        wgs.put("bonus_chest", (byte) 0);
        Map<String, Object> dims = Nbt.compound();

        Map<String, Object> over = Nbt.compound();
        over.put("type", "minecraft:overworld");
        Map<String, Object> gen = Nbt.compound();
        gen.put("type", "minecraft:flat");
        Map<String, Object> settings = Nbt.compound();
        Map<String, Object> layer = Nbt.compound();
        // The flat overworld has one air layer, so chunks the game generates outside the written
        // city contain only air.
        layer.put("block", "minecraft:air");     // toute la ville est construite
        layer.put("height", 1);
        settings.put("layers", List.of(layer));
        settings.put("biome", "minecraft:plains");
        settings.put("features", (byte) 0);
        settings.put("lakes", (byte) 0);
        // Tag 8 marks an empty list of strings.
        settings.put("structure_overrides", new Nbt.EmptyList((byte) 8));
        gen.put("settings", settings);
        over.put("generator", gen);
        dims.put("minecraft:overworld", over);

        // Nether et End en dimensions standard
        dims.put("minecraft:the_nether",
                noiseDim("minecraft:the_nether", "minecraft:nether",
                        Map.of("type", "minecraft:multi_noise", "preset", "minecraft:nether")));
        dims.put("minecraft:the_end",
                noiseDim("minecraft:the_end", "minecraft:end",
                        Map.of("type", "minecraft:the_end")));
        wgs.put("dimensions", dims);
        d.put("WorldGenSettings", wgs);

        Map<String, Object> root = Nbt.compound();
        root.put("Data", d);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(file))))) {
            Nbt.writeRoot(out, "", root);
        }
    }

    private static Map<String, Object> noiseDim(String type, String settings,
                                                Map<String, Object> biomeSource) {
        Map<String, Object> dim = Nbt.compound();
        dim.put("type", type);
        Map<String, Object> gen = Nbt.compound();
        gen.put("type", "minecraft:noise");
        gen.put("settings", settings);
        gen.put("biome_source", new LinkedHashMap<>(biomeSource));
        dim.put("generator", gen);
        return dim;
    }
}
