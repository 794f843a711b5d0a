/*
 * Draws each cable entity as a chain of thin boxes that follow a parabolic droop between its two
 * ends. extractRenderState copies the synced offsets, thickness and tension from CableEntity,
 * along with game time in seconds and a wind level taken from the weather. submit turns that
 * snapshot into sampled points and draws one stretched box for each gap between neighbouring
 * points. sag is also used by CableEntity.cullingBox, so the drawn curve and the culling box use
 * the same mid-span depth.
 */
package realworld.mod.cable;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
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
 * Client renderer for cable entities: thin box segments placed along a
 * sagging curve between the two ends, swaying with the weather.
 */
@EventBusSubscriber(modid = "realworldmc", value = Dist.CLIENT)
public final class CableClient {

    private CableClient() {
    }

    /** Mid-span sag (blocks) for a span length and tension parameter,
     * clamped to 12 % of the span. */
    public static double sag(double dx, double a) {
        double lim = dx * 0.12;
        // Tension is floored at 50, so a tiny or negative value cannot blow up the division. For
        // example, dx = 100 and a = 900 give 10000/7200 ≈ 1.39, while a = 50 gives 25, which the
        // 12-block cap cuts back.
        return Math.min(lim, dx * dx / (8.0 * Math.max(50.0, a)));
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // get() needs the entity type that CableEntity.register binds on the mod bus.
        e.registerEntityRenderer(CableEntity.CABLE.get(), Renderer::new);
    }

    /** Snapshot of the synced spec plus animation drivers. */
    public static final class State extends LiveClient.State {
        /**
         * These are in the units submit expects: offsets and thickness in blocks, time in seconds,
         * and wind from 0.25 to 1.0.
         */
        float dx, dy, dz, thick, time, wind, tension;
        /**
         * The entity id, used only to give each cable its own sway phase.
         */
        int seed;
    }

    static final class Renderer extends EntityRenderer<CableEntity, State> {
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
        protected AABB getBoundingBoxForCulling(CableEntity e, float partialTicks) {
            // The entity's own box covers only the small anchor at one end; the expanded box keeps
            // the cable drawn while that end is off-screen.
            return e.cullingBox();
        }

        @Override
        public void extractRenderState(CableEntity e, State s, float partialTicks) {
            super.extractRenderState(e, s, partialTicks);
            s.dx = e.dx();
            s.dy = e.dy();
            s.dz = e.dz();
            s.thick = e.thick();
            s.tension = e.tension();
            // Game time is in ticks, so adding partialTicks and dividing by 20 gives smooth
            // seconds for the sway.
            s.time = (e.level().getGameTime() + partialTicks) / 20.0F;
            ClientLevel lvl = Minecraft.getInstance().level;
            // Storm weather blows the line harder and faster.
            s.wind = lvl == null
                    ? 0.25F
                    : (lvl.isThundering() ? 1.0F : lvl.isRaining() ? 0.6F : 0.25F);
            s.seed = e.getId();
        }

        @Override
        public void submit(State s, PoseStack pose, SubmitNodeCollector out,
                CameraRenderState camera) {
            // Only horizontal length counts, so a cable with less than one block of horizontal
            // span is not drawn at all.
            double span = Math.hypot(s.dx, s.dz);
            if (span < 1.0) {
                return;
            }

            double sag = CableClient.sag(span, s.tension);
            // A per-cable phase from the entity id, stepping 0.37 rad over 97 values, so
            // neighbouring cables sway out of step.
            double phase = (s.seed % 97) * 0.37;
            // Sway amplitude in radians is 0.05 plus 0.12 per unit of wind, e.g. 0.17 in a
            // thunderstorm. The factor 900/max(900,t)*4 is at least 1 up to a tension of 3600, so
            // min holds it at 1; beyond that it falls as 3600/t, halving the sway at 7200.
            double wpeak = (0.05 + 0.12 * s.wind)
                    * Math.min(1.0F, 900.0F / Math.max(900.0F, s.tension) * 4.0F);
            // Roughly one segment per three blocks, held between 8 and 48: span 60 gives 20, span
            // 10 gives 8, span 200 gives 48.
            int n = Math.max(8, Math.min(48, (int) (span / 3.0)));
            // Horizontal unit vector perpendicular to the span, along which the line bows
            // sideways.
            double nx = -s.dz / span;
            double nz = s.dx / span;
            double[] px = new double[n + 1];
            double[] py = new double[n + 1];
            double[] pz = new double[n + 1];
            // There are n+1 points, so the first is the origin end and the last is exactly (dx,
            // dy, dz), because drop is zero at f = 0 and f = 1.
            for (int i = 0; i <= n; i++) {
                double f = (double) i / n;
                double drop = 4.0 * sag * f * (1.0 - f);
                // Wind bows the span sideways, peaked mid-line.
                double sw = wpeak * Math.sin(s.time * (0.9 + 0.4 * s.wind) + phase - f * 1.2);
                // The drop is rotated by angle sw about the chord: sin moves it sideways along the
                // normal and cos keeps it downward, so the droop length stays drop while its
                // direction swings. The -f*1.2 term in sw makes the swing travel along the line.
                px[i] = s.dx * f + nx * drop * Math.sin(sw);
                pz[i] = s.dz * f + nz * drop * Math.sin(sw);
                py[i] = s.dy * f - drop * Math.cos(sw);
            }

            // A floor of 0.04 keeps a zero or tiny synced thickness visible.
            float th = Math.max(0.04F, s.thick);
            for (int i = 0; i < n; i++) {
                double vx = px[i + 1] - px[i];
                double vy = py[i + 1] - py[i];
                double vz = pz[i + 1] - pz[i];
                double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
                // Coinciding points give no direction to orient a box along, so they are skipped.
                if (len < 1.0e-4) {
                    continue;
                }
                // Orient +x along the segment: yaw toward horizontal,
                // then pitch up, then re-centre the unit cube on its
                // axis (length end-to-end, squared cross-section).
                pose.pushPose();
                pose.translate((float) px[i], (float) py[i], (float) pz[i]);
                pose.rotateDegrees(Axis.YP, (float) -Math.toDegrees(Math.atan2(vz, vx)));
                pose.rotateDegrees(Axis.ZP, (float) Math.toDegrees(Math.atan2(vy, Math.hypot(vx, vz))));
                pose.translate(0.0F, -th / 2.0F, -th / 2.0F);
                pose.scale((float) len, th, th);
                // Each segment is submitted on its own, with the entity's packed light, a fixed
                // tint and no hurt overlay.
                out.submitModel(cube, s, pose, cube.renderType(LiveClient.TEX), s.lightCoords,
                        OverlayTexture.NO_OVERLAY, 0xFF2E3033, null, s.outlineColor);
                pose.popPose();
            }
        }
    }
}
