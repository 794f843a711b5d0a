/*
 * Decodes GTFS-RT Protocol Buffers bytes by hand through the Pb cursor, without generated classes.
 * positions walks the entities of a FeedMessage and turns each vehicle message into a Position
 * through vehicle; tripUpdates does the same for trip messages through trip. At every level a key
 * varint is split into a field number (key >>> 3) and a wire type (key & 7), the known pairs are
 * decoded, and all others are passed over with skip. Nested messages are read through sub, which
 * returns a window bounded by the length prefix and moves the parent past it, so each loop stops
 * exactly at the end of its message.
 */
package realworld.live;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lecteur GTFS-RT (Protocol Buffers) : positions des véhicules et horaires
 * annoncés. Seuls les champs utiles sont lus ; le reste est ignoré selon
 * son type de fil.
 */
public final class GtfsRt {

    private GtfsRt() {
    }

    /** Un véhicule à un instant donné. */
    public record Position(String vehicleId, String label, String tripId, String routeId,
                           double lat, double lon, float bearing, float speed, long timestamp) {
    }

    /** Un arrêt desservi par une course : position, et horaires si annoncés. */
    public record StopUpdate(int seq, String stopId, long arrTime, long depTime,
                             Integer arrDelay, Integer depDelay, boolean skipped) {
    }

    /** Une course annoncée : son passage prévu ou retardé. */
    public record TripUpdate(String tripId, String startDate, boolean canceled,
                             Integer delay, List<StopUpdate> stops) {
    }

    /** Lit un FeedMessage : position de chaque véhicule. */
    public static List<Position> positions(byte[] pb) {
        List<Position> out = new ArrayList<>();
        Pb r = new Pb(pb, 0, pb.length);
        long headerTs = 0;
        while (r.more()) {
            long key = r.varint();
            // For example, key 0x12 = 18 gives field 2 and wire type 2, a length-delimited entity.
            int f = (int) (key >>> 3), w = (int) (key & 7);
            if (f == 2 && w == 2) {          // FeedEntity
                Pb e = r.sub();
                // Reset for each entity, and used as a fallback vehicle id only if the entity's id
                // field precedes its vehicle field in the bytes.
                String id = null;
                while (e.more()) {
                    long k = e.varint();
                    int ef = (int) (k >>> 3), ew = (int) (k & 7);
                    if (ef == 1 && ew == 2) {
                        id = e.string();
                    } else if (ef == 4 && ew == 2) {   // VehiclePosition
                        Position p = vehicle(e.sub(), id);
                        if (p != null) {
                            out.add(p);
                        }
                    } else {
                        e.skip(ew);
                    }
                }
            } else {
                r.skip(w);
            }
        }
        return out;
    }

