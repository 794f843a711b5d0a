/*
 * Draws every rotor entity from boxes, choosing the shape by its synced kind: a three-blade
 * turbine, two opposing lines of moving cable-car cabins, a box helicopter, or, at night only, a
 * pair of turning light beams. extractRenderState snapshots the synced spec plus game time in
 * seconds, a weather spin factor and a night flag. submit rotates everything by the heading and
 * dispatches on rotorKind, with box as the single helper that places and submits each part. All
 * motion is computed from time and the entity id, so nothing is kept between frames.
 */
package realworld.mod.cable;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import realworld.mod.live.LiveClient;

/**
 * Client renderer for rotor entities: wind turbines spinning with the
 * weather, cable-car lines with moving cabins, a helicopter whose
 * blades spin now and then, and rotating light beams at night.
 */
@EventBusSubscriber(modid = "realworldmc", value = Dist.CLIENT)
public final class RotorClient {

    private RotorClient() {
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(RotorEntity.ROTOR.get(), Renderer::new);
    }

    public static final class State extends LiveClient.State {
        /**
         * time is in seconds, radius and heading come straight from the entity, and wind is a spin
         * multiplier from 1.0 to 1.8.
         */
        float time, radius, heading, wind;
        /** Height difference along a cable-car line. */
        float dy;
        /**
         * rotorKind selects the shape, seed is the entity id used for phase offsets, and cabin is
         * the cable-car style.
         */
        int rotorKind, seed, cabin;
        boolean night;
    }

    static final class Renderer extends EntityRenderer<RotorEntity, State> {
        private final LiveClient.Cube cube;

