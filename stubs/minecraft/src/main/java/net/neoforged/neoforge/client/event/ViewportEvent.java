// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ViewportEvent extends Event {
    public float getPartialTick() { return 0f; }

    public static class ComputeCameraAngles extends ViewportEvent {
        public float getPitch() { return 0f; }
        public void setPitch(float pitch) { }
        public void setYaw(float yaw) { }
    }
}
