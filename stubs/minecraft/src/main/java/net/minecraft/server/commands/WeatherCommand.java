// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.TimeArgument;

/** weather clear|rain|thunder [durée] ; la doublure garde le temps choisi jusqu'au suivant. */
public class WeatherCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> weather = Commands.literal("weather");
        for (String w : new String[]{"clear", "rain", "thunder"}) {
            weather.then(Commands.literal(w).executes(c -> set(c.getSource(), w))
                    .then(Commands.argument("duration", TimeArgument.time()).executes(c -> set(c.getSource(), w))));
        }
        dispatcher.register(weather);
    }

    private static int set(CommandSourceStack source, String weather) {
        source.getLevel().setWeatherParameters(0, 0, !weather.equals("clear"), weather.equals("thunder"));
        return 1;
    }
}
