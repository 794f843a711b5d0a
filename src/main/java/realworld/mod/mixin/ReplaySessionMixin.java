package realworld.mod.mixin;

import java.nio.file.Path;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Auto-test du replay : sans serveur (ni solo ni distant) et avec la propriete
 * realworldmc.autotest.replay, le fichier de session est redirige vers replay.dat.
 */
@Pseudo
@Mixin(targets = "net.neoforged.neoforge.client.attachment.ClientSessionData", remap = false)
public abstract class ReplaySessionMixin {

    // remap = false : classe tierce (NeoForge) ; require = 0 tolere l'absence de la methode.
    @Inject(method = "resolveFile", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void realworldmc$replay(Path gameDirectory,
            IntegratedServer singleplayerServer,
            ServerData serverData,
            CallbackInfoReturnable<Path> cir) {
        // The redirect applies only with no integrated and no remote server. The property only has
        // to be set; its value is not read.
        if (singleplayerServer == null && serverData == null
                && System.getProperty("realworldmc.autotest.replay") != null) {
            // Setting the return value cancels resolveFile, so its own path logic is skipped.
            // Otherwise the original resolution runs unchanged.
            cir.setReturnValue(gameDirectory.resolve("neoforge/client_session_attachments/replay.dat"));
        }
    }
}
