/*
 * Builds box models for every vehicle type, split into five parts, and draws them. register adds
 * one layer definition per type and part, and Baked's constructor bakes those same layers, so
 * registration must come first. Both sides get their keys from loc, so the keys always match.
 * build sends each type to a shape builder (car, van, truck, tractor, scooter or moto), which
 * switches on the part and uses the shared wheel, lights and steering helpers. At draw time
 * submitBody sends four opaque parts, with body and accent tinted by the colours that bodyColor
 * and accentColor compute from a palette value. submitGlass sends the glass at a later order.
 */
package realworld.mod.car;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

import realworld.live.VehicleType;

/**
 * Vehicle models, split into one layer definition per {@link Part}.
 *
 * BODY and ACCENT are tinted per vehicle, DETAILS and CABIN use their own textures, and
 * GLASS is drawn translucent. Coordinates are in model pixels, with the nose toward -Z.
 */
public final class CarModels {

    /**
     * The class holds only static helpers and the nested Baked type, so it is never instantiated.
     */
    private CarModels() {}

    /** Model parts; each vehicle gets one layer definition per part. */
    enum Part { BODY, ACCENT, DETAILS, CABIN, GLASS }

    /**
     * Gives register and Baked the same key for each type and part pair. For example, TAXI with
     * GLASS gives id realworldmc:vehicle_taxi with layer name glass. Locale.ROOT keeps the
     * lowercase names the same whatever the default locale is.
     */
    private static net.minecraft.client.model.geom.ModelLayerLocation loc(VehicleType t, Part p) {
        return new net.minecraft.client.model.geom.ModelLayerLocation(
                net.minecraft.resources.Identifier.fromNamespaceAndPath("realworldmc",
                        "vehicle_" + t.name().toLowerCase(Locale.ROOT)),
                p.name().toLowerCase(Locale.ROOT));
    }

    /** Registers one layer definition per vehicle type and part. */
    static void register(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Registers every type and part pair, including parts a shape builder leaves empty, such
        // as the scooter's ACCENT and GLASS. Each of these gets an empty mesh. The lambda captures
        // t and p, so build runs only when the supplier is called.
        for (VehicleType t : VehicleType.values())
            for (Part p : Part.values())
                event.registerLayerDefinition(loc(t, p), () -> build(t, p));
    }

    // ----------------------------------------------------------------------
    //  Baked models and submission
    // ----------------------------------------------------------------------

    /**
     * The baked parts of every vehicle type, submitted through a {@link SubmitNodeCollector}.
     */
    public static final class Baked {
        /**
         * Indexed by ordinal, [type][part], and sized from the enums. The array stays in step with
         * them if constants are added.
         */
        private final CarClient.Model[][] models =
                new CarClient.Model[VehicleType.values().length][Part.values().length];

        /**
         * Each loc key must already be registered, or bakeLayer cannot find it. Each part's model
         * also receives the type's CarSeat.
         */
        public Baked(net.minecraft.client.renderer.entity.EntityRendererProvider.Context ctx) {
            for (VehicleType t : VehicleType.values())
                for (Part p : Part.values())
                    models[t.ordinal()][p.ordinal()] =
                            new CarClient.Model(ctx.bakeLayer(loc(t, p)), CarSeat.of(t));
        }

        /**
         * No lookup beyond array indexing: every slot is filled in the constructor, so this never
         * returns null.
         */
        CarClient.Model get(VehicleType t, Part p) {
            return models[t.ordinal()][p.ordinal()];
        }

        /**
         * Sends BODY, ACCENT, DETAILS and CABIN in that order, at the default order. Body and
         * accent share BODY_TEX and differ only by tint: s.color comes from bodyColor and s.accent
         * from accentColor. The other two use the overload without a tint argument.
         */
        public void submitBody(CarClient.State s, PoseStack pose, SubmitNodeCollector out) {
            VehicleType t = s.type;
            int light = s.lightCoords;
            // NO_OVERLAY means no hurt-flash overlay is applied to any part.
            int overlay = OverlayTexture.NO_OVERLAY;
            CarClient.Model body = get(t, Part.BODY), accent = get(t, Part.ACCENT),
                    details = get(t, Part.DETAILS), cabin = get(t, Part.CABIN);
            // Body and accent are tinted; details and cabin keep their texture colours.
            out.submitModel(body,    s, pose, body.renderType(CarClient.BODY_TEX), light, overlay, s.color, null, s.outlineColor);
            out.submitModel(accent,  s, pose, accent.renderType(CarClient.BODY_TEX), light, overlay, s.accent, null, s.outlineColor);
            out.submitModel(details, s, pose, details.renderType(CarClient.DETAILS_TEX), light, overlay, s.outlineColor);
            out.submitModel(cabin,   s, pose, cabin.renderType(CarClient.CABIN_TEX), light, overlay, s.outlineColor);
        }

