package realworld.live;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import realworld.geo.Countries;

/**
 * Night-time illumination model: indoor lighting, shop opening hours, café terraces,
 * markets, festive streets and street lamps.
 *
 * <p><b>Everything is computed directly from the UTC timestamp</b> and the coordinates,
 * never read from the world, so the same building gives the same answer for the same
 * instant every time it is asked.</p>
 */
public final class NightLights {

    /** IANA zone for a coordinate. */
    public static ZoneId zone(double lat, double lon) {
        // A null country (sea, or outside every known border) skips the table and uses the
        // longitude offset below.
        String c = Countries.of(lat, lon);
        if (c != null) {
            switch (c) {
                // All nine countries share one zone, so they switch clocks together.
                case "FRA", "BEL", "NLD", "LUX", "CHE", "DEU", "ITA", "ESP", "AUT":
                    return ZoneId.of("Europe/Paris");
                case "GBR": return ZoneId.of("Europe/London");
                case "USA", "CAN":
                    // Longitude bands are tested west to east. Each test only runs when every band
                    // west of it has already failed.
                    if (lon < -150) return ZoneId.of("Pacific/Honolulu");
                    if (lon < -130 && lat > 50) return ZoneId.of("America/Anchorage");
                    if (lon < -114.5) return ZoneId.of("America/Los_Angeles");
                    // Phoenix only applies south of 37°N and between -114.8° and -109°. The rest
                    // of the -114.5..-101 band is Denver.
                    if (lon < -101) return ZoneId.of(lat < 37 && lon < -109 && lon > -114.8
                            ? "America/Phoenix" : "America/Denver");
                    if (lon < -86.5) return ZoneId.of("America/Chicago");
                    return ZoneId.of("America/New_York");
                case "MEX": return ZoneId.of("America/Mexico_City");
                default: break;
            }
        }
        // Nominal offset of one hour per 15° of longitude, clamped to -12..+14 and rounded. For
        // example, lon 2.35 gives 0.16, so UTC+0; lon -73 gives -4.87, so UTC-5. The zone has no
        // daylight saving.
        return ZoneOffset.ofHours((int) Math.round(Math.max(-12, Math.min(14, lon / 15))));
    }

    /**
     * Time shift in milliseconds added to every clock reading and sun position.
     * Default 0, settable with {@code -Drealworldmc.timeshift.hours=N}.
     */
    static final long SHIFT_MS = (long) (Double
            .parseDouble(System.getProperty("realworldmc.timeshift.hours", "0")) * 3_600_000L);

    /** Local wall-clock time at epoch-{@code ms} (UTC), honouring {@link #SHIFT_MS}. */
    public static ZonedDateTime local(double lat, double lon, long ms) {
        // The shift moves the instant before the zone is applied, so clocks and dates shift
        // together.
        return Instant.ofEpochMilli(ms + SHIFT_MS).atZone(zone(lat, lon));
    }

    // ---- sun elevation (simplified solar position) ---------------------------

