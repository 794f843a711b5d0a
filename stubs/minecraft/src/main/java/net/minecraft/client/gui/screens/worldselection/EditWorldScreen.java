// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.logging.LogUtils;
import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import java.io.IOException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.slf4j.Logger;

/**
 * La modification d'un monde, réduite à son nom : « Save » écrit le champ du nom dans le level.dat
 * (LevelName) et rend true, « Cancel » rend false.
 */
public class EditWorldScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final LevelStorageSource.LevelStorageAccess levelAccess;
    private final String name;
    private final BooleanConsumer callback;
    private EditBox nameEdit;

    private EditWorldScreen(Minecraft minecraft, LevelStorageSource.LevelStorageAccess levelAccess, String name, BooleanConsumer callback) {
        super(Component.literal("Edit World"));
        this.levelAccess = levelAccess;
        this.name = name;
        this.callback = callback;
    }

    public static EditWorldScreen create(Minecraft minecraft, LevelStorageSource.LevelStorageAccess access, BooleanConsumer callback) throws IOException {
        return new EditWorldScreen(minecraft, access, access.getSummary(access.getDataTag()).getLevelName(), callback);
    }

    @Override
    protected void init() {
        nameEdit = addRenderableWidget(new EditBox(font, width / 2 - 100, 40, 200, 20, Component.literal("World Name")));
        nameEdit.setValue(name);
        addRenderableWidget(Button.builder(Component.literal("Save"), b -> onRename(nameEdit.getValue()))
                .bounds(width / 2 - 155, height - 32, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(width / 2 + 5, height - 32, 150, 20).build());
        setInitialFocus(nameEdit);
    }

    /**
     * Unlike the game, a rename failure is only logged, where the game also shows a toast; either
     * way, the callback then gets true.
     */
    private void onRename(String newName) {
        try {
            levelAccess.renameLevel(newName);
        } catch (IOException e) {
            LOGGER.error("Failed to access world '{}'", levelAccess.getLevelId(), e);
        }
        callback.accept(true);
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