        /**
         * Call this separately from submitBody. Order 1 places the glass after the order-0 body
         * parts, so the opaque geometry is there before the translucent panes blend over it. For
         * shapes with no glass the layer is empty.
         */
        public void submitGlass(CarClient.State s, PoseStack pose, SubmitNodeCollector out) {
            CarClient.Model glass = get(s.type, Part.GLASS);
            // Translucent, submitted in a later order than the other parts.
            out.order(1).submitModel(glass, s, pose, RenderTypes.entityTranslucent(CarClient.GLASS_TEX),
                    s.lightCoords, OverlayTexture.NO_OVERLAY, s.outlineColor);
        }
    }

    // ----------------------------------------------------------------------
    //  Paint variants (palette -> per-part tints; one texture, varied by vertex color)
    // ----------------------------------------------------------------------

    public static int bodyColor(VehicleType t, int palette) {
        // Service vehicles get fixed liveries and ignore palette. TRACTOR picks by parity: palette
        // 4 gives the first colour, 3 gives the second, and so does -1, because Java's % returns
        // -1 there, which is not 0. Every other type returns palette unchanged, so the caller must
        // pass a full ARGB value.
        return switch (t) {
            case POSTE -> 0xFFFFC72C;                   // yellow
            case TRACTOR -> palette % 2 == 0 ? 0xFF2F7D32 : 0xFFB3261E;
            case POMPIERS -> 0xFFC62828;
            case POLICE, AMBULANCE -> 0xFFF2F2F0;
            default -> palette;
        };
    }

    /**
     * TRUCK looks only at the two low bits, so palettes 0, 4, 8 and so on get the first colour and
     * the rest get the second. The default white tint leaves the texture colour unchanged. It also
     * applies to types whose ACCENT layer is empty.
     */
    public static int accentColor(VehicleType t, int palette) {
        return switch (t) {
            case POSTE -> 0xFF1F3C88;                   // blue la poste
            case AMBULANCE -> 0xFFD32F2F;               // red cross
            case POMPIERS -> 0xFFB71C1C;                // dark red
            case POLICE -> 0xFF1E3F9A;                  // blue livery
            case TAXI -> 0xFFF7F3DC;                    // roof light
            case TRUCK -> (palette & 3) == 0 ? 0xFF2D4C9A : 0xFFF0F0EE;
            default -> 0xFFFFFFFF;
        };
    }

    // ----------------------------------------------------------------------
    //  Layer definitions
    // ----------------------------------------------------------------------

    private static LayerDefinition build(VehicleType t, Part p) {
        // Each call starts from a fresh mesh, so parts of different layers never share children.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CarSeat seat = CarSeat.of(t);
        // A switch statement with no default: a type with no case here leaves the root empty and
        // gets an empty layer.
        switch (t) {
            // van's arguments are half length, half width, cab top, hood length, cab back, axle
            // distance and stripe flag. Here the nose is at -34.5 and the hood ends at -18.
            case POSTE                     -> van(root, p, seat, 34.5f, 15.0f, -7.0f, 16.5f, -4.0f, 22.5f, true);
            case TRACTOR                   -> tractor(root, p, seat);
            case POLICE, TAXI, CAR         -> car(root, p, seat, t == VehicleType.TAXI);
            // AMBULANCE passes true for the flag, so it gets the same side stripe geometry as
            // POSTE, tinted by its accent colour.
            case AMBULANCE                 -> van(root, p, seat, 40.0f, 16.0f, -9.5f, 12.0f, -12.0f, 27.0f, true);
            case POMPIERS, TRUCK           -> truck(root, p, seat);
            // Same dimensions as AMBULANCE, but the flag is false, so its ACCENT layer is empty.
            case VAN                       -> van(root, p, seat, 40.0f, 16.0f, -9.5f, 12.0f, -12.0f, 27.0f, false);
            case SCOOTER                   -> scooter(root, p, seat);
            case MOTO                      -> moto(root, p, seat);
        }
        // Texture size per part: 64 for glass, 256 for body and accent, 128 for the rest. Every
        // texOffs used for a part must fit inside it; the car belt's offset of (0,200), for
        // example, needs the 256 body sheet.
        int dim = p == Part.GLASS ? 64 : (p == Part.BODY || p == Part.ACCENT ? 256 : 128);
        return LayerDefinition.create(mesh, dim, dim);
    }

    // ---- shared parts ----------------------------------------------------

    private static net.minecraft.client.model.geom.builders.CubeListBuilder b(int u, int v) {
        // Starts a cube list at the given texture offset. Later boxes keep that offset until
        // texOffs changes it.
        return net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(u, v);
    }

