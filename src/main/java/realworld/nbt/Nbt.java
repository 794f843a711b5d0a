package realworld.nbt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encodeur NBT binaire minimal, JVM pure (DataOutputStream). Un compound racine nommé
 * (type 10), payload en big-endian, listes homogenes (type du premier element).
 *
 * Entrees : primitifs autobox (Byte/Short/Integer/Long/Float/Double ; Boolean ecrit en byte),
 * String, List, byte[] / int[] / long[], et Map ordonnee string->valeur pour les compounds.
 * Les valeurs nulles d'un compound sont omises. Une List vide est ecrite avec le type END.
 */
public final class Nbt {
	private Nbt() {}

	/** Identifiants de type des tags NBT. */
	public static final byte END = 0;
	public static final byte BYTE = 1;
	public static final byte SHORT = 2;
	public static final byte INT = 3;
	public static final byte LONG = 4;
	public static final byte FLOAT = 5;
	public static final byte DOUBLE = 6;
	public static final byte BYTE_ARRAY = 7;
	public static final byte STRING = 8;
	public static final byte LIST = 9;
	public static final byte COMPOUND = 10;
	public static final byte INT_ARRAY = 11;
	public static final byte LONG_ARRAY = 12;

	/** Liste vide avec un type d'element explicite. */
	public record EmptyList(byte type) {
	}

	/**
	 * Crée un conteneur ordonné. Preserve l'ordre d'insertion pour une sortie
	 * déterministe.
	 */
	public static Map<String, Object> compound() {
		return new LinkedHashMap<>();
	}

	/**
	 * Écrit un compound racine nommé.
	 */
	public static void writeRoot(DataOutputStream out,  String name,  Map<String, Object> root) throws IOException {
		// The root header is the compound type byte, then the name, then the payload ending in
		// END.
		out.writeByte(COMPOUND);
		writeString(out, name);
		writePayload(out, root);
	}

	/** Convenance: sérialise une racine de nom vide dans un byte[]. */
	public static byte[] toBytes(Map<String, Object> root) {
		try {
			// 64 KiB is only the initial capacity. The buffer grows as needed.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(65536);
			DataOutputStream out = new DataOutputStream(bos);
			writeRoot(out, "", root);
			out.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			// Rethrown unchecked, so callers of toBytes need no throws clause.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Boolean maps to BYTE. A null value reaches o.getClass() and throws NullPointerException.
	 */
	static byte typeOf(Object o) {
		if (o instanceof Map)
			return COMPOUND;
		if (o instanceof List || o instanceof EmptyList)
			return LIST;
		if (o instanceof Byte || o instanceof Boolean)
			return BYTE;
		if (o instanceof Short)
			return SHORT;
		if (o instanceof Integer)
			return INT;
		if (o instanceof Long)
			return LONG;
		if (o instanceof Float)
			return FLOAT;
		if (o instanceof Double)
			return DOUBLE;
		if (o instanceof String)
			return STRING;
		if (o instanceof byte[])
			return BYTE_ARRAY;
		if (o instanceof int[])
			return INT_ARRAY;
		if (o instanceof long[])
			return LONG_ARRAY;
		throw new IllegalArgumentException("Type NBT non supporté : " + o.getClass());
	}

	/**
	 * writeUTF throws UTFDataFormatException when the encoded form exceeds 65535 bytes.
	 */
	private static void writeString(DataOutputStream out, String s) throws IOException {
		// UTF modifié préfixé de sa longueur sur 16 bits (format NBT Java).
		out.writeUTF(s);
	}

	@SuppressWarnings("unchecked")
	private static void writePayload(DataOutputStream out,  Object o) throws IOException {
		switch (typeOf(o)) {
			// true is written as 1 and false as 0.
			case BYTE -> out.writeByte(o instanceof Boolean b ? (b ? 1 : 0) : (Byte) o);
			case SHORT -> out.writeShort((Short) o);
			case INT -> out.writeInt((Integer) o);
			case LONG -> out.writeLong((Long) o);
			case FLOAT -> out.writeFloat((Float) o);
			case DOUBLE -> out.writeDouble((Double) o);
			case BYTE_ARRAY -> {
				byte[] a = (byte[]) o;
				// The count is written as a signed 32-bit int before the raw bytes.
				out.writeInt(a.length);
				out.write(a);
			}
			case STRING -> writeString(out, (String) o);
			case LIST -> {
				if (o instanceof EmptyList el) {
					// Keeps the declared element type even with zero elements.
					out.writeByte(el.type());
					out.writeInt(0);
					return;
				}
				List<Object> l = (List<Object>) o;
				if (l.isEmpty()) {
					out.writeByte(END);
					out.writeInt(0);
					return;
				}
				// The element type comes from the first element only. The rest are written
				// unchecked, so callers must keep lists homogeneous.
				byte t = typeOf(l.get(0));
				out.writeByte(t);
				out.writeInt(l.size());
				for (Object x : l)
					writePayload(out, x);
			}
			case COMPOUND -> {
				Map<String, Object> m = (Map<String, Object>) o;
				for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) m.entrySet()) {
					// A null value drops the whole entry, including its type byte and name.
					if (e.getValue() == null)
						continue;
					out.writeByte(typeOf(e.getValue()));
					writeString(out, e.getKey());
					writePayload(out, e.getValue());
				}
				// END closes the compound, so an empty map writes a single END byte.
				out.writeByte(END);
			}
			case INT_ARRAY -> {
				int[] a = (int[]) o;
				out.writeInt(a.length);
				for (int v : a)
					out.writeInt(v);
			}
			case LONG_ARRAY -> {
				long[] a = (long[]) o;
				out.writeInt(a.length);
				for (long v : a)
					out.writeLong(v);
			}
			default -> throw new IllegalStateException();
		}
	}
}
