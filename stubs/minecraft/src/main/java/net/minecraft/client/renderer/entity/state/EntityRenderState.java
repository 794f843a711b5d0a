// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.util.context.ContextKey;

public class EntityRenderState {
    public int lightCoords;
    public int outlineColor;
    public float ageInTicks;
    public double distanceToCameraSq;
    public <T> T getRenderData(ContextKey<T> key) { return null; }
    public <T> void setRenderData(ContextKey<T> key, T value) { }
}
