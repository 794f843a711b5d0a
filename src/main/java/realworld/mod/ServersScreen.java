/*
 * Lists the saved servers of the vanilla ServerList as clickable row cards, pings the visible ones
 * in the background and opens vanilla screens to add, edit, remove, join or reach the local
 * network. init() builds every widget from the shared `selected` and `scroll` state and is re-run
 * by rebuildWidgets() and whenever this screen is set again after a sub-screen.
 * extractRenderState() then draws the panels and status text on top and starts pings for the rows
 * on screen. tick() drives the pinger and removed() drops its connections. The list geometry (top
 * 58, rows 32 high, gap 4, bottom at height − 44) appears in both init and rendering and must stay
 * identical in the two places.
 */
package realworld.mod;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.ManageServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Tr;

/**
 * Le Multijoueur de RealWorldMC : les serveurs enregistrés en cartes (état, ping, nombre de
 * joueurs) et une zone « Connexion directe » pour un serveur tapé à la main.
 *
 * Tout s'appuie sur la liste du client vanilla (servers.dat, ServerList) et son pinger ;
 * le réseau local reste accessible via l'écran vanilla.
 */
public final class ServersScreen extends Screen {

    /**
     * One pool of three threads, shared by every instance, runs the ping submissions so the render
     * thread never blocks on the network.
     */
    private static final ExecutorService PING = Executors.newFixedThreadPool(3, r -> {
        // threads démons : ils ne retiennent pas la fermeture du jeu
        Thread t = new Thread(r, "realworldmc-ping");
        t.setDaemon(true);
        return t;
    });

    private final Screen parent;
    /**
     * Loaded once, in the first init, then reused across rebuilds so in-memory edits and the
     * selection survive.
     */
    private ServerList servers;
    private final ServerStatusPinger pinger = new ServerStatusPinger();
    /**
     * Absolute index into `servers`, not a row on screen; init clamps it into range on every
     * rebuild.
     */
    private int selected = 0;
    /**
     * Index of the first visible row; mouseScrolled changes it freely and init clamps it
     * afterwards.
     */
    private int scroll = 0;
    /**
     * Time of the last row click, used by pick() to detect a double click.
     */
    private long lastClick;
    private EditBox address;
    /** Serveur en cours d'ajout ou de modification. */
    private ServerData editing;

    public ServersScreen(Screen parent) {
        super(Component.literal(Tr.t("Multijoueur")));
        this.parent = parent;
    }

    /**
     * Horizontal margin of at least 16, e.g. width 480 gives 480 / 18 = 26.
     */
    private int pad() { return Math.max(16, width / 18); }
    /**
     * The direct-connection panel only exists at 480 pixels wide or more; list width and rendering
     * both depend on this.
     */
    private boolean side() { return width >= 480; }

