// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    public static final Codec<SignText> CODEC = new Codec<>() {};
    private final List<Component> messages;
    private final List<Component> filteredMessages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText(List<Component> messages, List<Component> filteredMessages, DyeColor color, boolean hasGlowingText) {
        this.messages = List.copyOf(messages);
        this.filteredMessages = List.copyOf(filteredMessages);
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    public List<Component> getMessages(boolean filtered) {
        return filtered ? filteredMessages : messages;
    }

    public DyeColor getColor() {
        return color;
    }

    public boolean hasGlowingText() {
        return hasGlowingText;
    }
}
