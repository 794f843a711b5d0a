// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    /** La doublure n'écrit pas le texte (le composé reste vide) et ne le relit pas. */
    public static final Codec<SignText> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(SignText input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(prefix);
        }

        @Override
        public <T> DataResult<SignText> parse(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "Texte de panneau non relu");
        }
    };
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
