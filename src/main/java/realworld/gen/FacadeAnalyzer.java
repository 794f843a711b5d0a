package realworld.gen;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import realworld.data.Mapillary;
import realworld.geo.Raster;

/**
 * Maps street-level photos onto building walls :
 *  - {@link #match} : which photo looks at which wall (+ occlusion + distance),
 *  - {@link #rectify} : orthorectify the wall strip in 0.125 m/px,
 *  - {@link #analyze} : derive wall colour, windows and storeys from the pixels.
 */
public final class FacadeAnalyzer {
    /** Rectified pixels per meter. */
    public static final int PX_PER_M = 8;
    /** Assumed camera height in meters above ground. */
    public static final double CAMERA_HEIGHT_M = 2.5;

    /** A photo that looks at an edge of a building. */
    public record Match(Building building, int edge, Mapillary.Image image, double score) {}

    /**
     * Match photos to building edges. One - the best - match per building.
     * @param scale source meters per block
     * @param occupant raw-grid function giving the building index at a surface block, -1 if none
     * @param index reverse of occupant : building -&gt; raw index
     */
    public static List<Match> match(List<Building> buildings, List<Mapillary.Image> images,
            double scale, IntBinaryOperator occupant, Map<Building, Integer> index) {
        // Spatial grid index of the photos.
        double cellSize = 32;
        // Cells are 32 blocks wide; cell() hard-codes the same 32, so both must change together.
        Map<Long, List<Mapillary.Image>> grid = new HashMap<>();
        for (Mapillary.Image im : images)
            grid.computeIfAbsent(cell(im.x, im.z), k -> new ArrayList<>()).add(im);

        double maxDist = 40 * scale; // blocks (meters source)
        double minDist = 4 * scale;
        List<Match> out = new ArrayList<>();
        for (Building b : buildings) {
            if (b.part || b.count < 12) continue;
            Match best = null;
            var edges = b.edges();
            for (int ei = 0; ei < edges.size(); ei++) {
                double[][] e = edges.get(ei);
                double dx = e[1][0] - e[0][0], dz = e[1][1] - e[0][1];
                double len = Math.hypot(dx, dz);
                if (len < 5 * scale) continue; // too short
                double mx = (e[0][0] + e[1][0]) / 2, mz = (e[0][1] + e[1][1]) / 2;
                double nx = -dz / len, nz = dx / len; // normal
                // Outward orientation: the point just outside the wall must not be inside the polygon.
                if (Raster.inside(mx + nx * 0.7, mz + nz * 0.7, b.ring)) { nx = -nx; nz = -nz; }

                // Search radius in cells; with scale 1, r = ceil(40/32) + 1 = 3, so 7×7 cells are
                // scanned.
                int r = (int) Math.ceil(maxDist / cellSize) + 1;
                int cx = (int) Math.floor(mx / cellSize), cz = (int) Math.floor(mz / cellSize);
                for (int gx = cx - r; gx <= cx + r; gx++)
                    for (int gz = cz - r; gz <= cz + r; gz++)
                        for (Mapillary.Image im : grid.getOrDefault(key(gx, gz), List.of())) {
                            double vx = im.x - mx, vz = im.z - mz;
                            double d = Math.hypot(vx, vz);
                            if (d < minDist || d > maxDist) continue;
                            // Camera in front of the wall.
                            double facing = (vx * nx + vz * nz) / d; // cos of the angle to the normal
                            // 0.64 ≈ cos 50°, so the camera must be within about 50° of the wall
                            // normal.
                            if (facing < 0.64) continue; // > 50°
                            // The portion of the edge visible from the camera: 11 samples.
                            double vis = visibleFraction(im, e);
                            if (vis < 0.6) continue;
                            // The edge must span at least 14° in the photo.
                            double spanAngle = Math.abs(angleTo(im, e[0][0], e[0][1]) - angleTo(im, e[1][0], e[1][1]));
                            if (spanAngle > 180) spanAngle = 360 - spanAngle;
                            if (spanAngle < 14) continue;
                            // Occlusion: is another building ON the facade, between the camera and a bit past the wall ?
                            if (occluded(im.x, im.z, mx + nx * 0.8, mz + nz * 0.8, occupant, index.get(b))) continue;
                            // Score: facing, sees the whole edge, near, long edge, recent.
                            double score = facing * vis * (1 - d / maxDist) * Math.min(1, len / (12 * scale))
                                    + im.capturedAt / 1e14;
                            // Only the best match over all edges of a building is kept.
                            if (best == null || score > best.score) best = new Match(b, ei, im, score);
                        }
            }
            if (best != null) out.add(best);
        }
        // Biggest buildings first.
        out.sort((a, c) -> Double.compare(c.building.count * c.score, a.building.count * a.score));
        return out;
    }

