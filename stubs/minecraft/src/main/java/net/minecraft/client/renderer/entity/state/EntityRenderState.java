// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.renderer.entity.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.context.ContextKey;

public class EntityRenderState {
    public int lightCoords;
    public int outlineColor;
    public float ageInTicks;
    public double distanceToCameraSq;
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }

    public <T> void setRenderData(ContextKey<T> key, T value) {
        renderData.put(key, value);
    }
}
