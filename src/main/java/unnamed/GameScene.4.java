package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene extends BaseScreen {
	private static final int[] laneOffsetsA = new int[4];
	private static final int[] laneOffsetsB = new int[4];
	private static final int[] laneOffsetsC = new int[4];
	private static final int[] laneOffsetsD = new int[4];
	public static final Transform identityTransform = new Transform();
	private static int bankLimit = 34;
	private static int elapsedTicks;
	private static int frameCounter;
	private static int altOriginX;
	private static int altOriginY;
	private static int gravityTick;
	private static int barSpacing = 65;
	private static int accumulator;
	private static int barLimit = 50;
	private static int barY = 65;
	private static int barX;
	private static int maxSpeed = 1310720;
	private static int angleBase = 212321;
	private static int angleScale = 154415;
	private static int barWidth = 84;
	private static int barHeight = 5;
	private boolean active;
	private static int screenWidth;
	private static int cameraMode;
	private int state;
	private boolean finished = false;
	public static int activeCount;
	private int currentLevel;
	private int selectedIndex;
	private short[] indexBufferB;
	private Camera camera;
	private Transform cameraTransform;
	private Group rootGroup;
	private Node carRoot;
	private Image2D backgroundImage;
	private int backgroundColor;
	private byte lastKey;
	private int gameMode;
	private byte difficulty;
	private int collisionCooldown;
	private int[] frameIndexes;
	private int[] activeIndexes;
	private int[] doneIndexes;
	private Node headlightLeft;
	private Node headlightRight;
	private Group hudGroup;
	private AnimTrack activeSprite;
	private Node[] backgroundNodes = new Node[2];
	private Node[] foregroundNodes = new Node[2];
	private AnimTrack[] wheelAnimsFront = new AnimTrack[2];
	private AnimTrack[] appearancePair = new AnimTrack[2];
	private Node brakeLightNode;
	private Node hudNode;
	private AnimTrack lightAnimator;
	private Node carShadowNode;
	private AnimTrack carTransform;
	private AnimTrack appearanceX;
	private int distance;
	private Polygon tmpVecA = new Polygon();
	private Polygon matrixHolder = new Polygon();
	private int[] cameraShake = { 0, 0, 0 };
	private Piece player;
	private Piece[] pieces;
	private Piece[] sortedPieces;
	private Piece[] items;
	private int engineRpm;
	private boolean dirtyFlag;
	private boolean fadingIn;
	private int fadeFrom;
	private int boostLevel;
	private int fadeTarget;
	private Board board;
	private int iconIndexB;
	private int steerAngle;
	private int steerRate;
	private int gripLimit;
	private int steerInput;
	private int speedScale;
	private int steerTarget;
	private int steerRamp;
	private int[] checkpointX;
	private int[] checkpointY;
	private int lateralShift;
	private Piece rival;
	private int pendingTimer;
	private int pendingCount;
	private int rivalState;
	private int boostTimer;
	private short extraSlots;
	private Piece[] slots = new Piece[4];
	private static int deviceClass;
	private int bonusActive;
	private Node bottomNode;
	private Node leftNode;
	private Node gridNode;
	private Node backNode;
	private byte exitCode = -1;
	private FrameAnimation fxAnimation;
	private int idleTicks;
	private Node bodyNode;
	private Node finishGroup;
	private Node[] countdownLights;
	private boolean cameraActive;
	private boolean autoPilot;
	private boolean rivalWarned;
	private static final int[] gearRatios = new int[] { 0, 78643, 110100, 141557 };
	private int flagsInt;
	private int fireCooldownA;
	private int fireCooldownB;
	private int fireCooldownC;
	private int missileTimerA;
	private int missileTimerB;
	private int missileTimerC;
	private boolean leftBlocked;
	private boolean rightBlocked;
	private int targetIndex;
	private int spawnCooldownA;
	private int spawnCooldownB;
	private int animCount;
	private int contactCount;
	private int bonusTimer = 0;
	private int steerBias;
	private int bonusTicks;
	private int alertTimer;
	private boolean autoDrive;
	private int lastHit = -1;
	private int pulseTimer;
	private int recoverTimer;
	private int lastSteer2;
	private int retireDirection;
	private boolean steerLeft;
	private boolean steerRight;
	private boolean blinkFlag;
	private int pitTimer;
	private boolean crashing;
	private int boostTimer2 = -1;
	private int boostFuel = 6553600;
	private int choiceIndex;

	private void update(int delta) {
		int rawDelta = delta;
		if (this.cameraActive || this.crashing) {
			delta = Math.max(delta >> 2, 1);
		}

		boolean lightsOn = this.player.hasLightsOn();
		this.headlightLeft.setRenderingEnable(lightsOn);
		this.headlightRight.setRenderingEnable(lightsOn);
		if (this.exitCode != -1) {
			finishSequence: {
				switch (this.exitCode) {
				case 0:
					this.idleTicks += rawDelta;
					if (this.idleTicks > 1250) {
						this.idleTicks = 1250;
						this.exitCode = 1;
					}
					break;
				case 1:
					if (this.fxAnimation.playing) {
						this.fxAnimation.advance(rawDelta);
						break;
					}
					this.exitCode = 2;
					this.enterState(6);
					break;
				case 2:
					this.idleTicks -= rawDelta;
					if (this.idleTicks < 0) {
						this.idleTicks = 0;
						this.bodyNode.setRenderingEnable(false);
						this.exitCode = -1;
						break finishSequence;
					}
					break;
				default:
					break;
				}

				int progress = FixedMath.ratioClamped(0, 1250, this.idleTicks);
				int groupY = 2808685 + FixedMath.mul(progress, -2059703);
				int visibleLight = -1;
				int groupX = 0;
				switch (this.exitCode) {
				case 0:
					visibleLight = -1;
					groupX = -6553600 + FixedMath.mul(progress, 6553600);
					break;
				case 1:
					visibleLight = this.fxAnimation.frameIndex;
					break;
				case 2:
					visibleLight = 2;
					break;
				default:
					break;
				}

				for (int light = 0; light < 3; light++) {
					this.countdownLights[light].setRenderingEnable(light == visibleLight);
				}

				GameCanvas.setTranslation(this.finishGroup, 0, groupY, 5617371);
				GameCanvas.translate(this.finishGroup, groupX, 65536, 0);
				this.bodyNode.setRenderingEnable(true);
			}

			if (this.exitCode != 2) {
				this.updateAirborne(delta);
				return;
			}
		}

		if (this.choiceIndex != 0) {
			switch (this.gameMode) {
			case 0:
			case 1:
			case 2:
			case 7:
				this.updateState();
				break;
			default:
				break;
			}
		}

		if (this.gameMode == 3 && this.state == 6) {
			this.iconIndexB -= delta;
			if (this.iconIndexB <= 0) {
				this.iconIndexB = 0;
				if (this.extraSlots < this.animCount) {
					this.choiceIndex = 2;
					this.updateState();
					return;
				}
			}
		} else if (this.gameMode == 6) {
			int gap = FixedMath.mul(this.pieces[1].distanceToPlayer(), 71670);
			if (gap > 3276800) {
				this.choiceIndex = 1;
				this.updateState();
				return;
			}

			if (gap < -3276800) {
				this.choiceIndex = 2;
				this.updateState();
				return;
			}
		}

		if (this.alertTimer > 0) {
			this.decrementLives(delta);
		}

		if (this.player.isBoostCancelled()) {
			this.player.setBoostActive(false);
		}

		// roadside and crossing traffic spawning
		int scaledDelta = delta << 6;
		boolean sideSpawnsOff = (this.flagsInt & 1) != 0;
		boolean crossSpawnsOff = (this.flagsInt & 2) != 0;
		int trackPos = this.player.trackPosition();
		int speed = this.player.speed();
		int travelled = FixedMath.mul(speed, scaledDelta);
		Board playerBoard = this.player.board();
		int aheadCell = playerBoard.cellAt(trackPos + 1245184);
		int behindCell = playerBoard.cellAt(trackPos - 458752);
		int nearCell = playerBoard.cellAt(trackPos + 655360);
		int aheadFlags = playerBoard.flagsOf(playerBoard.segmentOf(aheadCell));
		boolean aheadOpen = !this.leftBlocked && (aheadFlags & 2) == 0;
		int behindFlags = playerBoard.flagsOf(playerBoard.segmentOf(behindCell));
		boolean behindOpen = !this.rightBlocked && (behindFlags & 2) == 0;
		int nearFlags = playerBoard.flagsOf(playerBoard.segmentOf(nearCell));
		boolean nearCrossing = this.contactCount < 1 && (nearFlags & 2) != 0;
		if (!sideSpawnsOff && aheadOpen) {
			if (speed < 163840) {
				this.fireCooldownA -= delta;
			} else {
				this.missileTimerA -= travelled;
			}

			if (this.fireCooldownA <= 0 || this.missileTimerA <= 0) {
				this.acquirePiece(7, -1, aheadCell, -72089 + this.game.randomRange(0, 52428));
				this.fireCooldownA = this.scaledCell(1500, 10000);
				this.missileTimerA = this.cellValue(786432, 5324800);
			}

			if (speed > 409600) {
				if (speed < 163840) {
					this.fireCooldownB -= delta;
				} else {
					this.missileTimerB -= travelled;
				}

				if (this.fireCooldownB <= 0 || this.missileTimerB <= 0) {
					this.acquirePiece(6, -1, aheadCell, 72089 - this.game.randomRange(0, 52428));
					this.fireCooldownB = this.scaledCell(1500, 10000);
					this.missileTimerB = this.cellValue(786432, 5324800);
				}
			}
		}

		if (!sideSpawnsOff && behindOpen && speed < 409600) {
			if (speed < 163840) {
				this.fireCooldownC -= delta;
			} else {
				this.missileTimerC -= travelled;
			}

			if (this.fireCooldownC <= 0 || this.missileTimerC <= 0) {
				this.acquirePiece(6, -1, behindCell, 72089 - this.game.randomRange(0, 52428));
				this.fireCooldownC = this.scaledCell(1500, 10000);
				this.missileTimerC = this.cellValue(786432, 5324800);
			}
		}

		if (nearCrossing) {
			int segment = this.board.segmentOf(nearCell);
			this.targetIndex = this.board.spawnIndex(segment);
			this.spawnCooldownA -= delta;
			this.spawnCooldownB -= delta;
		}

		if (this.player.segmentIndex() == this.targetIndex) {
			this.targetIndex = -1;
		}

		if (!crossSpawnsOff && this.targetIndex >= 0) {
			int crossingPos = this.board.positionOf(this.targetIndex);
			if (this.spawnCooldownA <= 0) {
				Piece spawned = this.acquirePiece(10, -1, crossingPos + 360448, -203161);
				if (spawned != null) {
					spawned.setStyle(3);
				}

				this.spawnCooldownA = this.scaledCell(700, 1500);
			}

			if (this.spawnCooldownB <= 0) {
				Piece spawned = this.acquirePiece(10, -1, crossingPos + 458752, 137625);
				if (spawned != null) {
					spawned.setStyle(2);
				}

				this.spawnCooldownB = this.scaledCell(700, 1500);
			}
		}

		if (this.distance > 0) {
			this.distance -= delta;
		}

		// the simulation runs in two half steps
		int halfDelta = delta >> 1;
		for (int pass = 0; pass < 2; pass++) {
			Piece passPlayer = this.player;
			int scaledStep = halfDelta << 6;

			// steering
			int speedFactor = this.player.speedFactor();
			int accel = this.steerInput;
			int decel = this.steerTarget;
			int maxSteer = this.speedScale << 3;
			if (this.crashing) {
				maxSteer = FixedMath.mul(maxSteer, 98304);
			}

			int steer = this.steerAngle;
			int steerLimit;
			if (speedFactor == 0) {
				steerLimit = maxSteer;
			} else {
				steerLimit = Math.min(FixedMath.div(this.speedScale, speedFactor), maxSteer);
			}

			if (!this.player.hasFlag(1024) || this.player.speed() > 0) {
				if (this.hasBits(1)) {
					steer -= FixedMath.mul(accel, scaledStep);
					if (steer < -steerLimit) {
						steer = -steerLimit;
					}
				} else if (this.hasBits(2)) {
					steer += FixedMath.mul(accel, scaledStep);
					if (steer > steerLimit) {
						steer = steerLimit;
					}
				} else if (steer != 0) {
					if (steer > 0) {
						steer -= FixedMath.mul(decel, scaledStep);
						if (steer < 0) {
							steer = 0;
						}
					} else {
						steer += FixedMath.mul(decel, scaledStep);
						if (steer > 0) {
							steer = 0;
						}
					}
				}
			}

			Piece steered = this.player;
			int lateral = steered.lateralPosition();
			int minLateral = steered.minLateral();
			int maxLateral = steered.maxLateral();
			if (steer > 0 && lateral >= maxLateral || steer < 0 && lateral <= minLateral) {
				steer = FixedMath.mul(steer, 45875);
			}

			this.steerAngle = steer;
			this.steerRate = -(steer >> 3);
			steered.updateSteering();

			// lateral movement
			Piece mover = this.player;
			int steerShift;
			if (this.autoDrive) {
				steerShift = FixedMath.mul(4915, this.lastSteer2);
			} else {
				int moverFactor = mover.speedFactor();
				steerShift = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(this.steerAngle, this.speedScale), moverFactor), 131072), scaledStep);
			}

			if (this.crashing) {
				steerShift <<= 2;
			}

			int curvePull = 0;
			int curve = mover.curveDirection();
			if (this.autoDrive) {
				if (curve == 0) {
					this.checkAutoDriveEnd();
				}
			} else {
				Piece curved = this.player;
				int curveDir = curved.curveDirection();
				int drift;
				if (curveDir == 0) {
					drift = 0;
				} else {
					int speedPart = FixedMath.mul(curved.speed(), 10485);
					int amount = FixedMath.mul(gearRatios[Math.abs(curveDir)], speedPart);
					drift = curveDir > 0 ? -amount : amount;
				}

				curvePull = FixedMath.mul(drift, scaledStep);
			}

			if (curve < 0 && this.hasBits(1) || curve > 0 && this.hasBits(2)) {
				curvePull = FixedMath.mul(FixedMath.mul(curvePull, this.gripLimit), 52428);
			}

			int driftRate;
			if (curve == 0) {
				driftRate = 14745;
			} else {
				driftRate = 49152;
			}

			if (curvePull < 0 && this.lateralShift > 0 || curvePull > 0 && this.lateralShift < 0) {
				this.lateralShift = 0;
			}

			if (this.lateralShift < curvePull) {
				this.lateralShift += FixedMath.mul(driftRate, scaledStep);
				if (this.lateralShift > curvePull) {
					this.lateralShift = curvePull;
				}
			} else if (this.lateralShift > curvePull) {
				this.lateralShift -= FixedMath.mul(driftRate, scaledStep);
				if (this.lateralShift < curvePull) {
					this.lateralShift = curvePull;
				}
			}

			int oldLateral = mover.lateralPosition();
			int newLateral;
			if (mover.isSliding()) {
				newLateral = oldLateral + (steerShift >> 1);
			} else {
				newLateral = oldLateral + steerShift;
			}

			newLateral = newLateral + this.lateralShift + FixedMath.mul(mover.lateralPush(), scaledStep);
			if (this.steerBias != 0) {
				newLateral += FixedMath.mul(this.steerBias, scaledStep);
				if (this.steerBias > 0) {
					this.steerBias -= FixedMath.mul(39321, scaledStep);
					if (this.steerBias < 0) {
						this.steerBias = 0;
					}
				} else {
					this.steerBias += FixedMath.mul(39321, scaledStep);
					if (this.steerBias > 0) {
						this.steerBias = 0;
					}
				}
			}

			mover.setLateralVelocity(FixedMath.div(newLateral - oldLateral, scaledStep));
			mover.setLateralPosition(newLateral);
			if (newLateral >= -72089 && newLateral <= 72089) {
				mover.clearFlag(2048);
			} else {
				mover.setFlag(2048);
				if (this.boostTimer > 0 && !this.rivalWarned) {
					this.rivalWarned = true;
					int slot = this.game.randomRange(0, this.boostTimer - 1);
					Piece slotPiece;
					for (slotPiece = this.slots[slot]; slotPiece == null; slotPiece = this.slots[slot]) {
						slot = (slot + 1) % this.slots.length;
					}

					slotPiece.alert();
				}
			}

			// rival event
			rivalEvent: {
				if (this.pendingTimer > 0) {
					this.pendingCount += halfDelta;
					this.pendingTimer -= halfDelta;
					if (this.rivalState == 1) {
						int forward = this.rival.forwardOffset();
						int side = Math.abs(this.rival.sideOffset());
						if (forward < 0 || forward > 262144 || side > 26214) {
							this.cancelRivalEvent();
							break rivalEvent;
						}
					}

					if (this.pendingTimer <= 0) {
						switch (this.rivalState) {
						case 1:
							this.rivalState = 2;
							this.pendingTimer = 3000;
							this.carShadowNode.setRenderingEnable(true);
							this.appearanceX.setFrame(12, true, false);
							break;
						case 2:
							this.cancelRivalEvent();
							break;
						default:
							break;
						}
					} else {
						switch (this.rivalState) {
						case 1:
							this.carTransform.advance(halfDelta);
							break;
						case 2:
							this.carTransform.advance(halfDelta);
							this.appearanceX.advance(halfDelta);
							if (!this.appearanceX.isPlaying()) {
								this.carShadowNode.setRenderingEnable(false);
							}
							break;
						default:
							break;
						}
					}
				}
			}

			// boost gauge and effects
			this.activeSprite.advance(halfDelta);
			if (this.player.isBoostActive() && !this.dirtyFlag && this.bonusActive > 0) {
				this.dirtyFlag = true;
				this.queueState(5898240, 1000);
			} else if (!this.player.isBoostActive()) {
				this.active = false;
				if (this.dirtyFlag) {
					this.dirtyFlag = false;
					for (int axis = 0; axis < 3; axis++) {
						this.cameraShake[axis] = 0;
					}

					this.queueState(4587520, 3000);
				}

				int rpm = this.engineRpm;
				if (UnlockScene.carUnlocked[1]) {
					rpm += FixedMath.mul(327680, scaledStep);
				} else {
					rpm += FixedMath.mul(36044, scaledStep);
				}

				if (rpm >= 6553600) {
					rpm = 6553600;
				}

				int threshold = FixedMath.mul(1091829, 196608);
				if (this.engineRpm < 3276800 && rpm > 3276800 || this.engineRpm < threshold && rpm > threshold || this.engineRpm < 6553600 && rpm == 6553600) {
					this.bonusTicks = 3000;
				}

				this.engineRpm = rpm;
			} else if (!this.active) {
				this.engineRpm -= FixedMath.mul(1091829, scaledStep);
				if (this.engineRpm < 0) {
					this.engineRpm = 0;
					this.player.setBoostActive(false);
				}
			}

			int boostFactor = this.player.speedFactor();
			boolean boosting = this.player.isBoostActive() && !this.active;
			boolean flame = boosting && (!this.fadingIn || this.fadeFrom != 4587520) && boostFactor > 39321 || this.active;
			boolean strongFlame = flame && boostFactor > 58982 && !this.active;
			if (boosting && !this.hudGroup.isRenderingEnabled()) {
				this.hudGroup.setRenderingEnable(true);
			} else if (!boosting && this.hudGroup.isRenderingEnabled()) {
				this.hudGroup.setRenderingEnable(false);
			}

			if (flame && !this.brakeLightNode.isRenderingEnabled()) {
				this.brakeLightNode.setRenderingEnable(true);
				this.lightAnimator.setFrame(9, true, true);
			} else if (!flame && this.brakeLightNode.isRenderingEnabled()) {
				this.brakeLightNode.setRenderingEnable(false);
				this.lightAnimator.stop();
			} else if (flame) {
				this.lightAnimator.advance(halfDelta);
			}

			this.hudNode.setRenderingEnable(strongFlame);
			if (boosting) {
				int shake = FixedMath.mul(FixedMath.smoothStep(0, 12582912, this.player.boostTime() << 6), 1966);
				for (int axis = 0; axis < 3; axis++) {
					this.cameraShake[axis] = this.game.randomRange(-shake, shake);
				}
			}

			if (this.activeSprite.isPlaying()) {
				int position = this.activeSprite.position;
				Node[] parts = this.player.parts();
				parts[14].animate(position);
				parts[15].animate(position);
			}

			if (this.lightAnimator.isPlaying()) {
				int position = this.lightAnimator.position;
				this.brakeLightNode.animate(position);
				this.hudNode.animate(position);
			}

			// wheel spray when leaving the road
			Piece sprayed = this.player;
			sprayed.curveDirection();
			int sprayLateral = sprayed.lateralPosition();
			boolean sprayLeft = false;
			boolean sprayRight = false;
			if (!sprayed.isAirborne() && (sprayLateral < -72089 || sprayLateral > 72089) && sprayed.speed() > 122880) {
				if (sprayLateral < -72089) {
					int overshoot = -72089 - sprayLateral;
					sprayLeft = true;
					if (overshoot > 19660) {
						sprayRight = true;
					}
				} else {
					int overshoot = sprayLateral - 72089;
					sprayRight = true;
					if (overshoot > 19660) {
						sprayLeft = true;
					}
				}
			}

			for (int wheel = 0; wheel < 4; wheel++) {
				int startFrame;
				int stopFrame;
				int loopFrame;
				boolean spraying;
				AnimTrack track;
				Node sprayNode;
				switch (wheel) {
				case 2:
				case 3:
					startFrame = 2;
					stopFrame = 3;
					loopFrame = 1;
					if (wheel == 3) {
						spraying = false;
						track = this.wheelAnimsFront[1];
						sprayNode = this.backgroundNodes[1];
						break;
					}

					spraying = false;
					track = this.wheelAnimsFront[0];
					sprayNode = this.backgroundNodes[0];
					break;
				default:
					startFrame = 5;
					stopFrame = 6;
					loopFrame = 4;
					if (wheel == 1) {
						spraying = sprayRight;
						track = this.appearancePair[1];
						sprayNode = this.foregroundNodes[1];
						break;
					}

					spraying = sprayLeft;
					track = this.appearancePair[0];
					sprayNode = this.foregroundNodes[0];
					break;
				}

				int currentFrame = track.frameIndex;
				boolean playing = track.isPlaying();
				if (spraying) {
					if (!playing) {
						if (currentFrame == startFrame) {
							track.setFrame(loopFrame, true, true);
						} else {
							track.setFrame(startFrame, true, false);
						}
					}
				} else if (playing && currentFrame != stopFrame) {
					track.setFrame(stopFrame, true, false);
				}

				sprayNode.setRenderingEnable(track.isPlaying());
				track.advance(halfDelta);
			}

			// steering ramp
			int ramp = this.steerRamp;
			int newRamp;
			if (this.hasBits(1)) {
				if (ramp > 0) {
					ramp = 0;
				}

				newRamp = ramp - FixedMath.mul(65536, scaledStep);
			} else if (this.hasBits(2)) {
				if (ramp < 0) {
					ramp = 0;
				}

				newRamp = ramp + FixedMath.mul(65536, scaledStep);
			} else {
				newRamp = 0;
			}

			this.steerRamp = newRamp;
			if (this.state == 6 && passPlayer.speed() == 0 && !passPlayer.hasFlag(1024)) {
				this.game.playSound(11);
			}

			this.updatePieces(halfDelta);
			this.sortPieces();
			if (this.items != null) {
				this.sortItems();
			}

			// collisions and leader assignment between neighbouring pieces
			Piece[] order = this.sortedPieces;
			int count = order.length;
			for (int index = 0; index < count; index++) {
				Piece piece = order[index];
				if (piece.isActive()) {
					if (!piece.hasFlag(16)) {
						int offset = 0;
						int checked = 0;
						while (checked < 3) {
							int otherIndex = index + offset + 1;
							if (otherIndex >= count) {
								otherIndex -= count;
							}

							if (otherIndex == index) {
								break;
							}

							Piece other = order[otherIndex];
							if (other.isActive()) {
								checked++;
								boolean touching;
								if (piece.isCollidable() && other.isCollidable()) {
									if (piece.distanceToPlayer() <= 196608 && other.distanceToPlayer() <= 196608) {
										if (piece.type() == 3 && other.type() == 10 || other.type() == 3 && piece.type() == 10) {
											touching = false;
										} else {
											int gap = piece.gapTo(other);
											if (gap <= 58982 && gap >= 0) {
												int side = Math.abs(piece.lateralGapTo(other));
												if (side > 58982) {
													touching = false;
												} else {
													this.buildPlaneQuad(piece, this.tmpVecA);
													this.buildPlaneQuad(other, this.matrixHolder);
													touching = Polygon.overlaps(this.tmpVecA, this.matrixHolder);
												}
											} else {
												touching = false;
											}
										}
									} else {
										touching = false;
									}
								} else {
									touching = false;
								}

								if (touching) {
									if ((piece.isPlayer() || other.isPlayer()) && deviceClass != 11) {
										this.game.playSound(10);
										this.game.vibrate(250);
									}

									if (other.hasFlag(16)) {
										piece.setCrashed(true);
										other.setCrashed(true);
										int impact = this.game.impactFactor(other.type());
										int keep = 65536 - impact;
										Piece current = this.player;
										if (piece == current) {
											this.startShake(impact);
										}

										int pieceSpeed = Math.max(0, FixedMath.mul(piece.speed(), keep));
										int otherSpeed = Math.max(0, FixedMath.mul(pieceSpeed, 72089));
										piece.setSpeed(pieceSpeed);
										other.setSpeed(otherSpeed);
										if (impact > 32768) {
											piece.playAction(6, 1);
										}

										other.onHit();
										if (piece == current && this.gameMode == 4) {
											this.advance(other.type());
										}
									} else {
										this.resolveCollision(piece, other);
									}

									piece.onCollision();
									other.onCollision();
								}

								if (piece.isPlayer()) {
									int gap;
									if (piece.isCollidable() && other.isCollidable() && ((gap = piece.gapTo(other)) <= 58982 && gap >= 0)) {
										Math.abs(piece.lateralGapTo(other));
									}
								}
							}

							offset++;
						}

						int leaderSide = 0;
						int overtakeSide = 0;
						if (piece.hasFlag(1) && piece.distanceToPlayer() < 196608 && (piece.leader() == null || piece.overtakeTarget() == null) && piece.hasFlag(14)) {
							if (piece.direction() == 0) {
								int ahead = 0;
								while (true) {
									if (piece.hasFlag(2) && piece.leader() != null) {
										break;
									}

									int otherIndex = index + ahead + 1;
									if (otherIndex >= count) {
										otherIndex -= count;
									}

									if (otherIndex == index) {
										break;
									}

									Piece other = order[otherIndex];
									if (other.hasFlag(1)) {
										int gap = piece.gapTo(other);
										int side = Math.abs(other.lateralGapTo(piece));
										if (gap > -58982 && gap < 419430 && side < 52428) {
											if (piece.hasFlag(12)) {
												if (!other.hasFlag(12) && !other.isPlayer()) {
													if (other.hasFlag(2)) {
														int pieceSide = Math.abs(piece.lateralGapTo(other));
														if (piece.overtakeTarget() == null) {
															piece.setOvertakeTarget(other);
															overtakeSide = pieceSide;
														} else if (pieceSide < overtakeSide) {
															piece.setOvertakeTarget(other);
															overtakeSide = pieceSide;
														}
													}
												} else if (piece.leader() == null) {
													piece.setLeader(other);
													leaderSide = side;
												} else if (side < leaderSide) {
													piece.setLeader(other);
													leaderSide = side;
												}
											} else if (piece.hasFlag(2)) {
												piece.setLeader(other);
											}
										}
									}

									ahead++;
								}
							} else {
								int found = 0;
								int behind = 0;
								while (found < 3) {
									int otherIndex = index - (behind + 1);
									if (otherIndex < 0) {
										otherIndex += count;
									}

									if (otherIndex == index) {
										break;
									}

									Piece other = order[otherIndex];
									if (other.hasFlag(1)) {
										found++;
										int gap = other.gapTo(piece);
										int side = Math.abs(other.lateralGapTo(piece));
										if (gap > 0 && gap < 419430 && side < 52428) {
											piece.setLeader(other);
											break;
										}
									}

									behind++;
								}
							}
						}

						if (!piece.isPlayer()) {
							piece.updateAi();
						}
					} else {
						piece.updateAi();
					}

					piece.updateMotion();
				}
			}
		}

		if (this.autoDrive) {
			this.pulseTimer -= delta;
			if (this.pulseTimer <= 0) {
				this.pulseTimer = 300;
			}

			if (this.recoverTimer > 0) {
				this.recoverTimer -= delta;
			} else {
				int autoStep = delta << 6;
				Piece driver = this.player;
				int sway = this.lastSteer2;
				int direction = this.retireDirection;
				if (sway < 0 && direction == 1) {
					direction = -1;
				} else if (sway > 0 && direction == -1) {
					direction = 1;
				}

				if (!UnlockScene.carUnlocked[0]) {
					sway += direction * FixedMath.mul(32768 + FixedMath.mul(29491, Math.abs(sway)), autoStep);
					if (this.steerLeft) {
						sway -= FixedMath.mul(114688, autoStep);
					} else if (this.steerRight) {
						sway += FixedMath.mul(114688, autoStep);
					}
				}

				this.blinkFlag = Math.abs(sway) <= 32768;
				int autoTravel = FixedMath.mul(driver.speed(), autoStep);
				if (this.blinkFlag) {
					this.pitTimer += FixedMath.mul(131072, autoTravel);
				} else {
					this.pitTimer += autoTravel;
				}

				this.startPhase(this.pitTimer >> 12, 2);
				if (Math.abs(sway) >= 65536 || driver.speed() < 163840 || driver.isBlocked()) {
					this.resetAutoDrive();
					this.endPhase();
					if (!driver.hasFlag(262144)) {
						driver.playAction(direction == 1 ? 3 : 4, 0);
					}
				}

				this.lastSteer2 = sway;
				this.retireDirection = direction;
			}
		} else if (this.lastHit >= 0) {
			this.lastHit += delta;
			if (this.lastHit >= 1000) {
				this.lastHit = -1;
			}
		}

		if (this.crashing) {
			this.boostFuel -= FixedMath.mul(1835, rawDelta << 16);
			if (this.boostFuel <= 0) {
				this.boostFuel = 0;
				this.resetTimers();
			}
		} else if (this.boostTimer2 >= 0) {
			this.boostTimer2 += rawDelta;
			if (this.boostTimer2 >= 1000) {
				this.boostTimer2 = -1;
			}
		} else {
			this.boostFuel += FixedMath.mul(3276, rawDelta << 16);
			if (this.boostFuel >= 6553600) {
				this.boostFuel = 6553600;
			}
		}

		if (this.autoPilot) {
			this.updateControls(delta);
		}

		this.updateFlight(rawDelta);
		this.updateZoneVisibility();
	}
}
