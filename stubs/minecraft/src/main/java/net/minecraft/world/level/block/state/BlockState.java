// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    public boolean is(Block block) { return false; }
    public boolean is(TagKey<Block> tag) { return false; }
    public <T extends Comparable<T>> T getValue(Property<T> property) { return null; }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) { return null; }
    public boolean hasProperty(Property<?> property) { return false; }
    public Block getBlock() { return null; }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return null; }
    public boolean isAir() { return false; }
    public boolean isSolidRender() { return false; }
}
