// Lanceur de la doublure : fait la part de NeoForge (bus, @Mod, @EventBusSubscriber, événements
// d'enregistrement) et celle du jeu (écrans, ticks, serveur intégré, chat), rien de plus.
package launcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * {@code Launcher <dossier du jeu>} : démarre le mod comme NeoForge, ouvre l'écran-titre et fait
 * tourner le jeu à 20 ticks par seconde jusqu'à {@code mc.stop()}. Chaque ligne de l'entrée
 * standard est un message du joueur : {@code /terre tp 48.85 2.29} passe par l'arbre de commandes.
 */
public final class Launcher {
    private Launcher() { }

    private static IEventBus modBus;
    /** Lignes tapées, jouées au tick suivant sur le fil du jeu. */
    private static final Queue<String> CHAT = new ConcurrentLinkedQueue<>();
    /** Les couches de l'interface inscrites par RegisterGuiLayersEvent, dans l'ordre. */
    private static List<GuiLayer> layers = List.of();
    /** Les textures que la dernière image a dessinées (rien ne s'affiche ; on peut les relire). */
    private static final Set<Identifier> DRAWN = new LinkedHashSet<>();

    public static void main(String[] args) throws Exception {
        Minecraft mc = start(Path.of(args.length > 0 ? args[0] : "run"), true);
        Thread in = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) CHAT.add(l);
            } catch (Exception ignored) {
            }
        }, "stdin");
        in.setDaemon(true);
        in.start();
        while (mc.isRunning()) {
            long t = System.currentTimeMillis();
            tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - t)));
        }
        tick();
        System.exit(0);
    }

    /** Démarre le mod et le jeu dans {@code gameDir} ; rend la main l'écran-titre ouvert. */
    public static Minecraft start(Path gameDir, boolean client) throws Exception {
        Files.createDirectories(gameDir.resolve("saves"));
        FMLPaths.loadAbsolutePaths(gameDir);
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        String modId = modId();
        List<Class<?>> classes = modClasses();
        modBus = BusBuilder.builder().build();
        Minecraft mc = Minecraft.getInstance();
        mc.gameDirectory = gameDir.toFile();
        // Les classes @Mod d'abord (le mod commun, puis celui du client), comme FML.
        List<Class<?>> mods = new ArrayList<>();
        for (Class<?> c : classes) {
            Mod m = c.getAnnotation(Mod.class);
            if (m != null && m.value().equals(modId) && on(m.dist(), dist)) mods.add(c);
        }
        mods.sort((a, b) -> a.getAnnotation(Mod.class).dist().length - b.getAnnotation(Mod.class).dist().length);
        for (Class<?> c : mods) {
            var k = c.getDeclaredConstructors()[0];
            k.setAccessible(true);
            // Only the first declared constructor is used. If it takes one parameter, it gets the
            // mod bus. FML can also pass the mod container and the Dist, so any other constructor
            // signature fails here.
            if (k.getParameterCount() == 1) k.newInstance(modBus); else k.newInstance();
        }
        // Les événements d'enregistrement, sur le bus du mod.
        List<Event> setup = new ArrayList<>(List.of(new RegisterEvent(), new RegisterPayloadHandlersEvent(),
                new EntityAttributeCreationEvent(), new BuildCreativeModeTabContentsEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)));
        if (client) setup.addAll(List.of(new RegisterClientPayloadHandlersEvent(), new RegisterKeyMappingsEvent(),
                new RegisterGuiLayersEvent(), new EntityRenderersEvent.RegisterLayerDefinitions(),
                new EntityRenderersEvent.RegisterRenderers(), new RegisterColorHandlersEvent.BlockTintSources(),
                new RegisterRenderStateModifiersEvent(), new FMLClientSetupEvent()));
        for (Class<?> c : classes) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s != null && s.modid().equals(modId) && on(s.value(), dist)) subscribe(c, setup);
        }
        // Each event is posted once. The game posts BuildCreativeModeTabContentsEvent once for
        // every creative tab, so listeners here only ever see FUNCTIONAL_BLOCKS.
        for (Event e : setup) modBus.post(e);
        Game.codecs = ((RegisterPayloadHandlersEvent) setup.get(1)).getCodecs();
        if (client) Game.handlers = ((RegisterClientPayloadHandlersEvent) setup.get(4)).getHandlers();
        if (client) layers = List.copyOf(((RegisterGuiLayersEvent) setup.get(6)).getLayers().values());
        WorldOpenFlows.host = Game::open;
        if (client) mc.gui.setScreen(new TitleScreen());
        return mc;
    }

    /** Un tick du jeu : tâches en attente, chat tapé, serveur intégré, le client (écran, entités), puis une image ; après mc.stop(), quitte le monde. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isRunning()) {
            if (mc.getSingleplayerServer() != null) mc.disconnectFromWorld(null);
            return;
        }
        mc.runAllTasks();
        for (String l; (l = CHAT.poll()) != null; ) chat(l);
        if (mc.getSingleplayerServer() != null) Game.tick(mc.getSingleplayerServer());
        if (mc.gui.screen() != null) mc.gui.screen().tick();
        if (mc.level != null && mc.player != null && !mc.isPaused()) Game.tickClient(mc);
        // Only the Post phase is posted. NeoForge also posts ClientTickEvent.Pre at the start of
        // every client tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // One frame is drawn per tick, so main gives at most 20 frames a second. The game draws
        // frames independently of its ticks.
        frame(mc);
    }

    /**
     * Une image, comme le jeu la dessine, sans rien afficher : RenderFrameEvent.Pre ; dans un monde,
     * la caméra (distance en vue détachée, angles, mains en première personne) ; l'écran ouvert, le
     * pointeur en son centre, ou, dans un monde sans écran, les couches de l'interface ; RenderFrameEvent.Post.
     */
    private static void frame(Minecraft mc) {
        DeltaTracker delta = mc.getDeltaTracker();
        float pt = delta.getGameTimeDeltaPartialTick(false);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        DRAWN.clear();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor() {
            @Override
            public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
                DRAWN.add(texture);
            }
        };
        if (mc.level != null && mc.player != null) {
            Camera camera = mc.gameRenderer.getMainCamera();
            CameraType view = mc.options.getCameraType();
            boolean front = view == CameraType.THIRD_PERSON_FRONT;
            if (!view.isFirstPerson()) NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(camera, front, 1.0F, 4.0F));
            NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(mc.gameRenderer, camera, pt,
                    mc.player.getYRot(pt) + (front ? 180 : 0), front ? -mc.player.getXRot(pt) : mc.player.getXRot(pt), 0));
            if (view.isFirstPerson() && !mc.gui.hud.isHidden()) {
                // Ni collecteur ni lumière à calculer : rien ne se dessine (pleine lumière, main vide).
                for (InteractionHand hand : InteractionHand.values()) NeoForge.EVENT_BUS.post(new RenderHandEvent(hand,
                        new PoseStack(), null, 0xF000F0, pt, mc.player.getXRot(pt), 0, 0, ItemStack.EMPTY));
            }
        }
        Screen s = mc.gui.screen();
        // The HUD layers are skipped whenever a screen is open. The game still renders them
        // beneath screens opened inside a world.
        if (s == null && mc.level != null && mc.player != null) for (GuiLayer l : layers) l.render(g, delta);
        if (s != null) {
            s.extractBackground(g, s.width / 2, s.height / 2, pt);
            s.extractRenderState(g, s.width / 2, s.height / 2, pt);
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
    }

    /** Les textures que la dernière image a dessinées. */
    public static Set<Identifier> drawn() {
        return Set.copyOf(DRAWN);
    }

    /** Tourne jusqu'à ce que {@code done} soit vrai, au plus {@code maxTicks} ticks ; rend {@code done}. */
    public static boolean runUntil(BooleanSupplier done, int maxTicks) throws InterruptedException {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            tick();
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    /** Une ligne du joueur : une commande (« /… ») part au serveur, le reste est affiché. */
    public static void chat(String line) {
        Minecraft mc = Minecraft.getInstance();
        if (line.startsWith("/") && mc.player != null) mc.player.connection.sendCommand(line.substring(1));
        else if (!line.isBlank()) System.out.println("<joueur> " + line);
    }

    private static boolean on(Dist[] dists, Dist dist) {
        return dists.length == 0 || Arrays.asList(dists).contains(dist);
    }

    /** Chaque méthode statique @SubscribeEvent, sur le bus de son événement (celui du mod pour ceux de {@code setup}). */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> c, List<Event> setup) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent a = m.getAnnotation(SubscribeEvent.class);
            if (a == null || !Modifier.isStatic(m.getModifiers())) continue;
            m.setAccessible(true);
            Class<Event> type = (Class<Event>) m.getParameterTypes()[0];
            // The bus is chosen by whether the event type matches one of the setup events.
            // NeoForge decides by the IModBusEvent marker instead, so other mod-bus events, such
            // as lifecycle ones, land on the game bus here.
            IEventBus bus = setup.stream().anyMatch(type::isInstance) ? modBus : NeoForge.EVENT_BUS;
            bus.addListener(a.priority(), a.receiveCanceled(), type, e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException x) {
                    Throwable t = x.getCause() != null ? x.getCause() : x;
                    if (t instanceof RuntimeException r) throw r;
                    if (t instanceof Error r) throw r;
                    throw new IllegalStateException(t);
                }
            });
        }
    }

    /** Le modId du mods.toml. */
    private static String modId() throws Exception {
        try (InputStream in = Launcher.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Only the first modId is taken, so a mods.toml that declares several mods loads just
            // one. With none, group throws IllegalStateException.
            m.find();
            return m.group(1);
        }
    }

    /** Les classes sous realworld/ du classpath (dossier ou jar), chargées sans être initialisées. */
    private static List<Class<?>> modClasses() throws Exception {
        ClassLoader cl = Launcher.class.getClassLoader();
        List<String> names = new ArrayList<>();
        // Only classes under the realworld package are considered. FML finds @Mod and
        // @EventBusSubscriber classes anywhere in the mod.
        for (URL u : java.util.Collections.list(cl.getResources("realworld"))) {
            if (u.getProtocol().equals("jar")) {
                try (var jar = ((JarURLConnection) u.openConnection()).getJarFile()) {
                    jar.stream().map(e -> e.getName()).filter(n -> n.startsWith("realworld/")).forEach(names::add);
                }
            } else {
                Path root = Path.of(u.toURI()).getParent();
                try (Stream<Path> s = Files.walk(root.resolve("realworld"))) {
                    s.map(p -> root.relativize(p).toString().replace('\\', '/')).forEach(names::add);
                }
            }
        }
        List<Class<?>> out = new ArrayList<>();
        for (String n : names) {
            if (!n.endsWith(".class")) continue;
            try {
                out.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, cl));
            } catch (LinkageError | ClassNotFoundException ignored) {
                // classe qui ne se charge pas hors du jeu (mixin…) : sans @Mod ni abonné
            }
        }
        return out;
    }
}