    /**
     * Reads the trip, position, timestamp and vehicle descriptor; a repeated field overwrites the
     * earlier value. Returns null when no usable position is present.
     */
    private static Position vehicle(Pb v, String entityId) {
        String trip = null, route = null, vid = null, label = null;
        double lat = Double.NaN, lon = Double.NaN;
        float bearing = Float.NaN, speed = Float.NaN;
        long ts = 0;
        while (v.more()) {
            long k = v.varint();
            int f = (int) (k >>> 3), w = (int) (k & 7);
            if (f == 1 && w == 2) {          // TripDescriptor
                Pb t = v.sub();
                while (t.more()) {
                    long tk = t.varint();
                    int tf = (int) (tk >>> 3), tw = (int) (tk & 7);
                    if (tf == 1 && tw == 2) {
                        trip = t.string();
                    } else if (tf == 5 && tw == 2) {
                        route = t.string();
                    } else {
                        t.skip(tw);
                    }
                }
            } else if (f == 2 && w == 2) {   // Position
                Pb p = v.sub();
                while (p.more()) {
                    long pk = p.varint();
                    int pf = (int) (pk >>> 3), pw = (int) (pk & 7);
                    // Position floats with wire type 5 and field 1, 2, 3 or 5 fill lat, lon,
                    // bearing and speed; a field 4 float is consumed and dropped. Latitude and
                    // longitude are also accepted as doubles (wire type 1).
                    if (pw == 5 && pf <= 5) {       // float
                        float x = Float.intBitsToFloat(p.fixed32());
                        switch (pf) {
                            case 1 -> lat = x;
                            case 2 -> lon = x;
                            case 3 -> bearing = x;
                            case 5 -> speed = x;
                            default -> {
                            }
                        }
                    } else if (pw == 1 && (pf == 1 || pf == 2)) {  // double
                        double x = Double.longBitsToDouble(p.fixed64());
                        if (pf == 1) {
                            lat = x;
                        } else {
                            lon = x;
                        }
                    } else {
                        p.skip(pw);
                    }
                }
            } else if (f == 5 && w == 0) {
                ts = v.varint();
            } else if (f == 8 && w == 2) {   // VehicleDescriptor
                Pb d = v.sub();
                while (d.more()) {
                    long dk = d.varint();
                    int df = (int) (dk >>> 3), dw = (int) (dk & 7);
                    if (df == 1 && dw == 2) {
                        vid = d.string();
                    } else if (df == 2 && dw == 2) {
                        label = d.string();
                    } else {
                        d.skip(dw);
                    }
                }
            } else {
                v.skip(w);
            }
        }
        // A missing coordinate, or exactly 0,0, drops the vehicle, and positions leaves it out of
        // the list.
        if (Double.isNaN(lat) || Double.isNaN(lon) || (lat == 0 && lon == 0)) {
            return null;   // position absente : inutile sur la carte
        }
        // The vehicle descriptor's id comes first, then the trip id, then the entity id; all three
        // may be null.
        String id = vid != null ? vid : (trip != null ? trip : entityId);
        return new Position(id, label, trip, route, lat, lon, bearing, speed, ts);
    }

    /** Lit un FeedMessage d'horaires : les courses et leurs arrêts annoncés. */
    public static List<TripUpdate> tripUpdates(byte[] pb) {
        List<TripUpdate> out = new ArrayList<>();
        Pb r = new Pb(pb, 0, pb.length);
        while (r.more()) {
            long key = r.varint();
            int f = (int) (key >>> 3), w = (int) (key & 7);
            if (f == 2 && w == 2) {
                Pb e = r.sub();
                while (e.more()) {
                    long k = e.varint();
                    int ef = (int) (k >>> 3), ew = (int) (k & 7);
                    if (ef == 3 && ew == 2) {   // TripUpdate
                        TripUpdate t = trip(e.sub());
                        if (t != null) {
                            out.add(t);
                        }
                    } else {
                        e.skip(ew);
                    }
                }
            } else {
                r.skip(w);
            }
        }
        return out;
    }

