/*
 * Declares the mod's street furniture blocks and their items in deferred registers, and makes
 * several of them follow real-world schedules. The random-ticking live blocks turn their block
 * centre into latitude and longitude through the world's chunk generator. They then ask a schedule
 * or live service whether to be lit, open, set out or showing something, and write their state
 * only when it changes. Connected shop windows, terrace pieces, market stalls and garland strands
 * are switched together by bounded flood fills, so a whole row changes at once; the stop display
 * keeps itself going on scheduled ticks, and chimneys pick their smoke on the client from the
 * local clock. The static initializer fills the registers and the ALL list, which
 * register(IEventBus) then attaches to the mod bus and feeds into the functional blocks creative
 * tab.
 */
package realworld.mod.block;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import realworld.live.BikeShare;
import realworld.live.LiveService;
import realworld.live.NightLights;
import realworld.mod.EarthChunkGenerator;
import realworld.mod.live.LiveWorld;
import realworld.util.Tr;

/**
 * Street furniture blocks, some of which follow live schedules at their real-world position.
 */
public final class StreetBlocks {
    /**
     * The private constructor keeps this static holder from being instantiated from outside.
     */
    private StreetBlocks() {
    }

    /**
     * Both registers use the mod id realworldmc; entries added during class initialization are
     * only turned into real blocks and items once the registers are attached to the mod bus in
     * register(IEventBus).
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("realworldmc");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("realworldmc");
    /**
     * Every block registered through the helpers below, kept in registration order, which is also
     * the order in which they are added to the creative tab.
     */
    private static final List<DeferredBlock<?>> ALL = new ArrayList<>();

    /** A prop with a fixed custom shape. */
    public static class Shaped extends Block {
        /**
         * The same shape is returned for every state, and Block's default collision shape is taken
         * from getShape, so outline and collision match.
         */
        private final VoxelShape shape;

        public Shaped(Properties props, VoxelShape shape) {
            super(props);
            this.shape = shape;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }
    }

    /** A horizontally facing prop; its north shape is rotated to the facing. */
    public static class Facing extends HorizontalDirectionalBlock {
        /**
         * Holds one shape per horizontal direction, derived once from the north shape; getShape
         * looks it up by the current FACING value.
         */
        private final Map<Direction, VoxelShape> shapes;

        public Facing(Properties props, VoxelShape north) {
            super(props);
            this.shapes = Shapes.rotateHorizontal(north);
            // The default state faces north; subclasses build their own defaults on top of this
            // state, so FACING must already be in the state definition.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Subclasses that add properties call this through super, so FACING stays part of
            // every subclass state.
            builder.add(FACING);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shapes.get(state.getValue(FACING));
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // The block faces the opposite of the player's horizontal look direction, so its front
            // turns toward the placer; for example, a player looking east places a block facing
            // west.
            return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        }
    }

    // ----- live-state logic -----

