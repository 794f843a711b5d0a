package realworld.mod;

import java.time.LocalDate;
import java.util.List;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Saisons visibles : le feuillage prend des teintes d'automne, brunit en hiver, puis reverdit
 * au printemps avec quelques arbres en fleurs. Déterministe par date et par position : chaque
 * groupe de blocs change à son rythme, toujours au même endroit.
 */
@EventBusSubscriber(modid = "realworldmc", value = Dist.CLIENT)
public final class Seasons {
    private Seasons() {}

    private static final int[] AUTUMN = {0xE0B53A, 0xD9772B, 0xB8462A, 0x9C6A2E, 0xC9A03A};

    @SubscribeEvent
    static void tints(RegisterColorHandlersEvent.BlockTintSources e) {
        BlockTintSource foliage = BlockTintSources.foliage();
        // Le bouleau a une teinte constante : on part de ce vert pour lui appliquer aussi les saisons.
        BlockTintSource birch = BlockTintSources.constant(0x80A755);
        e.register(List.of(seasonal(foliage)),
                Blocks.OAK_LEAVES, Blocks.DARK_OAK_LEAVES, Blocks.JUNGLE_LEAVES, Blocks.ACACIA_LEAVES);
        e.register(List.of(seasonal(birch)), Blocks.BIRCH_LEAVES);
    }

    private static BlockTintSource seasonal(BlockTintSource base) {
        return new BlockTintSource() {
            // Without a position there is no date or hemisphere to apply, so the plain base colour
            // is returned.
            @Override public int color(BlockState state) { return base.color(state); }
            @Override public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
                return season(base.colorInWorld(state, level, pos), pos);
            }
        };
    }

    static int season(int rgb, BlockPos pos) {
        double day = dayOfYear(pos);
        // Rythme stable par arbre : groupes de 4 blocs, jamais de scintillement.
        long h = (pos.getX() >> 2) * 73856093L ^ (pos.getZ() >> 2) * 19349663L;
        // Takes 16 bits of the hash and turns them into a stable r in [0, 1). For example, 0x8000
        // gives 0.5.
        double r = ((h >>> 11) & 0xFFFF) / 65536.0;
        if (day >= 263 && day < 335) {
            // Fin septembre → fin novembre : la part d'arbres colorés croît pendant 45 jours,
            // chaque arbre passant le cap selon sa valeur stable r.
            double k = Math.min(1.0, (day - 263) / 45.0);
            if (r > k) return rgb;
            // Multiplying by 997 spreads nearby r values across the palette, so neighbouring trees
            // get different colours.
            int c = AUTUMN[(int) (r * 997) % AUTUMN.length];
            // The blend strength grows with k and is capped at 0.9. At k = 0.49 it is about 0.74,
            // and it hits the cap from k = 0.8.
            return mix(rgb, c, Math.min(0.9, 0.5 + k * 0.5));
        }
        if (day >= 335 || day < 60) {
            // Hiver : teinte brunâtre.
            return mix(rgb, 0x7A6A55, 0.65);
        }
        if (day < 120) {
            // Printemps : à partir de fin mars, fleurs roses sur quelques arbres déterministes,
            // sinon un fond vert tendre.
            if (day >= 85 && r < 0.06) return mix(rgb, 0xF2BED0, 0.80); // ~6% des arbres : rose tendre
            return mix(rgb, 0x9BD35A, 0.35);            // jeunes pousses tendres
        }
        return rgb;
    }

    /** Jour de l'année selon le calendrier réel, décalé d'une demi-année dans l'hémisphère sud. */
    private static double dayOfYear(BlockPos pos) {
        int d = LocalDate.now().getDayOfYear();
        if (EarthClient.active()) {
            double[] ll = EarthClient.latLon(pos.getX(), pos.getZ());
            // Moves the day by half a year. Day 200 becomes (200 + 182) % 365 = 17, which falls in
            // the winter branch.
            if (ll != null && ll[0] < 0) d = (d + 182) % 365; // hémisphère sud : saisons inversées
        }
        return d;
    }

    private static int mix(int from, int to, double t) {
        int r = (int) (((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int g = (int) (((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = (int) ((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        // Keeps the alpha byte of from. The channels are blended linearly and truncated.
        return (from & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