    /**
     * Returns null when the trip descriptor has no id. Missing times stay 0, missing delays stay
     * null, and a missing sequence number stays -1.
     */
    private static TripUpdate trip(Pb u) {
        String id = null, date = null;
        boolean canceled = false;
        Integer delay = null;
        List<StopUpdate> stops = new ArrayList<>();
        while (u.more()) {
            long k = u.varint();
            int f = (int) (k >>> 3), w = (int) (k & 7);
            if (f == 1 && w == 2) {          // TripDescriptor
                Pb t = u.sub();
                while (t.more()) {
                    long tk = t.varint();
                    int tf = (int) (tk >>> 3), tw = (int) (tk & 7);
                    if (tf == 1 && tw == 2) {
                        id = t.string();
                    } else if (tf == 3 && tw == 2) {
                        date = t.string();
                    } else if (tf == 4 && tw == 0) {   // schedule_relationship = CANCELED
                        // The value 3 marks the trip as canceled; any other value leaves it false.
                        canceled = t.varint() == 3;
                    } else {
                        t.skip(tw);
                    }
                }
            } else if (f == 2 && w == 2) {   // StopTimeUpdate
                Pb s = u.sub();
                int seq = -1;
                String stop = null;
                long arr = 0, dep = 0;
                Integer ad = null, dd = null;
                boolean skipped = false;
                while (s.more()) {
                    long sk = s.varint();
                    int sf = (int) (sk >>> 3), sw = (int) (sk & 7);
                    if (sf == 1 && sw == 0) {
                        seq = (int) s.varint();
                    } else if (sf == 4 && sw == 2) {
                        stop = s.string();
                    } else if (sf == 5 && sw == 0) {   // schedule_relationship = SKIPPED
                        // The value 1 marks the stop as skipped.
                        skipped = s.varint() == 1;
                    } else if ((sf == 2 || sf == 3) && sw == 2) {   // arrival / departure
                        Pb ev = s.sub();
                        long time = 0;
                        Integer d = null;
                        while (ev.more()) {
                            long ek = ev.varint();
                            int evf = (int) (ek >>> 3), evw = (int) (ek & 7);
                            if (evf == 1 && evw == 0) {
                                // A negative int32 is encoded as a sign-extended 64-bit varint, so
                                // the cast back to int restores the negative delay.
                                d = (int) ev.varint();
                            } else if (evf == 2 && evw == 0) {
                                time = ev.varint();
                            } else {
                                ev.skip(evw);
                            }
                        }
                        // Arrival and departure share one decoder; the outer field number only
                        // selects where the result is stored.
                        if (sf == 2) {
                            arr = time;
                            ad = d;
                        } else {
                            dep = time;
                            dd = d;
                        }
                    } else {
                        s.skip(sw);
                    }
                }
                stops.add(new StopUpdate(seq, stop, arr, dep, ad, dd, skipped));
            } else if (f == 5 && w == 0) {
                delay = (int) u.varint();
            } else {
                u.skip(w);
            }
        }
        return id == null ? null : new TripUpdate(id, date, canceled, delay, stops);
    }

    // =====================================================================
    //  Protocol Buffers, au plus juste
    // =====================================================================
    static final class Pb {
        /**
         * Shares the byte array with its parent cursor and reads only the window [pos, end).
         */
        final byte[] b;
        int pos;
        final int end;

        Pb(byte[] b, int pos, int end) {
            this.b = b;
            this.pos = pos;
            this.end = end;
        }

        boolean more() {
            return pos < end;
        }

        /**
         * Little-endian groups of 7 bits, with the high bit meaning "more": the bytes 0x96 0x01
         * give 0x16 + (1 << 7) = 150. Only the array bounds limit the read, so truncated data
         * throws ArrayIndexOutOfBoundsException.
         */
        long varint() {
            long r = 0;
            int shift = 0;
            while (true) {
                byte x = b[pos++];
                r |= (long) (x & 0x7F) << shift;
                if ((x & 0x80) == 0) {
                    return r;
                }
                shift += 7;
            }
        }

        /**
         * The child window covers the next len bytes and the parent jumps over them, so decoding
         * the child never moves the parent.
         */
        Pb sub() {
            int len = (int) varint();
            Pb r = new Pb(b, pos, pos + len);
            pos += len;
            return r;
        }

        String string() {
            int len = (int) varint();
            String s = new String(b, pos, len, StandardCharsets.UTF_8);
            pos += len;
            return s;
        }

        /**
         * Eight bytes, least significant first, as protobuf lays out fixed64 and double.
         */
        long fixed64() {
            long v = 0;
            for (int i = 0; i < 8; i++) {
                v |= (long) (b[pos++] & 0xFF) << (8 * i);
            }
            return v;
        }

        /**
         * Four bytes, least significant first, as protobuf lays out fixed32 and float.
         */
        int fixed32() {
            int v = 0;
            for (int i = 0; i < 4; i++) {
                v |= (b[pos++] & 0xFF) << (8 * i);
            }
            return v;
        }

        /**
         * Wire types 3 and 4 (groups) and any unknown type throw IllegalStateException, which
         * aborts the whole decode.
         */
        void skip(int wire) {
            switch (wire) {
                case 0 -> varint();
                case 1 -> pos += 8;
                case 2 -> {
                    int len = (int) varint();
                    pos += len;
                }
                case 5 -> pos += 4;
                default -> throw new IllegalStateException("type protobuf " + wire);
            }
        }
    }
}
