// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.resources;

public final class Identifier {
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return null; }
    public static Identifier withDefaultNamespace(String path) { return null; }
    public static Identifier parse(String id) { return null; }
    public static Identifier tryParse(String id) { return null; }
    public String getNamespace() { return null; }
    public String getPath() { return null; }
}
