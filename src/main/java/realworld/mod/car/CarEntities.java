/*
 * Registers the car entity type and a /voiture command that spawns one in front of the player who
 * runs it. register(modBus) must be called on the mod event bus so that the deferred holder CAR is
 * filled before spawn calls CAR.get(). The command takes zero, one or two words: the first may be
 * a vehicle type id or a color name, the second a color. All three forms funnel into spawn, which
 * picks the type, position and color, then adds the entity to the player's level.
 */
package realworld.mod.car;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import realworld.live.VehicleType;
import realworld.util.Tr;

/** Registration des voitures : entité + commande {@code /voiture [TypeOuCouleur]
 *  [Couleur]}. */
@EventBusSubscriber(modid = "realworldmc")
public final class CarEntities {
    private CarEntities() {}

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "realworldmc");

    /**
     * The 2.0 × 1.65 size is only the registered default; CarEntity.setType refreshes dimensions
     * from the vehicle type once it is set.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            EntityType<?>, EntityType<CarEntity>> CAR = ENTITIES.register("car", () ->
            EntityType.Builder.of(CarEntity::new, MobCategory.MISC)
                    .sized(2.0F, 1.65F).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("realworldmc", "car"))));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }

    @SubscribeEvent
    static void commands(RegisterCommandsEvent event) {
        // Each depth of the command tree has its own executes, so /voiture, /voiture X and
        // /voiture X Y all reach spawn, with null standing for a missing word.
        event.getDispatcher().register(Commands.literal("voiture")
                .executes(ctx -> spawn(ctx.getSource(), null, null))
                .then(Commands.argument("choix", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // The first word accepts either a type id or a color, so both lists
                            // are suggested here.
                            for (VehicleType vt : VehicleType.values()) builder.suggest(vt.id);
                            for (String c : CarEntity.COLOR_NAMES) builder.suggest(c);
                            return builder.buildFuture();
                        })
                        .executes(ctx -> spawn(ctx.getSource(),
                                StringArgumentType.getString(ctx, "choix"), null))
                        .then(Commands.argument("couleur", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    for (String c : CarEntity.COLOR_NAMES) builder.suggest(c);
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> spawn(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "choix"),
                                        StringArgumentType.getString(ctx, "couleur"))))));
    }

    /**
     * Returns 1 when a vehicle was added and 0 otherwise, which is the command's result count.
     */
    private static int spawn(CommandSourceStack src, String choice, String color) {
        // Only a server player has a position and facing to spawn from; the console and command
        // blocks get a failure message.
        if (!(src.getEntity() instanceof ServerPlayer player)) {
            src.sendFailure(Component.literal(Tr.t("À utiliser par un joueur.")));
            return 0;
        }
        VehicleType type = VehicleType.byName(choice);
        String col = color;
        // A single word that names no type is read as a color. For example, "/voiture rouge" gives
        // type CAR and color rouge. With two words, an unknown first word is dropped and the type
        // falls back to CAR.
        if (type == null && choice != null && col == null) col = choice;
        if (type == null) type = VehicleType.CAR;
        CarEntity car = CAR.get().create(player.level(), EntitySpawnReason.COMMAND);
        if (car == null) return 0;
        car.setType(type);
        float yaw = player.getYRot();
        // The center is placed 2.5 blocks plus half the vehicle's length ahead, so the near end
        // sits about 2.5 blocks from the player. A length of 4 puts the center 4.5 blocks away.
        double ahead = 2.5 + type.length / 2.0;
        // The facing vector (-sin yaw, cos yaw) points toward +Z at yaw 0 and toward -X at yaw 90.
        double x = player.getX() - Mth.sin(yaw * Mth.DEG_TO_RAD) * ahead;
        double z = player.getZ() + Mth.cos(yaw * Mth.DEG_TO_RAD) * ahead;
        car.snapTo(x, player.getY() + 0.5, z, yaw, 0.0F);
        if (col != null) {
            // The name is lowercased with the ROOT locale before it is looked up in the lowercase
            // palette names, so the match ignores case.
            int idx = java.util.Arrays.asList(CarEntity.COLOR_NAMES)
                    .indexOf(col.toLowerCase(java.util.Locale.ROOT));
            // An unknown color aborts before addFreshEntity, so the created car never joins the
            // world.
            if (idx < 0) {
                src.sendFailure(Component.literal(
                        Tr.t("Type ou couleur inconnu. Types : ")
                                + String.join(", ", java.util.Arrays.stream(VehicleType.values())
                                .map(t -> t.id).toList())
                                + Tr.t(" ; couleurs : ")
                                + String.join(", ", CarEntity.COLOR_NAMES)));
                return 0;
            }
            car.setColorIndex(idx);
        } else {
            // Without a color word, the color is drawn uniformly from the whole palette, not from
            // the weighted mix that CarEntity.tick uses.
            car.setColorIndex(player.getRandom().nextInt(CarEntity.COLORS.length));
        }
        // The entity is added last, so its type, position and color are already set when it enters
        // the world.
        player.level().addFreshEntity(car);
        src.sendSuccess(() -> Component.literal(Tr.t("Voiture prête : clic droit pour monter, ZQSD pour conduire, Espace pour le frein à main, Maj pour descendre.")),
                false);
        return 1;
    }
}