        Renderer(EntityRendererProvider.Context ctx) {
            super(ctx);
            this.cube = new LiveClient.Cube(ctx.bakeLayer(LiveClient.CUBE));
            this.shadowRadius = 0.0F;
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        protected AABB getBoundingBoxForCulling(RotorEntity e, float partialTicks) {
            return e.cullingBox();
        }

        @Override
        public void extractRenderState(RotorEntity e, State s, float partialTicks) {
            super.extractRenderState(e, s, partialTicks);
            // Ticks plus the partial tick, divided by 20, give smooth seconds for every animation.
            s.time = (e.level().getGameTime() + partialTicks) / 20.0F;
            s.radius = e.radius();
            s.heading = e.heading();
            s.rotorKind = e.kind();
            s.seed = e.getId();
            s.dy = e.dy();
            s.cabin = e.cabin();
            ClientLevel lvl = Minecraft.getInstance().level;
            // Weather-driven spin rate: turbines turn faster in rain and storms.
            s.wind = lvl == null
                    ? 1.0F
                    : (lvl.isThundering() ? 1.8F : lvl.isRaining() ? 1.35F : 1.0F);
            // With no client level there is no night, so the beams stay hidden.
            s.night = lvl != null && !lvl.isBrightOutside();
        }

        /** An aligned box, origin + size in pose units. */
        private void box(PoseStack pose, SubmitNodeCollector out, State s,
                double x, double y, double z, double w, double h, double l, int color, boolean glow) {
            // Translating and then scaling makes x, y, z the box's minimum corner and w, h, l its
            // size in the current, possibly rotated, pose.
            pose.pushPose();
            pose.translate((float) x, (float) y, (float) z);
            pose.scale((float) w, (float) h, (float) l);
            if (glow) {
                // full-bright translucent pass
                out.order(1).submitModel(this.cube, s, pose,
                        RenderTypes.entityTranslucent(LiveClient.TEX), 15728880,
                        OverlayTexture.NO_OVERLAY, color, null, s.outlineColor);
            } else {
                out.submitModel(this.cube, s, pose, this.cube.renderType(LiveClient.TEX),
                        s.lightCoords, OverlayTexture.NO_OVERLAY, color, null, s.outlineColor);
            }
            pose.popPose();
        }

        /** A helicopter built from boxes: body with a stripe, cockpit,
         * tail boom and fin, landing skids and a four-blade rotor. */
        private void helicopter(State s, PoseStack pose, SubmitNodeCollector out) {
            // Every helicopter size is a multiple of R, so the whole model grows with the radius.
            float R = s.radius / 5.0F; // 1.0 at a radius of 5
            final int W = 0xFFF4F4F2;
            final int RED = 0xFFC62828;
            final int GL = 0xFF22313A;
            final int DK = 0xFF3A3F44;
            // body: white with a red stripe
            box(pose, out, s, -1.1 * R, 0.5 * R, -2.6 * R, 2.2 * R, 1.9 * R, 4.4 * R, W, false);
            // The stripe is 0.02R larger on each side than the body, so its faces sit just outside
            // the body's instead of coinciding.
            box(pose, out, s, -1.12 * R, 0.9 * R, -2.62 * R, 2.24 * R, 0.4 * R, 4.44 * R, RED, false);
            box(pose, out, s, -0.9 * R, 1.3 * R, -2.7 * R, 1.8 * R, 0.9 * R, 0.3 * R, GL, false); // cockpit
            box(pose, out, s, -0.3 * R, 1.4 * R, 1.8 * R, 0.6 * R, 0.6 * R, 4.6 * R, W, false); // tail boom
            box(pose, out, s, -0.1 * R, 1.4 * R, 5.9 * R, 0.2 * R, 1.6 * R, 0.8 * R, RED, false); // tail fin
            // landing skids with two struts each
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                box(pose, out, s, sgn * 1.1 * R - 0.08 * R, 0.0, -2.4 * R, 0.16 * R, 0.12 * R, 4.2 * R, DK, false);
                box(pose, out, s, sgn * 1.0 * R - 0.05 * R, 0.1 * R, -1.2 * R, 0.1 * R, 0.45 * R, 0.1 * R, DK, false);
                box(pose, out, s, sgn * 1.0 * R - 0.05 * R, 0.1 * R, 1.0 * R, 0.1 * R, 0.45 * R, 0.1 * R, DK, false);
            }
            // rotor head
            box(pose, out, s, -0.25 * R, 2.4 * R, -0.25 * R, 0.5 * R, 0.4 * R, 0.5 * R, DK, false);
            // per-entity phase offset: blades spin for 2 minutes out of
            // every 15, otherwise they rest at 30 degrees
            long minute = (long) (s.time / 60.0F) + Math.floorMod(s.seed, 15);
            // Example: seed 20 adds 5, so at 600 s (minute 10) the sum is 15, giving 0. The blades
            // then spin during minutes 10 and 11 of that 15-minute cycle.
            boolean spinning = Math.floorMod(minute, 15) < 2;
            // Spinning blades turn 1500 degrees per second.
            float spin = spinning ? s.time * 1500.0F % 360.0F : 30.0F;
            pose.pushPose();
            pose.translate(0.0F, (float) (2.8 * R), 0.0F);
            pose.rotateDegrees(Axis.YP, spin);
            for (int k = 0; k < 4; k++) {
                pose.pushPose();
                pose.rotateDegrees(Axis.YP, 90 * k);
                // Each blade starts 0.2R from the hub and is radius minus 0.2R long, so its tip
                // reaches exactly the radius.
                box(pose, out, s, -0.15 * R, 0.0, 0.2 * R, 0.3 * R, 0.06 * R, s.radius - 0.2 * R, DK, false);
                pose.popPose();
            }
            pose.popPose();
        }