    /**
     * A wheel as a box. Wheels with a radius above 5.6 use a separate tyre texture and get a
     * slightly wider hub box in the middle.
     */
    private static void wheel(PartDefinition root, String name, float x, float y, float z, float r, float w) {
        // The box is centred on its pivot: its width w runs along X and both other sides measure
        // 2r. Example: the tractor's rear wheel, r=12 and w=7, is a 24-pixel tyre from (0,72) plus
        // a hub 10.8 pixels square and 7.2 wide. The hub sticks out 0.1 on each face, so its faces
        // are not coplanar with the tyre's. A car wheel, r=5, is a single 10-pixel box. The moto's
        // 5.5 still counts as single-box.
        root.addOrReplaceChild(name,
                r <= 5.6f
                        ? b(0, 40).addBox(-w / 2, -r, -r, w, 2 * r, 2 * r)
                        : b(0, 72).addBox(-w / 2, -r, -r, w, 2 * r, 2 * r)                    // tyre
                                .texOffs(0, 40).addBox(-w / 2 - .1f, -r * .45f, -r * .45f, w + .2f, r * .9f, r * .9f),
                PartPose.offset(x, y, z));
    }

    // ---- steering: round wheel or handlebars -----------------------------

    private static void steering(PartDefinition root, CarSeat seat, float columnLen) {
        // The column is an 0.8-pixel bar pivoted at the seat's wheel position and tilted about X.
        // For a round wheel it runs from -columnLen to 0, so it reaches toward -Z. For handlebars
        // it runs from 0 to columnLen toward +Z. The steering_wheel is its child at PartPose.ZERO,
        // so it sits at the pivot and tilts with the column.
        PartDefinition column = root.addOrReplaceChild("steering_column", b(64, 64)
                        .addBox(-0.4f, -0.4f, seat.bar ? 0 : -columnLen, 0.8f, 0.8f, columnLen),
                PartPose.offsetAndRotation(seat.wheelX, seat.wheelY, seat.wheelZ, seat.tilt, 0, 0));
        // The cross bar spans 2*gripR+1. The two grips are 1.6 wide and centred at plus and minus
        // gripR, so each one covers an end of the bar.
        if (seat.bar) {
            // Handlebars: a cross bar, two grips and a centre block.
            column.addOrReplaceChild("steering_wheel", b(64, 64)
                            .addBox(-seat.gripR - 0.5f, -0.45f, -0.45f, 2 * seat.gripR + 1, 0.9f, 0.9f)
                            .addBox(-seat.gripR - 0.8f, -0.6f, -0.6f, 1.6f, 1.2f, 1.2f)
                            .addBox(seat.gripR - 0.8f, -0.6f, -0.6f, 1.6f, 1.2f, 1.2f)
                            .addBox(-1, -1.2f, -0.5f, 2, 1.0f, 1.5f),
                    PartPose.ZERO);
            return;
        }
        // Round wheel: a square rim of four boxes, a hub and two spokes.
        float r = seat.gripR + 0.4f, t = 0.8f;
        // The lower spoke runs from the hub's +Y edge at 0.9 to the inner rim at r-t. With r=3.4
        // that is 1.7 long, ending at 2.6. A positive length needs gripR above 1.3.
        column.addOrReplaceChild("steering_wheel", b(64, 64)
                        .addBox(-r, -r, -0.4f, 2 * r, t, t)
                        .addBox(-r, r - t, -0.4f, 2 * r, t, t)
                        .addBox(-r, -r + t, -0.4f, t, 2 * r - 2 * t, t)
                        .addBox(r - t, -r + t, -0.4f, t, 2 * r - 2 * t, t)
                        .addBox(-0.9f, -0.9f, -0.5f, 1.8f, 1.8f, 0.9f)
                        .addBox(-r + t, -0.3f, -0.25f, 2 * r - 2 * t, 0.6f, 0.5f)
                        .addBox(-0.3f, 0.9f, -0.25f, 0.6f, r - 0.9f - t, 0.5f),
                PartPose.ZERO);
    }

    // ---- vehicles --------------------------------------------------------

