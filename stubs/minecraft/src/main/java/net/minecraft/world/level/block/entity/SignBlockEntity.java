// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private static final List<Component> EMPTY = List.of(Component.literal(""), Component.literal(""), Component.literal(""), Component.literal(""));
    private SignText frontText = new SignText(EMPTY, EMPTY, DyeColor.BLACK, false);
    private SignText backText = frontText;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public SignText getText(SignTextSlot slot) {
        return slot == SignTextSlot.FRONT ? frontText : backText;
    }

    public boolean setText(SignText text, SignTextSlot slot) {
        if (slot == SignTextSlot.FRONT) frontText = text;
        else backText = text;
        return true;
    }
}
