// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Les fichiers NBT du jeu : un composé racine sans nom, compressé en gzip (level.dat) ou non (servers.dat). */
public final class NbtIo {
    private NbtIo() {
    }

    /**
     * The accounter is ignored, so nothing bounds size or nesting; Minecraft's unlimited heap
     * still stops at a nesting depth of 512.
     */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(path))) {
            return root(in);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(path))) {
            root(tag, out);
        }
    }

    /** Le composé du fichier non compressé ; null si le fichier n'existe pas. */
    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (InputStream in = Files.newInputStream(path)) {
            return root(in);
        }
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            root(tag, out);
        }
    }

    private static CompoundTag root(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        if (in.readByte() != 10) throw new IOException("racine NBT non composée");
        in.readUTF();
        return (CompoundTag) read(in, (byte) 10);
    }

    private static void root(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeByte(10);
        out.writeUTF("");
        write(out, tag);
        out.flush();
    }

    /** La valeur d'une étiquette de ce type, lue en étiquette. */
    private static Tag read(DataInputStream in, byte type) throws IOException {
        return switch (type) {
            case 1 -> new ByteTag(in.readByte());
            case 2 -> new ShortTag(in.readShort());
            case 3 -> new IntTag(in.readInt());
            case 4 -> new LongTag(in.readLong());
            case 5 -> new FloatTag(in.readFloat());
            case 6 -> new DoubleTag(in.readDouble());
            case 7 -> {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                yield new ByteArrayTag(a);
            }
            case 8 -> new StringTag(in.readUTF());
            case 9 -> {
                byte element = in.readByte();
                ListTag list = new ListTag();
                for (int n = in.readInt(); n > 0; n--) list.add(read(in, element));
                yield list;
            }
            case 10 -> {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) c.put(in.readUTF(), read(in, t));
                yield c;
            }
            case 11 -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                yield new IntArrayTag(a);
            }
            case 12 -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                yield new LongArrayTag(a);
            }
            default -> throw new IOException("type NBT inconnu " + type);
        };
    }

    /** Le type NBT d'une valeur : étiquette, ou texte, entier, booléen posés par CompoundTag.putString/putInt/putBoolean. */
    private static byte type(Object value) {
        return switch (value) {
            case ByteTag _, Boolean _ -> 1;
            case ShortTag _ -> 2;
            case IntTag _, Integer _ -> 3;
            case LongTag _ -> 4;
            case FloatTag _ -> 5;
            case DoubleTag _ -> 6;
            case ByteArrayTag _ -> 7;
            case StringTag _, String _ -> 8;
            case ListTag _ -> 9;
            case CompoundTag _ -> 10;
            case IntArrayTag _ -> 11;
            case LongArrayTag _ -> 12;
            default -> throw new IllegalArgumentException("valeur NBT inconnue : " + value);
        };
    }

    private static void write(DataOutputStream out, Object value) throws IOException {
        switch (value) {
            case ByteTag(byte b) -> out.writeByte(b);
            case Boolean b -> out.writeByte(b ? 1 : 0);
            case ShortTag(short s) -> out.writeShort(s);
            case IntTag(int i) -> out.writeInt(i);
            case Integer i -> out.writeInt(i);
            case LongTag(long l) -> out.writeLong(l);
            case FloatTag(float f) -> out.writeFloat(f);
            case DoubleTag(double d) -> out.writeDouble(d);
            case ByteArrayTag a -> {
                out.writeInt(a.getAsByteArray().length);
                out.write(a.getAsByteArray());
            }
            case StringTag(String s) -> out.writeUTF(s);
            case String s -> out.writeUTF(s);
            case ListTag list -> {
                // Une liste vide s'écrit du type End, comme le jeu.
                out.writeByte(list.isEmpty() ? 0 : type(list.getFirst()));
                out.writeInt(list.size());
                for (Tag t : list) write(out, t);
            }
            case CompoundTag c -> {
                for (String k : c.keySet()) {
                    Object v = c.values.get(k);
                    out.writeByte(type(v));
                    out.writeUTF(k);
                    write(out, v);
                }
                out.writeByte(0);
            }
            case IntArrayTag a -> {
                out.writeInt(a.getAsIntArray().length);
                for (int i : a.getAsIntArray()) out.writeInt(i);
            }
            case LongArrayTag a -> {
                out.writeInt(a.getAsLongArray().length);
                for (long l : a.getAsLongArray()) out.writeLong(l);
            }
            default -> throw new IllegalArgumentException("valeur NBT inconnue : " + value);
        }
    }
}