    private static void car(PartDefinition root, Part p, CarSeat seat, boolean taxi) {
        switch (p) {
            case BODY -> {
                // The lower body is 29 wide and 67 long, centred on the origin, and spans Y 11 to
                // 20. Hood and trunk sit on it at Y 9 to 11, and the roof at -2.5 to -1.
                root.addOrReplaceChild("lower", b(0, 0).addBox(-14.5f, 11f, -33.5f, 29f, 9f, 67f), PartPose.ZERO);
                root.addOrReplaceChild("hood", b(0, 80).addBox(-14f, 9f, -33f, 28f, 2f, 20f), PartPose.ZERO);
                root.addOrReplaceChild("trunk", b(100, 80).addBox(-14f, 9f, 18f, 28f, 2f, 15f), PartPose.ZERO);
                root.addOrReplaceChild("roof", b(0, 104).addBox(-13.2f, -2.5f, -12.2f, 26.4f, 1.5f, 30.4f), PartPose.ZERO);
                // Beltline cap: hides the lower->cabin seam all the way around.
                root.addOrReplaceChild("belt", b(0, 150)
                        .addBox(12.7f, 9f, -13f, 1.8f, 2f, 31f)   // sides
                        .addBox(-14.5f, 9f, -13f, 1.8f, 2f, 31f)
                        .texOffs(0, 200)
                        .addBox(-12.7f, 9f, -13f, 25.4f, 2f, 1f)  // front + rear between the sides
                        .addBox(-12.7f, 9f, 17f, 25.4f, 2f, 1f), PartPose.ZERO);
            }
            case ACCENT -> {
                // The sign spans Y -5 to -2.5, so its bottom meets the roof top at -2.5 exactly.
                if (taxi) root.addOrReplaceChild("taxi_sign", b(0, 104).addBox(-3.5f, -5f, 0, 7f, 2.5f, 3f), PartPose.ZERO);
            }
            case DETAILS -> {
                // At Y 19 with radius 5, each wheel reaches 24, four below the lower body's bottom
                // at 20. The axles are at plus and minus 21.
                wheel(root, "wheel_fl",  13.5f, 19f, -21f, 5f, 5f);
                wheel(root, "wheel_fr", -13.5f, 19f, -21f, 5f, 5f);
                wheel(root, "wheel_rl",  13.5f, 19f, 21f, 5f, 5f);
                wheel(root, "wheel_rr", -13.5f, 19f, 21f, 5f, 5f);
                // The lamps have outer edges at x plus and minus 12.5 and span z -34 to -33 and 33
                // to 34, so each pair stands 0.5 proud of the body's ends at -33.5 and 33.5.
                lights(root, 12f, -34f, 33f, 14.5f, 12.5f);
            }
            case CABIN -> {
                // Pillars at three stations per side, joined by front and rear cross bars.
                CubeListBuilder pillars = b(0, 0);
                // Each pillar runs from Y -1, just under the roof, to 9, where the belt and hood
                // begin. That covers the whole window band.
                for (float z : new float[]{-12f, 4f, 17f}) {
                    pillars.addBox(-13f, -1f, z, 1f, 10f, 1f).addBox(12f, -1f, z, 1f, 10f, 1f);
                }
                // The cross bars fill x -12 to 12 between the left pillars, at -13 to -12, and the
                // right ones, at 12 to 13.
                pillars.addBox(-12f, -1f, -12f, 24f, 1f, 1f).addBox(-12f, -1f, 17f, 24f, 1f, 1f);
                root.addOrReplaceChild("pillars", pillars, PartPose.ZERO);

                CubeListBuilder seats = b(64, 0);
                // Each seat back is 8 wide, centred at plus or minus seat.dx, and sits 2.1 behind
                // seat.dz.
                for (float side : new float[]{1f, -1f}) {
                    // Front seat backs.
                    seats.addBox(side * seat.dx - 4f, 5f, seat.dz + 2.1f, 8f, 6f, 2f);
                }
                // Rear bench.
                seats.addBox(-12f, 7f, 15.6f, 24f, 4f, 1.4f);
                root.addOrReplaceChild("seats", seats, PartPose.ZERO);
                // The dashboard sits from z -12 to -10.5, right behind the front pillars at -12 to
                // -11.
                root.addOrReplaceChild("dashboard", b(0, 64).addBox(-12.5f, 8f, -12f, 25f, 3f, 1.5f), PartPose.ZERO);
                steering(root, seat, 1.2f);
            }
            // The windshield, at -11.8, and the rear pane, at 17.3, lie inside the pillar depth.
            // The side panes, only 0.3 thick, lie within the pillars' x range.
            case GLASS -> root.addOrReplaceChild("glass", b(0, 0)
                    .addBox(-12f, 0f, -11.8f, 24f, 9f, 0.3f)         // windshield
                    .addBox(-12f, 0f, 17.3f, 24f, 9f, 0.3f)          // rear window
                    .addBox(12.6f, -1f, -11f, 0.3f, 10f, 28f)        // right side
                    .addBox(-12.9f, -1f, -11f, 0.3f, 10f, 28f),      // left side
                    PartPose.ZERO);
        }
    }

