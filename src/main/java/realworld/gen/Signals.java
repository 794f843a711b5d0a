package realworld.gen;

import java.util.List;

import realworld.geo.Countries;

/** Traffic-signal placement decisions. */
public final class Signals {
    private Signals() {}

    public enum Kind { NONE, LIGHTS, PRIORITY, RIGHT, ALL_STOP }

    /**
     * Does this junction use U.S./Canada signage convention — no "priorité à
     * droite" (no yield-right signs); an uncontrolled grid junction is governed
     * by all-way STOP? Unknown/abroad keeps the French convention (yield-right).
     */
    public static boolean american(double lat, double lon) {
        // Only these two codes switch convention. Any other result, including null, keeps
        // yield-right.
        String c = Countries.of(lat, lon);
        return "USA".equals(c) || "CAN".equals(c);
    }

    /** Which approach a signal controls. */
    public enum Branch { FREE, LIGHT, STOP, GIVE_WAY }

    /** Traffic rank: motorways excluded; trunk/primary 3, secondary 2, tertiary 1, residential-class 0. */
    public static int rank(String highway) {
        // Unlisted classes such as motorway get -1 and are left out of junction classification.
        if (highway == null) return -1;
        return switch (highway) {
            case "trunk", "primary" -> 3;
            case "secondary" -> 2;
            case "tertiary" -> 1;
            case "residential", "unclassified", "living_street" -> 0;
            default -> -1;
        };
    }

    public static Kind classify(List<String> branches) {
        return classify(branches, false);
    }

    /** {@link #classify} with the convention applied: American = all-way STOP (no yield-right). */
    public static Kind classify(List<String> branches, boolean american) {
        Kind k = classifyFr(branches);
        // Only yield-right junctions change. Lights and priority junctions are the same under both
        // conventions.
        return (american && k == Kind.RIGHT) ? Kind.ALL_STOP : k;
    }

    private static Kind classifyFr(List<String> branches) {
        int n = 0, major = 0, max = -1, minor = 0;
        for (String hw : branches) {
            int r = rank(hw);
            if (r < 0) continue;
            n++;
            if (r >= 1) major++; else minor++;
            max = Math.max(max, r);
        }
        // Fewer than three ranked approaches means a plain bend or a road end, with no control.
        if (n < 3) return Kind.NONE;
        // For example primary + secondary + tertiary gives LIGHTS. Three tertiary approaches (max
        // 1, no minor road) fall through to RIGHT.
        if (major >= 3 && max >= 2) return Kind.LIGHTS;
        if (max >= 1 && minor > 0) return Kind.PRIORITY;
        return Kind.RIGHT;
    }

    /** What an approach with this highway class faces at this junction. */
    public static Branch branch(Kind kind, List<String> branches, String highway) {
        int r = rank(highway);
        if (r < 0) return Branch.FREE; // motorway and unknown: keep moving
        if (kind == Kind.LIGHTS) return r >= 1 ? Branch.LIGHT : Branch.STOP;
        if (kind == Kind.ALL_STOP) return Branch.STOP; // American: everyone stops
        // On the minor side the branch list is scanned again: a secondary or larger crossing road
        // means STOP, otherwise give way.
        if (kind == Kind.PRIORITY && r == 0) {
            int max = -1;
            for (String hw : branches) max = Math.max(max, rank(hw));
            return max >= 2 ? Branch.STOP : Branch.GIVE_WAY;
        }
        return Branch.FREE; // priority-road side, or plain right-of-way junction
    }

    /**
     * Fixed-time phase for a signalized junction on a 60 s cycle, offset per node
     * by a hash of its key. Returns 2 for the first 26 s of the cycle, 1 for the
     * next 3 s and 0 for the rest; group 1 runs 30 s shifted from group 0.
     */
    public static int lightPhase(long nodeKey, int group, long tMs) {
        long period = 60_000;
        // floorMod keeps the offset in 0..59 999 even when the product wraps negative.
        long off = Math.floorMod(nodeKey * 2654435761L, period);
        long t = Math.floorMod(tMs + off, period);
        // Group 1 is in phase 2 from 30 to 56 s of group 0's cycle. This leaves one second, 29–30
        // s and 59–60 s, where both groups are in phase 0.
        if (group == 1) t = Math.floorMod(t - 30_000, period);
        if (t < 26_000) return 2;
        if (t < 29_000) return 1;
        return 0;
    }

    /** Milliseconds until the current phase of this node/group ends. */
    public static long phaseRemaining(long nodeKey, int group, long tMs) {
        // The bounds must match lightPhase exactly, or the countdown and the shown phase drift
        // apart.
        long period = 60_000;
        long off = Math.floorMod(nodeKey * 2654435761L, period);
        long t = Math.floorMod(tMs + off, period);
        if (group == 1) t = Math.floorMod(t - 30_000, period);
        if (t < 26_000) return 26_000 - t;
        if (t < 29_000) return 29_000 - t;
        return period - t;
    }
}
