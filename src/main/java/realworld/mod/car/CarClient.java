package realworld.mod.car;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import org.lwjgl.glfw.GLFW;

import realworld.live.VehicleType;
import realworld.mod.EarthClient;
import realworld.mod.RealWorldClient;

// Client side of the drivable car: renderer, models, driver pose, key binding and camera handling.
@EventBusSubscriber(modid = "realworldmc", value = Dist.CLIENT)
public final class CarClient {
	private CarClient() {}

	// Model layers of the car, all under the realworldmc:car location.
	private static ModelLayerLocation layer(String name) {
		return new ModelLayerLocation(Identifier.fromNamespaceAndPath("realworldmc", "car"), name);
	}

	public static final ModelLayerLocation BODY = layer("body");
	public static final ModelLayerLocation DETAILS = layer("details");
	public static final ModelLayerLocation CABIN = layer("cabin");
	public static final ModelLayerLocation GLASS = layer("glass");
	private static Identifier tex(String name) {
		return Identifier.fromNamespaceAndPath("realworldmc", "textures/entity/" + name + ".png");
	}
	public static final Identifier BODY_TEX = tex("car_body");
	public static final Identifier DETAILS_TEX = tex("car_details");
	public static final Identifier CABIN_TEX = tex("car_cabin");
	public static final Identifier GLASS_TEX = tex("car_glass");
	/** Render data set on the state of an avatar driving a car: the steering input and the vehicle type ordinal. */
	public static final ContextKey<Float> STEER = new ContextKey<>(Identifier.fromNamespaceAndPath("realworldmc", "car_steer"));
	public static final ContextKey<Integer> TYPE = new ContextKey<>(Identifier.fromNamespaceAndPath("realworldmc", "car_type"));

	@SubscribeEvent
	static void setup(FMLClientSetupEvent e) {
		// Give the car entity the local player's key presses and the camera-lock setting.
		CarEntity.clientInput = () -> {
			var p = Minecraft.getInstance().player;
			// With no local player, the car sees no keys pressed.
			return p == null ? Input.EMPTY : p.input.keyPresses;
		};
		// The lambda reads lockCamera each time it is called, so later changes to the field take
		// effect.
		CarEntity.limitLook = () -> lockCamera;
	}

	/** Hold to look out the back. */
	public static final KeyMapping LOOK_BACK = new KeyMapping(
			"key.realworldmc.look_back", GLFW.GLFW_KEY_4, RealWorldClient.CATEGORY);

	/** When set, the driver is kept in first-person view. */
	public static boolean lockCamera = true;

	/** Keeps the rear view on without holding LOOK_BACK. */
	public static boolean forceLookBack = false;

	/** The front wheels turn by at most this at full steering (radians, ~26 degrees). */
	public static final float MAX_WHEEL_TURN = 0.45f;

	@SubscribeEvent
	static void keys(RegisterKeyMappingsEvent e) {
		e.register(LOOK_BACK);
	}

	/** True while the local player is the character driving a car. */
	private static boolean driving() {
		var p = Minecraft.getInstance().player;
		return p != null && p.getVehicle() instanceof CarEntity car && car.getControllingPassenger() == p;
	}

	/**
	 * Ticks the GPS while driving with the earth view active, and forces first-person view while
	 * driving with the camera locked.
	 */
	@SubscribeEvent
	static void lockView(ClientTickEvent.Post e) {
		Minecraft mc = Minecraft.getInstance();
		// driving() checks the player for null first, so mc.player can be dereferenced after it.
		if (driving() && mc.player.getVehicle() instanceof CarEntity car && EarthClient.active()) {
			Gps.tick(mc, car);
		}

		// Checked every tick, so a camera switch by the player is undone on the next tick while
		// driving with the lock on.
		if (lockCamera && driving() && !mc.options.getCameraType().isFirstPerson()) {
			mc.options.setCameraType(CameraType.FIRST_PERSON);
		}
	}

	/**
	 * Holding the look-back key, or with forceLookBack set, turns a first-person camera in a car to face
	 * the rear of the car. The pitch is clamped to -10..25 degrees.
	 */
	@SubscribeEvent
	static void lookBack(ViewportEvent.ComputeCameraAngles e) {
		var p = Minecraft.getInstance().player;
		if ((LOOK_BACK.isDown() || forceLookBack) && p != null
				&& p.getVehicle() instanceof CarEntity car
				&& Minecraft.getInstance().options.getCameraType().isFirstPerson()) {
			// Face the rear by the vehicle's own orientation only.
			e.setYaw(car.getYRot(e.getPartialTick()) + 180f);
			// Clamps the pitch: 40 becomes 25, -30 becomes -10, and 5 stays 5.
			e.setPitch(Math.max(-10f, Math.min(25f, e.getPitch())));
		}
	}