    /** Shared headlight/taillight/bumper/plate block. */
    private static void lights(PartDefinition root, float y, float front, float rear, float hw, float lampX) {
        // Each lamp is 6 wide, so the outer edges sit at plus and minus lampX. The bumpers start 5
        // below y and extend 0.5 past the front and rear lamp faces. The plates are offset 0.6, so
        // they stand just proud of the bumpers. All four groups are added as DETAILS.
        root.addOrReplaceChild("headlights", b(40, 40)
                        .addBox(-lampX, y, front, 6f, 3f, 1f).addBox(lampX - 6f, y, front, 6f, 3f, 1f), PartPose.ZERO);
        root.addOrReplaceChild("taillights", b(40, 48)
                        .addBox(-lampX, y, rear, 6f, 3f, 1f).addBox(lampX - 6f, y, rear, 6f, 3f, 1f), PartPose.ZERO);
        root.addOrReplaceChild("bumpers", b(0, 64)
                        .addBox(-hw, y + 5f, front - 0.5f, 2 * hw, 3f, 1f)
                        .addBox(-hw, y + 5f, rear + 0.5f, 2 * hw, 3f, 1f), PartPose.ZERO);
        root.addOrReplaceChild("plates", b(70, 64)
                        .addBox(-4f, y + 2.5f, front - 0.6f, 8f, 2f, 1f).addBox(-4f, y + 2.5f, rear + 0.6f, 8f, 2f, 1f), PartPose.ZERO);
    }

    /** Van / postal van / ambulance: boxy body with a short hood, a cab and a cargo box. */
    private static void van(PartDefinition root, Part p, CarSeat seat,
            float half, float hw, float top, float hoodLen, float cabBack, float axle, boolean poste) {
        // belt is the height where the cab windows end, taken from seat.dy. The hood, cab walls
        // and pillars reach from there to 11 or to the roof, so seat.dy must stay below 6.5 or
        // those heights go negative. AMBULANCE gives front -40 and hoodEnd -28.
        float front = -half, hoodEnd = front + hoodLen, belt = seat.dy + 2f + 2.5f;
        switch (p) {
            case BODY -> {
                // The lower box runs the full length, 2*half, and spans Y 11 to 20, like the
                // car's.
                root.addOrReplaceChild("lower", b(0, 104).addBox(-hw, 11f, front, 2 * hw, 9f, 2 * half), PartPose.ZERO);
                root.addOrReplaceChild("hood", b(0, 104).addBox(-hw + .5f, belt, front, 2 * hw - 1f, 11f - belt, hoodLen + 0.2f), PartPose.ZERO);
                // These are the cab's side walls below the windows: 1.5 thick, from hoodEnd to
                // cabBack.
                root.addOrReplaceChild("cab_belt", b(0, 104)
                        .addBox(-hw, belt, hoodEnd, 1.5f, 11f - belt, cabBack - hoodEnd)
                        .addBox(hw - 1.5f, belt, hoodEnd, 1.5f, 11f - belt, cabBack - hoodEnd), PartPose.ZERO);
                // The cargo box runs from cabBack to the tail, so its length is half-cabBack: 52
                // for AMBULANCE and VAN, 38.5 for POSTE.
                root.addOrReplaceChild("cargo", b(0, 104).addBox(-hw, top, cabBack, 2 * hw, 11f - top, half - cabBack), PartPose.ZERO);
                root.addOrReplaceChild("cab_roof", b(0, 104).addBox(-hw, top, hoodEnd, 2 * hw, 1.5f, cabBack - hoodEnd), PartPose.ZERO);
            }
            case ACCENT -> {
                if (poste) {
                    // Each stripe is 0.3 thick and centred on a side face at plus or minus hw.
                    // Half of it lies outside the body, so the stripe shows over the body surface.
                    root.addOrReplaceChild("stripe", b(0, 104)
                            .addBox(-hw - 0.15f, 12f, front, 0.3f, 1.6f, 2 * half)
                            .addBox(hw - 0.15f, 12f, front, 0.3f, 1.6f, 2 * half), PartPose.ZERO);
                }
            }
            case DETAILS -> {
                // The wheels sit 2 in from each side, at plus and minus axle along Z.
                wheel(root, "wheel_fl", hw - 2f, 19f, -axle, 5f, 5f);
                wheel(root, "wheel_fr", -hw + 2f, 19f, -axle, 5f, 5f);
                wheel(root, "wheel_rl", hw - 2f, 19f, axle, 5f, 5f);
                wheel(root, "wheel_rr", -hw + 2f, 19f, axle, 5f, 5f);
                // The lamp faces start 0.5 outside the body's ends, and their outer edges line up
                // with the wheel centres at plus and minus (hw-2).
                lights(root, 12f, front - 0.5f, half - 0.5f, hw, hw - 2f);
            }
            case CABIN -> {
                CubeListBuilder pillars = b(0, 0);
                // One pillar pair stands at the windshield line and one just in front of cabBack.
                // They run from under the cab roof, at top+1.5, down to belt.
                for (float z : new float[]{hoodEnd, cabBack - 1f}) {
                    pillars.addBox(-hw, top + 1.5f, z, 1f, belt - top - 1.5f, 1f)
                            .addBox(hw - 1f, top + 1.5f, z, 1f, belt - top - 1.5f, 1f);
                }
                root.addOrReplaceChild("pillars", pillars, PartPose.ZERO);

                CubeListBuilder seats = b(64, 0);
                for (float side : new float[]{1f, -1f}) {
                    seats.addBox(side * seat.dx - 4f, seat.dy + 3f, seat.dz + 2.1f, 8f, 9f, 2f);
                }
                root.addOrReplaceChild("seats", seats, PartPose.ZERO);
                // Width 2hw-2 fits between the 1-pixel pillars. The dashboard sits 0.3 behind the
                // windshield line.
                root.addOrReplaceChild("dashboard", b(0, 64).addBox(-hw + 1f, belt - 1f, hoodEnd + 0.3f, 2 * hw - 2f, 3f, 0.8f), PartPose.ZERO);
                steering(root, seat, 1.2f);
            }
            // Each side pane starts at hoodEnd+1 and is cabBack-hoodEnd-2 long, which fills
            // exactly the gap between the front and rear pillars.
            case GLASS -> root.addOrReplaceChild("glass", b(0, 0)
                    .addBox(-hw + 1f, top + 1.5f, hoodEnd + 0.2f, 2 * hw - 2f, belt - top - 1.5f, 0.3f)   // windshield
                    .addBox(hw - 0.4f, top + 1.5f, hoodEnd + 1f, 0.3f, belt - top - 1.5f, cabBack - hoodEnd - 2f)   // right side
                    .addBox(-hw + 0.1f, top + 1.5f, hoodEnd + 1f, 0.3f, belt - top - 1.5f, cabBack - hoodEnd - 2f), // left side
                    PartPose.ZERO);
        }
    }

