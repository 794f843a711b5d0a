/*
 * Fills polygons and draws thick lines on the integer block grid, reporting each covered cell
 * through the Cell callback. All fillPolygon overloads lead to the bounded scanline version, which
 * samples each row at z + 0.5 and pairs the sorted edge crossings under the even-odd rule, so
 * inner rings cut holes. thickLine tests each cell centre against distSeg. The remaining methods
 * are standalone ring helpers, and centroid, area and distToRing treat the ring as closed by a
 * repeated first point.
 */
package realworld.geo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Remplissage de polygones et tracé de traits épais sur la grille de blocs.
 */
public final class Raster {
    private Raster() {}

    public interface Cell { void at(int x, int z); }

    /** Scanline multi-anneaux, sans bornes. */
    public static void fillPolygon(List<double[][]> outers, List<double[][]> inners, Cell cell) {
        // Integer.MIN_VALUE and MAX_VALUE bounds mean no clipping happens.
        fillPolygon(outers, inners, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, cell);
    }

    /** Scanline multi-anneaux (règle pair-impair), limitée à cx0..cx1 × cz0..cz1 ;
     *  une cellule est remplie si son centre est à l'intérieur. */
    public static void fillPolygon(List<double[][]> outers, List<double[][]> inners,
                                   int cx0, int cz0, int cx1, int cz1, Cell cell) {
        List<double[][]> rings = new ArrayList<>(outers);
        rings.addAll(inners);
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[][] r : rings)
            for (double[] p : r) {
                minZ = Math.min(minZ, p[1]);
                maxZ = Math.max(maxZ, p[1]);
            }
        // With no points at all, minZ stays at MAX_VALUE and exceeds maxZ, so empty input returns
        // without calling cell.
        if (minZ > maxZ) return;
        double[] xs = new double[64];
        // Only rows inside both the polygon's z extent and the requested bounds are scanned.
        int zStart = (int) Math.max(Math.floor(minZ), cz0);
        int zEnd = (int) Math.min(Math.ceil(maxZ), cz1);
        for (int z = zStart; z <= zEnd; z++) {
            double cz = z + 0.5;
            int n = 0;
            for (double[][] r : rings)
                for (int i = 0, len = r.length; i < len; i++) {
                    // The modulo wraps the last node back to the first, closing the ring. A
                    // repeated closing node gives a zero-length edge that never crosses a row.
                    double[] a = r[i], b = r[(i + 1) % len];
                    // The half-open test counts a vertex lying exactly on the row once, and skips
                    // horizontal edges, so the division below never divides by zero.
                    if ((a[1] <= cz) != (b[1] <= cz)) {
                        if (n == xs.length) xs = Arrays.copyOf(xs, n * 2);
                        xs[n++] = a[0] + (cz - a[1]) / (b[1] - a[1]) * (b[0] - a[0]);
                    }
                }
            Arrays.sort(xs, 0, n);
            for (int k = 0; k + 1 < n; k += 2) {
                // A cell is filled when its centre x + 0.5 lies in the span. For crossings 2.3 and
                // 5.8: ceil(1.8) = 2 and floor(5.3) = 5, so x = 2..5.
                int x0 = Math.max(cx0, (int) Math.ceil(xs[k] - 0.5));
                int x1 = Math.min(cx1, (int) Math.floor(xs[k + 1] - 0.5));
                for (int x = x0; x <= x1; x++) cell.at(x, z);
            }
        }
    }

    /** Anneau unique [[x,z],...] en coordonnées bloc (un dernier nœud répétant le
     *  premier est sans effet). */
    public static void fillPolygon(double[][] ring, Cell cell) {
        fillPolygon(Collections.singletonList(ring), List.of(), cell);
    }

    /** Trait de largeur width (diamètre en blocs) autour des segments de pts. */
    public static void thickLine(double[][] pts, double width, Cell cell) {
        // A half-width of at least 0.5 keeps very thin lines covering the cells they pass through.
        double hw = Math.max(0.5, width / 2);
        // Bounding boxes of consecutive segments overlap. Packing x into the high 32 bits and z
        // into the low 32 bits keeps each cell from being reported twice.
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i + 1 < pts.length; i++) {
            double[] a = pts[i], b = pts[i + 1];
            int x0 = (int) Math.floor(Math.min(a[0], b[0]) - hw), x1 = (int) Math.ceil(Math.max(a[0], b[0]) + hw);
            int z0 = (int) Math.floor(Math.min(a[1], b[1]) - hw), z1 = (int) Math.ceil(Math.max(a[1], b[1]) + hw);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                if (distSeg(x + 0.5, z + 0.5, a, b) <= hw
                        && seen.add((((long) x) << 32) ^ (z & 0xFFFFFFFFL)))
                    cell.at(x, z);
            }
        }
    }

    public static double distSeg(double px, double pz, double[] a, double[] b) {
        double dx = b[0] - a[0], dz = b[1] - a[1], l2 = dx * dx + dz * dz;
        // t is the projection of the point onto the segment, clamped to [0,1]. A zero-length
        // segment measures distance to a.
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - a[0]) * dx + (pz - a[1]) * dz) / l2));
        double qx = a[0] + t * dx - px, qz = a[1] + t * dz - pz;
        return Math.sqrt(qx * qx + qz * qz);
    }

    /** Distance au contour fermé (anneau). */
    public static double distToRing(double px, double pz, double[][] ring) {
        double d = Double.MAX_VALUE;
        // Only consecutive pairs are measured, so the closing edge counts only if the ring repeats
        // its first point.
        for (int i = 0; i + 1 < ring.length; i++) d = Math.min(d, distSeg(px, pz, ring[i], ring[i + 1]));
        return d;
    }

    /** Point-dans-polygone (ray casting) sur un anneau. */
    public static boolean inside(double px, double pz, double[][] ring) {
        boolean in = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            double[] a = ring[i], b = ring[j];
            if ((a[1] > pz) != (b[1] > pz)
                    && px < (b[0] - a[0]) * (pz - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
        }
        return in;
    }

    /** Centroïde (moyenne des sommets de l'anneau fermé). */
    public static double[] centroid(double[][] ring) {
        double sx = 0, sz = 0;
        // For a closed square of 5 nodes, n is 4, so the duplicate end point is not averaged
        // twice.
        int n = Math.max(1, ring.length - 1); // anneau fermé : dernier == premier
        for (int i = 0; i < n; i++) { sx += ring[i][0]; sz += ring[i][1]; }
        return new double[]{sx / n, sz / n};
    }

    /** Aire (blocs²) par la formule du lacet. */
    public static double area(double[][] ring) {
        double a = 0;
        for (int i = 0; i + 1 < ring.length; i++)
            a += ring[i][0] * ring[i + 1][1] - ring[i + 1][0] * ring[i][1];
        // The absolute value makes the result independent of ring orientation.
        return Math.abs(a) / 2.0;
    }
}
