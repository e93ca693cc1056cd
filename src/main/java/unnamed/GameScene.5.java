package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

final class GameScene extends BaseScreen {
	private static final int[] dirOffsetsA = new int[4];
	private static final int[] dirOffsetsB = new int[4];
	private static final int[] dirOffsetsC = new int[4];
	private static final int[] dirOffsetsD = new int[4];
	public static final Transform identityTransform = new Transform();
	private static int defaultDepth = 34;
	private static int viewTop;
	private static int viewLeft;
	private static int gravityTick;
	private static int spaceEffectSphereSize = 65;
	private static int tickCount;
	private static int sceneMode;
	private static int rollLimit = 154415;
	private static int spriteHeight = 5;
	private boolean sceneReady;
	private static int screenWidth;
	private static int viewBottom;
	private static int aspectRatio;
	private short[] primaryIndices;
	private short[] secondaryIndices;
	private World world;
	private Camera camera;
	private Transform cameraTransform;
	private Node camTop;
	private int sceneIndex;
	private int[] sceneData;
	private int activeItem;
	private int angDiff;
	private int counterK;
	private int bodyYaw;
	private int turretAngle;
	private AnimTrack activeSprite;
	private Group[] tiltGroups = new Group[2];
	private Node sceneRoot;
	private int[] cameraShake = {0, 0, 0};
	private Piece player;
	private Piece[] pieces;
	private int activeCount;
	private boolean fadingIn;
	private int fadeFrom;
	private int fadeMaxTime;
	private int fadeTimer;
	private int fadeValue = 4587520;
	private int fadeMin;
	private Track board;
	private int[] trackOffsets;
	private int steerRate;
	private int currentSteer;
	private int idleTime;
	private int wobblePhase;
	private int[] extraData;
	private int pendingValue;
	private int lastSteer;
	private static int[][] vertexCache = new int[4][4];
	private int boostTimer;
	private Node bodyNode;
	private static final int[] bankGaps = {-29491, -9830, 29491, 9830};
	private static final int[] bankShifts = {-9830, -9830, 9830, 9830};
	private static final int[] bankPattern = {-22937, -16384, 22937, 16384};
	private Piece activeMover;
	private boolean cameraActive;
	private int cameraPhase;
	private int phaseTimer;
	private int cameraHeight = 9830;
	private int phaseDuration;
	private int cameraSpeed = 806092;
	private int flashTimer;
	private boolean followSound;
	private boolean autoPilot;
	private boolean crashed;
	private int waitTimer;
	private int waitDuration;
	private Node camNode;
	private Node menuLightNode;
	private Node aimNode;
	private AnimTrack animator;
	private int forcedIndex;
	private int shakeTimer;
	private int shakeAmount;
	private boolean rivalWarned;
	private int stateCode = 0;
	private static int frameTotal;
	private boolean sliding;
	private int slideFactor;
	private boolean fastSteer;

	private void updateAirborne(int dt) {
		for (int i = 0; i < pieces.length; ++i) {
			Piece m1;
			if ((m1 = pieces[i]).isAlive() && m1.hasFlag(4)) {
				m1.getAnim().advance(dt);
			}
		}
	}
	
	public final int getSceneState() {
		return activeSprite.position;
	}