    /** Big rig (truck / fire truck): tall cab and a cargo box. */
    private static void truck(PartDefinition root, Part p, CarSeat seat) {
        // The cab spans z -88 to -56 and Y -26 to 0 (belt is 0). Everything below is placed
        // relative to these.
        float hw = 20f, front = -88f, cabBack = -56f, top = -26f, belt = 0f;
        switch (p) {
            case BODY -> {
                // The lower cab spans Y 0 to 14, ending where the chassis starts.
                root.addOrReplaceChild("cab_lower", b(0, 104).addBox(-hw, belt, front, 2 * hw, 14f, cabBack - front), PartPose.ZERO);
                root.addOrReplaceChild("cab_roof", b(0, 104).addBox(-hw, top, front, 2 * hw, 2f, cabBack - front), PartPose.ZERO);
                root.addOrReplaceChild("cab_back", b(0, 104).addBox(-hw, top + 2f, cabBack - 2f, 2 * hw, belt - top - 2f, 2f), PartPose.ZERO);
            }
            case DETAILS -> {
                // The chassis spans Y 14 to 18 over the full length, z -88 to 88. The 8-radius
                // wheels, centred at 16, reach down to 24.
                root.addOrReplaceChild("chassis", b(0, 72).addBox(-17f, 14f, -88f, 34f, 4f, 176f), PartPose.ZERO);
                // Radius 8 is above 5.6, so every truck wheel gets the tyre and hub pair.
                wheel(root, "wheel_fl",  16.5f, 16f, -72f, 8f, 6f);
                wheel(root, "wheel_fr", -16.5f, 16f, -72f, 8f, 6f);
                wheel(root, "wheel_r1l", 16.5f, 16f, 50f, 8f, 6f);
                wheel(root, "wheel_r1r", -16.5f, 16f, 50f, 8f, 6f);
                wheel(root, "wheel_r2l", 16.5f, 16f, 68f, 8f, 6f);
                wheel(root, "wheel_r2r", -16.5f, 16f, 68f, 8f, 6f);
                // With rear at 87.5 the tail lamps span 87.5 to 88.5, just past the chassis end at
                // 88.
                lights(root, 6f, front - 0.5f, 87.5f, hw, 17f);
            }
            // For the truck the cargo box is the ACCENT part, so accentColor tints it: by palette
            // bits for TRUCK, fixed for POMPIERS. It starts at z -54, leaving a 2-pixel gap behind
            // the cab back at -56.
            case ACCENT -> root.addOrReplaceChild("box", b(0, 104).addBox(-hw, -34f, -54f, 2 * hw, 48f, 142f), PartPose.ZERO);
            case CABIN -> {
                CubeListBuilder pillars = b(0, 0);
                for (float z : new float[]{front, cabBack - 3f}) {
                    pillars.addBox(-hw, top + 2f, z, 1.5f, belt - top - 2f, 1.5f)
                            .addBox(hw - 1.5f, top + 2f, z, 1.5f, belt - top - 2f, 1.5f);
                }
                root.addOrReplaceChild("pillars", pillars, PartPose.ZERO);
                CubeListBuilder seats = b(64, 0);
                for (float side : new float[]{1f, -1f}) {
                    seats.addBox(side * seat.dx - 4.5f, seat.dy + 2f, seat.dz + 2.1f, 9f, 12f, 2f);
                }
                root.addOrReplaceChild("seats", seats, PartPose.ZERO);
                root.addOrReplaceChild("dashboard", b(0, 64).addBox(-hw + 1.5f, belt - 3f, front + 1.5f, 2 * hw - 3f, 3f, 4f), PartPose.ZERO);
                steering(root, seat, 3f);
            }
            // The side panes start at front+1.5 and are 27.5 long, so they end at -59, where the
            // rear pillar pair begins.
            case GLASS -> root.addOrReplaceChild("glass", b(0, 0)
                    .addBox(-hw + 1.5f, top + 2f, front + 0.2f, 2 * hw - 3f, belt - top - 2f, 0.3f)      // windshield
                    .addBox(hw - 0.4f, top + 2f, front + 1.5f, 0.3f, belt - top - 2f, cabBack - front - 4.5f) // right side
                    .addBox(-hw + 0.1f, top + 2f, front + 1.5f, 0.3f, belt - top - 2f, cabBack - front - 4.5f), // left side
                    PartPose.ZERO);
        }
    }

