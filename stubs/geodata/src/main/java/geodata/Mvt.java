// Doublure (stand-in) des serveurs publics de géodonnées, pas le vrai service : voir README.
package geodata;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import realworld.util.Json;

/**
 * Doublure des tuiles vectorielles publiques (OpenFreeMap) : encodeur Mapbox Vector Tile d'une
 * liste de features GeoJSON (chacune avec son {@code layer}, ses {@code properties} et un
 * {@code id} facultatif), rognées à la tuile, étendue 4096.
 */
final class Mvt {
    private static final int EXTENT = 4096;

    private Mvt() {}

    /** Tuile z/x/y : une couche par valeur de {@code layer}, dans l'ordre d'apparition. */
    static byte[] tile(List<Object> features, int z, int x, int y) {
        Map<String, Layer> layers = new LinkedHashMap<>();
        for (Object fo : features) {
            Map<String, Object> f = Json.obj(fo);
            Map<String, Object> g = Json.obj(f.get("geometry"));
            String type = Json.str(g.get("type"), "");
            // Point / LineString / Polygon valent leur Multi… d'un seul élément.
            List<Object> parts = type.startsWith("Multi") ? Json.arr(g.get("coordinates")) : List.of(g.get("coordinates"));
            int kind = type.endsWith("Point") ? 1 : type.endsWith("LineString") ? 2 : type.endsWith("Polygon") ? 3 : 0;
            List<int[]> geom = new ArrayList<>();
            for (Object part : parts) {
                if (kind == 1) {
                    double[] q = px(part, z, x, y);
                    // Points are kept only when strictly inside the tile, and lines and rings
                    // below are cut at its exact edge; the public OpenFreeMap tiles also carry a
                    // buffer band around each tile, so features near an edge stop short of it
                    // here.
                    if (q[0] >= 0 && q[0] < EXTENT && q[1] >= 0 && q[1] < EXTENT) geom.add(round(List.of(q), false));
                } else if (kind == 2) {
                    for (List<double[]> l : clipLine(points(part, z, x, y))) {
                        int[] r = round(l, false);
                        if (r.length >= 4) geom.add(r);
                    }
                } else if (kind == 3) {
                    boolean outer = true;
                    for (Object ring : Json.arr(part)) {
                        int[] r = round(clipRing(points(ring, z, x, y)), true);
                        // Anneau extérieur : aire positive en coordonnées de tuile (y vers le bas) ; trou : négative.
                        if (r.length >= 6 && (area(r) > 0) != outer) r = reverse(r);
                        if (r.length >= 6) geom.add(r);
                        else if (outer) break;   // extérieur hors tuile : ses trous aussi
                        outer = false;
                    }
                }
            }
            if (geom.isEmpty()) continue;
            layers.computeIfAbsent(Json.str(f.get("layer"), "default"), Layer::new)
                    .add((long) Json.num(f.get("id"), 0), Json.obj(f.get("properties")), kind, geom);
        }
        Pb tile = new Pb();
        for (Layer l : layers.values()) tile.bytes(3, l.encode());
        return tile.out.toByteArray();
    }

