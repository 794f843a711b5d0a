// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Lit {@code espace:bloc[propriété=valeur,…]} ; des données {@code {…}} à la suite sont ignorées. */
public class BlockStateParser {
    public static BlockStateParser.BlockResult parseForBlock(HolderLookup<Block> lookup, String input, boolean allowNbt) throws CommandSyntaxException {
        int bracket = input.indexOf('[');
        int brace = input.indexOf('{');
        int end = bracket >= 0 ? bracket : brace >= 0 ? brace : input.length();
        Identifier id = Identifier.tryParse(input.substring(0, end));
        if (id == null) throw new CommandSyntaxException("Invalid ID: " + input);
        Block block = ((Registry<Block>) lookup).getValue(id);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + id + "'");
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            int close = input.indexOf(']', bracket);
            if (close < 0) throw new CommandSyntaxException("Expected closing ] for block state properties: " + input);
            for (String pair : input.substring(bracket + 1, close).split(",")) {
                if (pair.isBlank()) continue;
                String[] kv = pair.split("=", 2);
                if (kv.length < 2) throw new CommandSyntaxException("Expected value for property '" + kv[0] + "'");
                // Les blocs du jeu nés à la demande ne connaissent pas leurs propriétés : elles sont ignorées.
                for (Property<?> p : block.getStateDefinition().getProperties()) {
                    // A property name the block lacks is skipped silently, and a repeated one such
                    // as [a=1,a=2] keeps the last value, whereas Minecraft throws in both cases.
                    if (p.getName().equals(kv[0].trim())) state = with(state, p, kv[1].trim());
                }
            }
        }
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String text) throws CommandSyntaxException {
        Optional<T> value = property.getValue(text);
        if (value.isEmpty()) throw new CommandSyntaxException("Invalid value '" + text + "' for property '" + property.getName() + "'");
        return state.setValue(property, value.get());
    }

    public record BlockResult(BlockState blockState) {
    }
}
