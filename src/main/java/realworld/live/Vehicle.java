package realworld.live;

import java.util.List;

/**
 * One moving thing shown in the world: its position, heading, size, colours,
 * model variant, label, and for multi-part vehicles the individual cars.
 */
public record Vehicle(String id, Kind kind, double x, double z, float yaw, double y,
        double length, double width, int color, int color2, int variant,
        String label, java.util.List<Car> cars) {

    public enum Kind { BUS, TRAM, TRAIN, PLANE, SHIP, CAR, LIGHT, PEDESTRIAN }

    /** One car of a multi-part vehicle: its own position, heading and flags. */
    public record Car(double x, double z, float yaw, int flags) { }

    /** Yaw for a compass bearing: the bearing turned by 180°, normalised to [0, 360). */
    public static float yawOfBearing(double bearing) {
        // The double modulo folds negatives: a bearing of 90 gives 270, and -90 gives 90.
        return (float) (((bearing + 180.0) % 360 + 360) % 360);
    }

    /** Yaw facing along a (dx, dz) displacement. */
    public static float yawOf(double dx, double dz) {
        // dz > 0 gives 0 and dx > 0 gives -90. The result lies in (-180, 180] and is not
        // normalised.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
