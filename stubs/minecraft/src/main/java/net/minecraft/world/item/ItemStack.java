// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.item;

/** Une pile d'objets ; seule la pile vide sert (la main du joueur du lanceur). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private ItemStack(Void unused) {
    }
}
