package realworld.mod.car;

import net.minecraft.util.Mth;

import realworld.live.VehicleType;

/** Per-type seating table: where the driver and passengers sit and where the steering wheel or
 *  handlebar is, so the driver's hands can follow it. */
public final class CarSeat {

    /**
     * Table entries are immutable and shared by every vehicle of the type, so none of these fields
     * may be changed per instance.
     */
    public final VehicleType type;
    /** Seat height and seat positions (lateral ±, forward), in blocks. */
    public final double seatY, frontSide, rearSide, frontFwd, rearFwd;

    public final float dx, dy, dz;      // seat in arm-pose coordinates (pixels)
    public final float wheelX, wheelY, wheelZ;
    public final float tilt;
    public final float gripR, maxTurn, gripDrop;
    public final boolean bar;           // motorcycle/scooter handlebar grip?

    private CarSeat(VehicleType type, double seatY, double frontSide, double rearSide,
                    double frontFwd, double rearFwd, float relY, float relZ, float tilt,
                    float gripR, float maxTurn, float gripDrop, boolean bar) {
        this.type = type;
        this.seatY = seatY;
        this.frontSide = frontSide;
        this.rearSide = rearSide;
        this.frontFwd = frontFwd;
        this.rearFwd = rearFwd;
        // Seat offset in model pixels (blocks ×16).
        this.dx = (float) (frontSide * 16);
        // The seat is lowered relative to a 0.6-block reference. The CAR's seatY .25 gives dy =
        // (0.6 - .25) * 16 = 5.6 px.
        this.dy = (float) ((0.6 - seatY) * 16);
        // Forward in blocks becomes negative model z. A frontFwd of .10 gives dz = -1.6 px.
        this.dz = (float) (-frontFwd * 16);
        // Wheel centre relative to the seat; a handlebar is centred on the vehicle axis.
        this.wheelX = bar ? 0 : dx;
        // 2 + dy is the shoulder height used in arm(), so relY is the wheel's height above the
        // shoulder. For the CAR that is 2 + 5.6 + 2.0 = 9.6 px.
        this.wheelY = 2f + dy + relY;
        this.wheelZ = dz + relZ;
        this.tilt = tilt;
        this.gripR = gripR;
        this.maxTurn = maxTurn;
        this.gripDrop = gripDrop;
        this.bar = bar;
    }

    /**
     * Indexed by ordinal, so of() returns null for any type not registered in the static block
     * below.
     */
    private static final CarSeat[] SEATS = new CarSeat[VehicleType.values().length];

    static {
        //      type    seatY  frontSide rearSide frontFwd rearFwd relY relZ tilt   gripR maxTurn gripDrop bar
        put(new CarSeat(VehicleType.CAR,        .25, .30, .40,  .10, -.85,  2.0f,-7.7f,.35f,  2.4f,  .90f,  .30f,  false));
        put(new CarSeat(VehicleType.TAXI,       .25, .30, .40,  .10, -.85,  2.0f,-7.7f,.35f,  2.4f,  .90f,  .30f,  false));
        put(new CarSeat(VehicleType.VAN,        .45, .32, 0.0,  1.0,  1.0,  2.2f,-7.4f,.55f,  2.6f,  .90f,  .30f,  false));
        put(new CarSeat(VehicleType.POSTE,      .35, .30, 0.0,  .55,  .55,  2.0f,-7.0f,.45f,  2.4f,  .90f,  .30f,  false));
        put(new CarSeat(VehicleType.TRUCK,     1.45, .45, 0.0,  4.4,  4.4,  2.6f,-7.0f,.95f,  3.2f, 1.00f,  .30f,  false));
        put(new CarSeat(VehicleType.TRACTOR,    .95, 0.0, 0.0, -.70, -.70,  2.6f,-7.6f,.75f,  2.6f, 1.00f,  .30f,  false));
        put(new CarSeat(VehicleType.SCOOTER,    .94, 0.0, 0.0, -.20, -.75,  3.4f,-9.0f,-1.90f, 5.5f,  .50f,  0f,   true ));
        put(new CarSeat(VehicleType.MOTO,       .88, 0.0, 0.0, -.25, -.80,  3.6f,-9.6f,-1.95f, 5.5f,  .45f,  0f,   true ));
        put(new CarSeat(VehicleType.POLICE,     .25, .30, .40,  .10, -.85,  2.0f,-7.7f,.35f,  2.4f,  .90f,  .30f,  false));
        put(new CarSeat(VehicleType.AMBULANCE,  .45, .32, 0.0,  1.0,  1.0,  2.2f,-7.4f,.55f,  2.6f,  .90f,  .30f,  false));
        put(new CarSeat(VehicleType.POMPIERS,  1.45, .45, 0.0,  4.4,  4.4,  2.6f,-7.0f,.95f,  3.2f, 1.00f,  .30f,  false));
    }

