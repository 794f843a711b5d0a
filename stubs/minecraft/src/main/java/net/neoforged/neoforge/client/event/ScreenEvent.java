// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    public Screen getScreen() { return null; }

    public static class Opening extends ScreenEvent implements ICancellableEvent {
        public Screen getNewScreen() { return null; }
        public void setNewScreen(Screen screen) { }
    }

    public static abstract class Init extends ScreenEvent {
        public List<GuiEventListener> getListenersList() { return null; }
        public void addListener(GuiEventListener listener) { }

        public static class Post extends ScreenEvent.Init {
        }
    }
}
