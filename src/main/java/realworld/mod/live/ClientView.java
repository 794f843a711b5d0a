package realworld.mod.live;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/** Aides côté client. */
public final class ClientView {
    private ClientView() {
    }

    /** Vrai si l'entité est à moins de r blocs du joueur local. */
    public static boolean near(Entity e, double r) {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && e.distanceToSqr(p) < r * r;
    }
}