	private void buildPlaneQuad(Piece mover, Polygon q) {
		int angle = FixedMath.atan2(mover.getX(), mover.getY());
		int[] widthArray;
		if (mover.hasFlag(1)) {
			widthArray = game.resolveTiles(mover.getPartId());
		} else {
			switch (mover.getKind()) {
			case 11:
				widthArray = bankGaps;
				break;
			case 12:
				widthArray = bankShifts;
				break;
			default:
				widthArray = bankPattern;
				break;
			}
		}
		final int[][] vTmp = vertexCache;
		vTmp[0][0] = widthArray[0];
		vTmp[0][1] = 0;
		vTmp[0][2] = widthArray[3];
		vTmp[0][3] = 65536;
		
		vTmp[1][0] = widthArray[2];
		vTmp[1][1] = 0;
		vTmp[1][2] = widthArray[3];
		vTmp[1][3] = 65536;
		
		vTmp[2][0] = widthArray[2];
		vTmp[2][1] = 0;
		vTmp[2][2] = widthArray[1];
		vTmp[2][3] = 65536;
		
		vTmp[3][0] = widthArray[0];
		vTmp[3][1] = 0;
		vTmp[3][2] = widthArray[1];
		vTmp[3][3] = 65536;
		
		int rotAngle;
		if (mover == player) {
			rotAngle = steerRate + mover.getBankOffset();
		} else {
			rotAngle = mover.getBaseAngle() + mover.getBankOffset();
			if (mover.hasFlag(16)) {
				rotAngle -= FixedMath.degToRad(mover.getHeading());
			}
		}
		
		// a noticeably rotated quad is shrunk slightly along x
		int scale = 65536;
		if (Math.abs(rotAngle) > 6553) {
			scale = 55705;
		}
		
		final Transform transform = identityTransform;
		transform.setIdentity();
		GameCanvas.scaleTransform(transform, scale, 65536, 65536);
		GameCanvas.rotateTransform(transform, FixedMath.radToDeg(rotAngle), 0, 65536, 0);
		
		byte i = 0;
		while(i < 4) {
			GameCanvas.transformVertex(transform, vTmp[i]);
			i++;
		}
		
		// axis-aligned bounds of the rotated quad
		int maxX = Integer.MIN_VALUE;
		int minX = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxZ = Integer.MIN_VALUE;
		for (int n = 0; n < 4; n++) {
			if ((vTmp[n][0] < minX))
				minX = vTmp[n][0];
			if ((vTmp[n][0] > maxX))
				maxX = vTmp[n][0];
			if ((vTmp[n][2] < minZ))
				minZ = vTmp[n][2];
			if ((vTmp[n][2] > maxZ))
				maxZ = vTmp[n][2];
		}
		vTmp[0][0] = minX;
		vTmp[0][1] = 0;
		vTmp[0][2] = maxZ;
		vTmp[0][3] = 65536;
		
		vTmp[1][0] = maxX;
		vTmp[1][1] = 0;
		vTmp[1][2] = maxZ;
		vTmp[1][3] = 65536;
		
		vTmp[2][0] = maxX;
		vTmp[2][1] = 0;
		vTmp[2][2] = minZ;
		vTmp[2][3] = 65536;
		
		vTmp[3][0] = minX;
		vTmp[3][1] = 0;
		vTmp[3][2] = minZ;
		vTmp[3][3] = 65536;
		
		transform.setIdentity();
		GameCanvas.translateTransform(transform, mover.getPosX(), 0, mover.getPosZ());
		GameCanvas.rotateTransform(transform, FixedMath.radToDeg(angle), 0, 65536, 0);

		for (int n = 0; n < 4; n++) {
			GameCanvas.transformVertex(transform, vTmp[n]);
			q.setVertex(n, vTmp[n]);
		}

	}
	
	private void startCamera(Piece mover, int when) {
		cameraSpeed = 806092;
		int startDelay = 1000;
		int holdTime = 1200;
		boolean flag = true;
		
		if(when == 1)
		{
			startDelay = 0;
			holdTime = 3000;
			flag = false;
		}
		
		phaseDuration = holdTime;
		activeMover = mover;
		phaseTimer = startDelay;
		cameraPhase = 0;
		cameraActive = true;
		followSound = flag;
	}
	
	private void handleKeyAction(int key) {

		int actor = -1;
		boolean isPositional = false;
		int maxVolume = 128;
		switch (key) {
		case 14:
			actor = 15;
			break;
		case 17:
			player.setState(11);
			break;
		case 19:
			player.setState(12);
			break;
		case 23:
			actor = 22;
			isPositional = true;
			break;
		case 25:
			actor = 24;
			isPositional = true;
			break;
		case 27:
			actor = 28;
			break;
		case 31:
			actor = 30;
			isPositional = true;
			maxVolume = 77;
			break;
		case 33:
			actor = 32;
			isPositional = true;
			maxVolume = 77;
			break;
		case 34:
			actor = 35;
			break;
		default:
			break;
		}
		if (actor != -1) {
			player.playAnim(actor, maxVolume);
		}
		if (isPositional) {
			final Piece[] pieces = this.pieces;
			for (int i = 0; i < pieces.length; i++) {
				final Piece eo = pieces[i];
				if ((eo != player) && eo.isAlive() && eo.hasFlag(1)) {
					pieces[i].playEffect();
				}
			}
		}
		if (key == 31) {
			player.setSpeed(0);
			final int base = player.getPosition();
			final int slot0 = board.cellAt(base + 340786);
			final int slot1 = board.cellAt(base + 327679);
			final Piece mover0 = acquirePiece(4, -1, slot0, -22937);
			mover0.setLayer(4);
			mover0.setAngle(-51472);
			mover0.resetMotion();
			mover0.clearState();
			mover0.setVisible(true);
			final Piece mover1 = acquirePiece(4, -1, slot1, 22937);
			mover1.setLayer(4);
			mover1.setAngle(102944);
			mover1.resetMotion();
			mover1.clearState();
			mover1.setVisible(true);
		}

		autoPilot = true;
		crashed = false;

		animator.scale = maxVolume;
		animator.setFrame(key, true, false);

		forcedIndex = -1;

	}