    /**
     * b is masked to 32 bits so a negative b cannot flip the high half holding a.
     */
    private static long key(int a, int b) { return ((long) a << 32) ^ (b & 0xffffffffL); }
    private static long cell(double x, double z) { return key((int) Math.floor(x / 32), (int) Math.floor(z / 32)); }

    /** Is a building intercepting the line of sight (raster sampling, 2 samples per block) ? */
    private static boolean occluded(double x0, double z0, double x1, double z1,
                                    IntBinaryOperator occupant, Integer self) {
        double d = Math.hypot(x1 - x0, z1 - z0);
        // Two samples per block. Indices run from 1 to steps−1, so neither the camera cell nor the
        // end point past the wall is tested.
        int steps = (int) Math.ceil(d * 2);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            int o = occupant.applyAsInt((int) Math.floor(x0 + (x1 - x0) * t), (int) Math.floor(z0 + (z1 - z0) * t));
            // Any building cell on the line counts, with no exception for the target building.
            if (o >= 0) return true; // any building = brick wall
        }
        return false;
    }

    /** Angle of a direction from the camera vs its heading (degrees, [-180;180]). */
    static double angleTo(Mapillary.Image im, double x, double z) {
        // Bearing 0 points toward −z and 90 toward +x (clockwise), the same convention as
        // im.compass.
        double bearing = Math.toDegrees(Math.atan2(x - im.x, -(z - im.z)));
        double diff = bearing - im.compass;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;
        return diff;
    }

    /** Horizontal half-field of view (degrees). */
    static double halfFov(Mapillary.Image im) {
        if (im.pano) return 180;
        // A focal of 0.2 or less is treated as unknown. The 0.85 default gives a half field of
        // view of atan(0.5/0.85) ≈ 30.5°.
        double f = im.focal > 0.2 ? im.focal : 0.85;
        return Math.toDegrees(Math.atan(0.5 / f));
    }

    private static double visibleFraction(Mapillary.Image im, double[][] e) {
        double hf = halfFov(im) * 0.95;
        int vis = 0;
        for (int i = 0; i <= 10; i++) {
            double t = i / 10.0;
            double ang = angleTo(im, e[0][0] + (e[1][0] - e[0][0]) * t, e[0][1] + (e[1][1] - e[0][1]) * t);
            if (Math.abs(ang) < hf) vis++;
        }
        // All 11 samples include both endpoints. Seven visible samples (0.636) pass the 0.6 gate;
        // six (0.545) do not.
        return vis / 11.0;
    }

    /**
     * Orthorectification registered against a rough compass: tries compass offsets
     * from -15° to +15° in 2.5° steps, keeps the one with the least sky/vegetation
     * (with a small penalty on the offset), then crops the strip to the wall.
     */
    public static int[] rectifyRegistered(BufferedImage img, Mapillary.Image im, double[][] edge,
                                          double wallHeightM, double scale, int[] sizeOut) {
        int[] best = null;
        int[] bestSize = null;
        double bestScore = Double.MAX_VALUE;
        // The 15.01 bound makes sure +15 is included; this gives 13 candidate offsets.
        for (double off = -15; off <= 15.01; off += 2.5) {
            int[] size = new int[2];
            int[] r = rectify(img, im, edge, wallHeightM, scale, size, off);
            int bad = 0;
            for (int c : r) if (isClutter(c)) bad++;
            // Each degree of offset costs 0.002, so ±15° must show 3 points less clutter than the
            // uncorrected heading to win.
            double score = (double) bad / r.length + Math.abs(off) * 0.002; // anti-drift
            if (score < bestScore) { bestScore = score; best = r; bestSize = size; }
        }
        return crop(best, bestSize, sizeOut);
    }

    /** Empty pixel, bright blue sky or foliage (green dominant): never on a wall. */
    static boolean isClutter(int c) {
        // Negative means an empty pixel, because sampled colours are masked to 24 bits.
        if (c < 0) return true;
        int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        double l = 0.299 * r + 0.587 * g + 0.114 * b;
        return b > r + 15 && b >= g && l > 95                 // blue sky
                || g > r + 8 && g > b + 8;                     // foliage
    }

    /**
     * Crop the strip to the wall itself: drop the cluttered rows at the top and the
     * cluttered columns at the sides.
     */
    static int[] crop(int[] px, int[] size, int[] sizeOut) {
        int U = size[0], V = size[1];
        int top = 0;
        // Cluttered rows from the top.
        while (top < V - 1 && rowClutter(px, U, top, 0, U) > 0.6) top++;
        int left = 0, right = U - 1;
        while (left < right && colClutter(px, U, V, left, top) > 0.6) left++;
        while (right > left && colClutter(px, U, V, right, top) > 0.6) right--;
        int nu = right - left + 1, nv = V - top;
        int[] out = new int[nu * nv];
        for (int v = 0; v < nv; v++)
            for (int u = 0; u < nu; u++)
                out[v * nu + u] = px[(v + top) * U + (u + left)];
        sizeOut[0] = nu;
        sizeOut[1] = nv;
        return out;
    }

    private static double rowClutter(int[] px, int U, int v, int u0, int u1) {
        int bad = 0;
        for (int u = u0; u < u1; u++) if (isClutter(px[v * U + u])) bad++;
        return (double) bad / Math.max(1, u1 - u0);
    }

    /** Clutter share of a column: ignores empty pixels in the bottom quarter (hidden ground). */
    private static double colClutter(int[] px, int U, int V, int u, int top) {
        int bad = 0, n = 0;
        for (int v = top; v < V; v++) {
            int c = px[v * U + u];
            // Empty pixels in the bottom quarter are skipped rather than counted as clutter. A
            // column with nothing left counts as fully cluttered.
            if (c == -1 && v > V * 0.75) continue;
            n++;
            if (isClutter(c)) bad++;
        }
        return n == 0 ? 1 : (double) bad / n;
    }

    public static int[] rectify(BufferedImage img, Mapillary.Image im, double[][] edge,
                                double wallHeightM, double scale, int[] sizeOut) {
        return rectify(img, im, edge, wallHeightM, scale, sizeOut, 0);
    }

    /**
     * Orthorectify the wall strip with a compass correction. Output: int[U*V] RGB in
     * 0.125 m/px (-1 = no pixel), u along the edge, v from the top (height = wallHeightM).
     * @param compassOffset added to the camera compass heading
     */
    public static int[] rectify(BufferedImage img, Mapillary.Image im, double[][] edge,
                                double wallHeightM, double scale, int[] sizeOut, double compassOffset) {
        double lenM = Math.hypot(edge[1][0] - edge[0][0], edge[1][1] - edge[0][1]) / scale;
        // Clamped to 8..400 px: a 10 m edge gives 80 px, while a 60 m edge (480) is squeezed into
        // 400.
        int U = Math.max(8, Math.min(400, (int) Math.round(lenM * PX_PER_M)));
        int V = Math.max(8, Math.min(400, (int) Math.round(wallHeightM * PX_PER_M)));
        int W = img.getWidth(), H = img.getHeight();
        // The normalized focal length is scaled by the longer image side; with the 0.85 default
        // and a 4000 px side, f = 3400 px.
        double f = (im.focal > 0.2 ? im.focal : 0.85) * Math.max(W, H); // focal in px
        int dash = dashboardTop(img);

        int[] out = new int[U * V];
        for (int u = 0; u < U; u++) {
            double s = (u + 0.5) / U;
            double px = edge[0][0] + (edge[1][0] - edge[0][0]) * s;
            double pz = edge[0][1] + (edge[1][1] - edge[0][1]) * s;
            double dx = px - im.x, dz = pz - im.z;
            double distM = Math.hypot(dx, dz) / scale;
            double diff = Math.toRadians(angleTo(im, px, pz) - compassOffset); // horizontal angle to the facade
            for (int v = 0; v < V; v++) {
                // Height of the pixel row's centre above the lens; for example, a 10 m wall with V
                // = 80 gives 10 × (1 − 0.5/80) − 2.5 ≈ 7.44 m at v = 0.
                double hM = wallHeightM * (1 - (v + 0.5) / V) - CAMERA_HEIGHT_M; // above the lens
                int c;
                if (im.pano) {
                    // Equirectangular panorama: a heading difference of 0 maps to the centre
                    // column and ±180° maps to the side edges. Vertically, H/π pixels per radian
                    // cover −90° to +90°.
                    double ix = W * (0.5 + Math.toDegrees(diff) / 360.0);
                    double iy = H / 2.0 - (H / Math.PI) * Math.atan2(hM, distM);
                    c = sample(img, ix, iy, W, H, dash);
                } else {
                    // Depth is measured along the optical axis. Points at 0.5 m or less, or behind
                    // the camera, would give an unbounded or mirrored projection, so they stay
                    // empty.
                    double depth = distM * Math.cos(diff);
                    if (depth <= 0.5) { out[v * U + u] = -1; continue; } // behind the camera
                    double ix = W / 2.0 + f * Math.tan(diff);
                    double iy = H / 2.0 - f * hM / depth;
                    c = sample(img, ix, iy, W, H, dash);
                }
                out[v * U + u] = c;
            }
        }
        sizeOut[0] = U;
        sizeOut[1] = V;
        return out;
    }

    private static int sample(BufferedImage img, double x, double y, int W, int H, int dash) {
        // Rows from the dashboard top down are rejected like out-of-frame samples, and so is the
        // last column.
        if (x < 0 || y < 0 || x >= W - 1 || y >= dash - 1) return -1;
        // Masking off alpha keeps real pixels non-negative, so −1 stays reserved for "no pixel".
        return img.getRGB((int) x, (int) y) & 0xffffff;
    }

    /**
     * Y of the top of the vehicle dashboard at the bottom of the frame: rows scanned
     * upward while they stay dark and uniform. Returns H if no such band is found.
     */
    static int dashboardTop(BufferedImage img) {
        int W = img.getWidth(), H = img.getHeight();
        int y = H - 1;
        // About 128 samples per row, whatever the width.
        int step = Math.max(1, W / 128);
        // Scanning stops at H/3, so the detected band never exceeds the bottom two thirds.
        while (y > H / 3) {
            double sum = 0, sum2 = 0;
            int n = 0;
            for (int x = 0; x < W; x += step) {
                int c = img.getRGB(x, y);
                double l = 0.299 * ((c >> 16) & 255) + 0.587 * ((c >> 8) & 255) + 0.114 * (c & 255);
                sum += l; sum2 += l * l; n++;
            }
            double mean = sum / n;
            double sd = Math.sqrt(Math.max(0, sum2 / n - mean * mean));
            if (mean > 70 || sd > 35) break; // bright or textured: not the dashboard
            y--;
        }
        int top = y + 1;
        // For H = 3000, a band under 120 rows is ignored. The margin below is 60 rows.
        if (H - top < H * 0.04) return H; // band too thin: no dashboard
        // Small margin above the detected band.
        return top - (int) (H * 0.02);
    }

    /** Façade analysis: new style or null if unreliable. */
    public static FacadeStyle analyze(int[] px, int U, int V, double scale, Building b, FacadeStyle base) {
        // Reset on every call; afterwards it holds the reason of the latest rejection or partial
        // result.
        lastReason = "";
        // 24 px is 3 m at 8 px/m.
        if (U < 24 || V < 24) { lastReason = "trop peu de façade visible (" + (U / PX_PER_M) + "×" + (V / PX_PER_M) + " m)"; return null; }
        // Valid pixels and luminance.
        int valid = 0;
        double[] lum = new double[px.length];
        for (int i = 0; i < px.length; i++) {
            if (px[i] < 0) { lum[i] = -1; continue; }
            valid++;
            int r = (px[i] >> 16) & 255, g = (px[i] >> 8) & 255, bl = px[i] & 255;
            lum[i] = 0.299 * r + 0.587 * g + 0.114 * bl;
        }
        if (valid < px.length * 0.45) { lastReason = "façade hors de l'image"; return null; }
        // Sky and vegetation clutter (lamp posts, branches) does not vote.
        int clutter = 0;
        for (int i = 0; i < px.length; i++) {
            if (lum[i] < 0) continue;
            int r = (px[i] >> 16) & 255, g = (px[i] >> 8) & 255, bl = px[i] & 255;
            // Same tests as isClutter. Cleared pixels get lum −1, so every later step skips them.
            boolean sky = bl > r + 15 && bl >= g && lum[i] > 95; // bright blue pixels only: light gray walls must remain
            boolean veg = g > r + 8 && g > bl + 8;
            if (sky || veg) { lum[i] = -1; clutter++; }
        }
        if (clutter > valid * 0.4) { lastReason = "façade masquée (ciel/végétation " + (100 * clutter / valid) + " %)"; return null; } // gate 1: plain sky or green
        valid -= clutter;

        // Gate 2 - STRUCTURE: a facade has vertical and horizontal contours
        // (windows, floors). Fences and textiles have unoriented texture.
        double axis = axisAlignment(px, lum, U, V);
        if (axis < 0.45) {
            lastReason = String.format("pas une façade (contours non orthogonaux : %.2f)", axis); return null;
        }

        // Wall color = dominant in the lightest part (windows and awnings are darker).
        // The luminance median separates the wall from awnings and dark bays.
        double[] sorted = Arrays.stream(lum).filter(l -> l >= 0).sorted().toArray();
        // Not empty here: at least 60% of at least 45% of the pixels survive both gates.
        double median = sorted[sorted.length / 2];
        Map<Integer, long[]> bins = new HashMap<>();
        for (int i = 0; i < px.length; i++) {
            if (lum[i] < 0 || lum[i] < median - 30) continue;
            int r = (px[i] >> 16) & 255, g = (px[i] >> 8) & 255, bl = px[i] & 255;
            // 3 bits per channel, 512 bins; for example, (200,180,150) → (6,5,4) → 6·64 + 5·8 + 4
            // = 428.
            int k = ((r >> 5) << 6) | ((g >> 5) << 3) | (bl >> 5);
            long[] acc = bins.computeIfAbsent(k, x -> new long[4]);
            acc[0] += r; acc[1] += g; acc[2] += bl; acc[3]++;
        }
        long[] top = bins.values().stream().max(Comparator.comparingLong(a -> a[3])).orElse(null);
        // The dominant bin must hold at least 8% of the non-clutter pixels.
        if (top == null || top[3] < valid * 0.08) { lastReason = "pas de couleur de mur dominante"; return null; }

        FacadeStyle st = new FacadeStyle(Materials.nearestWall(
                (int) (top[0] / top[3]), (int) (top[1] / top[3]), (int) (top[2] / top[3])));
        st.groundWindow = base.groundWindow;
        // Dark threshold: below both the median and the wall colour's luminance, with margins.
        double mLum = 0.299 * top[0] / top[3] + 0.587 * top[1] / top[3] + 0.114 * top[2] / top[3];
        // For example, median 150 and wall luminance 170 give min(125, 130) = 125.
        double thr = Math.min(median - 25, mLum - 40);
        boolean[] dark = new boolean[px.length];
        long dr = 0, dg = 0, db = 0, dn = 0;
        for (int i = 0; i < px.length; i++) {
            if (lum[i] < 0 || lum[i] >= thr) continue;
            dark[i] = true;
            dr += (px[i] >> 16) & 255; dg += (px[i] >> 8) & 255; db += px[i] & 255; dn++;
        }
        // Ground floor band: from 28 px (3.5 m) down to 2.4 px (0.3 m) above the bottom of the strip.
        int groundTopV = (int) Math.round(V - 28.0);
        int groundBotV = (int) Math.round(V - 2.4);
        double[] col = new double[U];
        // The column profile comes only from the upper band, so shop windows do not set the window
        // period.
        double upperFrac = fraction(dark, lum, U, 0, Math.max(1, groundTopV), col);
        double groundFrac = fraction(dark, lum, U, Math.max(0, groundTopV), Math.min(V, groundBotV), null);
        // A ground floor that is mostly HIDDEN (camera close to the façade) produces no
        // band: storefront cannot then be decided.
        int gv = 0, gn = 0;
        for (int v = Math.max(0, groundTopV); v < Math.min(V, groundBotV); v++)
            for (int u = 0; u < U; u++) { gn++; if (lum[v * U + u] >= 0) gv++; }
        boolean groundVisible = gn > 0 && gv > gn * 0.6;

        // Column profile -> windows: period = best autocorrelation lag.
        double[] periodCol = period(col, 17, 52);
        // Row profile (ground floors excluded) -> storeys.
        double[] row = new double[V];
        for (int v = 0; v < V; v++) {
            int n = 0, d = 0;
            for (int u = 0; u < U; u++) {
                int i = v * U + u;
                if (lum[i] < 0) continue;
                n++;
                if (dark[i]) d++;
            }
            row[v] = n == 0 ? 0 : (double) d / n;
        }
        // At least 2 rows, so period() still receives a profile. Its n/2 cap then makes short
        // profiles return {0, 0}.
        double[] rowPart = Arrays.copyOfRange(row, 0, Math.max(2, groundTopV));
        // Lags of 20–36 px correspond to floor heights of 2.5–4.5 m.
        double[] periodRow = period(rowPart, 20, 36);

        // The valid share contributes up to 0.4. Each detected period adds up to 0.3, reaching the
        // full 0.3 at correlation 0.4. The acceptance threshold below is 0.45.
        double conf = (double) valid / px.length * 0.4;
        if (periodCol[1] > 0.15) {
            double pM = periodCol[0] / PX_PER_M;
            // Meters to blocks: a 32 px period is 4 m, which gives 4 blocks at scale 1.
            st.windowPeriod = Math.max(2, (int) Math.round(pM * scale));
            double duty = Math.max(0.2, Math.min(0.75, dutyCycle(col)));
            // Kept at least one block narrower than the period, so wall remains between windows.
            st.windowWidth = Math.max(1, Math.min(st.windowPeriod - 1, (int) Math.round(duty * pM * scale)));
            conf += 0.3 * Math.min(1, periodCol[1] / 0.4);
        } else {
            st.windowPeriod = base.windowPeriod;
            st.windowWidth = base.windowWidth;
        }
        if (periodRow[1] > 0.15) {
            double fhM = periodRow[0] / PX_PER_M;
            st.floorHeight = Math.max(2, (int) Math.round(fhM * scale));
            // Storey count: wall height divided by the measured floor height,
            // capped by the count for a 2.6 m floor height.
            double wallM = b.heightM - b.roofHeightM - b.minHeightM;
            // For example, a 15 m wall with a 3.2 m floor height gives min(round 5.77, round 4.69)
            // = 5 storeys.
            st.floorsHint = Math.max(1, Math.min((int) Math.round(wallM / 2.6),
                    (int) Math.round(wallM / fhM)));
            st.windowHeight = Math.max(1, (int) Math.round(Math.max(0.35, Math.min(0.7, dutyCycle(rowPart))) * fhM * scale));
            conf += 0.3 * Math.min(1, periodRow[1] / 0.4);
        } else {
            st.floorHeight = base.floorHeight;
            st.windowHeight = base.windowHeight;
        }
        // The ground band must be visible, over 40% dark and at least 1.6 times as dark as the
        // upper floors.
        st.shopfront = groundVisible && groundFrac > 0.4 && groundFrac > upperFrac * 1.6;
        if (dn > 0) st.window = glassFor((int) (dr / dn), (int) (dg / dn), (int) (db / dn));
        st.confidence = conf;
        // Low confidence: keep only the measured dominant wall colour when the contours are
        // clearly orthogonal and the colour dominates enough; windows stay at base.
        if (conf < 0.45) {
            // Share of the non-clutter pixels held by the dominant colour bin.
            double share = (double) top[3] / valid;
            if (axis >= 0.55 && share >= 0.25) {
                FacadeStyle mat = new FacadeStyle(st.wall);
                mat.window = base.window; mat.groundWindow = base.groundWindow; mat.trim = base.trim;
                mat.windowPeriod = base.windowPeriod; mat.windowWidth = base.windowWidth;
                mat.floorHeight = base.floorHeight; mat.windowHeight = base.windowHeight;
                mat.shopfront = base.shopfront; mat.confidence = conf; mat.materialOnly = true;
                lastReason = String.format("matériau seulement (contours %.2f, couleur %.0f %%)", axis, share * 100);
                return mat;
            }
            lastReason = String.format("confiance insuffisante (%.2f, contours %.2f, couleur %.0f %%)",
                    conf, axis, share * 100);
            return null;
        }
        return st;
    }

    /** Last rejection reason (logs). */
    public static String lastReason = "";

    /**
     * Share of the strong gradient magnitude that lies within 15° of horizontal or vertical.
     * A facade has straight, orthogonal contours; a cloth, a fence or foliage do not.
     */
    static double axisAlignment(int[] px, double[] lum, int U, int V) {
        double axis = 0, total = 0;
        for (int v = 1; v < V - 1; v++)
            for (int u = 1; u < U - 1; u++) {
                int i = v * U + u;
                if (lum[i] < 0 || lum[i - 1] < 0 || lum[i + 1] < 0 || lum[i - U] < 0 || lum[i + U] < 0) continue;
                double gx = lum[i + 1] - lum[i - 1], gy = lum[i + U] - lum[i - U];
                double mag = Math.hypot(gx, gy);
                if (mag < 20) continue; // weak gradient: sky, shadow, etc.
                // Absolute gradients fold every angle into 0..90. Angles near 0 are vertical
                // edges, near 90 horizontal ones. Within 15° of either counts as aligned.
                double a = Math.toDegrees(Math.atan2(Math.abs(gy), Math.abs(gx))); // 0: vertical edge, 90: horizontal edge
                total += mag;
                if (a < 15 || a > 75) axis += mag;
            }
        // Without any strong gradient the result is 0, which fails the 0.45 gate.
        return total < 1 ? 0 : axis / total;
    }

    /** Fraction of dark pixels over a band; fills the column profile if provided. */
    private static double fraction(boolean[] dark, double[] lum, int U, int v0, int v1, double[] colOut) {
        int n = 0, d = 0;
        for (int u = 0; u < U; u++) {
            int cn = 0, cd = 0;
            for (int v = v0; v < v1; v++) {
                int i = v * U + u;
                if (lum[i] < 0) continue;
                cn++;
                if (dark[i]) cd++;
            }
            if (colOut != null) colOut[u] = cn == 0 ? 0 : (double) cd / cn;
            n += cn; d += cd;
        }
        return n == 0 ? 0 : (double) d / n;
    }

    /**
     * Best autocorrelation lag of a 1-D profile (windows along the edge, floors along the
     * height) within [minLag, maxLag]. Returns {period in pixels, correlation}.
     */
    static double[] period(double[] s, int minLag, int maxLag) {
        int n = s.length;
        maxLag = Math.min(maxLag, n / 2);
        // {0, 0} means no period; its correlation fails every > 0.15 test.
        if (minLag >= maxLag) return new double[]{0, 0};
        double mean = Arrays.stream(s).average().orElse(0);
        double var = 0;
        for (double v : s) var += (v - mean) * (v - mean);
        if (var < 1e-6) return new double[]{0, 0};
        double best = -1;
        int bestLag = 0;
        for (int lag = minLag; lag <= maxLag; lag++) {
            double c = 0;
            for (int i = 0; i + lag < n; i++) c += (s[i] - mean) * (s[i + lag] - mean);
            // Dividing by variance and scaling by n/(n−lag) keeps long lags, which have fewer
            // overlapping pairs, comparable with short ones.
            c = c / var * n / (n - lag); // normalized for the overlap length
            if (c > best) { best = c; bestLag = lag; }
        }
        return new double[]{bestLag, best};
    }

    /** Share of profile samples above the midpoint of its 10th and 90th percentiles. */
    private static double dutyCycle(double[] s) {
        double[] sorted = s.clone();
        Arrays.sort(sorted);
        // Percentiles by index: for 10 samples these are sorted[1] and sorted[9].
        double lo = sorted[sorted.length / 10], hi = sorted[sorted.length * 9 / 10];
        double mid = (lo + hi) / 2;
        int above = 0;
        for (double v : s) if (v > mid) above++;
        return (double) above / s.length;
    }

    private static String glassFor(int r, int g, int b) {
        // The tests run in order, so a bright blue tint wins over the brightness rules.
        if (b > r + 30 && b > g + 15 && r + g + b > 200) return "minecraft:light_blue_stained_glass_pane";
        if (r + g + b < 120) return "minecraft:black_stained_glass_pane";
        if (r + g + b > 420) return "minecraft:glass_pane";
        if (g > r + 10 && g > b) return "minecraft:green_stained_glass_pane";
        return "minecraft:gray_stained_glass_pane";
    }
}
