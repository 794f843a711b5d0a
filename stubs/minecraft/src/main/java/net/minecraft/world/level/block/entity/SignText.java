// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    /** Les lignes, chacune en texte brut (la doublure ne garde pas de mise en forme). */
    private static final Codec<List<Component>> LINES_CODEC = Codec.STRING.<Component>xmap(Component::literal, Component::getString).listOf();
    /** La couleur par son nom ; un nom inconnu relit le noir. */
    private static final Codec<DyeColor> COLOR_CODEC = Codec.STRING.xmap(n -> DyeColor.byName(n, DyeColor.BLACK), c -> c.name().toLowerCase(Locale.ROOT));
    /**
     * Un composé comme celui du jeu : {@code messages}, {@code filtered_messages} (les lignes
     * relues à leur place s'il manque ou ne se lit pas), {@code color} (noir), {@code has_glowing_text} (faux).
     */
    public static final Codec<SignText> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(SignText input, DynamicOps<T> ops, T prefix) {
            return LINES_CODEC.fieldOf("messages").codec().encode(input.messages, ops, prefix)
                    .flatMap(t -> LINES_CODEC.fieldOf("filtered_messages").codec().encode(input.filteredMessages, ops, t))
                    .flatMap(t -> COLOR_CODEC.fieldOf("color").codec().encode(input.color, ops, t))
                    .flatMap(t -> Codec.BOOL.fieldOf("has_glowing_text").codec().encode(input.hasGlowingText, ops, t));
        }

        @Override
        public <T> DataResult<SignText> parse(DynamicOps<T> ops, T input) {
            Optional<List<Component>> m = LINES_CODEC.fieldOf("messages").codec().parse(ops, input).result();
            if (m.isEmpty()) return DataResult.error(() -> "Lignes illisibles : " + input);
            List<Component> f = LINES_CODEC.fieldOf("filtered_messages").codec().parse(ops, input).result().orElse(m.get());
            DyeColor c = COLOR_CODEC.fieldOf("color").codec().parse(ops, input).result().orElse(DyeColor.BLACK);
            boolean g = Codec.BOOL.fieldOf("has_glowing_text").codec().parse(ops, input).result().orElse(false);
            return DataResult.success(new SignText(m.get(), f, c, g));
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