    /** Tractor: long hood, open cab, big rear wheels and small front wheels. */
    private static void tractor(PartDefinition root, Part p, CarSeat seat) {
        // The hood ends at cf=-5, where the cab box starts.
        float cf = -5f, cb = 20f, top = -21f, floor = 6.5f, hw = 10.5f;   // cab box: front, back, roof, floor, half width
        switch (p) {
            case BODY -> {
                root.addOrReplaceChild("hood", b(0, 104)
                        .addBox(-6f, 4f, -35f, 12f, 12f, 30f).addBox(-7f, 8f, -37f, 14f, 8f, 2f), PartPose.ZERO);
                // Cab: only the floor and roof slabs here; pillars and glass are separate parts.
                root.addOrReplaceChild("cab_floor", b(0, 104).addBox(-hw, floor, cf, 2 * hw, 3f, cb - cf), PartPose.ZERO);
                // The roof overhangs the cab by 1.5 on each side and 1 at the front and back.
                root.addOrReplaceChild("roof", b(0, 104).addBox(-hw - 1.5f, top, cf - 1f, 2 * hw + 3f, 2f, cb - cf + 2f), PartPose.ZERO);
                // Each fender spans x 11 to 18 and z 0 to 26, Y -1.5 to 0. That matches the rear
                // wheel, which is 7 wide at x 14.5, spans z 1 to 25 and has its top at Y 12-12=0,
                // so the fender rests right on it.
                root.addOrReplaceChild("fenders", b(0, 104).addBox(11f, -1.5f, 0f, 7f, 1.5f, 26f).addBox(-18f, -1.5f, 0f, 7f, 1.5f, 26f), PartPose.ZERO);
            }
            case DETAILS -> {
                // Front radius 7 and rear radius 12 are both above 5.6, so all four wheels get
                // tyre and hub boxes.
                wheel(root, "wheel_fl", 9.5f, 17f, -26f, 7f, 5f);
                wheel(root, "wheel_fr", -9.5f, 17f, -26f, 7f, 5f);
                wheel(root, "wheel_rl", 14.5f, 12f, 13f, 12f, 7f);
                wheel(root, "wheel_rr", -14.5f, 12f, 13f, 12f, 7f);
                root.addOrReplaceChild("exhaust", b(0, 64).addBox(3f, -14f, -12f, 2f, 18f, 2f), PartPose.ZERO);
                // The lamps span z -37.5 to -36.5, overlapping the front block's face at -37 by
                // half their depth.
                root.addOrReplaceChild("headlights", b(40, 40)
                        .addBox(-5f, 9f, -37f - 0.5f, 3f, 2f, 1f).addBox(2f, 9f, -37f - 0.5f, 3f, 2f, 1f), PartPose.ZERO);
            }
            case CABIN -> {
                CubeListBuilder pillars = b(0, 0);
                for (float z : new float[]{cf, cb - 1f}) {
                    pillars.addBox(-hw, top + 2f, z, 1f, floor - top - 2f, 1f)
                            .addBox(hw - 1f, top + 2f, z, 1f, floor - top - 2f, 1f);
                }
                root.addOrReplaceChild("pillars", pillars, PartPose.ZERO);
                // The seat back reaches from seat.dy+3 down to the floor at 6.5, so seat.dy must
                // be below 3.5 for a positive height.
                root.addOrReplaceChild("seats", b(64, 0)
                        .addBox(-4f, seat.dy + 3f, seat.dz + 2.1f, 8f, floor - seat.dy - 3f, 2f), PartPose.ZERO);
                // Dashboard block from just below the steering wheel down to the floor.
                root.addOrReplaceChild("dashboard", b(0, 64)
                        .addBox(-3f, seat.wheelY + 1.5f, cf + 0.5f, 6f, floor - seat.wheelY - 1.5f, seat.wheelZ - cf - 2f), PartPose.ZERO);
                steering(root, seat, 1.5f);
            }
            // The rear pane at cb-0.5 sits inside the rear pillars, which span cb-1 to cb.
            case GLASS -> root.addOrReplaceChild("glass", b(0, 0)
                    .addBox(-hw + 1f, top + 2f, cf + 0.2f, 2 * hw - 2f, floor - top - 2f, 0.3f)                 // windshield
                    .addBox(-hw + 1f, top + 2f, cb - 0.5f, 2 * hw - 2f, floor - top - 2f, 0.3f)                 // rear window
                    .addBox(hw - 0.4f, top + 2f, cf + 1f, 0.3f, floor - top - 2f, cb - cf - 2f)                 // right side
                    .addBox(-hw + 0.1f, top + 2f, cf + 1f, 0.3f, floor - top - 2f, cb - cf - 2f),               // left side
                    PartPose.ZERO);
        }
    }