        @Override
        public void submit(State s, PoseStack pose, SubmitNodeCollector out,
                CameraRenderState camera) {
            pose.pushPose();
            // The heading rotates every shape about the vertical, so all later local axes already
            // face the entity's yaw.
            pose.rotateDegrees(Axis.YP, -s.heading);
            if (s.rotorKind == 0) {
                // The turbine turns 84 degrees per second in calm weather and 151.2 in a storm,
                // and seed%360 staggers neighbouring turbines. Rotating about Z spins the rotor in
                // the XY plane.
                float yaw = (s.time * 84.0F * s.wind + (s.seed % 360)) % 360.0F;
                pose.rotateDegrees(Axis.ZP, yaw);
                // hub, then three blades, each a wide root section and a narrower tip
                box(pose, out, s, -0.8, -0.8, -0.6, 1.6, 1.6, 1.2, 0xFFF2F2F0, false);
                for (int k = 0; k < 3; k++) {
                    pose.pushPose();
                    pose.rotateDegrees(Axis.ZP, 120 * k);
                    // The root runs from 0.6 to 0.6+0.45r out from the hub centre and the tip
                    // continues for 0.55r, so each blade ends at r+0.6.
                    box(pose, out, s, -0.55, 0.6, -0.15, 1.1, 0.45 * s.radius, 0.3, 0xFFF2F2F0, false);
                    box(pose, out, s, -0.35, 0.6 + 0.45 * s.radius, -0.1, 0.7, 0.55 * s.radius, 0.2, 0xFFF2F2F0, false);
                    pose.popPose();
                }
            } else if (s.rotorKind == 2) {
                // Cable-car line: cabins travel both ways along a sagging
                // cable, spaced according to the cabin style.
                double span = s.radius;
                // This sets the cabin spacing along the line. Large cabins (3) use at least the
                // span, so at most one cabin per direction is on the line at a time. Small cabins
                // are 36 blocks apart, style 4 is 14 and every other style is 12.
                double pylon = s.cabin == 3
                        ? Math.max(span, 60.0)
                        : (s.cabin == 2 ? 36.0 : (s.cabin == 4 ? 14.0 : 12.0));
                for (int side = -1; side <= 1; side += 2) {
                    // Cabins move 5 blocks per second, with side -1 going one way and side 1 the
                    // other. Java % keeps the sign of the dividend, so a negative result is
                    // wrapped: side -1 at 10 s with seed%50 = 3 gives -47 % 12 = -11, and adding
                    // 12 gives 1.
                    double off = (s.time * 5.0F * side + (s.seed % 50)) % pylon;
                    if (off < 0) {
                        off += pylon;
                    }
                    // Cabins are placed every pylon blocks from the offset along local +z,
                    // stopping before the line's length.
                    for (double t = off; t < span; t += pylon) {
                        double f = t / span;
                        // sag along the line
                        double sag = 4.0 * (span * span / 48_000.0) * f * (1.0 - f);
                        // The two directions run on parallel tracks 4 blocks apart.
                        double cx = side * 2;
                        // Height climbs linearly by dy over the length, minus the sag.
                        double cy = s.dy * f - sag;
                        double cz = t;
                        int body = s.cabin == 2 ? 0xFFC62828
                                : (s.cabin == 3 ? 0xFFE0E0E0 : 0xFF263238);
                        // the hanger, then the cabin body per style
                        final int HG = 0xFF8C9196; // grey hanger metal
                        // The hanger drops from the line point, 2.6 blocks long for style 4 and
                        // 1.4 otherwise.
                        box(pose, out, s, cx - 0.05, cy - (s.cabin == 4 ? 2.6 : 1.4), cz - 0.05, 0.1,
                                (s.cabin == 4 ? 2.6 : 1.4), 0.1, HG, false);
                        if (s.cabin == 2 || s.cabin == 3) {
                            double w = s.cabin == 3 ? 2.6 : 1.6;
                            // The body hangs directly under the 1.4-block hanger and is 1.1 times
                            // as tall as it is wide.
                            box(pose, out, s, cx - w / 2, cy - 1.4 - w * 1.1, cz - w / 2, w, w * 1.1, w, body, false);
                            // window band
                            box(pose, out, s, cx - w / 2 - 0.01, cy - 1.4 - w * 0.55, cz - w / 2 - 0.01, w + 0.02, w * 0.4, w + 0.02, 0xFF26323C, false);
                        } else if (s.cabin == 1) {
                            // The chair is a flat seat with a backrest at its +z edge.
                            box(pose, out, s, cx - 1.0, cy - 1.6, cz - 0.4, 2.0, 0.2, 0.8, body, false);
                            box(pose, out, s, cx - 1.0, cy - 1.6, cz + 0.35, 2.0, 0.8, 0.12, body, false); // backrest
                        } else {
                            // small plate at the end of a long hanger
                            box(pose, out, s, cx - 0.25, cy - 2.8, cz - 0.25, 0.5, 0.2, 0.5, body, false);
                        }
                    }
                }
            } else if (s.rotorKind == 3) {
                helicopter(s, pose, out);
            } else if (s.night) {
                // two opposite light beams turning slowly
                float yaw = (s.time * 36.0F + (s.seed % 360)) % 360.0F;
                pose.rotateDegrees(Axis.YP, yaw);
                // One beam points along +z and the other along -z; each is radius long and starts
                // 0.5 from the centre.
                box(pose, out, s, -0.6, -0.6, 0.5, 1.2, 1.2, s.radius, 0x55FFF3C4, true);
                box(pose, out, s, -0.6, -0.6, -0.5 - s.radius, 1.2, 1.2, s.radius, 0x55FFF3C4, true);
            }
            // Popping the pose first means the base renderer's own submissions use the entity's
            // unrotated pose.
            pose.popPose();
            super.submit(s, pose, out, camera);
        }
    }
}
