// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

/** Rien n'est dessiné : aucune capture n'est écrite, aucun message rendu. */
public class Screenshot {
    /**
     * Empty here; Minecraft saves the capture as a PNG under screenshots and reports the result to
     * the message consumer.
     */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> messageConsumer) {
    }
}