    /** Solar elevation above the horizon in degrees at epoch-{@code ms} (UTC). */
    public static double sunElevation(double lat, double lon, long ms) {
        // The instant is taken as given. Callers add SHIFT_MS themselves so the sun matches the
        // shifted clock. The UNIX epoch is Julian day 2440587.5.
        double jd = ms / 86_400_000.0 + 2_440_587.5;          // Julian day
        double n = jd - 2_451_545.0;                          // days since J2000
        // Mean anomaly. For instants before J2000, n is negative and % keeps the sign, which the
        // trigonometry tolerates.
        double g = Math.toRadians((357.529 + 0.98560028 * n) % 360);
        double q = (280.459 + 0.98564736 * n) % 360;
        // Ecliptic longitude: mean longitude plus the equation of centre.
        double L = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * n);
        double dec = Math.asin(Math.sin(e) * Math.sin(L));
        double ra = Math.atan2(Math.cos(e) * Math.sin(L), Math.cos(L));
        // Greenwich sidereal time in hours. Times 15 gives degrees.
        double gmst = (18.697374558 + 24.06570982441908 * n) % 24;
        // Local hour angle. The longitude is east-positive.
        double ha = Math.toRadians((gmst * 15 + lon - Math.toDegrees(ra)) % 360);
        double la = Math.toRadians(lat);
        return Math.toDegrees(Math.asin(Math.sin(la) * Math.sin(dec)
                + Math.cos(la) * Math.cos(dec) * Math.cos(ha)));
    }

    /** Stable 0..1 hash — the organic-looking salt shared by every light and shop. */
    private static double rnd(long seed, int salt) {
        // The result depends only on seed and salt, never on time. A building that draws "dark"
        // for one salt draws it at every instant.
        long h = seed * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // The top 53 bits fill a double's mantissa exactly, so the result is in [0, 1) and never
        // reaches 1.
        return (h >>> 11) / (double) (1L << 53);
    }

    // =========================================================================
    // Indoor lighting
    // =========================================================================

    public static final int HOME = 0, OFFICE = 1, SHOP = 2;

    /**
     * Whether a building has its lights on at epoch-{@code ms} (UTC).
     * {@code kind} is one of {@link #HOME}, {@link #OFFICE}, {@link #SHOP}.
     */
    public static boolean indoor(int kind, double lat, double lon, long ms, long seed) {
        ZonedDateTime t = local(lat, lon, ms);
        // Fractional hour: 18:45 gives 18.75.
        double h = t.getHour() + t.getMinute() / 60.0;
        DayOfWeek dow = t.getDayOfWeek();
        boolean weekend = dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY;
        // A 3° threshold turns lights on while the sun is still just above the horizon.
        boolean night = sunElevation(lat, lon, ms + SHIFT_MS) < 3.0;

        switch (kind) {
            case OFFICE -> {
                // The same 4% of offices are lit for the whole of every weekend.
                if (weekend) return rnd(seed, 1) < 0.04;            // occasional worker
                double start = 7.2 + rnd(seed, 2) * 2.0;            // 7h12–9h12
                double end = 17.5 + rnd(seed, 3) * 3.0;             // 17h30–20h30
                boolean working = h >= start && h < end;
                // About 15% of offices stay dark through every working day.
                if (working) return rnd(seed, 4) < 0.85;            // a few left early
                return rnd(seed, 5) < 0.05;                          // overtime stragglers
            }
            case SHOP -> {
                // About 80% of shops are closed all Sunday. The rest keep weekday hours.
                boolean closedDay = dow == DayOfWeek.SUNDAY && rnd(seed, 6) < 0.80;
                double open = 8.5 + rnd(seed, 7) * 1.5;             // 8h30–10h00
                double close = 19.0 + rnd(seed, 8) * 1.5;           // 19h00–20h30
                boolean open0 = !closedDay && h >= open && h < close;
                if (open0) return true;
                // About 15% of shops stay lit at every hour they are closed.
                return rnd(seed, 9) < 0.15;                          // visible stock display
            }
            default -> {
                // About 3% of homes are lit around the clock.
                if (rnd(seed, 10) < 0.03) return true;                // leave-the-light-on
                double eveningOff = 21.5 + rnd(seed, 11) * 4.0;      // 21h30–01h30 (wraps)
                double morningOn = 6.0 + rnd(seed, 12) * 1.5;        // 06h00–07h30
                double morningOff = morningOn + 0.5 + rnd(seed, 13) * 1.2;
                // Before midnight the lights need darkness, from noon on, until eveningOff. After
                // midnight they stay on until eveningOff - 24 with no darkness check. For example,
                // eveningOff 25.0 keeps lights on until 01:00.
                boolean evening = (night && h >= 12 && h < eveningOff)
                        || (eveningOff > 24 && h < eveningOff - 24);
                // Only about 45% of homes, on weekdays, light up before dawn.
                boolean earlyMorning = night && h >= morningOn && h < morningOff
                        && rnd(seed, 14) < 0.45 && !weekend;
                // About three homes in four are occupied in the evening.
                boolean here = (evening && rnd(seed, 15) < 0.75) || earlyMorning;
                return here;
            }
        }
    }

    // =========================================================================
    // Shops & terraces
    // =========================================================================

    /** Shop family; varies the closing hour so streets never close all at once. */
    public static final int RETAIL = 0, FOOD = 1, RESTAURANT = 2, CAFE = 3, GROCERY = 4;

    /** Map an OSM shop tag to a family. */
    public static int shopFamily(String type) {
        // A null tag counts as general retail, as does any tag not listed, matched
        // case-sensitively.
        if (type == null) return RETAIL;
        return switch (type) {
            case "bakery", "pastry", "butcher", "deli", "greengrocer",
                 "cheese", "confectionery", "chocolate", "seafood" -> FOOD;
            case "restaurant", "fast_food", "food_court" -> RESTAURANT;
            case "cafe", "bar", "pub", "beer", "biergarten",
                 "ice_cream", "nightclub" -> CAFE;
            case "supermarket", "convenience", "pharmacy", "grocery",
                 "newsagent", "tobacco", "kiosk" -> GROCERY;
            default -> RETAIL;
        };
    }

    /** Sunday is not universal: the US, Canada, UK and Mexico keep an 'open 7 days' culture. */
    private static boolean sundayCulture(double lat, double lon) {
        // An unknown country gets the closed-Sunday rules.
        String c = Countries.of(lat, lon);
        return c != null && (c.equals("USA") || c.equals("CAN") || c.equals("GBR") || c.equals("MEX"));
    }

    /**
     * Whether a shop is open at epoch-{@code ms} (UTC). Per-shop variance ({@code variant} 0..3)
     * shifts the hours, so a street never empties uniformly.
     *
     * <p>Sunday: food shops keep a morning-only window, groceries close early (later where
     * shops open seven days a week), and other retail opens only in the seven-day countries.</p>
     */
    public static boolean shopOpen(int family, int variant, double lat, double lon, long ms) {
        ZonedDateTime t = local(lat, lon, ms);
        double h = t.getHour() + t.getMinute() / 60.0;
        // A variant outside 0..3 still shifts the hours by 0.25 h per step.
        double j = variant * 0.25;                    // 0, .25, .5, .75 — desynchronises
        DayOfWeek dow = t.getDayOfWeek();
        boolean sunday = dow == DayOfWeek.SUNDAY;
        boolean open7 = sundayCulture(lat, lon);
        return switch (family) {
            // odd variants close on Mondays; Sunday is morning only.
            case FOOD -> (dow != DayOfWeek.MONDAY || variant % 2 != 1)
                    && h >= 6.75 + j && h < (sunday ? 13.0 : 19.5 + j);
            // variant 3 is closed on Sundays; lunch and dinner services.
            case RESTAURANT -> !(sunday && variant == 3)
                    && ((h >= 11.0 + j && h < 15.0) || (h >= 18.5 && h < 23.5 + j));
            // Variant 3 is open 11:00 to 02:00, wrapping past midnight. Variant 2 is open 08:30 to
            // 22:30, plus 00:00–01:00 every day.
            case CAFE -> variant == 3
                    ? (h >= 11.0 || h < 2.0)                  // night-owl bars
                    : (h >= 7.0 + j && h < 21.0 + 3 * j || (variant == 2 && h < 1.0));
            // The Sunday close ignores the variant: 20:00 in seven-day countries, 13:00 elsewhere.
            case GROCERY -> h >= 8.25 + j && h < (sunday ? (open7 ? 20 : 13) : 21.0 - j);
            // Other retail is shut on Sunday except in seven-day countries, where it opens until
            // 18:00.
            default -> (!sunday || open7) && h >= 9.5 + j && h < (sunday ? 18.0 : 19.25 + j);
        };
    }

    /**
     * Terrace furniture out? For restaurants during service hours, for cafés while open.
     * {@code raining} forces the chairs in regardless of season.
     */
    public static boolean terraceOut(int family, int variant, boolean raining, double lat, double lon, long ms) {
        // Rain is checked first, so it overrides every other rule.
        if (raining) return false;
        ZonedDateTime t = local(lat, lon, ms);
        int m = t.getMonthValue();
        // Winter means Dec–Feb in the north and Jun–Aug in the south. The equator counts as north.
        boolean winter = lat >= 0 ? (m == 12 || m <= 2) : (m >= 6 && m <= 8);
        // in winter only half of the terraces stay out.
        if (winter && variant % 2 == 0) return false;
        double h = t.getHour() + t.getMinute() / 60.0;
        // Restaurant terraces follow their own 11:30–23:00+ window, including the mid-afternoon
        // gap when the dining room is closed.
        if (family == RESTAURANT) return h >= 11.5 && h < 23.0 + variant * 0.25;
        // The 08:00 condition also removes café terraces after midnight, even when the bar is
        // still open.
        return shopOpen(CAFE, variant, lat, lon, ms) && h >= 8.0;
    }

    /**
     * The square market: open mornings only, on days of the week picked by
     * {@code variant}, so not every square holds its market on the same day.
     */
    public static boolean marketOpen(int variant, double lat, double lon, long ms) {
        ZonedDateTime t = local(lat, lon, ms);
        double h = t.getHour() + t.getMinute() / 60.0;
        // Every market runs 07:00–13:30 local time. Only the days differ by variant.
        if (h < 7.0 || h >= 13.5) return false;
        java.time.DayOfWeek d = t.getDayOfWeek();
        return switch (variant) {
            case 0 -> d == java.time.DayOfWeek.WEDNESDAY || d == java.time.DayOfWeek.SATURDAY;
            case 1 -> d == java.time.DayOfWeek.TUESDAY || d == java.time.DayOfWeek.FRIDAY
                    || d == java.time.DayOfWeek.SUNDAY;
            case 2 -> d == java.time.DayOfWeek.THURSDAY || d == java.time.DayOfWeek.SUNDAY;
            // Any other variant, including a negative one, trades on Saturday only.
            default -> d == java.time.DayOfWeek.SATURDAY;
        };
    }

    /**
     * Festive season, 20 November to 6 January: 0 = out of season, 1 = decorations up
     * but unlit, 2 = lit up after nightfall.
     */
    public static int festive(double lat, double lon, long ms) {
        ZonedDateTime t = local(lat, lon, ms);
        int m = t.getMonthValue(), d = t.getDayOfMonth();
        // Both ends are inclusive: 20 November and 6 January are in season.
        boolean season = (m == 11 && d >= 20) || m == 12 || (m == 1 && d <= 6);
        if (!season) return 0;
        double h = t.getHour() + t.getMinute() / 60.0;
        boolean dark = sunElevation(lat, lon, ms + SHIFT_MS) < 2.0;
        // Between midnight and 01:00 the lights stay on as long as it is dark. In daytime during
        // the season the level is 1.
        return (dark && (h >= 12 || h < 1)) ? 2 : 1;       // lit from dusk to ~1h (both sides of the wrap)
    }

    /**
     * A street lamp on? Dark after sunset; off from 23:00 to 05:30 local time in
     * "extinction" cities.
     */
    public static boolean streetLamp(boolean extinction, double lat, double lon, long ms, long seed) {
        // Each lamp's threshold falls between -1° and +1°, fixed per seed, so a street switches on
        // over several minutes rather than all at once.
        if (sunElevation(lat, lon, ms + SHIFT_MS) > -1 + rnd(seed, 20) * 2) return false;   // dark enough
        if (!extinction) return true;
        ZonedDateTime t = local(lat, lon, ms);
        double h = t.getHour() + t.getMinute() / 60.0;
        // Quiet hours are 23:00–05:30 local, spanning midnight.
        return !(h >= 23.0 || h < 5.5);     // out during the quiet hours
    }

    private NightLights() {}
}
