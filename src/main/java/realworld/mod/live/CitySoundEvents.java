package realworld.mod.live;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Ambiance sonore de la ville. */
public final class CitySoundEvents {
    private CitySoundEvents() {
    }

    /**
     * Entries are created only after register(modBus) has attached this register to the mod bus.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "realworldmc");

    /** Brouhaha de circulation. */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRAFFIC = sound("ville.circulation");
    /** Roulement de train/tram. */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRAIN = sound("ville.train");
    /** Ambiance terrasse — pour les tables de la ville. */
    public static final DeferredHolder<SoundEvent, SoundEvent> TERRACE = sound("ville.terrasse");
    /** Annonce de gare. */
    public static final DeferredHolder<SoundEvent, SoundEvent> STATION = sound("ville.gare");
    /** Clapotis de fontaine. */
    public static final DeferredHolder<SoundEvent, SoundEvent> FOUNTAIN = sound("ville.fontaine");
    /** Annonce de magasin. */
    public static final DeferredHolder<SoundEvent, SoundEvent> STORE = sound("ville.magasin");
    /** Bip court de passage de caisse. */
    public static final DeferredHolder<SoundEvent, SoundEvent> BEEP = sound("ville.bip");
    /** Sirène d'urgence, attachée aux véhicules prioritaires. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SIREN = sound("ville.sirene");

    /**
     * The name serves as both the registry path and the sound identifier. A variable-range event's
     * hearing distance grows with its playback volume.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("realworldmc", name)));
    }

    /**
     * This must run while the mod is being built, before registration events fire, or none of the
     * holders above will resolve.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
