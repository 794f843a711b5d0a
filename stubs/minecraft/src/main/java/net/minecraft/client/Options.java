// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client;

import net.minecraft.client.tutorial.TutorialSteps;

public class Options {
    public String languageCode;
    public boolean pauseOnLostFocus;
    public boolean skipMultiplayerWarning;
    public TutorialSteps tutorialStep;
    public void save() { }
    public CameraType getCameraType() { return null; }
    public void setCameraType(CameraType type) { }
    public boolean useNativeTransport() { return false; }
    public OptionInstance<Boolean> showAutosaveIndicator() { return null; }
    public OptionInstance<Integer> renderDistance() { return null; }
    public OptionInstance<Boolean> bobView() { return null; }
    public OptionInstance<CloudStatus> cloudStatus() { return null; }
}
