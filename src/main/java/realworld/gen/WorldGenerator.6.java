package realworld.gen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import realworld.data.Osm;
import realworld.world.BlockWorld;

public final class WorldGenerator {

    private final Settings s;
    private BlockWorld world = new BlockWorld();

    // grille construite
    private int[] ground; // Altitude du sol par colonne
    /**
     * A count above 1 means several roads overlap here, which markLine treats as a junction.
     */
    private byte[] roadHits; // Nombre de voies de route passant au même endroit (pour éviter de poser des marquages en intersection)

    private record RoadType(double widthM, String block, boolean markings) {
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
    private boolean directionSigns;

}