    /** Position en coordonnées de tuile d'un couple GeoJSON [lon, lat]. */
    private static double[] px(Object c, int z, int x, int y) {
        List<Object> ll = Json.arr(c);
        double lon = Json.num(ll.get(0), 0), lat = Math.max(-85, Math.min(85, Json.num(ll.get(1), 0)));
        double n = 1 << z, r = Math.toRadians(lat);
        return new double[]{((lon + 180) / 360 * n - x) * EXTENT,
                ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n - y) * EXTENT};
    }

    private static List<double[]> points(Object line, int z, int x, int y) {
        List<double[]> out = new ArrayList<>();
        for (Object c : Json.arr(line)) out.add(px(c, z, x, y));
        return out;
    }

    /** Morceaux d'une polyligne dans le carré de la tuile (Liang-Barsky par segment). */
    private static List<List<double[]>> clipLine(List<double[]> l) {
        List<List<double[]>> out = new ArrayList<>();
        List<double[]> cur = new ArrayList<>();
        for (int i = 0; i + 1 < l.size(); i++) {
            double[] a = l.get(i), b = l.get(i + 1);
            double dx = b[0] - a[0], dy = b[1] - a[1], t0 = 0, t1 = 1;
            double[] p = {-dx, dx, -dy, dy}, q = {a[0], EXTENT - a[0], a[1], EXTENT - a[1]};
            for (int k = 0; k < 4 && t0 <= t1; k++) {
                if (p[k] == 0) { if (q[k] < 0) t1 = -1; }
                else if (p[k] < 0) t0 = Math.max(t0, q[k] / p[k]);
                else t1 = Math.min(t1, q[k] / p[k]);
            }
            if (t0 > t1) {
                if (cur.size() > 1) out.add(cur);
                cur = new ArrayList<>();
                continue;
            }
            if (cur.isEmpty() || t0 > 0) {
                if (cur.size() > 1) out.add(cur);
                cur = new ArrayList<>();
                cur.add(new double[]{a[0] + dx * t0, a[1] + dy * t0});
            }
            cur.add(new double[]{a[0] + dx * t1, a[1] + dy * t1});
            if (t1 < 1) {
                out.add(cur);
                cur = new ArrayList<>();
            }
        }
        if (cur.size() > 1) out.add(cur);
        return out;
    }

    /** Anneau rogné au carré de la tuile (Sutherland-Hodgman, un bord après l'autre). */
    private static List<double[]> clipRing(List<double[]> ring) {
        List<double[]> r = ring;
        for (int edge = 0; edge < 4; edge++) {
            int axis = edge & 1;
            boolean low = edge < 2;
            List<double[]> out = new ArrayList<>();
            for (int i = 0; i < r.size(); i++) {
                double[] a = r.get(i), b = r.get((i + 1) % r.size());
                boolean ina = low ? a[axis] >= 0 : a[axis] <= EXTENT, inb = low ? b[axis] >= 0 : b[axis] <= EXTENT;
                if (ina) out.add(a);
                if (ina != inb) {
                    double lim = low ? 0 : EXTENT, t = (lim - a[axis]) / (b[axis] - a[axis]);
                    out.add(new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
                }
            }
            r = out;
        }
        return r;
    }

    /** Points entiers x,y à la suite, sans doublons consécutifs (ni dernier = premier pour un anneau). */
    private static int[] round(List<double[]> pts, boolean ring) {
        List<int[]> out = new ArrayList<>();
        for (double[] q : pts) {
            int[] p = {(int) Math.round(q[0]), (int) Math.round(q[1])};
            if (out.isEmpty() || p[0] != out.getLast()[0] || p[1] != out.getLast()[1]) out.add(p);
        }
        if (ring && out.size() > 1 && out.getFirst()[0] == out.getLast()[0] && out.getFirst()[1] == out.getLast()[1])
            out.removeLast();
        int[] r = new int[out.size() * 2];
        for (int i = 0; i < out.size(); i++) { r[2 * i] = out.get(i)[0]; r[2 * i + 1] = out.get(i)[1]; }
        return r;
    }

    private static long area(int[] r) {
        long a = 0;
        for (int i = 0; i < r.length; i += 2) {
            int j = (i + 2) % r.length;
            a += (long) r[i] * r[j + 1] - (long) r[j] * r[i + 1];
        }
        return a;
    }

    private static int[] reverse(int[] r) {
        int[] o = new int[r.length];
        for (int i = 0; i < r.length; i += 2) { o[r.length - 2 - i] = r[i]; o[r.length - 1 - i] = r[i + 1]; }
        return o;
    }

    /** Une couche : ses features, et ses tables de clés et de valeurs partagées. */
    private static final class Layer {
        final String name;
        final Pb features = new Pb();
        final Map<String, Integer> keys = new LinkedHashMap<>();
        final Map<Object, Integer> values = new LinkedHashMap<>();

        Layer(String name) {
            this.name = name;
        }

        void add(long id, Map<String, Object> props, int type, List<int[]> parts) {
            List<Integer> tags = new ArrayList<>();
            props.forEach((k, v) -> {
                if (v == null) return;
                tags.add(keys.computeIfAbsent(k, _ -> keys.size()));
                tags.add(values.computeIfAbsent(v, _ -> values.size()));
            });
            // Commandes : MoveTo(1), LineTo(2), ClosePath(7) ; déplacements en zigzag, curseur continu.
            List<Integer> g = new ArrayList<>();
            int cx = 0, cy = 0;
            for (int[] p : parts) {
                for (int i = 0; i < p.length; i += 2) {
                    if (i == 0) g.add(1 | 1 << 3);
                    else if (i == 2) g.add(2 | (p.length / 2 - 1) << 3);
                    g.add(zigzag(p[i] - cx));
                    g.add(zigzag(p[i + 1] - cy));
                    cx = p[i];
                    cy = p[i + 1];
                }
                if (type == 3) g.add(7 | 1 << 3);
            }
            Pb f = new Pb();
            if (id != 0) f.varint(1, id);
            f.packed(2, tags);
            f.varint(3, type);
            f.packed(4, g);
            features.bytes(2, f.out.toByteArray());
        }

        byte[] encode() {
            Pb l = new Pb();
            l.varint(15, 2);
            l.bytes(1, name.getBytes(StandardCharsets.UTF_8));
            l.out.writeBytes(features.out.toByteArray());
            for (String k : keys.keySet()) l.bytes(3, k.getBytes(StandardCharsets.UTF_8));
            for (Object v : values.keySet()) {
                Pb val = new Pb();
                if (v instanceof String s) val.bytes(1, s.getBytes(StandardCharsets.UTF_8));
                else if (v instanceof Boolean b) val.varint(7, b ? 1 : 0);
                else {
                    val.tag(3, 1);
                    long bits = Double.doubleToLongBits(Json.num(v, 0));
                    for (int i = 0; i < 8; i++) val.out.write((int) (bits >>> (8 * i)));
                }
                l.bytes(4, val.out.toByteArray());
            }
            l.varint(5, EXTENT);
            return l.out.toByteArray();
        }
    }

    private static int zigzag(int v) {
        return (v << 1) ^ (v >> 31);
    }

    /** Écriture protobuf minimale. */
    private static final class Pb {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void raw(long v) {
            while ((v & ~0x7FL) != 0) { out.write((int) (v & 0x7F) | 0x80); v >>>= 7; }
            out.write((int) v);
        }

        void tag(int field, int wire) {
            raw((long) field << 3 | wire);
        }

        void varint(int field, long v) {
            tag(field, 0);
            raw(v);
        }

        void bytes(int field, byte[] b) {
            tag(field, 2);
            raw(b.length);
            out.writeBytes(b);
        }

        void packed(int field, List<Integer> vs) {
            Pb p = new Pb();
            for (int v : vs) p.raw(v & 0xFFFFFFFFL);
            bytes(field, p.out.toByteArray());
        }
    }
}
