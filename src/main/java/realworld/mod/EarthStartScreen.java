package realworld.mod;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import realworld.earth.EarthEngine;
import realworld.gen.Settings;
import realworld.gen.WorldGenerator;
import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Tr;

/**
 * Création d'un monde « Terre entière » : la région de départ est d'abord téléchargée et bâtie
 * (les données restent en cache pour le monde), puis le monde est créé et ouvert.
 */
public final class EarthStartScreen extends Screen {
    /** Type de dimension de Y −2032 sur 4064 blocs (data/realworldmc/dimension_type/earth.json). */
    private static final ResourceKey<DimensionType> EARTH_TYPE = ResourceKey.create(Registries.DIMENSION_TYPE,
            Identifier.fromNamespaceAndPath("realworldmc", "earth"));

    private final Screen parent;
    private final String name;
    private final double lat;
    private final double lon;
    private final double scale;
    private final Settings.Detail detail;
    private final String folder;
    /** Sols d'après photo IGN (option de la carte, commune aux deux modes). */
    private final boolean ortho = MapScreen.STATE.ortho;
    private final long start = System.currentTimeMillis();
    /** Moteur provisoire de la préparation ; null tant qu'elle n'a pas commencé. */
    private EarthEngine engine;
    private String error;
    private boolean cancelled;

    public EarthStartScreen(Screen parent, String name, double lat, double lon, double scale, Settings.Detail detail) {
        super(Component.literal(Tr.t("Création du monde")));
        this.parent = parent;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.scale = scale;
        this.detail = detail;
        this.folder = WorldGenerator.safeFolder(name);
    }

    @Override
    protected void init() {
        // init revient à chaque redimensionnement : la préparation ne part qu'une fois.
        if (engine == null && error == null) {
            if (Files.exists(minecraft.getLevelSource().getBaseDir().resolve(folder))) {
                error = "Un monde nommé « " + folder + " » existe déjà : choisissez un autre nom.";
            } else {
                engine = new EarthEngine(lat, lon, scale, detail, "", ortho);
                EarthUpkeep.configure(engine);
                // Le lieu choisi est au bloc (0, 0).
                engine.regionAt(0, 0).whenComplete((r, ex) -> minecraft.execute(() -> prepared(ex)));
            }
        }
        int pad = Math.max(12, width / 20);
        addRenderableWidget(AtlasButton.of(width - pad - 110, height - 28, 110, 20,
                error == null ? "Annuler" : "Retour à la carte",
                error == null ? AtlasButton.Style.DANGER : AtlasButton.Style.GHOST, this::onClose));
    }

    private void prepared(Throwable ex) {
        engine.shutdown();
        if (cancelled) return;
        if (ex != null) {
            Throwable c = ex.getCause() != null ? ex.getCause() : ex;
            error = "Région de départ impossible à bâtir : " + c.getMessage();
            rebuildWidgets();
            return;
        }
        RwConfig.put("dernier.dossier", folder);
        RwConfig.put("dernier.nom", name);
        RwConfig.put("dernier.type", "Terre entière");
        RwConfig.put("dernier.lat", Double.toString(lat));
        RwConfig.put("dernier.lon", Double.toString(lon));
        // Créatif, paisible, commandes permises (/terre), comme les mondes de zone.
        minecraft.createWorldOpenFlows().createFreshLevel(folder,
                new LevelSettings(name, GameType.CREATIVE, new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, false),
                        true, WorldDataConfiguration.DEFAULT),
                new WorldOptions(0L, false, false), this::dimensions, parent);
    }

    /**
     * Les dimensions normales, l'overworld bâti par le générateur « Terre » sur toute sa hauteur,
     * avec la version des tuiles vectorielles de la préparation et l'option de sols d'après photo.
     */
    private WorldDimensions dimensions(HolderLookup.Provider registries) {
        WorldDimensions normal = WorldPresets.createNormalWorldDimensions(registries);
        Map<ResourceKey<LevelStem>, LevelStem> dims = new LinkedHashMap<>(normal.dimensions());
        dims.put(LevelStem.OVERWORLD, new LevelStem(registries.lookupOrThrow(Registries.DIMENSION_TYPE).getOrThrow(EARTH_TYPE),
                new EarthChunkGenerator(normal.overworld().getBiomeSource(), lat, lon, scale,
                        detail.name().toLowerCase(Locale.ROOT), engine.tilesTemplate(), ortho)));
        return new WorldDimensions(dims);
    }

    @Override
    public void onClose() {
        cancelled = true;
        if (engine != null) engine.shutdown();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        Atlas.background(g, width, height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        int pad = Math.max(12, width / 20);
        int top = 14;
        int w = width - 2 * pad;
        Atlas.text(g, font, error != null ? "ÉCHEC DE LA CRÉATION" : "MONDE ILLIMITÉ", pad, top,
                error != null ? 0xFFF4A08F : 0xFFAEB8BF);
        // Le titre est dessiné à l'échelle 1,6 : la largeur disponible est divisée d'autant.
        Atlas.big(g, font, Atlas.fit(font, name, (int) (w / 1.6)), pad, top + 11, 0xFFEEF2F4, 1.6f);
        Atlas.text(g, font, Atlas.fit(font, Atlas.coords(lat, lon) + " · " + MapScreen.scaleShort(scale), w),
                pad, top + 34, 0xFFAEB8BF);
        int y = top + 56;
        if (error != null) {
            for (FormattedCharSequence line : font.split(Atlas.c(error), w)) {
                Atlas.text(g, font, line, pad, y, 0xFFF4A08F);
                y += 10;
            }
        } else {
            String secs = (System.currentTimeMillis() - start) / 1000 + " s";
            Atlas.text(g, font, Atlas.fit(font, "Téléchargement et construction de la région de départ…", w - 40),
                    pad, y, 0xFFEEF2F4);
            Atlas.text(g, font, secs, width - pad - Atlas.width(font, secs), y, 0xFFF2B33D);
            // Dernier problème du moteur (source indisponible…) : la région se fait quand même.
            String p = engine == null ? null : engine.lastProblem();
            if (p != null) {
                for (FormattedCharSequence line : font.split(Atlas.c("⚠ " + p), w)) {
                    y += 10;
                    Atlas.text(g, font, line, pad, y + 4, 0xFFF2B33D);
                }
            }
        }
        super.extractRenderState(g, mouseX, mouseY, a);
    }
}
