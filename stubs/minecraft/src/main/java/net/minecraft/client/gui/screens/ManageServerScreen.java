// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/**
 * Ajout ou modification d'un serveur : le nom et l'adresse du ServerData dans leurs champs ;
 * « Done » les y écrit (un nom vide devient « Minecraft Server ») et rend true, « Cancel » rend false.
 */
public class ManageServerScreen extends Screen {
    private final BooleanConsumer callback;
    private final ServerData serverData;
    private EditBox nameEdit;
    private EditBox ipEdit;

    public ManageServerScreen(Screen lastScreen, Component title, BooleanConsumer callback, ServerData serverData) {
        super(title);
        this.callback = callback;
        this.serverData = serverData;
    }

    @Override
    protected void init() {
        nameEdit = addRenderableWidget(new EditBox(font, width / 2 - 100, 66, 200, 20, Component.literal("Server Name")));
        nameEdit.setValue(serverData.name);
        ipEdit = addRenderableWidget(new EditBox(font, width / 2 - 100, 106, 200, 20, Component.literal("Server Address")));
        ipEdit.setMaxLength(128);
        ipEdit.setValue(serverData.ip);
        // Done can always be pressed here; Minecraft disables it whenever the address field does
        // not hold a valid server address.
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onAdd()).bounds(width / 2 - 100, height / 4 + 114, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(width / 2 - 100, height / 4 + 138, 200, 20).build());
        setInitialFocus(nameEdit);
    }

    private void onAdd() {
        String name = nameEdit.getValue();
        serverData.name = name.isEmpty() ? "Minecraft Server" : name;
        serverData.ip = ipEdit.getValue();
        callback.accept(true);
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
