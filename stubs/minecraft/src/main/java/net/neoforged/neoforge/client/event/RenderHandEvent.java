// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Une main à dessiner en première personne ; rien ne se dessine, rien n'en est gardé. */
public class RenderHandEvent extends Event implements ICancellableEvent {
    /**
     * All arguments are dropped here, whereas NeoForge exposes each through a getter.
     */
    public RenderHandEvent(InteractionHand hand, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int packedLight,
            float partialTick, float interpolatedPitch, float swingProgress, float equipProgress, ItemStack stack) {
    }
}
