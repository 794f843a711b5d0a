// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculateDetachedCameraDistanceEvent extends Event {
    public float getDistance() { return 0f; }
    public void setDistance(float distance) { }
}
