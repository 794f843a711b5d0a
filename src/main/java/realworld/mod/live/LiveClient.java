/*
 * Registers the client model layer and renderer for the live vehicle entities and draws each
 * vehicle from per-frame snapshots. Each frame, extractRenderState copies interpolated rotation,
 * dimensions, colours and flag bits from the entity into a State. submit then picks a path by the
 * kind ordinal. Cars are drawn with the shared car body models, NPC riders and a separate lit-lamp
 * pass. Every other kind is assembled from one textured unit cube, stretched and coloured per part
 * through the Box helper. Lamp code briefly sets State.lightCoords to fullbright and restores it,
 * so every pushPose needs its popPose and every overwritten light value must be put back.
 */
package realworld.mod.live;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import realworld.mod.car.CarClient;
import realworld.mod.car.CarModels;

@EventBusSubscriber(modid = "realworldmc", value = Dist.CLIENT)
public final class LiveClient {
    private LiveClient() {}

    /**
     * Layer that holds the single cube mesh built in layers(); the Renderer bakes it once and
     * reuses it for every box part of every non-car vehicle.
     */
    public static final ModelLayerLocation CUBE = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("realworldmc", "live_box"), "main");
    public static final Identifier TEX = Identifier.fromNamespaceAndPath("realworldmc", "textures/entity/live_box.png");

    // ARGB palette
    private static final int GLASS = 0xFF26323C, DARK = 0xFF2B2D30, TYRE = 0xFF1A1A1A, GREY = 0xFF8C9196, LIGHT = 0xFFFFF4C8, RED = 0xFF9E2B25;

    /**
     * Builds a 16×16×16 box with its corner at the origin. Model units are sixteenths of a block,
     * so this is one block across and a scale of (w, h, l) yields a w×h×l block box. The 64×32
     * size is the UV space for TEX.
     */
    @SubscribeEvent
    static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        e.registerLayerDefinition(CUBE, () -> {
            MeshDefinition m = new MeshDefinition();
            m.getRoot().addOrReplaceChild("cube",
                    CubeListBuilder.create().texOffs(0, 0).addBox(0, 0, 0, 16, 16, 16), PartPose.ZERO);
            return LayerDefinition.create(m, 64, 32);
        });
    }

    /**
     * Both entity types share one renderer, so each must be a LiveVehicleEntity; the kind field
     * decides what gets drawn.
     */
    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(LiveWorld.VEHICLE.get(), Renderer::new);
        e.registerEntityRenderer(LiveWorld.CAR.get(), Renderer::new);
    }

    /**
     * Snapshot read by submit. Its fields mean different things per kind: variant carries the car
     * type in its upper bits, the train style, the ship category in its tens, or the traffic-light
     * style. color is a palette index for cars and the signal phase for lights. color2 is flag
     * bits for cars and a livery colour for buses and trains.
     */
    public static class State extends EntityRenderState {
        float yRot, xRot, length, width;
        int kind, color, color2, variant, flags, id, riders;
        String label;
        final CarClient.State car = new CarClient.State();
    }

    public static final class Cube extends EntityModel<State> {
        public Cube(ModelPart root) { super(root); }
    }

    static final class Renderer extends EntityRenderer<LiveVehicleEntity, State> {
        private final Cube cube;
        private final CarModels.Baked carModels;
        private final CarClient.Npc npcDriver, npcPassenger;

        /**
         * Bakes the cube, the car body models and two player-layer NPC models, one used as the
         * driver and one as passengers. A shadow radius of 0 disables the ground shadow.
         */
        Renderer(EntityRendererProvider.Context ctx) {
            super(ctx);
            cube = new Cube(ctx.bakeLayer(CUBE));
            carModels = new CarModels.Baked(ctx);
            npcDriver = new CarClient.Npc(ctx.bakeLayer(net.minecraft.client.model.geom.ModelLayers.PLAYER), true);
            npcPassenger = new CarClient.Npc(ctx.bakeLayer(net.minecraft.client.model.geom.ModelLayers.PLAYER), false);
            shadowRadius = 0;
        }

        @Override
        public State createRenderState() { return new State(); }

        /**
         * Culling uses the entity's own cullingBox, so visibility follows the box the entity
         * reports rather than the default one.
         */
        @Override
        protected AABB getBoundingBoxForCulling(LiveVehicleEntity e, float partialTicks) { return e.cullingBox(); }

        /**
         * Rotations, steering and wheel spin are read at the partial tick so motion is smooth
         * between ticks. ageInTicks is overwritten with tickCount + pt because the blinker and
         * light-bar timing in carLights is derived from it.
         */
        @Override
        public void extractRenderState(LiveVehicleEntity e, State s, float pt) {
            super.extractRenderState(e, s, pt);
            s.yRot = e.getYRot(pt);
            s.xRot = e.getXRot(pt);
            s.kind = e.kind().ordinal();
            s.length = e.length();
            s.width = e.width();
            s.color = e.color();
            s.color2 = e.color2();
            s.variant = e.variant();
            s.flags = e.flags();
            s.ageInTicks = e.tickCount + pt;
            s.id = e.getId();
            // The passenger count decides how many NPC seats car() fills: a car with one real
            // rider gets no NPC driver.
            s.riders = e.getPassengers().size();
            s.label = e.getCustomName() == null ? null : e.getCustomName().getString();
            // Only cars read steer and wheelRot, so other kinds skip these calls. The wheel
            // rotation is stored negated.
            if (s.kind == realworld.live.Vehicle.Kind.CAR.ordinal()) {
                s.car.steer = e.steer(pt);
                s.car.wheelRot = -e.wheelRot(pt);
            }
        }

        /**
         * Cars take their own transform and return early. For every other kind the pose is yawed
         * by -yRot once, and the per-kind builders place boxes in vehicle-local coordinates.
         * Kind.values()[s.kind] requires kind to be a valid ordinal; any kind without a case draws
         * nothing beyond super.submit.
         */
        @Override
        public void submit(State s, PoseStack pose, SubmitNodeCollector out, CameraRenderState cam) {
            if (s.kind == realworld.live.Vehicle.Kind.CAR.ordinal()) {
                car(s, pose, out);
                super.submit(s, pose, out, cam);
                return;
            }
            pose.pushPose();
            pose.rotateDegrees(com.mojang.math.Axis.YP, -s.yRot);

            Box b = new Box(pose, out, s);
            switch (realworld.live.Vehicle.Kind.values()[s.kind]) {
                case BUS, TRAM -> bus(b, s);
                case TRAIN -> trainCar(b, s);
                case PLANE -> plane(b, s);
                case SHIP -> ship(b, s);
                case LIGHT -> trafficLight(b, s);
                default -> {}
            }
            pose.popPose();
            super.submit(s, pose, out, cam);
        }

        // tiny helper: one coloured box in vehicle-local space
        private final class Box {
            /**
             * Bundles the pose, collector and state so the builders can place boxes with short
             * calls. It reads s.lightCoords at each call, which lets lamp code switch lighting per
             * box.
             */
            final PoseStack pose; final SubmitNodeCollector out; final State s;
            Box(PoseStack pose, SubmitNodeCollector out, State s) { this.pose = pose; this.out = out; this.s = s; }

            /**
             * (x, y, z) is the box's minimum corner and (w, h, l) its size in blocks. Any zero or
             * negative size skips the box, so derived sizes that collapse simply vanish. The
             * push/pop pair keeps the scale from leaking into the next box.
             */
            void at(double x, double y, double z, double w, double h, double l, int color) {
                if (w <= 0 || h <= 0 || l <= 0) return;
                pose.pushPose();
                pose.translate((float) x, (float) y, (float) z);
                pose.scale((float) w, (float) h, (float) l);
                out.submitModel(cube, s, pose, cube.renderType(TEX), s.lightCoords, OverlayTexture.NO_OVERLAY, color, null, s.outlineColor);
                pose.popPose();
            }

            /**
             * Same as at(), but centred across the vehicle width. For example, c(0, -2, 1.0, …)
             * spans x from -0.5 to 0.5.
             */
            void c(double y, double z, double w, double h, double l, int color) { at(-w / 2, y, z, w, h, l, color); }
        }

        // ---- car: body + NPC riders + lit lights ----
        private void car(State s, PoseStack pose, SubmitNodeCollector out) {
            // Reuses the State's embedded car state and copies lighting and outline into it, since
            // the car models read them from there.
            CarClient.State cs = s.car;
            cs.lightCoords = s.lightCoords;
            cs.outlineColor = s.outlineColor;
            int[] cols = realworld.mod.car.CarEntity.COLORS;
            // floorMod keeps the palette index in range even for negative colours. For example, -1
            // with a palette of n entries selects entry n-1.
            int pal = Math.floorMod(s.color, cols.length);
            // The car type is stored in the bits above the low four of variant. carLights decodes
            // it the same way.
            cs.type = realworld.live.VehicleType.of(s.variant >> 4);
            cs.color = CarModels.bodyColor(cs.type, cols[pal]);
            cs.accent = CarModels.accentColor(cs.type, pal);

            pose.pushPose();
            // The 180° yaw, the pitch, the (-1,-1,1) flip and the -1.501 lift follow the usual
            // entity-model placement, so the car models' downward-growing coordinates sit upright
            // on the ground.
            pose.rotateDegrees(com.mojang.math.Axis.YP, 180f - s.yRot);
            pose.rotateDegrees(com.mojang.math.Axis.XP, -s.xRot);
            pose.scale(-1, -1, 1);
            pose.translate(0.0F, -1.501F, 0.0F);

            carModels.submitBody(cs, pose, out);
            // NPCs are only drawn within 64 blocks (squared distance 4096). The multiply gives
            // each entity id fixed hash bits, so the same car keeps the same rider skins and the
            // same passenger choice from frame to frame.
            if (s.distanceToCameraSq < 64 * 64) {
                int h = s.id * 0x9E3779B1;
                if (s.riders < 1) npcDriver.submit(cs, pose, out, 0, CarClient.Npc.skin(h >>> 8));
                // A passenger appears only if a second seat is free, the type has more than one
                // seat, and the hash bits fall in one of three buckets, so about a third of
                // eligible cars carry one.
                if (s.riders < 2 && cs.type.seats > 1 && Math.floorMod(h >>> 4, 3) == 0)
                    npcPassenger.submit(cs, pose, out, 1, CarClient.Npc.skin((h >>> 16) + 1));
            }
            // Glass is submitted after the riders so they show through it. carLights runs after
            // the pop because it sets up its own transform.
            carModels.submitGlass(cs, pose, out);
            pose.popPose();

            carLights(s, pose, out);
        }

        // ---- everything that is *lit*: brake, head/tail (dusk), signals, mission ----
        private void carLights(State s, PoseStack pose, SubmitNodeCollector out) {
            // With no client level, night stays false, so only brake, signal or mission lamps can
            // light.
            boolean night = net.minecraft.client.Minecraft.getInstance().level != null
                    && !net.minecraft.client.Minecraft.getInstance().level.isBrightOutside();
            // For cars, color2 is a bit set: 1 brake, 2 left signal, 4 right signal, 16 emergency
            // mission. The mission bit counts only for emergency types.
            int f = s.color2;
            boolean brake = (f & 1) != 0, left = (f & 2) != 0, right = (f & 4) != 0;
            // Integer division gives 10 ticks on and 10 off. For example, age 15.3 gives 1, which
            // is odd, so the signal is dark.
            boolean blinkOn = (int) (s.ageInTicks / 10f) % 2 == 0;
            realworld.live.VehicleType et = realworld.live.VehicleType.of(s.variant >> 4);
            boolean mission = (et.emergency() && (s.color2 & 16) != 0);
            // When no lamp can be lit, this returns before any pose or light change, so nothing
            // needs restoring.
            if (!brake && !night && !left && !right && !mission) return;

            pose.pushPose();
            // Unlike car(), this transform has no flip. Here positive x is the vehicle's left and
            // positive z its front, which the lamp positions below rely on.
            pose.rotateDegrees(com.mojang.math.Axis.YP, -s.yRot);
            pose.rotateDegrees(com.mojang.math.Axis.XP, s.xRot);
            Box b = new Box(pose, out, s);
            int saved = s.lightCoords;
            // Every box submitted until the restore at the end ignores scene lighting. The saved
            // value must be put back because the State is used by later submits.
            s.lightCoords = 0xF000F0; // fullbright

            realworld.live.VehicleType vt = realworld.live.VehicleType.of(s.variant >> 4);
            // Lamp plates sit just inside the front and rear faces. xs are left edges: for width
            // 1.9, sx is 1.0 and the lamps span -0.78 to -0.41 and 0.41 to 0.78. Two-wheelers get
            // one 0.18-wide lamp centred at x 0.
            double zf = vt.length / 2.0 - 0.07, zr = -vt.length / 2.0 + 0.04;
            double y0 = vt == realworld.live.VehicleType.TRUCK ? 1.0 : 0.56, h = 0.19;
            double sx = vt.twoWheel ? 0.25 : vt.width / 1.9, lw = vt.twoWheel ? 0.18 : 0.37;
            double[] xs = vt.twoWheel ? new double[]{-0.09} : new double[]{-0.78 * sx, 0.78 * sx - lw};
            // head white at night, tail red (brighter on brake)
            if (night)
                for (double x : xs) b.at(x, y0, zf,  lw, h, 0.04, 0xFFFFF4D6);
            // Tail lamps show at night or when braking, and the brighter red is used whenever the
            // brake bit is set.
            if (brake || night)
                for (double x : xs) b.at(x, y0, zr, lw, h, 0.04, brake ? 0xFFFF2A1E : 0xFFB0201A);

            // ---- light bar: two blue lamps, alternating hard ----
            if (mission) {
                // The light bar flips every 3 ticks, and the two lamps take opposite colours so
                // one is always bright. The bar is raised higher on POLICE and moved near the
                // front on POMPIERS.
                boolean a = (int) (s.ageInTicks / 3f) % 2 == 0;
                double top = vt.height + (vt == realworld.live.VehicleType.POLICE ? 0.12 : 0.02);
            	double zl = vt == realworld.live.VehicleType.POMPIERS ? vt.length / 2.0 - 1.2 : 0.2;
            	b.at(-0.45, top, zl, 0.30, 0.16, 0.30, a ? 0xFF2F6BFF : 0xFF0A1A40);
            	b.at( 0.15, top, zl, 0.30, 0.16, 0.30, a ? 0xFF0A1A40 : 0xFF2F6BFF);
            }

            // ---- turn signals: amber ----
            if (blinkOn && (left || right)) {
                // The sign picks the side: with sx 1.0, left spans 0.80 to 0.92 and right spans
                // -0.92 to -0.80. The max keeps narrow types' amber lamps at least 0.35 out from
                // the centre.
                double x = (left ? 0.80 : -0.92) * Math.max(sx, 0.35), w = 0.12;
                b.at(x, y0, zf + 0.01, w, h, 0.04, 0xFFFFA020);
                b.at(x, y0, zr - 0.01, w, h, 0.04, 0xFFFFA020);
            }
            s.lightCoords = saved;
            pose.popPose();
        }

        // ---- bus or tram: body panels, big glass, fascia ----
        private void bus(Box b, State s) {
            // The floor sits at h0 0.35. Trams are 3.0 tall and buses 2.75. Beyond 56 blocks only
            // a body box and a glass band are drawn.
            double L = s.length, W = s.width;
            double h0 = 0.35, H = s.kind == realworld.live.Vehicle.Kind.TRAM.ordinal() ? 3.0 : 2.75;
            boolean near = s.distanceToCameraSq < 56.0 * 56.0;
            if (!near) {
                // far away: just read as a bus (two boxes)
                b.c(h0, -L / 2, W, H, L, s.color);
                b.c(h0 + 1.05, -L / 2 + 0.5, W + 0.04, 1.15, L - 1, GLASS);
            } else {
            	double t = 0.08, belt = 1.05, vitre = 1.15, hb = h0 + belt;
            	// The side panels stop at the belt height, leaving the glazing band open between
            	// them and the upper body that starts at h0 + 2.2.
            	b.c(h0, -L / 2, W, 0.12, L, 0xFF55595E);                    // chassis sill
            	b.at(-W / 2, h0, -L / 2, t, belt, L, s.color);              // lower side panels
            	b.at( W / 2 - t, h0, -L / 2, t, belt, L, s.color);
            	b.c(h0, -L / 2, W, belt, t, s.color);                       // rear skirt
            	b.c(h0, L / 2 - t, W, 0.5, t, s.color);                     // front above bumper
            	b.c(h0 + 2.2, -L / 2, W, H - 2.2, L, s.color);              // upper body mass
            	// Pillars go every 2.2 blocks from the rear, and the 0.01 slack admits one that
            	// lands exactly on the front. min() pulls any pillar that would overhang the front
            	// back inside it.
            	for (double z = -L / 2; z <= L / 2 + 0.01; z += 2.2) {
            		b.at(-W / 2, hb, Math.min(z, L / 2 - 0.15), t, vitre, 0.15, s.color);   // glazing pillars
            		b.at( W / 2 - t, hb, Math.min(z, L / 2 - 0.15), t, vitre, 0.15, s.color);
            	}
            	glass(b, -W / 2 - 0.01, hb, -L / 2, 0.02, vitre, L);                        // big side windows L+R
            	glass(b,  W / 2 - 0.01, hb, -L / 2, 0.02, vitre, L);
            	glass(b, -W / 2 + 0.1, h0 + 0.5, L / 2 - 0.03, W - 0.2, 1.7, 0.02);  // windscreen
            	glass(b, -W / 2 + 0.2, hb, -L / 2 - 0.01, W - 0.4, vitre, 0.02);           // rear glass
                // ---- seated riders: count follows the hour (busiest at rush hour) ----
                int rows = (int) ((L - 3.5) / 1.1), seats = 0;
                // Seat rows need 3.5 blocks of non-seating length: L 12 gives (int)(8.5 / 1.1) = 7
                // rows, and L below 4.6 gives none. Fill follows the local wall-clock hour, not
                // game time: 0.75 from 7–9 and 17–19, 0.12 from 22–6, otherwise 0.4.
                int hour = java.time.LocalTime.now().getHour();
                double fill = (hour >= 7 && hour < 9) || (hour >= 17 && hour < 19) ? 0.75
                    : hour >= 22 || hour < 6 ? 0.12 : 0.4;
                // The bus borrows the embedded car state, setting a plain car type only to drive
                // the passenger NPC model.
                CarClient.State cs = s.car; cs.type = realworld.live.VehicleType.CAR; cs.lightCoords = s.lightCoords;
                for (int r = 0; r < rows; r++) {
                    double z = -L / 2 + 1.6 + r * 1.1;
                    for (int side = -1; side <= 1; side += 2)
                     for (int k = 0; k < 2; k++) {
                     // Each row has two seats per side, at 0.35 and 0.85 in from the wall, so four
                     // per row.
                     double x = side * (W / 2 - 0.35 - k * 0.5);
                    b.at(x - 0.22, h0 + 0.12, z - 0.20, 0.44, 0.38, 0.44, 0xFF2C4A7A);   // seat
                    b.at(x - 0.22, h0 + 0.50, z - 0.28, 0.44, 0.55, 0.08, 0xFF2C4A7A);   // back
                     // The per-seat hash depends only on id, row, side and seat, so occupancy is
                     // stable between frames. Its value mod 1000 below fill·1000 seats a rider,
                     // giving about fill of the seats filled, capped at 40 riders.
                     int hh = (s.id * 31 + r * 7 + side * 3 + k) * 0x9E3779B1;
                     if (seats < 40 && Math.floorMod(hh >>> 8, 1000) < fill * 1000) {
                     b.pose.pushPose();
                     // This flip and offset convert to the NPC model's downward-growing space
                     // before submitAt places the rider at the seat.
                     b.pose.scale(1, -1, -1);
                     b.pose.translate(0, -1.501f, 0);
                    npcPassenger.submitAt(cs, b.pose, b.out, x, h0 + 0.05, z - 0.05,
                     CarClient.Npc.skin(hh >>> 16));
                     b.pose.popPose();
                     seats++;
                     }
                     }}
                 // Poles go on every second row, centred on the aisle.
                 for (int r = 0; r < rows; r += 2) {                             // grab poles
                     b.at(-0.03, h0 + 0.12, -L / 2 + 1.6 + r * 1.1 + 0.45, 0.06, 2.0, 0.06, 0xFFB0B4B8);
                 }
            }
        	// The livery band, destination backing and roof strakes are drawn at both distances.
        	// The far windscreen replaces the glass pane that only the near path draws.
        	b.c(h0 + 0.2, -L / 2 + 0.3, W + 0.02, 0.35, L - 0.6, s.color2);      // colour waistband (livery)
            if (!near) b.c(h0 + 0.5, L / 2 - 0.02, W - 0.2, 1.9, 0.08, GLASS);            // windscreen (far)
            b.c(h0 + 2.45, L / 2, W - 0.6, 0.3, 0.06, 0xFF111111);                  // destination board backing
            b.c(h0 + H, -L / 2 + 0.6, W - 0.3, 0.12, L - 1.2, s.color2);          // roof strakes
            // Text is only drawn near the bus and when the entity has a custom name, which serves
            // as the destination.
            if (near && s.label != null) destination(b, s, h0 + 2.6, L / 2 + 0.07, W - 0.7);
            // wheels; trams get a middle axle too
            for (double z : new double[]{-L / 2 + 1.8, L / 2 - 2.4, s.kind == realworld.live.Vehicle.Kind.TRAM.ordinal() ? 0 : 999}) {
                // 999 is a sentinel for "no middle axle": buses skip it and trams get a third axle
                // at z 0.
                if (z != 999) {
                    b.at(-W / 2 - 0.02, 0, z - 0.5, 0.30, 1.0, 1.0, TYRE);
                    b.at( W / 2 - 0.28, 0, z - 0.5, 0.30, 1.0, 1.0, TYRE);
                }
            }
            b.at(-W / 2 + 0.2, h0 + 0.3, L / 2 - 0.01, 0.35, 0.2, 0.04, LIGHT);  // headlights
            b.at( W / 2 - 0.55, h0 + 0.3, L / 2 - 0.01, 0.35, 0.2, 0.04, LIGHT);
            if (s.kind == realworld.live.Vehicle.Kind.TRAM.ordinal()) {
                b.c(h0 + H + 0.12, -1, 0.8, 0.6, 2, GREY); // centre pantograph base
            }
        }

        /**
         * Translucent pane with alpha 0x70 over TEX. order(1) submits it after order-0 parts such
         * as the riders and panels behind it.
         */
        private void glass(Box b, double x, double y, double z, double w, double h, double l) {
            b.pose.pushPose();
            b.pose.translate((float) x, (float) y, (float) z);
            b.pose.scale((float) w, (float) h, (float) l);
            b.out.order(1).submitModel(cube, b.s, b.pose, RenderTypes.entityTranslucent(TEX),
                    b.s.lightCoords, OverlayTexture.NO_OVERLAY, 0x7020303A, null, b.s.outlineColor);
            b.pose.popPose();
        }

        // destination text on the front board
        private void destination(Box b, State s, double y, double z, double width) {
            // The label is cut to 28 characters. The scale is capped at 0.022 but shrinks to fit:
            // a 100-pixel label on a 1.85-wide board gives 0.0185. max(1, tw) avoids dividing by
            // zero for empty text.
            var font = net.minecraft.client.Minecraft.getInstance().font;
            String txt = s.label.length() > 28 ? s.label.substring(0, 28) : s.label;
            var seq = net.minecraft.network.chat.Component.literal(txt).getVisualOrderText();
            float tw = font.width(seq);
            float scale = (float) Math.min(0.022, width / Math.max(1f, tw));
            b.pose.pushPose();
            b.pose.translate(0, (float) y, (float) z);
            // The 180° turn and the (-s, -s, s) scale make the glyphs read upright and un-mirrored
            // facing forward. They are drawn fullbright in orange, centred on the board by the
            // -tw/2 offset.
            b.pose.rotateDegrees(com.mojang.math.Axis.YP, 180);
            b.pose.scale(-scale, -scale, scale);
            b.out.submitText(b.pose, -tw / 2, -4, seq, false, Font.DisplayMode.POLYGON_OFFSET, 0xF000F0, 0xFFFFA726, 0, 0);
            b.pose.popPose();
        }

        // ---- rail car: bogies, carbody, doors, optional cab end ----
        private void trainCar(Box b, State s) {
            // flags bit 1 marks the leading car and bit 2 the trailing one. Variants 1 and 2 get
            // the tapered nose, and the floor is raised to 1.0 over the bogies.
            double L = s.length, W = s.width;
            double h0 = 1.0, H = 3.0;
            boolean head = (s.flags & 1) != 0, tail = (s.flags & 2) != 0;
            boolean tgv = s.variant == 1 || s.variant == 2;
            b.c(0.25, -L / 2 + 2.0, W - 0.6, 0.8, 2.6, DARK);   // rear truck
            b.c(0.25, L / 2 - 4.6, W - 0.6, 0.8, 2.6, DARK);    // front truck
            b.c(h0, -L / 2, W, H, L, s.color);                  // carbody
            b.c(h0 + 0.1, -L / 2 + 0.2, W + 0.04, 0.45, L - 0.4, s.color2);   // livery stripe
            b.c(h0 + 1.25, -L / 2 + 0.6, W + 0.04, 0.95, L - 1.2, GLASS);      // window band
            b.c(h0 + H, -L / 2 + 0.3, W - 0.5, 0.25, L - 0.6, GREY);           // roof stripe
            // doors on both sides
            for (int d = 0; d < 2; d++) {
                double z = d == 0 ? -L / 4 : L / 4;
                b.at(-W / 2 - 0.03, h0 + 0.05, z - 0.65, 0.05, 2.25, 1.3, s.color2);
                b.at( W / 2 - 0.02, h0 + 0.05, z - 0.65, 0.05, 2.25, 1.3, s.color2);
            }
            // If both bits are set, head wins. dir and end pick the front or rear face, and the
            // cab pieces are placed outward from it.
            if (head || tail) {
                double dir = head ? 1 : -1;
                double end = dir * L / 2;
                if (tgv) {
                    // tapered high-speed nose: 4 stepped boxes
                    for (int k = 0; k < 4; k++) {
                        // Each of the four 1.2-long steps is 0.35 narrower and 0.55 lower than the
                        // last. For W 2.9 the widths are 2.55, 2.2, 1.85 and 1.5, and the nose
                        // reaches 4.8 past the body end.
                        double len = 1.2, w = W - 0.35 * (k + 1), hh = H - 0.55 * (k + 1);
                        b.c(h0 + 0.1, head ? end + k * len : end - (k + 1) * len, w, hh, len, s.color);
                    }
                    b.c(h0 + 1.6, head ? end + 0.2 : end - 1.8, W - 0.9, 0.9, 1.6, GLASS);
                } else {
                    b.c(h0 + 1.3, head ? end - 0.02 : end - 0.06, W - 0.4, 1.1, 0.08, GLASS);
                    b.c(h0 + 0.1, head ? end : end - 0.25, W, 0.9, 0.25, s.color2);
                }
                // Lamps sit at the nose tip (4.7 / 4.8 out for the tapered nose, about 0.25–0.30
                // otherwise). They are white on a head car and red on a tail car.
                b.at(-W / 2 + 0.25, h0 + 0.35, head ? end + (tgv ? 4.7 : 0.25) : end - (tgv ? 4.8 : 0.30), 0.30, 0.20, 0.05, head ? LIGHT : 0xFFE03030);
                b.at( W / 2 - 0.55, h0 + 0.35, head ? end + (tgv ? 4.7 : 0.25) : end - (tgv ? 4.8 : 0.30), 0.30, 0.20, 0.05, head ? LIGHT : 0xFFE03030);
            	// Roof equipment is added only on variants 0 and 3, and only on end cars.
            	if (s.variant == 0 || s.variant == 3) b.c(h0 + H + 0.25, dir * (L / 2 - 3.0) - 1, 0.6, 0.7, 2.0, GREY); // roof equipment
            }
        }

        // ---- plane: fuselage, wings, engines, tail, gear ----
        private void plane(Box b, State s) {
            // Sizes scale with length. For L 40, d is 4.2 and the fuselage runs from -20 to 14.4,
            // where the nose cone (0.36·L, 2.8 long) continues it. The wings use the full width as
            // span.
            double L = s.length, span = s.width, d = L * 0.105;
            b.c(0.8, -L / 2, d, d, L * 0.86, s.color);                       // fuselage
             b.c(0.8 + d * 0.10, L * 0.36, d * 0.80, d * 0.80, L * 0.07, s.color); // nose cone
             b.c(0.8 + d * 0.62, L * 0.40, d * 0.7, d * 0.25, L * 0.04, GLASS);    // cockpit windows
             b.c(0.8 + d * 0.55, -L / 2 + 2.0, d + 0.04, d * 0.12, L * 0.80, GLASS);    // window strip
             // Wings straddle the centre at ±0.08·L. Engine pods hang just under them at ±0.18 of
             // the span, with each pod's x shifted so it is centred there.
             b.c(0.8 + d * 0.15, -L * 0.08, span, d * 0.14, L * 0.16, 0xFFD9DCE0);      // wings
             for (double x : new double[]{-span * 0.18, span * 0.18})
                 b.at(x - d * 0.28, 0.8 - d * 0.20, -L * 0.02, d * 0.56, d * 0.5, L * 0.12, GREY); // engine pods
             b.at(-0.30, 0.8 + d * 0.9, -L / 2, 0.6, L * 0.20, L * 0.12, s.color2);  // tail fin
             // Tailplane at the rear, a third of the wing span across.
             b.c(0.8 + d * 0.7, -L / 2, span * 0.33, d * 0.10, L * 0.08, 0xFFD9DCE0);
             b.c(0, L * 0.3, 0.3, 0.8, 0.4, TYRE);                      // gear: nose
             b.at(-d * 0.6, 0, -L * 0.05, 0.4, 0.8, 0.8, TYRE);         // gear: left main
             b.at(d * 0.6 - 0.4, 0, -L * 0.05, 0.4, 0.8, 0.8, TYRE);    // gear: right main
        }

        // variant 1 = American: mast arm over the road with yellow three-lamp heads,
        // hand / walking-figure pedestrian signals on the column.
        private void americanLight(Box b, State s) {
            // The phase indexes the vehicle lamps, so phase 0 lights the top red lamp together
            // with the walk figure. Any phase outside 0–2 lights no vehicle lamp and shows the
            // hand.
            int phase = s.color; // 0 walk, 1 clearance, 2 don't-walk
            boolean walk = phase == 0;
            int saved = s.lightCoords;
            int pole = 0xFF8C9196, yellow = 0xFFD9A81E, black = 0xFF101112;
            // The span is at least 3. For span 10, the arm reaches x -8 and, since the span
            // exceeds 7, two heads hang at x -3 and -7.
            double span = Math.max(3.0F, s.length), arm = span * 0.80;

            b.c(0, -0.13, 0.26, 6.30, 0.26, pole);                    // tall column
            b.c(0, -0.20, 0.40, 0.15, 0.40, pole);                    // foot flange
            b.at(-arm, 5.95, -0.07, arm, 0.14, 0.14, pole);           // mast arm over the road
            b.at(-arm * 0.35, 5.60, -0.04, arm * 0.35, 0.06, 0.08, pole); // arm gusset

            int[] on = {0xFFFF3B30, 0xFFFFAA1C, 0xFF2FD15A};
            int[] off = {0xFF3E1715, 0xFF3E3011, 0xFF12321C};
            int heads = span > 7 ? 2 : 1;
            for (int h = 0; h < heads; h++) {
                double hx = -span * (heads == 1 ? 0.45 : 0.30 + 0.40 * h);
                b.at(hx - 0.03, 5.65, -0.03, 0.06, 0.30, 0.06, pole);           // drop rod
                b.at(hx - 0.20, 4.45, -0.15, 0.40, 1.20, 0.30, yellow);         // heavy hood
                b.at(hx - 0.27, 4.40, -0.16, 0.54, 1.30, 0.02, black);          // hood brim
                for (int i = 0; i < 3; i++) {
                    double cy = 5.45 - i * 0.37;
                    boolean lit = i == phase;
                    // Only the lit lens is fullbright, and lighting is restored before the visor
                    // so the housing stays shaded.
                    s.lightCoords = lit ? 0xF000F0 : saved;
                    b.at(hx - 0.13, cy - 0.13, 0.15, 0.26, 0.26, 0.025, lit ? on[i] : off[i]);
                    s.lightCoords = saved;
                    b.at(hx - 0.16, cy + 0.14, 0.15, 0.32, 0.025, 0.18, yellow); // visor
                }
            }

            // pedestrian signals: orange hand (don't cross) / white walking figure (go)
            for (int side = -1; side <= 1; side += 2) {
                // One signal box on each side of the column. face is the outer plate, where the
                // pixel figure is drawn just outside it.
                double x0 = side > 0 ? 0.13 : -0.43, face = side > 0 ? x0 + 0.30 : x0 - 0.02;
                b.at(x0, 2.10, -0.17, 0.30, 0.55, 0.34, yellow);
                b.at(face, 2.14, -0.14, 0.02, 0.47, 0.28, black);
                for (int lamp = 0; lamp < 2; lamp++) {
                    double y0 = 2.33 - lamp * 0.23;
                    // The hand (top) is lit whenever walk is off, and the walking figure (bottom)
                    // only in phase 0.
                    boolean lit = lamp == 0 ? !walk : walk;
                    int col = lamp == 0 ? (lit ? 0xFFFF8A1A : 0xFF3A2510) : (lit ? 0xFFF2F2F2 : 0xFF303030);
                    String[] fig = lamp == 0 ? HAND : WALK;
                    s.lightCoords = lit ? 0xF000F0 : saved;
                    double px = 0.024, fx = side > 0 ? face + 0.02 : face - 0.008;
                    for (int r = 0; r < fig.length; r++)
                        for (int c = 0; c < fig[r].length(); c++)
                            if (fig[r].charAt(c) == '#') {
                                // Each '#' in the 5-wide grid becomes a 0.024-block square, and
                                // row 0 is the top. The column order is reversed on the -1 side so
                                // the figures mirror across the column.
                                int cc = side > 0 ? c : fig[r].length() - 1 - c;
                                b.at(fx, y0 + 0.20 - (r + 1) * px, -0.06 + cc * px, 0.008, px, px, col);
                            }
                    s.lightCoords = saved;
                }
            }
            s.lightCoords = saved;
        }

        /**
         * Pixel figures for the pedestrian lamps: '#' squares are drawn, '.' squares are skipped.
         * All three grids are 5 wide and 8 tall.
         */
        private static final String[] HAND = {".#.#.", ".####", "#####", "#####", "#####", ".####", ".###.", ".###."};
        private static final String[] STAND = {"..#..", ".###.", "#.#.#", "#.#.#", "..#..", ".#.#.", ".#.#.", ".#.#."};
        private static final String[] WALK = {"..#..", ".##..", "#.##.", "..#.#", "..#..", ".#.#.", "#...#", "#...#"};

        // European post: three-lamp head on a backing board, pedestrian figures on the mast
        private void trafficLight(Box b, State s) {
            // Variant 1 uses the mast-arm style. Every other variant gets the post-mounted head
            // below.
            if (s.variant == 1) { americanLight(b, s); return; }
            int phase = s.color; // 0 walk, 1 clearance, 2 don't walk
            boolean walk = phase == 0;
            int saved = s.lightCoords;
            int pole = 0xFF3A3F44, body = 0xFF26292D, black = 0xFF101112;

            b.c(0, -0.07, 0.14, 3.42, 0.14, pole);                    // mast
            b.c(0, -0.11, 0.22, 0.12, 0.22, pole);                    // foot flange

            // backing board with a white border
            b.c(2.08, -0.19, 0.66, 1.36, 0.015, 0xFFE8E8E8);          // white border
            b.c(2.10, -0.175, 0.62, 1.32, 0.02, black);               // board

            b.c(2.18, -0.155, 0.36, 1.16, 0.28, body);                  // housing
            int[] on = {0xFFFF3B30, 0xFFFFAA1C, 0xFF2FD15A};
            int[] off = {0xFF3E1715, 0xFF3E3011, 0xFF12321C};
            // Lamps are spaced 0.37 apart from the top at 3.15. The vertical, horizontal and core
            // boxes overlap into a rounded shape, and only they are fullbright.
            for (int i = 0; i < 3; i++) {
                double cy = 3.15 - i * 0.37;
                boolean lit = i == phase;
                s.lightCoords = lit ? 0xF000F0 : saved;
                int col = lit ? on[i] : off[i];
                // roughly round lamp from three overlapping boxes
                b.c(cy - 0.13, 0.125, 0.16, 0.26, 0.025, col);        // vertical
                b.c(cy - 0.08, 0.125, 0.26, 0.16, 0.025, col);        // horizontal
                b.c(cy - 0.115, 0.125, 0.23, 0.23, 0.025, col);       // core
                s.lightCoords = saved;
                b.c(cy + 0.14, 0.125, 0.32, 0.025, 0.20, body);         // visor
                b.at(-0.160, cy - 0.04, 0.125, 0.025, 0.20, 0.17, body); // visor sides
                b.at(0.135, cy - 0.04, 0.125, 0.025, 0.20, 0.17, body);
            }

            // pedestrian signal boxes on both sides of the mast: standing and walking figures
            for (int side = -1; side <= 1; side += 2) {
                double x0 = side > 0 ? 0.07 : -0.27;
                b.at(x0, 1.72, -0.15, 0.20, 0.66, 0.30, body);
                double face = side > 0 ? x0 + 0.20 : x0 - 0.02;
                for (int lamp = 0; lamp < 2; lamp++) {
                    // The two lamps are 0.31 apart. An 8-row grid at 0.026 per pixel is 0.208
                    // tall, so it fits the 0.26 window plate starting 0.235 above y0.
                    double y0 = 2.07 - lamp * 0.31;
                    b.at(face, y0, -0.12, 0.02, 0.26, 0.24, black);            // lamp window plate
                    boolean lit = lamp == 0 ? !walk : walk;                    // top lamp: don't walk, bottom: walk
                    int col = lamp == 0 ? (lit ? 0xFFFF3B30 : 0xFF3A1614) : (lit ? 0xFF2FD15A : 0xFF10301A);
                    String[] fig = lamp == 0 ? STAND : WALK;
                    s.lightCoords = lit ? 0xF000F0 : saved;
                    double px = 0.026, fx = side > 0 ? face + 0.02 : face - 0.008;
                    for (int r = 0; r < fig.length; r++)
                        for (int c = 0; c < fig[r].length(); c++)
                            if (fig[r].charAt(c) == '#') {
                                int cc = side > 0 ? c : fig[r].length() - 1 - c; // mirror on the far stack
                                b.at(fx, y0 + 0.235 - (r + 1) * px, -0.065 + cc * px, 0.008, px, px, col);
                            }
                    s.lightCoords = saved;
                }
                b.at(side > 0 ? face : face - 0.12, 2.36, -0.15, 0.14, 0.02, 0.30, body); // little canopy
            }
            s.lightCoords = saved;
        }

        /**
         * Builds a ship sized by length and width and shaped by category (variant / 10).
         */
        private void ship(Box b, State s) {
            double L = s.length, W = s.width;
            // Category 7 counts as a barge when at most 12 wide and 135 long, as does variant 79,
            // and category 0 when at most 110 long. Barges ride lower (freeboard 1.4) and get an
            // open hold instead of containers.
            int cat = s.variant / 10;
            boolean barge = (cat == 7 && W <= 12 && L <= 135) || s.variant == 79
                    || (cat == 0 && L <= 110);
            // Category 6 gets a white hull, 4.0 freeboard and a tall superstructure. Category 8
            // gets a dark red hull and a gantry. Other non-barges use the entity colour.
            double free = barge ? 1.4 : cat == 6 ? 4.0 : 3.0; // freeboard above the waterline
            int hull = cat == 6 ? 0xFFF2F2F2 : cat == 8 ? 0xFF7A1F1C
                    : barge ? 0xFF2D2F33 : s.color;

            b.c(-2.0, -L / 2, W, 2.0, L, RED);                          // submerged hull
            b.c(0, -L / 2, W, free, L * 0.94, hull);                     // hull above the waterline
            b.c(0, L / 2 - L * 0.06, W * 0.70, free, L * 0.06, hull);    // bow
            b.c(free, -L / 2 + 0.5, W - 0.6, 0.15, L - 1.0, 0xFF6B4E35); // gunwale rail

            // The superstructure is at least 4 long. For category 6 it covers 55% of the length
            // centred amidships, and otherwise 10% at the stern.
            double castle = Math.max(4, L * (cat == 6 ? 0.55 : 0.10));
            double ch = barge ? 2.4 : cat == 6 ? 9.0 : 7.0;
            double cz = cat == 6 ? -castle / 2 : -L / 2 + 0.5;
            b.c(free, cz, W * (barge ? 0.55 : 0.85), ch, castle, 0xFFF4F4F4); // superstructure
            // bridge window band (tinted glass)
            b.c(free + ch * 0.62, cz - 0.02, W * (barge ? 0.57 : 0.87), ch * 0.18, castle + 0.04, GLASS);

            // Stacks are 6 long on a 6.3 pitch from just ahead of the superstructure, stopping
            // before the last 6 blocks at the bow. For W 32 there are 12 rows, and (k + r) % 3
            // cycles heights of 1–3 tiers of 2.6.
            if (cat == 7 && !barge) {
                // container stacks along the deck
                int[] cols = {0xFFB23A2E, 0xFF2A5C9A, 0xFF3C7D3A, 0xFFD38A1F, 0xFF6E6E6E, 0xFF8A3C8C};
                double z = -L / 2 + castle + 2.0;
                for (int k = 0; z + 6.1 < L / 2 - 6 ; k++) {
                    for (int r = 0; r < Math.max(1, (int) (W / 2.5)); r++)    // rows scale with beam
                        b.at(-W / 2 + 0.5 + r * 2.5, free, z, 2.4, 2.6 * (1 + (k + r) % 3), 6.0,
                        cols[(k * 7 + r * 3) % cols.length]);
                    z += 6.3;
                }
            } else if (barge) {
                // open hold
                b.c(free, -L / 2 + castle + 1.0, W - 1.2, 0.9, L - castle - 3.0, 0xFF3A2F26); // hold coaming
            } else if (cat == 8) {
                // The gantry runs along the centreline from behind the superstructure, ending 4
                // short of the bow. The funnel then sits on the superstructure roof, 40% along its
                // length.
                b.c(free + 0.15, -L / 2 + castle + 2.0, 1.0, 1.0, L - castle - 6.0, GREY);   // loading gantry
            }
            // funnel
            b.c(free + ch, cz + castle * 0.4, 0.3, barge ? 2.0 : 5.0, 0.3, GREY);
        }
    }
}
