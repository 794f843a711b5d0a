// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client;

import net.minecraft.client.tutorial.TutorialSteps;

/** Les options du jeu, en mémoire (save() n'écrit rien). */
public class Options {
    public String languageCode = "en_us";
    public boolean pauseOnLostFocus = true;
    public boolean skipMultiplayerWarning;
    public TutorialSteps tutorialStep = TutorialSteps.NONE;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Boolean> showAutosaveIndicator = new OptionInstance<>(true);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);

    /**
     * Writes nothing in this stub, whereas Minecraft's Options.save writes every option to
     * options.txt in the game directory.
     */
    public void save() {
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        cameraType = type;
    }

    public boolean useNativeTransport() {
        return true;
    }

    public OptionInstance<Boolean> showAutosaveIndicator() {
        return showAutosaveIndicator;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }
}