    /** Whether the light is on; drives the emitted light level. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /** Extinction flag passed to the street-lamp schedule. */
    public static final BooleanProperty EXTINCTION = BooleanProperty.create("extinction");
    /** Kind of indoor light or terrace piece, passed to the schedules. */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 2);

    /**
     * Returns the engine's latitude and longitude for the centre of the block column (x + 0.5, z +
     * 0.5), or null when the level is not generated by EarthChunkGenerator or its engine is not
     * set. Callers read [0] as latitude and [1] as longitude, and every live block returns early
     * on null, leaving its state unchanged.
     */
    static double[] latLon(ServerLevel level, BlockPos pos) {
        return level.getChunkSource().getGenerator() instanceof EarthChunkGenerator g && g.engine() != null
                ? g.engine().latLon(pos.getX() + 0.5, pos.getZ() + 0.5) : null;
    }

    static long seed(BlockPos pos) {
        // The packed position times a fixed constant, wrapping on overflow; the result is stable
        // for a position, so schedule calls and per-position thresholds give the same block the
        // same answer every time.
        return pos.asLong() * 2685821657736338717L;
    }

    /** Indoor ceiling light, switched on and off by the indoor schedule. */
    public static class Ceiling extends Block {
        public Ceiling(Properties props) {
            super(props);
            // Starts lit with kind 0 until a random tick checks the indoor schedule.
            registerDefaultState(stateDefinition.any().setValue(LIT, true).setValue(KIND, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(LIT, KIND);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Outside an Earth-generated world the light keeps whatever state it has.
            double[] ll = latLon(level, pos);
            if (ll == null) return;
            // The indoor schedule gets the block's kind, its location, the current wall-clock time
            // in milliseconds and the position seed, so neighbouring lights can differ at the same
            // moment.
            boolean on = NightLights.indoor(state.getValue(KIND), ll[0], ll[1], System.currentTimeMillis(), seed(pos));
            // Writes only on change, with UPDATE_CLIENTS so clients get the new state (and light
            // level) without neighbour updates.
            if (on != state.getValue(LIT)) level.setBlock(pos, state.setValue(LIT, on), Block.UPDATE_CLIENTS);
        }
    }

    /** Street-lamp head that follows the street-lamp schedule. */
    public static class LampHead extends Facing {
        public LampHead(Properties props, VoxelShape north) {
            super(props, north);
            // Builds on the north-facing default from Facing, adding lit and extinction off.
            registerDefaultState(defaultBlockState().setValue(LIT, true).setValue(EXTINCTION, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Calls super first so FACING is registered alongside LIT and EXTINCTION.
            super.createBlockStateDefinition(builder);
            builder.add(LIT, EXTINCTION);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // The schedule logic is shared with Lantern through lampTick.
            lampTick(state, level, pos);
        }
    }

    /** A lantern that lights up by the same schedule as the street lamps. */
    public static class Lantern extends Shaped {
        public Lantern(Properties props, VoxelShape shape) {
            super(props, shape);
            // Same defaults as the lamp head: lit, extinction off.
            registerDefaultState(stateDefinition.any().setValue(LIT, true).setValue(EXTINCTION, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(LIT, EXTINCTION);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            lampTick(state, level, pos);
        }
    }

    /**
     * Shared by LampHead and Lantern: the extinction flag, location, time and position seed go to
     * the street-lamp schedule, and the block is rewritten only when the answer differs from LIT.
     */
    static void lampTick(BlockState state, ServerLevel level, BlockPos pos) {
        double[] ll = latLon(level, pos);
        if (ll == null) return;
        boolean on = NightLights.streetLamp(state.getValue(EXTINCTION), ll[0], ll[1], System.currentTimeMillis(), seed(pos));
        if (on != state.getValue(LIT)) level.setBlock(pos, state.setValue(LIT, on), Block.UPDATE_CLIENTS);
    }

    /** Shop open state; a connected row of shop windows switches together. */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /**
     * Shop family index 0–4, passed unchanged to the shop schedule.
     */
    public static final IntegerProperty FAMILY = IntegerProperty.create("family", 0, 4);
    /**
     * Variant index 0–3, used by shop windows, terrace pieces and market stalls, each passing it
     * to its own schedule.
     */
    public static final IntegerProperty VAR = IntegerProperty.create("var", 0, 3);

    /**
     * Flood-fills from start through adjacent, loaded member blocks (at most 96 positions visited)
     * and sets prop to value on every member reached.
     */
    static void syncGroup(ServerLevel level, BlockPos start, Predicate<BlockState> member,
                          BooleanProperty prop, boolean value) {
        var todo = new ArrayDeque<BlockPos>();
        var seen = new HashSet<BlockPos>();
        todo.add(start);
        seen.add(start);
        // The loop stops once 96 positions are in seen, and rejected neighbours count too, so the
        // number of members actually set can be well below 96.
        while (!todo.isEmpty() && seen.size() < 96) {
            BlockPos at = todo.poll();
            BlockState st = level.getBlockState(at);
            // Each position is tested again when polled; if the start itself is not a member,
            // nothing is changed.
            if (!member.test(st)) continue;
            // Members that already hold the value are not rewritten but are still expanded, so the
            // fill passes through them to reach members that differ.
            if (st.getValue(prop) != value) level.setBlock(at, st.setValue(prop, value), Block.UPDATE_CLIENTS);
            for (Direction d : Direction.values()) {
                BlockPos n = at.relative(d);
                // Neighbours in all six directions are queued only when loaded and members;
                // because isLoaded is checked first, the fill never reads block states in unloaded
                // chunks.
                if (seen.add(n) && level.isLoaded(n) && member.test(level.getBlockState(n))) todo.add(n);
            }
        }
    }

    public static class ShopWindow extends Facing {
        public ShopWindow(Properties props) {
            super(props, Block.box(0, 0, 0, 16, 16, 1));
            // A pane one pixel deep on its north side before rotation, open by default with family
            // and variant 0.
            registerDefaultState(defaultBlockState().setValue(OPEN, true).setValue(FAMILY, 0).setValue(VAR, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(OPEN, FAMILY, VAR);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            double[] ll = latLon(level, pos);
            if (ll == null) return;
            // The shop schedule takes family, variant, location and time but no position seed, so
            // windows with equal inputs agree.
            boolean open = NightLights.shopOpen(state.getValue(FAMILY), state.getValue(VAR), ll[0], ll[1],
                    System.currentTimeMillis());
            // Only a window whose own state disagrees starts a fill. The fill sets every connected
            // window of this block type with the same facing, so a perpendicular shopfront is not
            // part of the group.
            if (open != state.getValue(OPEN)) {
                Direction f = state.getValue(FACING);
                syncGroup(level, pos, s -> s.getBlock() == this && s.getValue(FACING) == f, OPEN, open);
            }
        }
    }

    // ----- café terrace: table, chairs and parasol -----

    /** Whether terrace furniture is set out; a connected terrace switches together. */
    public static final BooleanProperty OUT = BooleanProperty.create("out");
    /**
     * Colour index 0–3, used by parasols and market stalls.
     */
    public static final IntegerProperty COLOR = IntegerProperty.create("color", 0, 3);

    /**
     * Table, chair and parasol count as one group, so a terrace of mixed pieces switches together.
     */
    static boolean terracePiece(BlockState s) {
        return s.getBlock() instanceof TerraceTable || s.getBlock() instanceof TerraceChair
                || s.getBlock() instanceof Parasol;
    }

    static void terraceTick(BlockState state, ServerLevel level, BlockPos pos) {
        double[] ll = latLon(level, pos);
        if (ll == null) return;
        // KIND 1 selects schedule 2, and kinds 0 and 2 select schedule 3; for example, a chair
        // with KIND 0 asks with 3. Variant, current rain, location and time complete the input.
        boolean out = NightLights.terraceOut(state.getValue(KIND) == 1 ? 2 : 3, state.getValue(VAR), level.isRaining(),
                ll[0], ll[1], System.currentTimeMillis());
        // The fill runs from this piece across all connected terrace pieces, whatever their
        // facing, kind or variant.
        if (out != state.getValue(OUT)) syncGroup(level, pos, StreetBlocks::terracePiece, OUT, out);
    }

    public static class TerraceTable extends Block {
        /**
         * A low table standing two pixels in from every edge.
         */
        private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 12, 14);

        public TerraceTable(Properties props) {
            super(props);
            registerDefaultState(stateDefinition.any().setValue(OUT, true).setValue(KIND, 0).setValue(VAR, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(OUT, KIND, VAR);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // When put away the table has an empty outline, and its collision follows, so it can
            // neither be targeted nor bumped into.
            return state.getValue(OUT) ? SHAPE : Shapes.empty();
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            terraceTick(state, level, pos);
        }
    }

    public static class TerraceChair extends Facing {
        public TerraceChair(Properties props) {
            super(props, Block.box(3.5, 0, 3.5, 12.5, 8, 12.5));
            registerDefaultState(defaultBlockState().setValue(OUT, true).setValue(KIND, 0).setValue(VAR, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(OUT, KIND, VAR);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // While set out, the chair uses the rotated shape from Facing; while put away, it has
            // an empty shape.
            return state.getValue(OUT) ? super.getShape(state, level, pos, context) : Shapes.empty();
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            terraceTick(state, level, pos);
        }
    }

    /** The terrace parasol; goes out and in with the rest of the terrace. */
    public static class Parasol extends Block {
        /**
         * A one-pixel pole through the block centre, full height.
         */
        private static final VoxelShape SHAPE = Block.box(7.5, 0, 7.5, 8.5, 16, 8.5);

        public Parasol(Properties props) {
            super(props);
            registerDefaultState(stateDefinition.any().setValue(OUT, true).setValue(KIND, 0).setValue(VAR, 0)
                    .setValue(COLOR, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(OUT, KIND, VAR, COLOR);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Put away, the parasol has no shape; set out, it keeps the thin pole.
            return state.getValue(OUT) ? SHAPE : Shapes.empty();
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            terraceTick(state, level, pos);
        }
    }

    // ----- flag: the country shown is a block state -----
    public static final IntegerProperty COUNTRY = IntegerProperty.create("country", 0, 9);

    // ----- open-air market stand and garlands -----
    /** Garland state: 0 hidden, 1 shown, 2 shown and lit. */
    public static final IntegerProperty FESTIVE = IntegerProperty.create("state", 0, 2);
    /**
     * Horizontal axis along which a garland strand runs; it also selects the garland's X or Z
     * shape.
     */
    public static final EnumProperty<Direction.Axis> HAXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public static class MarketStall extends Facing {
        public MarketStall(Properties props) {
            // The stall leaves a one-pixel margin at front and back before rotation.
            super(props, Block.box(0, 0, 1, 16, 14, 15));
            registerDefaultState(defaultBlockState().setValue(OUT, true).setValue(COLOR, 0).setValue(VAR, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(OUT, COLOR, VAR);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // A packed-away stall has an empty shape, like the terrace pieces.
            return state.getValue(OUT) ? super.getShape(state, level, pos, context) : Shapes.empty();
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            double[] ll = latLon(level, pos);
            if (ll == null) return;
            // The market schedule uses variant, location and time only, with no rain and no
            // position seed.
            boolean out = NightLights.marketOpen(state.getValue(VAR), ll[0], ll[1], System.currentTimeMillis());
            if (out != state.getValue(OUT)) {
                // Stalls are grouped by block type alone, regardless of facing, so touching stalls
                // facing opposite ways switch together.
                syncGroup(level, pos, s -> s.getBlock() == this, OUT, out);
            }
        }
    }

    /** Thin flag pole and cloth with no collision. */
    public static class Flag extends Facing {
        public Flag(Properties props) {
            // The outline is a two-pixel-thick slab spanning the block from north to south before
            // rotation; the collision shape is overridden below.
            super(props, Block.box(7, 0, 0, 9, 16, 16));
            registerDefaultState(defaultBlockState().setValue(COUNTRY, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(COUNTRY);
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // With no collision, the outline stays selectable while entities pass through.
            return Shapes.empty();
        }
    }

    /** Overhead garland whose festive state follows the festive schedule. */
    public static class Garland extends Block {
        /**
         * X runs along the x axis through the block centre and Z along the z axis; both are two
         * pixels thick at heights 6 to 8.
         */
        private static final VoxelShape X = Block.box(0, 6, 7, 16, 8, 9);
        private static final VoxelShape Z = Block.box(7, 6, 0, 9, 8, 16);

        public Garland(Properties props) {
            super(props);
            // New garlands lie along x and start hidden.
            registerDefaultState(stateDefinition.any().setValue(HAXIS, Direction.Axis.X).setValue(FESTIVE, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(HAXIS, FESTIVE);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Hidden garlands (state 0) have no outline, so they cannot be targeted; shown ones
            // pick the shape that matches their axis.
            return state.getValue(FESTIVE) == 0 ? Shapes.empty()
                    : state.getValue(HAXIS) == Direction.Axis.X ? X : Z;
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Collision is empty in every state, matching noCollision in the garland's properties.
            return Shapes.empty();
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            double[] ll = latLon(level, pos);
            if (ll == null) return;
            // The festive schedule returns a state 0–2 from location and time only.
            int st = NightLights.festive(ll[0], ll[1], System.currentTimeMillis());
            // Only a garland whose own state differs starts the strand update.
            if (st == state.getValue(FESTIVE)) return;
            // One garland, one moment: flood the whole strand along its axis.
            var todo = new ArrayDeque<BlockPos>(List.of(pos));
            // seen starts with the origin, so it is never queued twice.
            var seen = new HashSet<BlockPos>(todo);
            Direction.Axis ax = state.getValue(HAXIS);
            // The cap of 64 counts seen positions. Each visited garland adds at most its two axis
            // neighbours, so a straight strand of roughly 60 blocks can be covered from its
            // middle.
            while (!todo.isEmpty() && seen.size() < 64) {
                BlockPos at = todo.poll();
                BlockState s = level.getBlockState(at);
                // The walk stops at the first non-garland in each direction, so the strand ends at
                // a gap.
                if (s.getBlock() != this) continue;
                level.setBlock(at, s.setValue(FESTIVE, st), Block.UPDATE_CLIENTS);
                // Only the positive and negative sides of the origin's axis are followed, never
                // sideways or vertically.
                for (Direction d : new Direction[]{Direction.fromAxisAndDirection(ax, Direction.AxisDirection.POSITIVE),
                        Direction.fromAxisAndDirection(ax, Direction.AxisDirection.NEGATIVE)}) {
                    BlockPos n = at.relative(d);
                    // Neighbours only need to be loaded to be queued; whether they are garlands is
                    // checked when they are polled.
                    if (seen.add(n) && level.isLoaded(n)) todo.add(n);
                }
            }
        }
    }

    // ----- city bike dock: a bike is parked or not according to the local share fill rate -----
    public static final BooleanProperty BIKE = BooleanProperty.create("bike");

    public static class BikeDock extends Facing {
        public BikeDock(Properties props) {
            // A narrow stand against the south edge before rotation.
            super(props, Block.box(6, 0, 12, 10, 10, 16));
            registerDefaultState(defaultBlockState().setValue(BIKE, true));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(BIKE);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            double[] ll = latLon(level, pos);
            if (ll == null) return;
            // Fill rate of the local bike share as a fraction; NaN means there is no data for this
            // location.
            double fill = BikeShare.fill(ll[0], ll[1]);
            if (Double.isNaN(fill)) return; // no fill data here — leave it be
            // The unsigned shift keeps h non-negative, so h % 1000 is a stable per-dock bucket
            // from 0 to 999.
            long h = seed(pos) >>> 20;
            // A dock shows a bike when its bucket is below fill × 1000. At fill 0.4, docks with
            // buckets 0–399 have a bike, roughly 40% of them, and the same docks every time for
            // the same fill.
            boolean bike = (int) (h % 1000) < fill * 1000;
            if (bike != state.getValue(BIKE)) {
                level.setBlock(pos, state.setValue(BIKE, bike), Block.UPDATE_CLIENTS);
            }
        }
    }

    // ----- stop display that writes real next-departure times onto the sign above it -----

    /** 0 bus times · 1 train departures. */
    public static final IntegerProperty MODE = IntegerProperty.create("mode", 0, 1);

    public static class Display extends Shaped {
        // Counters of display ticks and of sign updates actually written.
        public static int updates;
        /**
         * Both counters are shared by every display, because they are static.
         */
        public static int ticks;

        public Display(Properties props) {
            // A thin upright panel through the middle of the block, in bus mode by default.
            super(props, Block.box(3, 0, 6, 13, 16, 10));
            registerDefaultState(defaultBlockState().setValue(MODE, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(MODE);
        }

        // A random tick starts the 400-tick update cycle when none is scheduled yet.
        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Checking for a pending tick keeps repeated random ticks from stacking extra update
            // cycles on one display.
            if (!level.getBlockTicks().hasScheduledTick(pos, this)) {
                update(state, level, pos);
                // 400 game ticks is 20 seconds at the normal 20 ticks per second.
                level.scheduleTick(pos, this, 400);
            }
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Each scheduled tick updates and reschedules itself, so the cycle goes on without
            // random ticks.
            update(state, level, pos);
            level.scheduleTick(pos, this, 400);
        }

        /**
         * The rows of the last successful write, joined by " | "; it is empty until a sign has
         * been written.
         */
        public static String lastText = "";

        static void update(BlockState state, ServerLevel level, BlockPos pos) {
            // Counted on every call, including calls that return early; updates counts only calls
            // that write the sign.
            ticks++;
            LiveService svc = LiveWorld.serviceForTests();
            double[] ll = latLon(level, pos);
            // Without a live service or Earth coordinates, the sign keeps its text.
            if (svc == null || ll == null) return;
            BlockPos signPos = pos.above();
            // The text goes to a sign block entity directly above the display; if there is none,
            // nothing happens.
            if (!(level.getBlockEntity(signPos) instanceof SignBlockEntity sign)) return;
            boolean trains = state.getValue(MODE) == 1;
            // Both lookups take the display's location and a limit of three rows, one for each
            // sign line under the header.
            List<String> rows = trains
                    ? svc.departures(ll[0], ll[1], 3)
                    : svc.nextBuses(ll[0], ll[1], 3);
            if (rows.isEmpty()) return; // nothing to show: the sign keeps its current text
            // The current front text supplies the bus header, the colour and the glow flag.
            SignText cur = sign.getText(SignTextSlot.FRONT);
            // Trains get a fixed header; buses keep the sign's own first line.
            String head = trains ? Tr.t("D\u00c9PARTS")
                    : cur.getMessages(false).get(0).getString();
            List<Component> msgs = new ArrayList<>();
            msgs.add(Component.literal(head));
            // The sign always gets four lines: the header plus three rows, padded with blanks. For
            // example, two rows give header, row 1, row 2 and an empty line; any rows after the
            // third are dropped.
            for (int i = 0; i < 3; i++) msgs.add(Component.literal(i < rows.size() ? rows.get(i) : ""));
            // The same list serves as plain and filtered messages, so filtered viewers see the
            // same text.
            SignText text = new SignText(msgs, msgs, cur.getColor(),
                    trains || cur.hasGlowingText()); // train boards always glow
            sign.setText(text, SignTextSlot.FRONT);
            // Both faces get identical text, so the board reads the same from either side.
            sign.setText(text, SignTextSlot.BACK);
            // setChanged marks the block entity as modified, so the new text is saved with the
            // chunk.
            sign.setChanged();
            BlockState bs = level.getBlockState(signPos);
            // An update with an unchanged state pushes the sign's new block entity data to clients
            // watching it.
            level.sendBlockUpdated(signPos, bs, bs, Block.UPDATE_ALL);
            updates++;
            // lastText is only updated after a successful write.
            lastText = String.join(" | ", rows);
        }
    }

    // ----- chimneys smoke outside May–September; the fuel is a block state -----

    /** Fuel kind: 1–2 campfire smoke, 3 white smoke, 4 never smokes. */
    public static final IntegerProperty FUEL = IntegerProperty.create("fuel", 0, 4);

    public static class Chimney extends Shaped {
        public Chimney(Properties props) {
            // A full-width block of half height, with fuel 0 by default.
            super(props, Block.box(0, 0, 0, 16, 8, 16));
            registerDefaultState(defaultBlockState().setValue(FUEL, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(FUEL);
        }

        // Client-side plume: whether a chimney smokes at all is fixed per position by its hash.
        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos,
                                RandomSource random) {
            int fuel = state.getValue(FUEL);
            if (fuel == 4) return;
            // Month and hour come from the client machine's local clock, not from the block's
            // real-world location or the game time.
            int month = LocalDate.now().getMonthValue();
            int hour = LocalTime.now().getHour();
            if (month > 4 && month < 10) return; // no smoke from May to September
            long h = seed(pos);
            // Night runs from 17:00 to 08:59 local time.
            boolean night = hour >= 17 || hour < 9;
            // Share of chimneys allowed to smoke: fuel 1 has the most, fuels 2 and 3 the next
            // most, and fuel 0 the fewest; for example, fuel 0 at noon allows 45%.
            double share = switch (fuel) {
                case 1 -> night ? 0.95 : 0.60;
                case 2, 3 -> night ? 0.90 : 0.75;
                default -> night ? 0.70 : 0.45;
            };
            // Per-position bucket 0–99 from the seed. With a share of 0.90, a chimney whose bucket
            // is 0–89 may smoke, and the others never do at that hour and fuel.
            if (Math.floorMod(h >>> 16, 100) >= share * 100) return;
            // A further random cut per animation tick keeps the plume thin: fuel 3 passes on 20%
            // of ticks, the other fuels on 35%.
            if (random.nextFloat() > (fuel == 3 ? 0.20f : 0.35f)) return; // thin plume
            // Jitters the start point by up to 0.15 blocks either side of the centre on x and z.
            double x = pos.getX() + 0.5 + (random.nextDouble() * 0.3 - 0.15);
            double z = pos.getZ() + 0.5 + (random.nextDouble() * 0.3 - 0.15);
            if (fuel == 3) {
                // White smoke starts just above the half-height top, at y + 0.6, with an upward
                // speed of 0.06.
                level.addAlwaysVisibleParticle(ParticleTypes.WHITE_SMOKE, true,
                        x, pos.getY() + 0.6, z, 0, 0.06, 0);
            } else {
                // Campfire smoke rises more slowly: 0.04 for fuel 1, 0.03 for fuel 2 and fuel 0.
                level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
                        x, pos.getY() + 0.6, z, 0, fuel == 1 ? 0.04 : 0.03, 0);
            }
        }
    }

    // ===== the props =====

    private static BlockBehaviour.Properties metal(MapColor color) {
        // Base settings for metal props: the given map colour, hardness 1.5, blast resistance 6,
        // metal sounds and no occlusion, so blocks behind thin shapes still render. Callers chain
        // more settings onto the result.
        return BlockBehaviour.Properties.of().mapColor(color).strength(1.5f, 6f).sound(SoundType.METAL).noOcclusion();
    }

    private static <B extends Block> DeferredBlock<B> register(String id, Function<BlockBehaviour.Properties, B> make,
                                                              BlockBehaviour.Properties props) {
        // The supplier returns the Properties object passed in, and the factory receives it when
        // the register creates the block.
        DeferredBlock<B> block = BLOCKS.registerBlock(id, make, () -> props);
        // Each block gets a plain block item under the same id.
        ITEMS.registerSimpleBlockItem(block);
        // Adding it to ALL puts it in the creative tab.
        ALL.add(block);
        return block;
    }

    private static DeferredBlock<Shaped> shaped(String id, VoxelShape shape, BlockBehaviour.Properties props) {
        // Same steps as register, with the block fixed to a Shaped that has the given shape.
        DeferredBlock<Shaped> block = BLOCKS.registerBlock(id, q -> new Shaped(q, shape), () -> props);
        ITEMS.registerSimpleBlockItem(block);
        ALL.add(block);
        return block;
    }

    private static DeferredBlock<Facing> facing(String id, VoxelShape north, BlockBehaviour.Properties props) {
        // Same steps as register, with the block fixed to a Facing rotated from the given north
        // shape.
        DeferredBlock<Facing> block = BLOCKS.registerBlock(id, q -> new Facing(q, north), () -> props);
        ITEMS.registerSimpleBlockItem(block);
        ALL.add(block);
        return block;
    }

    /**
     * A two-pixel post centred in the block, full height, also used on its own as the plain post.
     */
    private static final VoxelShape POST = Block.box(7, 0, 7, 9, 16, 9);
    /** Road sign: post plus plate, as the north-facing base shape. */
    private static final VoxelShape SIGN = Shapes.or(POST, Block.box(1, 2, 6, 15, 16, 7));

    /** Every road sign id. */
    public static final String[] SIGN_IDS = {
            "panneau_stop", "panneau_cedez", "panneau_yield",
            "panneau_30", "panneau_50", "panneau_70", "panneau_80", "panneau_90",
            "panneau_110", "panneau_130", "panneau_sens_interdit", "panneau_passage_pieton",
            "panneau_parking", "panneau_sens_unique", "panneau_zone_30",
            "panneau_entree", "panneau_sortie", "panneau_danger_pietons", "panneau_feux"};

    static {
        // --- street furniture ---
        shaped("poteau", POST, metal(net.minecraft.world.level.material.MapColor.METAL)); // plain post
        // Every road sign uses the SIGN shape and metal settings and differs only by id, apart
        // from the solid flag below.
        for (String id : SIGN_IDS) {
            // Entry and exit signs are forced solid.
            BlockBehaviour.Properties p = metal(net.minecraft.world.level.material.MapColor.METAL);
            // forceSolidOn makes these two signs report as solid despite noOcclusion.
            if (id.equals("panneau_entree") || id.equals("panneau_sortie")) p = p.forceSolidOn();
            facing(id, SIGN, p);
        }
        // Lamp masts: a base piece and a pole piece.
        shaped("socle_lampadaire", Block.box(5, 0, 5, 11, 16, 11), metal(net.minecraft.world.level.material.MapColor.COLOR_GRAY));
        shaped("mat_lampadaire", Block.box(6.5, 0, 6.5, 9.5, 16, 9.5), metal(net.minecraft.world.level.material.MapColor.COLOR_GRAY));
        // The lamp head and lantern random-tick to follow the street-lamp schedule, and emit light
        // 15 only while LIT.
        register("lampadaire", q -> new LampHead(q, Block.box(6.5, 0, 6.5, 9.5, 10, 9.5)),
                metal(net.minecraft.world.level.material.MapColor.COLOR_GRAY).randomTicks()
                        .lightLevel(s -> s.getValue(LIT) ? 15 : 0));
        shaped("socle_lanterne", Block.box(5, 0, 5, 11, 16, 11), metal(net.minecraft.world.level.material.MapColor.COLOR_BLACK));
        shaped("mat_lanterne", Block.box(7, 0, 7, 9, 16, 9), metal(net.minecraft.world.level.material.MapColor.COLOR_BLACK));
        register("lanterne", q -> new Lantern(q, Block.box(5, 0, 5, 11, 15, 11)),
                metal(net.minecraft.world.level.material.MapColor.COLOR_BLACK).randomTicks()
                        .lightLevel(s -> s.getValue(LIT) ? 15 : 0));
        // The ceiling light is weak (strength 0.3), uses glass sounds and emits light 15 only
        // while lit.
        register("plafonnier", Ceiling::new,
                BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.QUARTZ).strength(0.3f)
                        .sound(SoundType.GLASS).randomTicks().lightLevel(s -> s.getValue(LIT) ? 15 : 0));
        shaped("potelet", Block.box(6, 0, 6, 10, 14, 10), metal(net.minecraft.world.level.material.MapColor.COLOR_GREEN));
        shaped("poubelle", Block.box(4, 0, 4, 12, 14, 12), metal(net.minecraft.world.level.material.MapColor.COLOR_GREEN));
        facing("banc", Block.box(0, 0, 3, 16, 14, 13),
                BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.WOOD).strength(1.5f)
                        .sound(SoundType.WOOD).noOcclusion());
        facing("arceau_velo", Block.box(1, 0, 7.5, 15, 12.5, 8.5), metal(net.minecraft.world.level.material.MapColor.METAL));
        shaped("borne_incendie", Block.box(4, 0, 5, 12, 14, 11), metal(net.minecraft.world.level.material.MapColor.COLOR_RED));
        shaped("jardiniere", Block.box(1, 0, 1, 15, 10, 15),
                BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.STONE).strength(1.5f)
                        .sound(SoundType.STONE).noOcclusion());
        // The shop window random-ticks to follow the shop schedule; strength 0.8 and glass sounds
        // override the metal defaults.
        register("vitrine", ShopWindow::new,
                metal(net.minecraft.world.level.material.MapColor.METAL).strength(0.8f)
                        .sound(SoundType.GLASS).randomTicks());

        // --- terrace and other street props ---
        BlockBehaviour.Properties bistro = metal(net.minecraft.world.level.material.MapColor.COLOR_BLACK)
                .strength(0.8f).randomTicks();
        // Table and chair are built from the same bistro settings, both random-ticking for the
        // terrace schedule.
        register("terrasse_table", TerraceTable::new, bistro);
        register("terrasse_chaise", TerraceChair::new, bistro);
        // The parasol random-ticks as well, so any terrace piece can start the shared switch.
        register("parasol", Parasol::new, metal(net.minecraft.world.level.material.MapColor.WOOL)
                .strength(0.5f).sound(SoundType.WOOL).randomTicks());
        facing("boite_lettres", Block.box(3, 0, 4, 13, 16, 12), metal(net.minecraft.world.level.material.MapColor.COLOR_YELLOW));
        facing("boite_lettres_us", Block.box(3, 0, 4, 13, 16, 12), metal(net.minecraft.world.level.material.MapColor.COLOR_BLUE));
        shaped("fontaine", Block.box(4, 0, 4, 12, 16, 12), metal(net.minecraft.world.level.material.MapColor.COLOR_GREEN));
        shaped("fontaine_eau", Block.box(3.5, 0, 3.5, 12.5, 15, 12.5),
                metal(net.minecraft.world.level.material.MapColor.STONE));
        facing("conteneur_verre", Block.box(1.5, 0, 1.5, 14.5, 16, 14.5),
                metal(net.minecraft.world.level.material.MapColor.COLOR_GREEN));
        facing("borne_velo", Block.box(5, 0, 6, 11, 16, 10), metal(net.minecraft.world.level.material.MapColor.METAL));
        facing("borne_recharge", Block.box(4, 0, 6, 12, 16, 10), metal(net.minecraft.world.level.material.MapColor.SNOW));
        facing("plan_quartier", Block.box(1, 0, 6, 15, 16, 9), metal(net.minecraft.world.level.material.MapColor.COLOR_GREEN));
        facing("panneau_info", Block.box(1, 0, 6, 15, 16, 9), metal(net.minecraft.world.level.material.MapColor.COLOR_GREEN));
        facing("distributeur", Block.box(0, 0, 0, 16, 16, 16), metal(net.minecraft.world.level.material.MapColor.METAL));
        facing("borne_telephone", Block.box(4, 0, 6, 12, 16, 10), metal(net.minecraft.world.level.material.MapColor.COLOR_GRAY));
        // --- market, flags, garlands and live displays ---
        register("etal", MarketStall::new,
                BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.WOOD).strength(0.8f)
                        .sound(SoundType.WOOD).noOcclusion().randomTicks());
        // The flag has no randomTicks; its country changes only through its block state.
        register("drapeau", Flag::new,
                metal(net.minecraft.world.level.material.MapColor.WOOL).strength(0.5f).sound(SoundType.WOOL));
        // Garlands emit light 10 only in state 2; states 0 and 1 give none.
        register("guirlande", Garland::new,
                metal(net.minecraft.world.level.material.MapColor.COLOR_YELLOW).strength(0.2f)
                        .sound(SoundType.GLASS).noCollision().randomTicks()
                        .lightLevel(s -> s.getValue(FESTIVE) == 2 ? 10 : 0));
        // The bike dock random-ticks to follow the local fill rate.
        register("dock_velo", BikeDock::new, metal(net.minecraft.world.level.material.MapColor.METAL).randomTicks());
        // Random ticks here only start the display's scheduled update cycle.
        register("afficheur", Display::new,
                metal(net.minecraft.world.level.material.MapColor.COLOR_GRAY).randomTicks()
                        .lightLevel(s -> 4)); // constant faint glow
        facing("horodateur", Block.box(4, 0, 5, 12, 16, 11), metal(net.minecraft.world.level.material.MapColor.COLOR_GRAY));
        // The chimney needs no random ticks, because its smoke is drawn in animateTick on the
        // client.
        register("cheminee", Chimney::new,
                BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.STONE).strength(1.5f)
                        .sound(SoundType.STONE).noOcclusion());
        // --- shop, back-lane and rooftop props ---
        facing("caisse", Block.box(1, 0, 0, 15, 14, 16), metal(net.minecraft.world.level.material.MapColor.SNOW));
        // The fridge glows at light 6 in every state.
        facing("frigo", Block.box(0, 0, 0, 16, 16, 16), metal(net.minecraft.world.level.material.MapColor.SNOW).lightLevel(s -> 6));
        facing("chariot", Block.box(4, 0, 2, 12, 14, 15), metal(net.minecraft.world.level.material.MapColor.METAL));
        facing("chariot_elevateur", Block.box(3, 0, 2, 13, 16, 15), metal(net.minecraft.world.level.material.MapColor.COLOR_YELLOW));
        facing("rayonnage", Block.box(0, 0, 0, 16, 16, 16), metal(net.minecraft.world.level.material.MapColor.COLOR_BLUE));
        facing("pompe_essence", Block.box(3, 0, 4, 13, 16, 12), metal(net.minecraft.world.level.material.MapColor.SNOW));
        facing("climatiseur", Block.box(1, 0, 6, 15, 12, 16), metal(net.minecraft.world.level.material.MapColor.SNOW));
        facing("parabole", Block.box(2, 2, 3, 14, 14, 16), metal(net.minecraft.world.level.material.MapColor.SNOW));
    }

    /**
     * Call with the mod event bus. Using this class first runs the static initializer, so all
     * entries are already in the registers when they are attached.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Adds every registered prop, in ALL order, to the functional blocks tab, and leaves all
        // other tabs alone.
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() != CreativeModeTabs.FUNCTIONAL_BLOCKS) return;
            for (DeferredBlock<?> b : ALL) e.accept(b.get());
        });
    }
}
