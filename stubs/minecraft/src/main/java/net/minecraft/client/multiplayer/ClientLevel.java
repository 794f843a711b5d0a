// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Le monde du client : les tronçons et les copies d'entités que le serveur lui envoie. */
public class ClientLevel extends Level {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.literal("Quitting");

    public ClientLevel(int minY, int height) {
        super(true, minY, height);
    }

    /** Une entité arrivée du serveur (EntityJoinLevelEvent, qui peut la garder dehors). */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    /** L'entité que le serveur ne suit plus quitte le monde du client, descendue de sa monture et de ses passagers. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e == null) return;
        e.stopRiding();
        e.ejectPassengers();
        // The reason argument is ignored: discard removes the entity as DISCARDED, while the
        // game's client level sets the given reason.
        e.discard();
    }

    /** Le tick des entités du client : chacune qui ne monte rien, puis ses passagers, replacés sur elle. */
    public void tickEntities() {
        for (Entity e : getAllEntities()) {
            if (e.isPassenger()) continue;
            e.tick();
            for (Entity p : List.copyOf(e.getPassengers())) {
                p.tick();
                if (p.getVehicle() == e) e.positionRider(p);
            }
        }
    }
}
