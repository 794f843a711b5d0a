// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.TimeArgument;

/** time set <durée> : l'heure du jour ; time rate <vitesse> : la vitesse du jour (1 = normale). */
public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("time")
                .then(Commands.literal("set").then(Commands.argument("time", TimeArgument.time()).executes(c -> {
                    c.getSource().getLevel().setDayTime(c.getArgument("time", Integer.class));
                    return 1;
                })))
                .then(Commands.literal("rate").then(Commands.argument("rate", DoubleArgumentType.doubleArg(0, 1000)).executes(c -> {
                    c.getSource().getLevel().setDayTimeRate(DoubleArgumentType.getDouble(c, "rate"));
                    return 1;
                }))));
    }
}