	/** The detached camera sits at least 6.5 blocks back while riding a car. */
	@SubscribeEvent
	static void cameraDistance(CalculateDetachedCameraDistanceEvent e) {
		var p = Minecraft.getInstance().player;
		// Math.max only ever lengthens the distance. A distance already longer than 6.5 is left as
		// it is.
		if (p != null && p.getVehicle() instanceof CarEntity) e.setDistance(Math.max(e.getDistance(), 6.5f));
	}

	@SubscribeEvent
	static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
		CarModels.register(e);
	}

	@SubscribeEvent
	static void renderers(EntityRenderersEvent.RegisterRenderers e) {
		e.registerEntityRenderer(CarEntities.CAR.get(), Renderer::new);
	}

	/**
	 * Stores the steering input and the vehicle type on the render state of an avatar driving a car.
	 */
	@SubscribeEvent
	static void renderStates(RegisterRenderStateModifiersEvent e) {
		e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
			@Override
			public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
				// Only the controlling passenger gets STEER and TYPE. Other riders' states carry
				// neither.
				if (avatar.getVehicle() instanceof CarEntity car && car.getControllingPassenger() == avatar) {
					state.setRenderData(STEER, car.steer(Minecraft.getInstance().getDeltaTracker()
							.getGameTimeDeltaPartialTick(false)));
					// Stored as an ordinal, so reordering VehicleType changes what readers map it
					// back to.
					state.setRenderData(TYPE, car.type().ordinal());
				}
			}
		});
	}

	/** Hides the vanilla first-person hands of the local driver; the renderer draws its own arms. */
	@SubscribeEvent
	static void hideHands(RenderHandEvent e) {
		var p = Minecraft.getInstance().player;
		if (p != null && p.getVehicle() instanceof CarEntity car && car.getControllingPassenger() == p) {
			// Only the local driver's hands are hidden. A local passenger keeps the vanilla hands.
			e.setCanceled(true);
		}
	}

	/**
	 * Poses a humanoid driver: the arms on the wheel by the vehicle's seat and, where the seat defines
	 * them, the legs.
	 */
	public static void poseDriver(HumanoidModel<?> model, float steer, boolean slim, realworld.live.VehicleType type) {
		CarSeat seat = CarSeat.of(type);
		// arm returns {xRot, yRot}. zRot is zeroed so no roll from other animation stays on the
		// arms.
		float[] l = seat.arm(true, steer, slim);
		float[] r = seat.arm(false, steer, slim);
		model.leftArm.xRot  = l[0]; model.leftArm.yRot  = l[1]; model.leftArm.zRot  = 0f;
		model.rightArm.xRot = r[0]; model.rightArm.yRot = r[1]; model.rightArm.zRot = 0f;

		// Seats with a leg pose set the legs to it.
		float[] legs = seat.legs();
		if (legs != null) {
			// Both legs share the pitch and take mirrored yaw, so they splay evenly.
			model.leftLeg.xRot = model.rightLeg.xRot = legs[0];
			model.leftLeg.yRot = legs[1];
			model.rightLeg.yRot = -legs[1];
			model.rightLeg.zRot = model.leftLeg.zRot = 0f;
		}
	}

	/** What the state carries besides the shared entity state: where the car points and where the wheels turn. */
	public static final class State extends EntityRenderState {
		public float yRot;
		public float wheelRot;
		public float steer;   // steering input: yaw of the front wheels and the driver's hands
		/**
		 * -1 as ARGB is opaque white, which leaves the texture untinted.
		 */
		public int color = -1;                        // body tint
		public int accent = -1;                       // accent tint
		public VehicleType type = VehicleType.CAR;    // vehicle type, selects the seat
		public boolean firstPersonDriver;             // the local player drives in first person, so we draw the arms
		public boolean slim;                          // slim-armed skin
		public boolean leftSleeve, rightSleeve;       // the skin's sleeve layer, shown/hidden in settings
		public Identifier skin;                       // the local player's skin texture
		public boolean gps;
	}

	/**
	 * Car model: spins the wheels, steers the front ones and turns the steering wheel.
	 */
	public static final class Model extends EntityModel<State> {
		/** Wheel part names looked up in the model; missing ones are skipped. */
		private static final String[] FRONT = {"wheel_fl", "wheel_fr", "wheel_f"};
		private static final String[] REAR = {"wheel_rl", "wheel_rr", "wheel_r", "wheel_r1l", "wheel_r1r", "wheel_r2l", "wheel_r2r"};

		private final java.util.List<ModelPart> front = new java.util.ArrayList<>();
		private final java.util.List<ModelPart> rear = new java.util.ArrayList<>();
		private final ModelPart steering;
		private final CarSeat seat;

		public Model(ModelPart root, CarSeat seat) {
			super(root);
			this.seat = seat;
			// FRONT and REAR list the names a model may have. A model with only wheel_f gets one
			// front wheel.
			for (String n : FRONT) if (root.hasChild(n)) front.add(root.getChild(n));
			for (String n : REAR) if (root.hasChild(n)) rear.add(root.getChild(n));
			// A model with steering_column must also have a steering_wheel child under it.
			steering = root.hasChild("steering_column") ? root.getChild("steering_column").getChild("steering_wheel") : null;
		}

		@Override
		public void setupAnim(State state) {
			super.setupAnim(state);
			// All wheels roll; the front ones also yaw with the steering.
			for (ModelPart w : front) {
				w.xRot = state.wheelRot;
				// With full steering (1), the wheels turn 0.45 rad. With half steering (0.5), they
				// turn 0.225 rad.
				w.yRot = state.steer * MAX_WHEEL_TURN;
			}
			for (ModelPart w : rear) w.xRot = state.wheelRot;
			// The steering wheel turns by the seat's wheel angle.
			if (steering != null) steering.zRot = seat.wheelAngle(state.steer);
		}
	}

	/**
	 * First-person arms of the local driver, drawn from the player model with every other part hidden.
	 */
	static final class Arms extends net.minecraft.client.model.Model<State> {
		private final ModelPart leftArm, rightArm, leftSleeve, rightSleeve;
		private final boolean slim;

		Arms(ModelPart root, boolean slim) {
			super(root, RenderTypes::entityTranslucent);
			this.slim = slim;
			// Only the arms are drawn.
			for (String n : new String[]{"head", "body", "left_leg", "right_leg"}) root.getChild(n).visible = false;
			leftArm = root.getChild("left_arm");
			rightArm = root.getChild("right_arm");
			leftSleeve = leftArm.getChild("left_sleeve");
			rightSleeve = rightArm.getChild("right_sleeve");
		}

		@Override
		public void setupAnim(State state) {
			super.setupAnim(state);
			leftSleeve.visible = state.leftSleeve;
			rightSleeve.visible = state.rightSleeve;
			// Place and rotate the arms by the vehicle's seat.
			CarSeat seat = CarSeat.of(state.type);
			// The arms sit 5 units either side of the seat's x offset, and 2 units below its y
			// offset.
			pose(seat, leftArm, seat.arm(true, state.steer, slim), 5f);
			pose(seat, rightArm, seat.arm(false, state.steer, slim), -5f);
		}

		private static void pose(CarSeat seat, ModelPart arm, float[] rot, float side) {
			arm.x = seat.dx + side;
			arm.y = 2f + seat.dy;
			arm.z = seat.dz;
			arm.xRot = rot[0];
			arm.yRot = rot[1];
			arm.zRot = 0f;
		}
	}

	/**
	 * Seated NPC rider on the player model: a driver holds the wheel, passengers sit still.
	 */
	public static final class Npc extends net.minecraft.client.model.Model<State> {
		private static final String[] SKINS = {"steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri"};
		private final ModelPart leftArm, rightArm, leftLeg, rightLeg;
		private final boolean driver;

		public Npc(ModelPart root, boolean driver) {
			super(root, RenderTypes::entityCutout);
			this.driver = driver;
			leftArm = root.getChild("left_arm");
			rightArm = root.getChild("right_arm");
			leftLeg = root.getChild("left_leg");
			rightLeg = root.getChild("right_leg");
		}

		/** A vanilla wide skin by index, wrapped modulo {@code SKINS.length}. */
		public static Identifier skin(int n) {
			// floorMod keeps the index in range for negative numbers: -1 gives index 8, and 9
			// gives index 0.
			return Identifier.withDefaultNamespace("textures/entity/player/wide/" + SKINS[Math.floorMod(n, SKINS.length)] + ".png");
		}

		@Override
		public void setupAnim(State s) {
			super.setupAnim(s);
			// Legs follow the seat's leg pose, or a default sitting pose.
			CarSeat seat = CarSeat.of(s.type);
			float[] legs = seat.legs();
			if (legs != null) {
				leftLeg.xRot = rightLeg.xRot = legs[0];
				leftLeg.yRot = legs[1];
				rightLeg.yRot = -legs[1];
			} else {
				// The default sitting pose in radians: legs pitched about -81 degrees, splayed 18
				// degrees and rolled 4.5 degrees.
				leftLeg.xRot = rightLeg.xRot = -1.4137167f;
				rightLeg.yRot = 0.31415927f;
				leftLeg.yRot = -0.31415927f;
				rightLeg.zRot = 0.07853982f;
				leftLeg.zRot = -0.07853982f;
			}
			if (driver) {
				// Hands to the wheel by the seat's arm angles.
				float[] l = seat.arm(true, s.steer, false); leftArm.xRot = l[0]; leftArm.yRot = l[1];
				float[] r = seat.arm(false, s.steer, false); rightArm.xRot = r[0]; rightArm.yRot = r[1];
			} else {
				// Passengers rest their arms about 34 degrees forward, angled slightly outward.
				leftArm.xRot = rightArm.xRot = -0.6f;
				leftArm.zRot = -0.1f;
				rightArm.zRot = 0.1f;
			}
		}

		/** Draws the NPC on a seat of the vehicle. */
		public void submit(State s, PoseStack pose, SubmitNodeCollector out, int seatIndex, Identifier skin) {
			double[] pl = CarSeat.of(s.type).place(seatIndex);
			pose.pushPose();
			// The model is lifted 1.5 before the 0.9375 scale and dropped 1.5 after it, so the
			// rider shrinks about the model origin rather than the seat point. The seat's forward
			// distance is negated into -z. For example, seatY 0.4 gives a first lift of 0.2 + 1.5
			// = 1.7.
			pose.translate((float) pl[0], (float) (0.6 - pl[1]) + 1.5f, (float) -pl[2]);
			pose.scale(0.9375f, 0.9375f, 0.9375f);
			pose.translate(0f, -1.5f, 0f);
			out.submitModel(this, s, pose, renderType(skin), s.lightCoords, OverlayTexture.NO_OVERLAY, s.outlineColor);
			pose.popPose();
		}

		/** Draws the NPC at a given seat position. */
		public void submitAt(State s, PoseStack pose, SubmitNodeCollector out, double side, double seatY, double fwd, Identifier skin) {
			pose.pushPose();
			// Same lift, scale and drop as submit, but with the seat position given directly
			// instead of taken from the seat.
			pose.translate((float) side, (float) (0.6 - seatY) + 1.5f, (float) -fwd);
			pose.scale(0.9375f, 0.9375f, 0.9375f);
			pose.translate(0f, -1.5f, 0f);
			out.submitModel(this, s, pose, renderType(skin), s.lightCoords, OverlayTexture.NO_OVERLAY, s.outlineColor);
			pose.popPose();
		}
	}

	/** Renders the car models, the driver's first-person arms and the GPS screen. */
	static final class Renderer extends EntityRenderer<CarEntity, State> {
		private final CarModels.Baked models;
		private final Arms armsWide, armsSlim;

		Renderer(EntityRendererProvider.Context ctx) {
			super(ctx);
			models = new CarModels.Baked(ctx);
			armsWide = new Arms(ctx.bakeLayer(ModelLayers.PLAYER), false);
			armsSlim = new Arms(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
			this.shadowRadius = 1.2f;
		}

		@Override
		public State createRenderState() {
			return new State();
		}

		/** Draws the GPS map as a fully lit, double-sided quad on the dashboard. */
		private void gpsScreen(State state, PoseStack pose, SubmitNodeCollector out) {
			CarSeat s = CarSeat.of(state.type);
			// Placed relative to the seat's steering wheel, tilted back; 144:128 map aspect.
			float w = s.bar ? 3.6f : 4.4f, h = w * 144f / 128f;
			float cx = s.bar ? -1f : s.wheelX - 6f;
			boolean low = state.type == realworld.live.VehicleType.CAR
					|| state.type == realworld.live.VehicleType.TAXI
					|| state.type == realworld.live.VehicleType.POLICE;
			float bottom = s.bar ? s.wheelY - 1.4f : s.wheelY - (low ? 1.9f : 0.9f);
			// The top edge sits 0.94 h above the bottom and 0.34 h further back, which tilts the
			// screen. With h 4.95 that is 4.653 up and 1.683 back.
			float top = bottom - h * 0.94f, zb = s.bar ? s.wheelZ - 0.8f : s.wheelZ - 3f, zt = zb - h * 0.34f;
			float x0 = (cx - w / 2f) / 16f, x1 = (cx + w / 2f) / 16f;
			float y0 = top / 16f, y1 = bottom / 16f, z0 = zt / 16f, z1 = zb / 16f;
			// Full block light and full sky light, so the map looks the same in the dark.
			int light = 0xF000F0;
			out.submitCustomGeometry(pose, RenderTypes.text(Gps.TEX), (p, vc) -> {
				// both windings, so the quad shows from either side
				vc.addVertex(p, x1, y0, z0).setColor(0xFFFFFFFF).setUv(0f, 0f).setLight(light);
				vc.addVertex(p, x1, y1, z1).setColor(0xFFFFFFFF).setUv(0f, 1f).setLight(light);
				vc.addVertex(p, x0, y1, z1).setColor(0xFFFFFFFF).setUv(1f, 1f).setLight(light);
				vc.addVertex(p, x0, y0, z0).setColor(0xFFFFFFFF).setUv(1f, 0f).setLight(light);
				vc.addVertex(p, x0, y0, z0).setColor(0xFFFFFFFF).setUv(1f, 0f).setLight(light);
				vc.addVertex(p, x0, y1, z1).setColor(0xFFFFFFFF).setUv(1f, 1f).setLight(light);
				vc.addVertex(p, x1, y1, z1).setColor(0xFFFFFFFF).setUv(0f, 1f).setLight(light);
				vc.addVertex(p, x1, y0, z0).setColor(0xFFFFFFFF).setUv(0f, 0f).setLight(light);
			});
		}

		@Override
		public void extractRenderState(CarEntity car, State state, float partialTicks) {
			super.extractRenderState(car, state, partialTicks);
			state.yRot = car.getYRot(partialTicks);
			state.type = car.type();
			state.color = CarModels.bodyColor(state.type, car.colorArgb());
			state.accent = CarModels.accentColor(state.type, car.colorIndex());
			// The model applies wheelRot as given, so the sign flip happens here.
			state.wheelRot = -car.wheelRot(partialTicks);
			state.steer = car.steer(partialTicks);

			Minecraft mc = Minecraft.getInstance();
			var player = mc.player;
			state.firstPersonDriver = player != null && car.getControllingPassenger() == player
					&& mc.options.getCameraType().isFirstPerson();
			// The GPS is shown to the local driver in any camera mode, unlike the arms.
			state.gps = player != null && car.getControllingPassenger() == player && Gps.shown();
			// The skin fields are only filled in for a first-person driver.
			if (state.firstPersonDriver) {
				var skin = player.getSkin();
				state.skin = skin.body().texturePath();
				state.slim = skin.model() == PlayerModelType.SLIM;
				state.leftSleeve = player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
				state.rightSleeve = player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
			}
		}

		@Override
		public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
			pose.pushPose();
			// Turn by the interpolated car yaw, then mirror X and Y so the models built in model
			// space come out upright and facing the car's heading.
			pose.rotateDegrees(Axis.YP, 180f - state.yRot);
			pose.scale(-1f, -1f, 1f);
			// Models are built around the usual 1.5 block entity model offset.
			pose.translate(0f, -1.501f, 0f);

			models.submitBody(state, pose, out);
			if (state.gps) gpsScreen(state, pose, out);
			// The skin check keeps the arms from being drawn without a texture.
			if (state.firstPersonDriver && state.skin != null) {
				// The vanilla hands are hidden while driving, so draw the driver's arms here.
				Arms arms = state.slim ? armsSlim : armsWide;
				out.submitModel(arms, state, pose, arms.renderType(state.skin),
						state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
			}
			// Glass is submitted after the body, GPS and arms.
			models.submitGlass(state, pose, out);
			pose.popPose();
			// Called after popPose, so the base renderer works with the pose as it was before the
			// car's rotation, flip and offset.
			super.submit(state, pose, out, camera);
		}

	}
}
