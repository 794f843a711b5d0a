// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public class SignBlockEntity extends BlockEntity {
    private static final List<Component> EMPTY = List.of(Component.literal(""), Component.literal(""), Component.literal(""), Component.literal(""));
    private SignText frontText = new SignText(EMPTY, EMPTY, DyeColor.BLACK, false);
    private SignText backText = frontText;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Le texte de chaque face, relu par SignText.CODEC ; une face absente ou illisible reste vide. */
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        input.read("front_text", SignText.CODEC).ifPresent(t -> frontText = t);
        input.read("back_text", SignText.CODEC).ifPresent(t -> backText = t);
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
