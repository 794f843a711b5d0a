// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties properties;

    protected BlockBehaviour(BlockBehaviour.Properties properties) {
        this.properties = properties;
    }

    /** Par défaut, le cube entier. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return properties.isRandomlyTicking;
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** Seuls l'air, la collision, l'occultation et les ticks aléatoires comptent dans la doublure ; le reste ne change rien. */
    public static class Properties {
        boolean isAir;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isRandomlyTicking;

        public static BlockBehaviour.Properties of() {
            return new Properties();
        }

        public BlockBehaviour.Properties mapColor(MapColor color) {
            return this;
        }

        /**
         * Both values are dropped in this stub, unlike Minecraft, which stores them as the block's
         * destroy time and explosion resistance.
         */
        public BlockBehaviour.Properties strength(float destroyTime, float explosionResistance) {
            return this;
        }

        public BlockBehaviour.Properties strength(float strength) {
            return this;
        }

        public BlockBehaviour.Properties sound(SoundType sound) {
            return this;
        }

        public BlockBehaviour.Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public BlockBehaviour.Properties noCollision() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public BlockBehaviour.Properties air() {
            isAir = true;
            return this;
        }

        public BlockBehaviour.Properties forceSolidOn() {
            return this;
        }

        public BlockBehaviour.Properties randomTicks() {
            isRandomlyTicking = true;
            return this;
        }

        /**
         * The emission function is ignored in this stub, unlike Minecraft, which keeps it to give
         * each block state its light level.
         */
        public BlockBehaviour.Properties lightLevel(ToIntFunction<BlockState> emission) {
            return this;
        }
    }
}
