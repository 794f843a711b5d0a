// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    protected final StateDefinition<Block, BlockState> stateDefinition = null;
    public Block(BlockBehaviour.Properties properties) {
    }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return null; }
    public BlockState defaultBlockState() { return null; }
    protected void registerDefaultState(BlockState state) { }
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { }
    public BlockState getStateForPlacement(BlockPlaceContext context) { return null; }
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) { }
}