	private void updateControls(int deltaTime) {
		if (!player.isAirborne()) {
			player.setInput(deltaTime);
			updateSceneTransforms(deltaTime);
			updateZoneVisibility();
		}
		final AnimTrack seq = animator;
		if (seq.isPlaying()) {
			seq.advance(deltaTime);
			if (!seq.isPlaying()) {
				switch (seq.frameIndex) {
				case 14:
				case 26:
				case 27:
				case 29:
				case 36:
					waitTimer = 250;
					break;
				case 17:
					waitTimer = 750;
					break;
				case 23:
				case 25:
				case 33:
					crashed = true;
					// fall through
				default:
					resumeFlight();
					break;
				case 31:
					crashed = true;
					autoPilot = false;

					final PackedString bufReal = GameCanvas.newBuffer();
					GameCanvas.setBufferColor(bufReal, 159);
					queueBuffer(bufReal);
					GameCanvas.flushBuffer(bufReal);
					break;
				}
				waitDuration = waitTimer;
				return;
			}
			final int sfx = seq.getEventMask();
			if ((sfx & 4) != 0) {
				if (forcedIndex == -1) {
					forcedIndex = player.getPosition();
				} else {
					final int delta = FixedMath.mul(deltaTime << 6, 163840);
					forcedIndex = board.cellAt(forcedIndex + delta);
				}
			} else {
				forcedIndex = -1;
			}
		} else {
			waitTimer -= deltaTime;
			if (waitTimer <= 0) {
				waitTimer = -1;
				resumeFlight();
			}
		}
	}

	private void resumeFlight() {
		autoPilot = false;
		if (animator.frameIndex != 17) {
			updateState();
		}
	}
	
	private void drawLabel(Graphics g) {
		final AnimTrack s = animator;
		final int seg;
		if ((seg = s.getSegmentIndex()) == -1) {
			return;
		}
		final RecordTable h = game.getHud();
		final int progress = s.getFrame();
		final int segIndex = s.frameIndex;
		final int f;
		if (((f = h.getSubFlag(segIndex, seg)) & 3) != 0) {
			final int start = h.getSubKey(segIndex, seg);
			int end = h.getSubExtra(segIndex, seg);
			if ((f & 2) != 0) {
				end -= 3;
			}
			// fades from white to black over the segment
			final int alpha = Math.max(0, 255 - (progress - start) * 255 / (end - start));
			int col = alpha << 16 | alpha << 8 | alpha;
			int actor;
			if ((f & 1) != 0) {
				actor = 65;
				col |= 0xff000000;
			} else {
				actor = 66;
			}
			GameCanvas.drawSprite(g, actor, col, screenWidth, gravityTick);
		}
	}
	
