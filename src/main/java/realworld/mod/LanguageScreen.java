/*
 * A start-up screen with two buttons that sets the interface language to French or English and
 * then opens `next`. The choice is stored under KEY in RwConfig, pushed to Tr, and copied into
 * Minecraft's own language setting. The static helpers let other code read the choice, test
 * whether it was made, or apply it once at init without showing the screen.
 */
package realworld.mod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Tr;

/** Language pick (FR/EN). The choice is remembered in the config. */
public final class LanguageScreen extends Screen {
    public static final String KEY = "langue"; // "fr" | "en"

    private final Screen next;
    /**
     * Makes applyOnce run its body only once per JVM.
     */
    private static boolean applied;

    public LanguageScreen(Screen next) {
        super(Component.literal("Langue / Language"));
        this.next = next;
    }

    /** Stored choice, falling back to Minecraft's language (fr→fr, else en). */
    public static String current() {
        // An empty stored value means no explicit choice yet.
        String l = RwConfig.str(KEY, "");
        if (!l.isEmpty()) return l;
        String mc = Minecraft.getInstance().options.languageCode;
        // Any Minecraft code starting with "fr", such as "fr_ca", maps to "fr"; a null or other
        // code maps to "en".
        return mc != null && mc.startsWith("fr") ? "fr" : "en";
    }

    /** Init-time: apply the stored language to Tr, once. The
     *  realworldmc.lang system property overrides it. */
    public static void applyOnce() {
        if (applied) return;
        applied = true;
        // The system property, when set, replaces the stored or derived language.
        Tr.setLang(System.getProperty("realworldmc.lang", current()));
    }

    /** True once the player has explicitly chosen. */
    public static boolean chosen() {
        return !RwConfig.str(KEY, "").isEmpty();
    }

    /** Apply and remember; Minecraft's own language follows, with a
     *  resource reload when it changes. */
    public static void choose(String lang) {
        RwConfig.put(KEY, lang);
        Tr.setLang(lang);
        Minecraft mc = Minecraft.getInstance();
        // Each choice maps to one fixed Minecraft code.
        String code = lang.equals("fr") ? "fr_fr" : "en_us";
        // Options are saved and resource packs reloaded only when Minecraft's language actually
        // changes; picking the current one just stores it and updates Tr.
        if (!code.equals(mc.options.languageCode)) {
            mc.options.languageCode = code;
            mc.getLanguageManager().setSelected(code);
            mc.options.save();
            mc.reloadResourcePacks();
        }
    }

    @Override
    protected void init() {
        int w = Math.min(220, width - 40);
        int x = width / 2 - w / 2;
        int y = height / 2 - 18;
        addRenderableWidget(AtlasButton.of(x, y, w, 30, "Français", AtlasButton.Style.PRIMARY,
                () -> pick("fr")).subtitle("Interface en français"));
        addRenderableWidget(AtlasButton.of(x, y + 38, w, 30, "English", AtlasButton.Style.SECONDARY,
                () -> pick("en")).subtitle("Interface in English"));
    }

    private void pick(String lang) {
        choose(lang);
        // With no next screen, the Atlas title screen opens.
        minecraft.gui.setScreen(next != null ? next : new AtlasTitleScreen());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false; // must choose
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        Atlas.background(g, width, height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        int cx = width / 2, y = height / 2 - 78;
        String t = "TrueEarth";
        // Centered by scaling the bold width by the same 1.7 factor the big text is drawn at.
        Atlas.big(g, font, t, cx - (int) (Atlas.width(font, t, Atlas.Weight.BOLD) * 1.7f / 2),
                y, 0xFFEEF2F4, 1.7f);
        String s = "Choisissez votre langue · Choose your language";
        Atlas.text(g, font, s, cx - Atlas.width(font, s) / 2, y + 30, 0xFFAEB8BF);
        // The buttons are drawn after the title and subtitle.
        super.extractRenderState(g, mouseX, mouseY, a);
    }
}
