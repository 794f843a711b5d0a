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
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return null; }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return null; }
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { }
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { }

    public static class Properties {
        public static BlockBehaviour.Properties of() { return null; }
        public BlockBehaviour.Properties mapColor(MapColor color) { return null; }
        public BlockBehaviour.Properties strength(float destroyTime, float explosionResistance) { return null; }
        public BlockBehaviour.Properties strength(float strength) { return null; }
        public BlockBehaviour.Properties sound(SoundType sound) { return null; }
        public BlockBehaviour.Properties noOcclusion() { return null; }
        public BlockBehaviour.Properties noCollision() { return null; }
        public BlockBehaviour.Properties forceSolidOn() { return null; }
        public BlockBehaviour.Properties randomTicks() { return null; }
        public BlockBehaviour.Properties lightLevel(ToIntFunction<BlockState> emission) { return null; }
    }
}