    /**
     * A later put for the same type replaces the earlier entry.
     */
    private static void put(CarSeat s) { SEATS[s.type.ordinal()] = s; }

    public static CarSeat of(VehicleType t) { return SEATS[t.ordinal()]; }

    /**
     * Radians, with the sign flipped from steer. A CAR at steer 1 turns the wheel -0.9.
     */
    public float wheelAngle(float steer) { return -steer * maxTurn; }

    /** Solves one arm's {xRot,yRot} so its hand points from the shoulder at the grip on the turned
     *  wheel. */
    public float[] arm(boolean left, float steer, boolean slim) {
        float a = wheelAngle(steer);
        // gripDrop (radians) moves the grip down the rim from the horizontal. With gripDrop 0, as
        // on the handlebars, the grips sit straight out at ±gripR.
        float px = (left ? gripR : -gripR) * net.minecraft.util.Mth.cos(gripDrop);   // grip on the rim
        float py = gripR * net.minecraft.util.Mth.sin(gripDrop);
        float gx = px * net.minecraft.util.Mth.cos(a) - py * net.minecraft.util.Mth.sin(a);  // wheel turn
        float gy0 = px * net.minecraft.util.Mth.sin(a) + py * net.minecraft.util.Mth.cos(a);
        // Rotates the rim plane about the x axis by tilt, so a tilted column pushes the grip
        // forward or back as it drops.
        float gy = gy0 * net.minecraft.util.Mth.cos(tilt);                           // rim tilt
        float gz = gy0 * net.minecraft.util.Mth.sin(tilt);
        gx += wheelX; gy += wheelY; gz += wheelZ;

        float axis = slim ? .5f : 1f;
        // Shoulder beside the seat, offset for slim or wide arms.
        float sx = dx + (left ? 5f + axis : -5f - axis);
        float sy = 2f + dy;
        float sz = dz;
        float ddx = gx - sx, ddy = gy - sy, ddz = gz - sz;
        float len = Mth.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
        ddx /= len; ddy /= len; ddz /= len;
        // The clamp keeps acos defined when rounding pushes ddy just past ±1. xRot ends up in [-π,
        // 0].
        float xRot = -(float) Math.acos(net.minecraft.util.Mth.clamp(ddy, -1f, 1f));
        float s = net.minecraft.util.Mth.sin(xRot);
        // When the arm points straight up or down the yaw is undefined, so it is pinned to 0. s is
        // never positive here, so dividing flips both atan2 arguments, which selects the quadrant.
        float yRot = Math.abs(s) < 1e-4f ? 0f : (float) net.minecraft.util.Mth.atan2(ddx / s, ddz / s);
        return new float[] {xRot, yRot};
    }

    /** Seated leg pose for two-wheelers; null for other vehicles. */
    public float[] legs() {
        if (!bar) return null;
        return type == VehicleType.SCOOTER ? new float[] {-1.3f, -.12f} : new float[] {-.95f, -.32f};
    }

    /** Passenger seat for riding index {@code i}; 0 is the driver's seat. */
    public double[] place(int i) {
        // Everyone on a two-wheeler sits on the centre line. Index 0 takes frontFwd, and every
        // other index shares one spot at rearFwd, raised 0.08.
        if (type.twoWheel) return new double[] {0, i == 0 ? seatY : seatY + 0.08, i == 0 ? frontFwd : rearFwd};
        if (type == VehicleType.VAN && i == 2) return new double[] {0, seatY, frontFwd};      // van: middle seat by the driver
        // Indices 0 and 1 are front-row seats. A vehicle with two seats or fewer puts everyone in
        // front, and so does the van.
        boolean front = i < 2 || type.seats <= 2 || type == VehicleType.VAN;
        // Even indices sit on the + side and odd ones on the - side. A CAR with i=3 gets side
        // -0.40 at rearFwd -0.85.
        double side = (front ? frontSide : rearSide) * (i % 2 == 0 ? 1 : -1);
        return new double[] {side, seatY, front ? frontFwd : rearFwd};
    }
}
