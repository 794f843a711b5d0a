// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

public class CalculateDetachedCameraDistanceEvent extends Event {
    private float distance;

    /**
     * Camera, flip flag and scale are dropped here, unlike NeoForge, which keeps them.
     */
    public CalculateDetachedCameraDistanceEvent(Camera camera, boolean cameraFlipped, float entityScale, float distance) {
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
