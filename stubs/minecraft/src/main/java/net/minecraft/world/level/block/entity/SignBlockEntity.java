// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity extends BlockEntity {
    public SignText getText(SignTextSlot slot) { return null; }
    public boolean setText(SignText text, SignTextSlot slot) { return false; }
}
