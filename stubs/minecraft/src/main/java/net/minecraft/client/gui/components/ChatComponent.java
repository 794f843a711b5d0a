// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.components;

/** Les messages de chat vont sur la sortie standard (voir ServerPlayer) : rien à effacer ici. */
public class ChatComponent {
    /**
     * Empty here; Minecraft clears the chat lines and, when asked, the history of sent messages
     * too.
     */
    public void clearMessages(boolean clearSentMessages) {
    }
}
