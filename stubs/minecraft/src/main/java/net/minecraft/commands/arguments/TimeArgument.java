// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Une durée en ticks : « 6000 », « 6000t », « 30s » (20 ticks) ou « 1d » (24000 ticks). */
public class TimeArgument implements ArgumentType<Integer> {
    public static TimeArgument time() {
        return new TimeArgument();
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readUnquotedString();
        int unit = text.endsWith("d") ? 24000 : text.endsWith("s") ? 20 : 1;
        try {
            // Negative values pass here, for example "-1d" gives -24000, whereas Minecraft rejects
            // values below its minimum.
            return (int) Math.round(Double.parseDouble(text.replaceAll("[dst]$", "")) * unit);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Durée invalide '" + text + "'");
        }
    }
}