	private void updateFlight(int deltaTime) {
		final int step = deltaTime << 6;
		flashTimer -= deltaTime;

		if (shakeTimer > 0) {
			shakeTimer -= deltaTime << 6;
			shakeTimer = Math.max(0, shakeTimer);
			final int t = FixedMath.smoothStep(0, 32768, shakeTimer);
			final int amount = FixedMath.mul(t, shakeAmount);
			for (int i = 0; i < 3; i++) {
				cameraShake[i] = game.randomRange(-amount, amount);
			}
		}

		final int posX = player.getPosX();
		final int posY = player.getPosY();
		final int posZ = player.getPosZ();

		counterK = activeItem;
		final int diff;
		final int speed = FixedMath.mul(45875, FixedMath.mul(Math.abs(diff = FixedMath.angleDiff(angDiff, counterK)), 333772));
		final int delta = FixedMath.mul(speed, step);
		// turn towards the heading, taking the short way across the wrap-around
		if (counterK < -102944 && angDiff > 102944) {
			angDiff = FixedMath.wrapRadians(angDiff + delta);
		} else if (counterK > 102944 && angDiff < -102944) {
			angDiff = FixedMath.wrapRadians(angDiff - delta);
		} else if (diff > 0) {
			angDiff = FixedMath.wrapRadians(angDiff + delta);
		} else if (diff < 0) {
			angDiff = FixedMath.wrapRadians(angDiff - delta);
		}

		final int dot = FixedMath.angleDiff(angDiff, counterK);
		if (FixedMath.signum(diff) != FixedMath.signum(dot)) {
			angDiff = counterK;
		}

		final int heading = angDiff;

		{
			int targetSteer = 0;
			final int v;
			if ((v = player.getVelocity()) > 163840) {
				targetSteer = FixedMath.div(FixedMath.mul(Math.min(v, 491520) - 163840, 11468), 327680);
			}
			if (boostTimer > 0) {
				targetSteer = Math.max(6553, targetSteer);
			}
			final int steerTargetDelta = lastSteer - targetSteer;
			final int steerDelta = FixedMath.mul(19660, step);
			if (steerTargetDelta > 0) {
				if (steerDelta < steerTargetDelta) {
					targetSteer = lastSteer - steerDelta;
				}
			} else if (steerTargetDelta < 0 && -steerDelta > steerTargetDelta) {
				targetSteer = lastSteer + steerDelta;
			}
			lastSteer = targetSteer;
			final int co = FixedMath.cos(heading);
			final int si = FixedMath.sin(heading);
			final int[] tO = dirOffsetsA;
			tO[0] = -FixedMath.mul(co, targetSteer + 47185);
			tO[1] = 20971;
			tO[2] = -FixedMath.mul(si, targetSteer + 47185);
			final int[] fO = dirOffsetsB;
			fO[0] = FixedMath.mul(co, 65536);
			fO[1] = 0;
			fO[2] = FixedMath.mul(si, 65536);
		}

		if ((!autoPilot) && (!crashed)) {
			if (cameraActive) {
				phaseTimer -= deltaTime;
				cameraHeight = 9830 + activeMover.getBaseY();
				switch (cameraPhase) {
				case 0:
					if (phaseTimer <= 0) {
						if (followSound) {
							queueState(cameraSpeed, 800);
						}
						cameraPhase = 1;
						phaseTimer = 800;
					}
					break;
				case 1:
					if (phaseTimer <= 0) {
						cameraPhase = 2;
						phaseTimer = phaseDuration;
					}
					break;
				case 2:
					if (phaseTimer <= 0) {
						if (followSound) {
							queueState(4587520, 400);
						}
						cameraPhase = 3;
						phaseTimer = 400;
					}
					break;
				case 3:
					if (phaseTimer <= 0) {
						cameraPhase = 4;
						phaseTimer = 200;
					}
					break;
				case 4:
					if (phaseTimer <= 0) {
						cameraActive = false;
						activeMover = null;
					}
					break;
				default:
					break;
				}
			}
			if (cameraActive) {
				final int[] toff = dirOffsetsB;
				final Piece mTgt = activeMover;
				final Piece mFrom = player;
				final int fx = mTgt.getPosX() - mFrom.getPosX();
				final int fy = mTgt.getPosY() - mFrom.getPosY() + cameraHeight;
				final int fz = mTgt.getPosZ() - mFrom.getPosZ();
				final int iwv, wv;
				if (cameraPhase == 1) {
					wv = FixedMath.div(800 - phaseTimer, 800);
					iwv = 65536 - wv;
				} else if (cameraPhase == 3) {
					iwv = FixedMath.div(400 - phaseTimer, 400);
					wv = 65536 - iwv;
				} else if (cameraPhase == 2) {
					wv = 65536;
					iwv = 0;
				} else {
					wv = 0;
					iwv = 65536;
				}
				toff[0] = FixedMath.mul(iwv, toff[0]) + FixedMath.mul(wv, fx);
				toff[1] = FixedMath.mul(iwv, toff[1]) + FixedMath.mul(wv, fy);
				toff[2] = FixedMath.mul(iwv, toff[2]) + FixedMath.mul(wv, fz);

			}

		} else {
			final int[] toff = dirOffsetsB;
			final int[] foff = dirOffsetsA;

			final int[] off2 = dirOffsetsC;
			final int[] off3 = dirOffsetsD;
			GameCanvas.fillVector(off2, 0);
			off2[3] = 65536;
			GameCanvas.nodeOffset(aimNode, camNode, off2);
			GameCanvas.fillVector(off3, 0);
			off3[3] = 65536;
			GameCanvas.nodeOffset(menuLightNode, camNode, off3);
			final int ti = 838;
			for (int i = 0; i < 3; i++) {
				off2[i] = FixedMath.mul(off2[i], ti);
				off3[i] = FixedMath.mul(off3[i], ti);
			}

			final int dir = activeItem;
			final int sA = FixedMath.cos(dir);
			final int sC = FixedMath.sin(dir);
			final int ox2 = FixedMath.mul(sC, off2[0]) + FixedMath.mul(sA, off2[2]);
			final int oy2 = off2[1];
			final int oz2 = -FixedMath.mul(sA, off2[0]) + FixedMath.mul(sC, off2[2]);

			final int ox3 = FixedMath.mul(sC, off3[0]) + FixedMath.mul(sA, off3[2]);
			final int oy3 = off3[1];
			final int oz3 = -FixedMath.mul(sA, off3[0]) + FixedMath.mul(sC, off3[2]);

			if (animator.isPlaying() || crashed) {
				foff[0] = ox2;
				foff[1] = oy2;
				foff[2] = oz2;

				toff[0] = ox3;
				toff[1] = oy3;
				toff[2] = oz3;
			} else {
				// blend back to the follow camera while waiting
				final int rad = FixedMath.div(waitTimer, waitDuration);
				final int irad = 65536 - rad;
				foff[0] = FixedMath.mul(ox2, rad) + FixedMath.mul(foff[0], irad);
				foff[1] = FixedMath.mul(oy2, rad) + FixedMath.mul(foff[1], irad);
				foff[2] = FixedMath.mul(oz2, rad) + FixedMath.mul(foff[2], irad);

				toff[0] = FixedMath.mul(ox3, rad) + FixedMath.mul(toff[0], irad);
				toff[1] = FixedMath.mul(oy3, rad) + FixedMath.mul(toff[1], irad);
				toff[2] = FixedMath.mul(oz3, rad) + FixedMath.mul(toff[2], irad);
			}

		}

		if (forcedIndex != -1) {
			final int[] toff = dirOffsetsB;
			final int[] foff = dirOffsetsA;
			final int[] play = dirOffsetsC;
			final int[] look = dirOffsetsD;
			board.sampleTrack(forcedIndex, play, look, null);
			look[1] = look[2];

			FixedMath.normalize2(look);
			final Piece mTgt = player;

			final int off = mTgt.getWheelScale();
			final int ox = play[0] + FixedMath.mul(-look[1], off);
			final int oy = play[1];
			final int oz = play[2] + FixedMath.mul(look[0], off);

			foff[0] += ox;
			foff[1] += oy;
			foff[2] += oz;

			toff[0] += ox;
			toff[1] += oy;
			toff[2] += oz;
		}

		final int fx = dirOffsetsA[0];
		final int fy = dirOffsetsA[1];
		final int fz = dirOffsetsA[2];
		final int tx = dirOffsetsB[0];
		final int ty = dirOffsetsB[1];
		final int tz = dirOffsetsB[2];
		final int offx, offy, offz;
		final int px, py, pz;
		if (forcedIndex == -1) {
			px = posX;
			py = posY;
			pz = posZ;
		} else {
			px = 0;
			py = 0;
			pz = 0;
		}
		offx = px;
		offy = py;
		offz = pz;

		GameCanvas.setCameraLookAt(cameraTransform, fx + offx + cameraShake[0], fy + offy + cameraShake[1], fz + offz
				+ cameraShake[2], tx + offx, ty + offy, tz + offz);

		GameCanvas.setTranslation(camTop, fx + offx, fy + offy, fz + offz);
		GameCanvas.setTranslation(bodyNode, fx + offx, fy + offy, fz + offz);
		if (fadingIn) {
			fadeTimer += deltaTime;
			final int rad = FixedMath.smoothStep(0, fadeMaxTime, fadeTimer);
			fadeValue = fadeMin + FixedMath.mul(fadeFrom - fadeMin, rad);
			GameCanvas.setCameraPose(camera, fadeValue, aspectRatio, 4915200);
			if((fadeTimer) >= fadeMaxTime) {
				fadingIn = false;
			}
		}
	}

