// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    public static final Codec<SignText> CODEC = null;
    public SignText(List<Component> messages, List<Component> filteredMessages, DyeColor color, boolean hasGlowingText) {
    }
    public List<Component> getMessages(boolean filtered) { return null; }
    public DyeColor getColor() { return null; }
    public boolean hasGlowingText() { return false; }
}