    @Override
    protected void init() {
        // The null check keeps the same list across rebuilds instead of reading servers.dat again.
        if (servers == null) {
            servers = new ServerList(minecraft);
            servers.load();
        }

        // — Barre haute : retour + actions
        int pad = pad();
        int y = 14;
        addRenderableWidget(AtlasButton.of(pad, y, 22, 22, "", AtlasButton.Style.SECONDARY, this::onClose)
                .icon(Atlas.Icon.BACK));
        int bw = 120;
        addRenderableWidget(AtlasButton.of(width - pad - bw, y, bw, 22,
                        "Ajouter un serveur", AtlasButton.Style.PRIMARY,
                        () -> {
                    // The blank entry is kept in `editing` so the callback adds the exact object
                    // the manage screen filled in.
                    editing = new ServerData("", "", ServerData.Type.OTHER);
                    minecraft.gui.setScreen(new ManageServerScreen(this,
                            Component.literal(Tr.t("Ajouter un serveur")),
                            ok -> {
                                if (ok) {
                                    servers.add(editing, false);
                                    servers.save();
                                    // Selects the entry just appended at the end.
                                    selected = servers.size() - 1;
                                }
                                // Setting this screen again re-runs init, so the new row appears.
                                minecraft.gui.setScreen(this);
                            }, editing));
                }).icon(Atlas.Icon.PLUS));
        addRenderableWidget(AtlasButton.of(width - pad - bw - 5 - 80, y, 80, 22, "Actualiser",
                AtlasButton.Style.SECONDARY, () -> {
                    // Back to INITIAL makes ping() retry each server the next time it is drawn.
                    for (int i = 0; i < servers.size(); i++) servers.get(i).setState(ServerData.State.INITIAL);
                    rebuildWidgets();
                }));

        // — Liste des serveurs
        int listW = side() ? width - 2 * pad - 178 - 8 : width - 2 * pad;
        // Same values as in extractRenderState; the row positions there must match the buttons
        // built here.
        int top = 58, rowH = 32, gap = 4;
        int bottom = height - 44;                                        // zone basse réservée aux actions
        // Rows that fit, at least one: with height 240, (196 − 58) / 36 = 3.
        int per = Math.max(1, (bottom - top) / (rowH + gap));
        // On an empty list min gives −1 and max brings it back to 0, so `selected` is 0 but
        // invalid; the actions check size before using it.
        selected = Math.max(0, Math.min(selected, servers.size() - 1));
        // Highest useful start is size − per, e.g. 10 servers with 3 rows gives 7; when everything
        // fits the value is negative and becomes 0.
        scroll = Math.max(0, Math.min(scroll, servers.size() - per));
        for (int i = scroll; i < Math.min(servers.size(), scroll + per); i++) {
            ServerData d = servers.get(i);
            // Copied into an effectively final local for the lambdas; the highlight compares
            // against the absolute index, so it stays correct while scrolling.
            int idx = i;
            addRenderableWidget(AtlasButton.of(pad, top + (i - scroll) * (rowH + gap), listW, rowH, d.name,
                            AtlasButton.Style.ROW, () -> pick(idx))
                    .subtitle(d.ip).reserve(120)              // ping/joueurs à droite de la carte
                    .selected(() -> selected == idx));
        }

        // — Panneau connexion directe (écran large)
        if (side()) {
            // Left edge of the 176-wide panel drawn in extractRenderState; the field and button
            // are placed inside it.
            int sx = width - pad - 176;
            address = new EditBox(font, sx + 16, 86, 144, 12, Component.literal(Tr.t("Adresse du serveur")));
            address.setBordered(false); // l'écrin sert d'encadrement
            address.setHint(Atlas.c("play.exemple.fr").copy().withColor(0xFF8D989F));
            address.setMaxLength(128);
            addRenderableWidget(address);
            addRenderableWidget(AtlasButton.of(sx + 10, 104, 156, 22, "Se connecter",
                    AtlasButton.Style.SECONDARY, () -> {
                        String ip = address.getValue().trim();
                        if (ip.isEmpty()) return;
                        // A typed address serves as both name and address of a temporary entry
                        // that is never added to the list.
                        ServerData typed = new ServerData(ip, ip, ServerData.Type.OTHER);
                        join(typed);
                    }));
        }

        // — Actions sur la sélection + bas
        boolean has = servers.size() > 0;
        // Footer buttons are placed right to left: fx moves left by each width plus a 5-pixel gap.
        int fy = height - 32;
        int fx = width - pad;
        AtlasButton joinB = addRenderableWidget(AtlasButton.of(fx - 84, fy, 84, 24,
                "Rejoindre", AtlasButton.Style.PRIMARY, () -> { if (servers.size() > 0) join(servers.get(selected)); }));
        // Disabled on an empty list; the callback checks the size again anyway.
        joinB.active = has;
        fx -= 84 + 5;
        addRenderableWidget(AtlasButton.of(fx - 110, fy, 110, 24, "Réseau local…", AtlasButton.Style.SECONDARY,
                () -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this))));
        fx -= 110 + 5;
        AtlasButton editB = addRenderableWidget(AtlasButton.of(fx - 70, fy, 70, 24, "Modifier",
                AtlasButton.Style.SECONDARY, this::edit));
        editB.active = has;
        fx -= 70 + 5;
        AtlasButton delB = addRenderableWidget(AtlasButton.of(fx - 64, fy, 64, 24, "Retirer",
                AtlasButton.Style.DANGER, this::remove));
        delB.active = has;
    }

    /**
     * Picks a row, or joins when the same row is clicked again within 350 ms; a click on another
     * row only selects it and starts a new timing.
     */
    private void pick(int i) {
        long now = System.currentTimeMillis();
        if (i == selected && now - lastClick < 350) { join(servers.get(i)); return; } // double-clic = rejoindre
        lastClick = now;
        selected = i;
    }

    private void join(ServerData d) {
        // The address string is parsed into host and port before connecting.
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(d.ip), d, false, null);
    }

    private void edit() {
        if (servers.size() == 0) return;
        ServerData cur = servers.get(selected);
        // Editing a separate copy leaves `cur` untouched on cancel; on confirm only name, address
        // and resource-pack status are copied back.
        editing = new ServerData(cur.name, cur.ip, ServerData.Type.OTHER);
        editing.copyFrom(cur);
        minecraft.gui.setScreen(new ManageServerScreen(this,
                Component.literal(Tr.t("Modifier le serveur")),
                ok -> {
                    if (ok) {
                        cur.name = editing.name;
                        cur.ip = editing.ip;
                        cur.setResourcePackStatus(editing.getResourcePackStatus());
                        cur.setState(ServerData.State.INITIAL); // rejoue le ping sur la nouvelle adresse
                        servers.save();
                    }
                    minecraft.gui.setScreen(this);
                }, editing));
    }

    private void remove() {
        if (servers.size() == 0) return;
        // Captured before the confirmation so the removal targets this entry even if `selected`
        // changes meanwhile.
        ServerData cur = servers.get(selected);
        minecraft.gui.setScreen(new ConfirmScreen(
                ok -> {
                    if (ok) {
                        servers.remove(cur);
                        servers.save();
                    }
                    minecraft.gui.setScreen(this);
                },
                Component.literal(Tr.t("Retirer « " + cur.name + " » de la liste ?")),
                Component.literal(Tr.t("Vous pourrez l'ajouter à nouveau avec son adresse.")),
                Component.literal(Tr.t("Retirer")), Component.literal(Tr.t("Annuler"))));
    }

    /**
     * Rendering calls this for every visible row on every frame; only INITIAL entries go further,
     * and setting PINGING right away stops the same server being submitted again.
     */
    private void ping(ServerData d) {
        if (d.state() != ServerData.State.INITIAL) return;
        d.setState(ServerData.State.PINGING);
        PING.submit(() -> {
            try {
                // When the status arrives, the server's protocol is compared with the client's to
                // choose SUCCESSFUL or INCOMPATIBLE; an exception while starting the ping marks it
                // UNREACHABLE.
                pinger.pingServer(d, () -> {}, () -> d.setState(
                        d.protocol == SharedConstants.getCurrentVersion().protocolVersion()
                                ? ServerData.State.SUCCESSFUL : ServerData.State.INCOMPATIBLE),
                        EventLoopGroupHolder.remote(minecraft.options.useNativeTransport()));
            } catch (Exception e) {
                d.setState(ServerData.State.UNREACHABLE);
            }
        });
    }

    /**
     * Maps each ping state to the line shown at the right of its card; the latency only appears
     * once the ping has succeeded.
     */
    private static String status(ServerData d) {
        return switch (d.state()) {
            case INITIAL, PINGING -> "Connexion…";
            case UNREACHABLE -> "Hors ligne";
            case INCOMPATIBLE -> "Version différente";
            case SUCCESSFUL -> "En ligne · " + d.ping + " ms";
        };
    }

    /**
     * Advances the pinger's open connections once per tick.
     */
    @Override
    public void tick() { pinger.tick(); }

    /**
     * Drops all pending pings when the screen is left.
     */
    @Override
    public void removed() { pinger.removeAll(); }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Signum makes one wheel notch move exactly one row whatever the delta; scrolling up
        // (positive) lowers the start index and init re-clamps it.
        scroll -= (int) Math.signum(sy);
        rebuildWidgets();
        return true;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF0F1316);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int pad = pad();
        // Must match the width given to the row buttons in init.
        int listW = side() ? width - 2 * pad - 178 - 8 : width - 2 * pad;
        Atlas.big(graphics, font, "Multijoueur", pad + 30, 18, 0xFFEEF2F4, 1.5f);
        Atlas.kicker(graphics, font, "Mes serveurs", pad, 44, 0xFFAEB8BF);

        if (side()) { // panneau connexion directe
            int sx = width - pad - 176;
            Atlas.panel(graphics, sx, 58, 176, 120);
            Atlas.text(graphics, font, "Connexion directe", sx + 10, 66, 0xFFEEF2F4, Atlas.Weight.BOLD);
            Atlas.box(graphics, sx + 10, 80, 156, 20, 0xFF0F1316,
                    address != null && address.isFocused() ? 0xFFF2B33D : 0xFF3A444B);
            Atlas.wrap(graphics, font, "Les serveurs TrueEarth partagent la même Terre : mêmes rues, trains et voitures.",
                    sx + 10, 132, 156, 0xFFAEB8BF);
        }

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);   // widgets avant les textes

        // — Liste : état et joueurs à droite de chaque carte

        int top = 58, rowH = 32, gap = 4;
        int bottom = height - 44;                                        // zone basse réservée aux actions
        int per = Math.max(1, (bottom - top) / (rowH + gap));
        // Walks the same visible range as init, writing into the 120 pixels each card reserves on
        // its right.
        for (int i = scroll; i < Math.min(servers.size(), scroll + per); i++) {
            ServerData d = servers.get(i);
            // Pings are started from rendering, so only servers currently on screen are contacted.
            ping(d);
            int y = top + (i - scroll) * (rowH + gap);

            // État coloré (en ligne, version différente, sinon neutre) + joueurs à droite
            String st = status(d);
            // Green for online, salmon for a different version, neutral gray for the other states.
            int col = d.state() == ServerData.State.SUCCESSFUL ? 0xFF7FD3C0
                    : d.state() == ServerData.State.INCOMPATIBLE ? 0xFFF4A08F : 0xFFAEB8BF;
            int sw = Atlas.width(font, st, Atlas.Weight.SEMI);
            Atlas.text(graphics, font, st, pad + listW - 10 - sw, y + 7, col, Atlas.Weight.SEMI);
            if (d.players != null) {
                String p = String.format(Locale.FRANCE, "%d / %d joueurs", d.players.online(), d.players.max());
                Atlas.text(graphics, font, p, pad + listW - 10 - Atlas.width(font, p), y + 18, 0xFF8D989F);
            }
        }

        if (servers.size() == 0) Atlas.text(graphics, font,
                "Aucun serveur enregistré : ajoutez-en un, ou connectez-vous directement.", pad, 62, 0xFFAEB8BF);

        graphics.fill(pad, height - 40, width - pad, height - 39, 0xFF2C343A);
        // Space left of the footer buttons, which take 343 pixels with their gaps; e.g. width 854
        // with pad 47 gives 854 − 94 − 418 = 342, and the selected name, shortened to fit, is
        // drawn only above 60.
        int room = width - 2 * pad - 418;
        if (servers.size() > 0 && room > 60) Atlas.text(graphics, font,
                Atlas.fit(font, servers.get(selected).name, room, Atlas.Weight.BOLD), pad, height - 24,
                0xFFEEF2F4, Atlas.Weight.BOLD);
    }
}
