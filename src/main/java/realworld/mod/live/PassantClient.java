/*
 * Registers, on the client only, the renderer for the passant entity type. It is a humanoid
 * renderer on the player model layer that copies the synched look index into its render state each
 * frame. The texture is chosen from that index among the listed player skins.
 */
package realworld.mod.live;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "realworldmc", value = Dist.CLIENT)
public final class PassantClient {

    private PassantClient() {
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(LiveWorld.PASSANT.get(), Renderer::new);
    }

    /**
     * Render state carrying the passant's skin index.
     */
    public static final class State extends HumanoidRenderState {
        int look;
    }

    /**
     * Default skins, all drawn from the wide player textures.
     */
    private static final String[] SKINS = {"steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri"};

    static final class Renderer extends HumanoidMobRenderer<Passant, State, HumanoidModel<State>> {
        Renderer(EntityRendererProvider.Context ctx) {
            // The humanoid model is baked from the player layer, which matches the wide skin
            // textures; 0.4 is the shadow radius.
            super(ctx, new HumanoidModel<State>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.4f);
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(Passant e, State s, float partialTicks) {
            super.extractRenderState(e, s, partialTicks);
            // The look index is copied here because getTextureLocation sees only the render state,
            // not the entity.
            s.look = e.look();
        }

        @Override
        public Identifier getTextureLocation(State s) {
            // floorMod folds any index, including a negative one, into the 9 skins, e.g. 11 gives
            // "ari" and -1 gives "zuri".
            return Identifier.withDefaultNamespace("textures/entity/player/wide/"
                + SKINS[Math.floorMod(s.look, SKINS.length)] + ".png");
        }
    }
}
