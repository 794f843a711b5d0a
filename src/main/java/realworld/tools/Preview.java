/*
 * Reads a Minecraft-format world straight from disk and turns it into PNG previews plus console
 * statistics. forEachBlock walks every region file, inflates each chunk and decodes its
 * palette-packed block sections through the minimal NBT reader. It hands each non-air block, with
 * world coordinates, to a BlockVisitor. render keeps the highest block of each column to draw a
 * top-down map shaded against its western neighbour, while iso keeps every block inside an x/z
 * window and paints visible cube faces back to front. main picks one of the two modes from its
 * arguments and, in map mode, also prints block counts and a few level.dat fields.
 */
package realworld.tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

/**
 * Vérification sans Minecraft d'un monde : lit le {@code level.dat} gzip et
 * chaque région {@code .mca}, décompresse les chunks zlib, parcourt les
 * palettes des blocs et produit un aperçu raster du terrain.
 */
public final class Preview {

    /**
     * Arguments are the world folder first, then either an output PNG path (defaulting to
     * preview.png inside the world) or '--iso' followed by x0 z0 x1 z1 and a PNG path. The iso
     * branch needs all seven arguments; with fewer, '--iso' is taken as the output file name.
     */
    public static void main(String[] args) throws Exception {
        Path world = Path.of(args[0]);
        if (args.length >= 7 && args[1].equals("--iso")) {
            // aperçu isométrique (sanity check visuel) : --iso x0 z0 x1 z1 fichier.png
            iso(world, Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                    Integer.parseInt(args[4]), Integer.parseInt(args[5]), Path.of(args[6]));
            return;
        }
        Path out = args.length > 1 ? Path.of(args[1]) : world.resolve("preview.png");

        Map<String, Integer> counts = new TreeMap<>();
        BufferedImage img = render(world, counts);
        ImageIO.write(img, "png", out.toFile());
        System.out.println("Aperçu : " + out + " (" + img.getWidth() + "×" + img.getHeight() + ")");
        // Sorts by descending count and keeps the 25 most frequent block names; ties keep the
        // TreeMap's alphabetical order because the sort on an ordered stream is stable.
        counts.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .limit(25)
                .forEach(e -> System.out.println("  " + e.getValue() + "\t" + e.getKey()));

        // level.dat is a gzip-wrapped NBT file whose root compound holds a Data compound; any
        // missing key prints as null.
        Map<String, Object> level = readNbt(new DataInputStream(new GZIPInputStream(
                Files.newInputStream(world.resolve("level.dat")))));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) level.get("Data");
        System.out.println("level.dat : LevelName=" + data.get("LevelName")
                + " DataVersion=" + data.get("DataVersion")
                + " Spawn=" + data.get("SpawnX") + "," + data.get("SpawnY") + "," + data.get("SpawnZ"));
    }

    /**
     * Callback that receives the world coordinates of one non-air block and its palette name.
     */
    public interface BlockVisitor { void at(int x, int y, int z, String name); }

    /**
     * Itère tous les blocs non-air de toutes les régions ; échoue au moindre
     * chunk incohérent.
     */
    public static void forEachBlock(Path world, BlockVisitor visitor) throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(world.resolve("region"), "*.mca")) {
            for (Path rf : ds) {
                byte[] all = Files.readAllBytes(rf);
                DataInputStream header = new DataInputStream(new ByteArrayInputStream(all));
                // The region header starts with 1024 four-byte location entries, one for each
                // chunk of the 32×32 grid; a zero entry means the chunk was never written.
                for (int i = 0; i < 1024; i++) {
                    int loc = header.readInt();
                    if (loc == 0) continue;
                    // The upper 24 bits give the chunk's start in 4096-byte sectors; the low byte
                    // (sector count) is ignored because the chunk's own length prefix is read
                    // instead. Example: loc 0x00000201 starts at sector 2, which is byte 8192.
                    int off = (loc >>> 8) * 4096;
                    DataInputStream chunkIn = new DataInputStream(
                            new ByteArrayInputStream(all, off, all.length - off));
                    int len = chunkIn.readInt();
                    int comp = chunkIn.readByte();
                    if (comp != 2) throw new IOException("compression inattendue " + comp);
                    // The length counts the compression byte, so the zlib payload is one byte
                    // shorter.
                    byte[] compressed = new byte[len - 1];
                    chunkIn.readFully(compressed);
                    Map<String, Object> chunk = readNbt(new DataInputStream(
                            new InflaterInputStream(new ByteArrayInputStream(compressed))));
                    int cx = (Integer) chunk.get("xPos"), cz = (Integer) chunk.get("zPos");
                    // Entry i covers local chunk x = i & 31, and the region's X comes from the
                    // second dot-separated part of a name like r.-1.0.mca, shifted by 5 into chunk
                    // units. Example: i = 33 in r.-1.0.mca expects xPos = 1 - 32 = -31. Only X is
                    // checked.
                    if (cx != (i & 31) + (Integer.parseInt(rf.getFileName().toString().split("\\.")[1]) << 5))
                        throw new IOException("xPos incohérent dans " + rf);
                    for (Object sectionObj : (List<Object>) chunk.get("sections")) {
                        Map<String, Object> s = (Map<String, Object>) sectionObj;
                        // Section Y is counted in 16-block units and may be negative.
                        int sy = (Byte) s.get("Y");
                        Map<String, Object> bs = (Map<String, Object>) s.get("block_states");
                        List<Object> pal = (List<Object>) bs.get("palette");
                        long[] data = (long[]) bs.get("data");
                        String[] names = new String[pal.size()];
                        for (int k = 0; k < names.length; k++)
                            names[k] = (String) ((Map<String, Object>) pal.get(k)).get("Name");
                        // The index width is the number of bits needed for palette.size() - 1, but
                        // never below 4. A one-entry palette needs no data, and every block takes
                        // index 0. Example: 17 entries need 5 bits.
                        int bits = pal.size() > 1 ? Math.max(4, 32 - Integer.numberOfLeadingZeros(pal.size() - 1)) : 0;
                        if (pal.size() > 1 && data == null) throw new IOException("données de section manquantes");
                        // Indices never straddle two longs, so each long holds floor(64 / bits) of
                        // them; with 5 bits that is 12 per long, leaving the top 4 bits unused.
                        int perLong = bits == 0 ? 1 : 64 / bits;
                        for (int idx = 0; idx < 4096; idx++) {
                            // Example with 5 bits: idx 25 reads long 2, shifts it right by 5 and
                            // masks with 0x1F.
                            int paletteIndex = bits == 0 ? 0
                                    : (int) ((data[idx / perLong] >>> ((idx % perLong) * bits)) & ((1L << bits) - 1));
                            if (paletteIndex >= names.length) throw new IOException("index de palette hors limites");
                            String name = names[paletteIndex];
                            if (!name.equals("minecraft:air")) {
                                // Within a section, idx is ordered y, then z, then x, so idx
                                // 0x1234 gives local x 4, z 3 and y 18.
                                visitor.at(cx * 16 + (idx & 15), sy * 16 + (idx >> 8), cz * 16 + ((idx >> 4) & 15), name);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Streams all blocks once, tallying every non-air name into counts, then builds an image with
     * one pixel for each column between the smallest and largest x and z seen.
     */
    public static BufferedImage render(Path world, Map<String, Integer> counts) throws IOException {
        // Pour chaque colonne (x, z), la couleur du bloc non-air le plus haut (Y max).
        Map<Long, String[]> topBlock = new HashMap<>();
        Map<Long, Integer> topY = new HashMap<>();
        // The order is minX, minZ, maxX, maxZ; it is an array because the lambda cannot reassign
        // locals.
        int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        forEachBlock(world, (x, y, z, name) -> {
            counts.merge(name, 1, Integer::sum);
            // X goes in the upper 32 bits. Z is masked so that a negative Z's sign extension does
            // not clobber X. The image loop reverses this with an arithmetic shift and an int cast.
            long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            Integer ty = topY.get(key);
            if (ty == null || y > ty) {
                topY.put(key, y);
                topBlock.put(key, new String[]{name});
            }
            bounds[0] = Math.min(bounds[0], x); bounds[1] = Math.min(bounds[1], z);
            bounds[2] = Math.max(bounds[2], x); bounds[3] = Math.max(bounds[3], z);
        });
        int minX = bounds[0], minZ = bounds[1], maxX = bounds[2], maxZ = bounds[3];

        // Bounds are inclusive, so x running from -3 to 4 gives a width of 8.
        int w = maxX - minX + 1, h = maxZ - minZ + 1;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Columns with no block stay black, the default of a new TYPE_INT_RGB image.
        for (var e : topBlock.entrySet()) {
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            int y = topY.get(e.getKey());
            // relief simple : surélévation = plus clair, dépression = plus sombre
            Integer yw = topY.get((((long) (x - 1)) << 32) ^ (z & 0xFFFFFFFFL));
            int rgb = colour(e.getValue()[0]);
            // Example: y 70 against a western y of 68 gives 1.15, so a red of 124 becomes 142;
            // each channel is capped at 255. Edge columns with no western neighbour keep their
            // colour.
            double shade = yw == null ? 1.0 : (y > yw ? 1.15 : y < yw ? 0.85 : 1.0);
            int r = Math.min(255, (int) (((rgb >> 16) & 255) * shade));
            int g = Math.min(255, (int) (((rgb >> 8) & 255) * shade));
            int b = Math.min(255, (int) ((rgb & 255) * shade));
            img.setRGB(x - minX, z - minZ, (r << 16) | (g << 8) | b);
        }
        return img;
    }

    /** Aperçu isométrique d'une fenêtre [x0,x1]×[z0,z1] avec faces ombrées. */
    public static void iso(Path world, int x0, int z0, int x1, int z1, Path out) throws IOException {
        // Keeps every block inside the inclusive window, keyed by pack, and tracks the lowest and
        // highest y to size the image.
        Map<Long, String> blocks = new HashMap<>();
        int[] yRange = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        forEachBlock(world, (x, y, z, name) -> {
            if (x >= x0 && x <= x1 && z >= z0 && z <= z1) {
                blocks.put(pack(x, y, z), name);
                yRange[0] = Math.min(yRange[0], y);
                yRange[1] = Math.max(yRange[1], y);
            }
        });
        // Each block spans 2·size pixels across and size pixels per vertical level. The width
        // covers the x+z diagonal spread plus a 2-pixel margin on each side. Example: a window of
        // 0..9 on both axes gives a width of (9 + 9 + 2) · 6 + 4 = 124.
        int size = 6;
        int width = (x1 - x0 + z1 - z0 + 2) * size + 4;
        int height = (x1 - x0 + z1 - z0 + 2) * size / 2 + (yRange[1] - yRange[0] + 2) * size + 4;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xCFE3F2));
        g.fillRect(0, 0, width, height);
        // algorithme du peintre : blocs triés par (x + z) croissant, puis Y
        List<int[]> list = new ArrayList<>();
        // Unpacks each key back into x, y and z by reversing pack's offsets.
        for (long k : blocks.keySet())
            list.add(new int[]{(int) (k >> 40), (int) ((k >> 20) & 0xFFFFF) - 512, (int) (k & 0xFFFFF) - 524288});
        // Blocks with a larger x + z sit lower on screen and nearer the viewer, and higher y sits
        // above. Drawing in this order lets later faces overlap earlier ones.
        list.sort(Comparator.<int[]>comparingInt(p -> p[0] + p[2]).thenComparingInt(p -> p[1]));
        for (int[] a : list) {
            int x = a[0], y = a[1], z = a[2];
            String n = blocks.get(pack(x, y, z));
            // A face is drawn only when the neighbour on that side is missing or not solid. Blocks
            // outside the window are absent from the map, so faces on the window's boundary still
            // show.
            boolean top = !solid(blocks.get(pack(x, y + 1, z)));
            boolean right = !solid(blocks.get(pack(x + 1, y, z)));   // façade SE
            boolean left = !solid(blocks.get(pack(x, y, z + 1)));    // façade SW
            // Fully enclosed blocks draw nothing.
            if (!top && !right && !left) continue;
            int c = colour(n);
            if (n.contains("glass")) c = 0x2E4A5C;
            if (n.contains("door")) c = 0x5A3D1E;
            // The value x - z moves the block horizontally, offset by the z span so the smallest x
            // - z lands size + 2 pixels from the left edge. Example: with a 0..9 window, block (0,
            // 9) gives cx = -54 + 60 + 2 = 8. Vertically, x + z and height set the position, with
            // the top y at the top of the image.
            int cx = (x - x0 - (z - z0)) * size + (z1 - z0 + 1) * size + 2;
            int cy = (x - x0 + z - z0) * size / 2 + (yRange[1] - y) * size + 2;
            // The top face is a diamond at full brightness; the two side faces are darkened to 80%
            // and 62%.
            if (top) poly(g, c, 1.0, new int[]{cx, cx + size, cx, cx - size},
                    new int[]{cy, cy + size / 2, cy + size, cy + size / 2});
            if (right) poly(g, c, 0.80, new int[]{cx, cx + size, cx + size, cx},
                    new int[]{cy + size, cy + size / 2, cy + size / 2 + size, cy + 2 * size});
            if (left) poly(g, c, 0.62, new int[]{cx - size, cx, cx, cx - size},
                    new int[]{cy + size / 2, cy + size, cy + 2 * size, cy + size / 2 + size});
        }
        g.dispose();
        ImageIO.write(img, "png", out.toFile());
        System.out.println("Vue isométrique : " + out + " (" + list.size() + " blocs)");
    }

    private static long pack(int x, int y, int z) {
        // The layout puts X in bits 40 and up, Y+512 in 20 bits and Z+524288 in 20 bits. This
        // holds only for Y in [−512, 1048063] and Z in [−524288, 524287]. The isometric view's block list
        // undoes the same offsets.
        return (((long) x) << 40) | (((long) (y + 512)) << 20) | (z + 524288L);
    }

    /**
     * Decides which names block face drawing; null means no block there, which counts as open.
     */
    private static boolean solid(String n) {
        return n != null && !n.contains("glass_pane") && !n.contains("leaves")
                && !n.contains("door") && !n.contains("grass") && !n.contains("wall");
    }

    /**
     * Scales each channel by f, caps it at 255 and fills a quadrilateral.
     */
    private static void poly(Graphics2D g, int c, double f, int[] xs, int[] ys) {
        g.setColor(new Color(Math.min(255, (int) (((c >> 16) & 255) * f)),
                Math.min(255, (int) (((c >> 8) & 255) * f)), Math.min(255, (int) ((c & 255) * f))));
        g.fillPolygon(xs, ys, 4);
    }

    /** Couleurs grossières par bloc. */
    static int colour(String n) {
        n = n.replace("minecraft:", "");
        if (n.contains("water")) return 0x3F76E4;
        if (n.contains("leaves")) return 0x2F6B25;
        if (n.startsWith("wheat")) {
            // Reads the single character after 'age=' as a digit and defaults to 7 when it is
            // absent. Example: 'wheat[age=5]' gives 5 and the mid-growth green.
            int age = n.contains("age=") ? n.charAt(n.indexOf("age=") + 4) - '0' : 7;
            return age >= 7 ? 0xD6B04A : age >= 4 ? 0x6FAE3A : 0x8FA848;
        }
        if (n.contains("dry_grass") || n.startsWith("hay_block")) return 0xC9B273;
        if (n.equals("dandelion")) return 0xF2D424;
        if (n.equals("short_grass") || n.equals("fern") || n.startsWith("tall_grass")) return 0x6EA83A;
        if (n.startsWith("potatoes") || n.startsWith("beetroots") || n.startsWith("carrots")) return 0x4F8F2A;
        if (n.startsWith("snow")) return 0xF4F8FB;
        if (n.equals("grass_block") || n.contains("moss")) return 0x7CB342;
        if (n.contains("glass")) return 0x9FC9D9;
        if (n.contains("log")) return 0x6B5132;
        if (n.equals("gray_concrete")) return 0x3A3D42;
        if (n.equals("white_concrete")) return 0xDEDEDE;
        if (n.contains("deepslate")) return 0x4A4A52;
        if (n.contains("brick") && !n.contains("stone")) return 0x9A5A4A;
        if (n.contains("sand")) return 0xDCCF9F;
        if (n.contains("stone") || n.contains("andesite")) return 0x8F8F8F;
        if (n.contains("terracotta")) return 0xB0806A;
        if (n.contains("quartz") || n.contains("diorite")) return 0xE6E2DA;
        if (n.contains("dirt") || n.contains("farmland") || n.contains("path")) return 0x8A6A45;
        if (n.contains("gravel")) return 0x7D7672;
        if (n.contains("planks") || n.contains("door") || n.contains("fence")) return 0x9C7A4C;
        if (n.contains("concrete")) return 0xA0A0A0;
        return 0xC0C0C0;
    }

    // --- lecteur NBT minimal ---

    public static Map<String, Object> readNbt(DataInputStream in) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("racine NBT non composée");
        in.readUTF(); // nom de la racine
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) payload(in, (byte) 10, 0);
        return m;
    }

    /**
     * Reads the payload of a tag of type t, recursing into lists and compounds. depth counts
     * nesting, so data nested more than 64 levels fails with an IOException instead of recursing
     * further.
     */
    private static Object payload(DataInputStream in, byte t, int depth) throws IOException {
        if (depth > 64) throw new IOException("NBT trop profond");
        switch (t) {
            case 1 -> { return in.readByte(); }
            case 2 -> { return in.readShort(); }
            case 3 -> { return in.readInt(); }
            case 4 -> { return in.readLong(); }
            case 5 -> { return in.readFloat(); }
            case 6 -> { return in.readDouble(); }
            // Byte, int and long arrays carry an int count first; a negative count makes array
            // creation throw NegativeArraySizeException.
            case 7 -> { byte[] a = new byte[in.readInt()]; in.readFully(a); return a; }
            case 8 -> { return in.readUTF(); }
            case 9 -> {
                // A list stores one element type and then a count. An empty list may use type 0
                // (end), but a non-empty one may not.
                byte et = in.readByte(); int n = in.readInt();
                if (n > 0 && et == 0) throw new IOException("liste non typée non vide");
                List<Object> l = new ArrayList<>(n);
                for (int i = 0; i < n; i++) l.add(payload(in, et, depth + 1));
                return l;
            }
            case 10 -> {
                // Keeps entries in file order until an end tag (0); a repeated name overwrites the
                // earlier value.
                Map<String, Object> m = new LinkedHashMap<>();
                while (true) {
                    byte ct = in.readByte();
                    if (ct == 0) return m;
                    String name = in.readUTF();
                    m.put(name, payload(in, ct, depth + 1));
                }
            }
            case 11 -> { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12 -> { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default -> throw new IOException("type NBT inconnu " + t);
        }
    }
}
