package realworld.mod.mixin;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.player.PlayerModelType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import realworld.live.VehicleType;
import realworld.mod.car.CarClient;

/**
 * Pose le joueur dans la voiture.
 *
 * Cette mixin applique la pose du conducteur APRES la pose vanilla (fin de setupAnim),
 * a chaque frame, selon l'angle du volant et le type de vehicule.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {

    // La pose est calculee par CarClient, une pose par vehicule.
    // Un angle de volant nul = pas de conducteur en voiture : rien a faire.
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
    private void realworldmc$volant(HumanoidRenderState state, CallbackInfo ci) {
        // A missing STEER entry means this model is not driving, so the vanilla pose is left as it
        // is.
        Float steer = state.getRenderData(CarClient.STEER);
        if (steer == null) return;
        // Only avatar states carry a skin; every other humanoid is posed with the wide-arm model.
        boolean slim = state instanceof AvatarRenderState a
                && a.skin.model() == PlayerModelType.SLIM;
        Integer type = state.getRenderData(CarClient.TYPE);
        // A missing vehicle type falls back to type 0.
        CarClient.poseDriver((HumanoidModel<?>) (Object) this, steer, slim,
                VehicleType.of(type == null ? 0 : type));
    }
}
