// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

/** Une partie de modèle : sa pose et ses enfants nommés. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = children;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    /** Un enfant inconnu naît vide : la doublure ne garde pas les modèles inscrits. */
    public ModelPart getChild(String name) {
        // Unlike the game's ModelPart, which throws here, this stores the new part for later
        // calls.
        return children.computeIfAbsent(name, n -> new ModelPart(new HashMap<>()));
    }
}