	private void startShake(int shakeAmount) {

		if (shakeTimer > 0) {
			return;
		}
		final int strength = Math.min(65536, Math.max(0, shakeAmount));
		shakeTimer = 32768;
		this.shakeAmount = FixedMath.mul(3276, strength);
	}

	private void updateSceneTransforms(int dt) {
		final int step = dt << 6;
		final Piece mTgt = player;
		activeItem = FixedMath.wrapRadians(FixedMath.atan2(mTgt.getX(), mTgt.getY()));
		int targetSteer = steerRate;
		if (fastSteer) {
			targetSteer <<= 2;
		}
		if (sliding) {
			targetSteer = 51472;
			final int side = mTgt.getSpeed();
			if (side > 0) {
				targetSteer = -targetSteer;
			}
		}
		final int steerGap = targetSteer - currentSteer;
		int steerSpeed;
		if (fastSteer) {
			steerSpeed = 400;
		} else if (currentSteer != 0 && !sliding) {
			steerSpeed = 80;
		} else {
			steerSpeed = 200;
		}
		if (steerGap < 0) {
			steerSpeed = -steerSpeed;
		}
		int steerStep = FixedMath.mul(steerSpeed, dt << 16);
		if (steerSpeed > 0 && steerStep > steerGap || steerSpeed < 0 && steerStep < steerGap) {
			steerStep = steerGap;
		}
		currentSteer += steerStep;
		final int yaw = currentSteer + mTgt.getBankOffset();
		bodyYaw = FixedMath.wrapRadians(activeItem + yaw);
		final Node[] bods = mTgt.getNodes();
		identityTransform.setIdentity();
		GameCanvas.orientNode(bods[1], FixedMath.radToDeg(bodyYaw), 0, 65536);

		// body bobbing from a few overlaid cosine waves
		wobblePhase += FixedMath.mul(dt, mTgt.getVelocity()) << 9;
		final int phase = wobblePhase;
		final int wobble = FixedMath.mul(FixedMath.mul(FixedMath.cos(phase), FixedMath.cos(phase * 3)), FixedMath.cos(phase / 5)) >> 8;
		int bob;
		if (mTgt.hasFlag(2048)) {
			bob = FixedMath.mul(wobble, 131072);
		} else {
			bob = FixedMath.mul(wobble, 65536 - player.getFriction());
		}
		GameCanvas.setTranslation(bods[0], mTgt.getPosX(), 0, mTgt.getPosZ());
		GameCanvas.translateTransform(identityTransform, 0, mTgt.getBaseY() + bob, 0);
		GameCanvas.rotateTransform(identityTransform, FixedMath.radToDeg(mTgt.getPitch()), 65536, 0, 0);
		if (!mTgt.isAirborne()) {
			final int roll = mTgt.getRoll() + mTgt.getRollOffset();
			GameCanvas.rotateTransform(identityTransform, FixedMath.radToDeg(roll), 0, 0, 65536);
			((Group) bods[4]).setTransform(identityTransform);
		}

		final int spinna = turretAngle;
		int max;
		if (sliding) {
			max = Math.max(-3276800, Math.min(3276800, -(FixedMath.radToDeg(currentSteer) >> 1) + FixedMath.mul(-slideFactor, 1310720)));
		} else {
			final int wheels = player.getSpeed() == 0 ? 1966080 : 983040;
			if (hasBits(1)) {
				if ((max = spinna + FixedMath.mul(6553600, step)) > wheels)
					max = wheels;
			} else if (hasBits(2)) {
				if ((max = spinna - FixedMath.mul(6553600, step)) < -wheels)
					max = -wheels;
			} else if (spinna > 0) {
				if ((max = spinna - FixedMath.mul(6553600, step)) < 0)
					max = 0;
			} else if ((max = spinna + FixedMath.mul(6553600, step)) > 0) {
				max = 0;
			}
		}

		GameCanvas.setTurretAngle(max, bods);
		turretAngle = max;
		final int sitCloseModifier = -FixedMath.mul(0, Math.min(FixedMath.div(mTgt.getFriction(), 13107), 65536));
		final int yaw1 = -FixedMath.radToDeg(yaw);

		final Transform t = identityTransform;
		t.setIdentity();
		GameCanvas.rotateTransform(t, yaw1, 0, 65536, 0);
		GameCanvas.rotateTransform(t, sitCloseModifier, 65536, 0, 0);
		((Transformable) tiltGroups[0]).setTransform(t);
		((Transformable) tiltGroups[1]).setTransform(t);
	}

	public final void clearRunning() {
		rivalWarned = false;
	}

}
