/*
 * A client-tick state machine that does nothing unless realworldmc.mp.join is set. Step 0 waits on
 * a title screen and starts the connection. Step 1 waits until a player and level exist. Step 2
 * optionally sends the teleport command, detects arrival, then reports nearby entities and takes a
 * screenshot 900 ticks later before stopping the game. step, ticks and nearAt are static and
 * shared across ticks; ticks restarts at 0 on each step change, and each wait has a timeout that
 * stops the game.
 */
package realworld.mod;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import realworld.live.Vehicle;
import realworld.mod.live.LiveVehicleEntity;
import realworld.mod.live.Passant;

/**
 * Multiplayer smoke test: {@code -Drealworldmc.mp.join=host:port} connects from
 * the title screen, optionally travels with {@code /terre tp} to a real place,
 * logs the cars, passers-by and players around, takes a screenshot and quits.
 * Any failure quits the game with a log line.
 */
@EventBusSubscriber(modid = "realworldmc", value = Dist.CLIENT)
public final class MpTest {

    /**
     * When unset, tick returns at once and the test stays off.
     */
    public static final String JOIN = System.getProperty("realworldmc.mp.join");
    // "lat,lon" to travel to with /terre tp.
    private static final String PLACE = System.getProperty("realworldmc.mp.place", "");

    /**
     * step selects the phase; ticks counts client ticks since that phase began.
     */
    private static int step, ticks;

    private static void log(String m) {
        RealWorldMod.LOGGER.info("[mp] {} : {}",
                Minecraft.getInstance().getUser().getName(), m);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        if (JOIN == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Set every tick so the game keeps running when the window loses focus.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        switch (step) {
            case 0 -> {
                // Wait on the title screen for a while before connecting.
                if (!(mc.gui.screen() instanceof TitleScreen)
                        && !(mc.gui.screen() instanceof AtlasTitleScreen)) { ticks = 0; return; }
                // ticks was reset while any other screen was open, so this is 80 consecutive ticks
                // on a title screen.
                if (ticks < 80) return;
                log("connexion à " + JOIN);
                ConnectScreen.startConnecting(mc.gui.screen(), mc,
                        ServerAddress.parseString(JOIN),
                        new ServerData("Test", JOIN, ServerData.Type.OTHER), false, null);
                step = 1; ticks = 0;
            }
            case 1 -> {
                if (mc.player != null && mc.level != null) {
                    log("connecté en " + mc.player.blockPosition());
                    step = 2; ticks = 0;
                } else if (ticks > 6000) {
                    log("ÉCHEC : connexion impossible");
                    mc.stop();
                }
            }
            case 2 -> {
                // The command is sent once, at tick 100; PLACE must be "lat,lon", since both parts
                // are used as is.
                if (ticks == 100 && !PLACE.isEmpty()) {
                    String[] ll = PLACE.split(",");
                    mc.player.connection.sendCommand("terre tp " + ll[0] + " " + ll[1]);
                    log("voyage vers " + PLACE);
                }
                // Wait until the player is within about 200 m of the place.
                if (ticks > 120 && nearAt < 0 && PLACE.isEmpty()) {
                    // With no place given, arrival is declared on the first tick after 120.
                    nearAt = ticks;
                    log("arrivé");
                }
                // The position is checked every 40 ticks after tick 120, until arrival.
                if (ticks > 120 && ticks % 40 == 0 && nearAt < 0 && !PLACE.isEmpty()) {
                    String[] ll = PLACE.split(",");
                    double[] cur = EarthClient.latLon(mc.player.getX(), mc.player.getZ());
                    // Degrees are turned into meters with fixed factors of 111 000 per degree of
                    // latitude and 73 000 per degree of longitude; being 0.001° off in both gives
                    // hypot(111, 73) ≈ 133 m, which counts as arrived.
                    if (cur != null
                            && Math.hypot((cur[0] - Double.parseDouble(ll[0])) * 111_000,
                                          (cur[1] - Double.parseDouble(ll[1])) * 73_000) < 200) {
                        nearAt = ticks;
                        log("arrivé");
                    }
                }
                // Settled there for a while: log what's around and grab a shot.
                if (nearAt > 0 && ticks == nearAt + 900) {
                    // The count covers 160 blocks horizontally and 60 vertically around the
                    // player. Only vehicles of kind CAR are counted as cars.
                    AABB box = mc.player.getBoundingBox().inflate(160, 60, 160);
                    long cars = mc.level.getEntitiesOfClass(
                            LiveVehicleEntity.class, box,
                            v -> v.kind() == Vehicle.Kind.CAR).size();
                    long peds = mc.level.getEntitiesOfClass(
                            Passant.class, box).size();
                    log(String.format(Locale.ROOT,
                            "%d voitures, %d passants autour ; %d joueurs dans le monde : %s",
                            cars, peds, mc.level.players().size(),
                            String.join(", ", mc.level.players().stream()
                                    .map(p -> p.getName().getString()).toList())));
                    // The screenshot is named after the user, so several clients can share one
                    // game directory.
                    Screenshot.grab(mc.gameDirectory,
                            "mp_" + mc.getUser().getName() + ".png",
                            mc.gameRenderer.mainRenderTarget(), 1, m -> {});
                }
                // Stops 60 ticks after the report.
                if (nearAt > 0 && ticks == nearAt + 960) {
                    log("TERMINÉ");
                    mc.stop();
                }
                // Counted from the start of step 2 whether or not the player has arrived.
                if (ticks > 12000) {
                    log("ÉCHEC : lieu non atteint");
                    mc.stop();
                }
            }
        }
    }

    /**
     * -1 means not yet arrived; the arrival checks test < 0 and the report checks test > 0.
     */
    private static int nearAt = -1;
}
