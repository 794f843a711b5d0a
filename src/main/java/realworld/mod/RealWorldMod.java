/*
 * Mod entry point that registers the mod's content on the mod event bus. The static block queues
 * the chunk generator codec under the name earth. The constructor then attaches that register and
 * each content group to the bus, adds a network payload listener and loads the settings before
 * anything else can read them.
 */
package realworld.mod;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

import realworld.mod.block.StreetBlocks;
import realworld.mod.cable.CableEntity;
import realworld.mod.cable.RotorEntity;
import realworld.mod.car.CarEntities;
import realworld.mod.live.CitySoundEvents;
import realworld.mod.live.LiveWorld;
import realworld.util.Http;

/** Point d'entrée : enregistre le générateur, les entités et la config. */
@Mod(RealWorldMod.MODID)
public final class RealWorldMod {
    public static final String MODID = "realworldmc";
    public static final Logger LOGGER = LogUtils.getLogger();

    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, MODID);

    static {
        // Queued in the static initializer so the "earth" entry exists before the constructor hands
        // GENERATORS to the mod bus.
        GENERATORS.register("earth", () -> EarthChunkGenerator.CODEC);
    }

    public RealWorldMod(IEventBus modBus) {
        // Attaching the register to the bus makes its queued entries, here only earth, appear when
        // the chunk generator registry is built.
        GENERATORS.register(modBus);
        CarEntities.register(modBus);
        StreetBlocks.register(modBus);
        LiveWorld.register(modBus);
        CitySoundEvents.register(modBus);
        CableEntity.register(modBus);
        RotorEntity.register(modBus);
        // Registrar version "1" is marked optional, so the other side need not know this payload;
        // EarthInfo travels from server to client only.
        modBus.addListener((RegisterPayloadHandlersEvent ev) -> ev.registrar("1")
                .optional()
                .playToClient(EarthInfo.TYPE, EarthInfo.CODEC));
        // The first call reads both config files; any later RwConfig call finds the loaded flag
        // set and skips the read.
        RwConfig.load();
        Http.TIMEOUT_S = 45;
        LOGGER.info("TrueEarth chargé");
    }

}
