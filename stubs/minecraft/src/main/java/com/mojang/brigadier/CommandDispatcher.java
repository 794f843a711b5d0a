// Doublure simple (stand-in) de la bibliothèque Brigadier de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Arbre des commandes : analyse une ligne et appelle le {@code executes} du nœud atteint. */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Exécute une ligne (sans barre oblique) ; commande inconnue ou argument invalide : exception. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = match(roots, new StringReader(input), source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Essaie chaque enfant à la position courante ; le premier chemin qui aboutit à une commande gagne. */
    private Command<S> match(List<ArgumentBuilder<S, ?>> children, StringReader reader, S source,
                             Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // Children are tried in registration order and the first full match wins; Brigadier
        // instead compares all parses and, when a literal child matches the word, ignores the
        // argument siblings.
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.getRequirement().test(source)) continue;
            reader.setCursor(start);
            Map<String, Object> parsed = new HashMap<>(arguments);
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (!reader.readUnquotedString().equals(literal.getLiteral())) continue;
            } else {
                RequiredArgumentBuilder<S, ?> argument = (RequiredArgumentBuilder<S, ?>) child;
                try {
                    parsed.put(argument.getName(), argument.getType().parse(reader));
                } catch (CommandSyntaxException e) {
                    if (error == null) error = e;
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    if (error == null) error = new CommandSyntaxException(
                            "Expected whitespace to end one argument, but found trailing data");
                    continue;
                }
            }
            try {
                Command<S> command;
                if (!reader.canRead()) {
                    command = child.getCommand();
                    if (command == null) throw new CommandSyntaxException("Unknown or incomplete command");
                } else {
                    reader.skip();
                    command = match(child.getArguments(), reader, source, parsed);
                }
                arguments.putAll(parsed);
                return command;
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command");
    }
}