    /**
     * Only BODY, DETAILS and CABIN get geometry, so the scooter's ACCENT and GLASS layers are
     * empty.
     */
    private static void scooter(PartDefinition root, Part p, CarSeat seat) {
        switch (p) {
            case BODY -> {
                root.addOrReplaceChild("shield", b(0, 104).addBox(-4f, 2f, -11.5f, 8f, 16f, 2.5f), PartPose.ZERO);
                root.addOrReplaceChild("floorboard", b(0, 104).addBox(-4f, 17f, -9f, 8f, 2f, 12f), PartPose.ZERO);
                root.addOrReplaceChild("rear", b(0, 104).addBox(-4.5f, 8f, 2f, 9f, 10f, 13f), PartPose.ZERO);
            }
            case DETAILS -> {
                wheel(root, "wheel_f", 0f, 20.5f, -11.5f, 3.5f, 2.2f);
                wheel(root, "wheel_r", 0f, 20.5f, 12f, 3.5f, 2.2f);
                // The headlight spans z -12 to -11.4, just ahead of the shield's front at -11.5.
                // The tail light at 15 starts where the rear box ends.
                root.addOrReplaceChild("lights", b(40, 40)
                        .addBox(-1.5f, 4f, -16f + 4f, 3f, 2f, 0.6f)
                        .texOffs(40, 48).addBox(-1.5f, 10f, 15f, 3f, 1.5f, 0.6f), PartPose.ZERO);
            }
            case CABIN -> {
                root.addOrReplaceChild("seat", b(64, 0).addBox(-4f, 6.5f, 1f, 8f, 1.5f, 13f), PartPose.ZERO);
                steering(root, seat, 18f);   // bars rise up toward the rider (+Z)
            }
        }
    }

    /**
     * As with the scooter, the ACCENT and GLASS layers are left empty.
     */
    private static void moto(PartDefinition root, Part p, CarSeat seat) {
        switch (p) {
            case BODY -> {
                root.addOrReplaceChild("tank", b(0, 104).addBox(-3.5f, 3f, -9f, 7f, 5.5f, 11f), PartPose.ZERO);
                root.addOrReplaceChild("fairing", b(0, 104).addBox(-3.5f, -1f, -14f, 7f, 8f, 4f), PartPose.ZERO);
                root.addOrReplaceChild("tail", b(0, 104).addBox(-3f, 5f, 12f, 6f, 4f, 6f), PartPose.ZERO);
            }
            case DETAILS -> {
                // The second box is a long 1.6-pixel bar running from z 2 to 17 along the right
                // side.
                root.addOrReplaceChild("engine", b(0, 64).addBox(-3.5f, 8.5f, -7f, 7f, 7.5f, 11f)
                        .addBox(2.5f, 14f, 2f, 1.6f, 1.6f, 15f), PartPose.ZERO);
                // Both wheels have radius 5.5, under 5.6, so each is a single box. The rear one is
                // wider, at 2.8 against 2.4.
                wheel(root, "wheel_f", 0f, 18.5f, -13f, 5.5f, 2.4f);
                wheel(root, "wheel_r", 0f, 18.5f, 12.5f, 5.5f, 2.8f);
                // The headlight sits on the fairing's front at -14 and reaches 0.6 beyond it. The
                // tail light starts at 18, where the tail box ends.
                root.addOrReplaceChild("lights", b(40, 40)
                        .addBox(-1.5f, 1f, -14.6f, 3f, 2f, 0.6f)
                        .texOffs(40, 48).addBox(-1.5f, 6f, 18f, 3f, 1.5f, 0.6f), PartPose.ZERO);
            }
            case CABIN -> {
                root.addOrReplaceChild("seat", b(64, 0).addBox(-3.5f, 6.5f, 1.5f, 7f, 1.5f, 11f), PartPose.ZERO);
                steering(root, seat, 18f);
            }
        }
    }
}
