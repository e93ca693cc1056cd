package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

final class GameScene
  extends BaseScreen
{
  private static final int[] laneOffsetsA = new int[4];
  private static final int[] laneOffsetsB = new int[4];
  private static final int[] laneOffsetsC = new int[4];
  private static final int[] laneOffsetsD = new int[4];
  public static final Transform identityTransform = new Transform();
  private static int altOriginX;
  private static int altOriginY;
  private static int gravityTick;
  private static int accumulator;
  private static int barY = 65;
  private static int barX;
  private static int maxSpeed = 1310720;
  private static int angleBase = 212321;
  private static int barWidth = 84;
  private static int barHeight = 5;
  private boolean active;
  private static int cameraMode;
  private static int horizonY;
  private int state;
  /** State to enter once the running fade is done; -1 when none is pending. */
  private int nextState;
  private boolean finished = false;
  private boolean hasWarning = false;
  /** Nonzero while overlays are open; the regular state update is skipped then. */
  public static int activeCount;
  private int currentLevel;
  private boolean boostActive;
  private World world;
  private Camera camera;
  private Transform cameraTransform;
  private Transform cameraTarget;
  private Group rootGroup;
  private Node carRoot;
  private Image2D backgroundImage;
  private int backgroundColor;
  private byte keyStart;
  private int gameMode;
  private int cursorY;
  private int[] activeIndexes;
  private int cameraYaw;
  private Node headlightLeft;
  private AnimTrack activeSprite;
  private Group[] groupPair = new Group[2];
  private Node[] backgroundNodes = new Node[2];
  private Node[] foregroundNodes = new Node[2];
  private AnimTrack[] wheelAnimsFront = new AnimTrack[2];
  private AnimTrack[] appearancePair = new AnimTrack[2];
  private Node brakeLightNode;
  private Node hudNode;
  private AnimTrack lightAnimator;
  private Node anchorNode;
  private Node carShadowNode;
  private AnimTrack carTransform;
  private AnimTrack appearanceX;
  private Node[] cellNodes;
  private AnimTrack[] appearances;
  private int[] cameraShake = {0, 0, 0};
  private Piece player;
  private Piece[] pieces;
  private int cooldownTimer;
  private int[] entryIds;
  private int extraCount;
  private int inputFlags;
  private static int[][] cornerMatrix = new int[4][4];
  private PackedString fogNode;
  private static int introCounter = 0;
  private long elapsedMillis;
  private int anchorX;
  /** Current step of the stepwise scene loading. */
  private static int deviceClass;
  private int bonusActive;
  private FrameAnimation hudSprite;
  private Node bodyNode;
  private Node finishGroup;
  private Node[] countdownLights;
  private boolean autoPilot;
  private boolean crashed;
  private Node camNode;
  private Node aimNode;
  private Node menuLightNode;
  private AnimTrack animator;
  private int flagsInt;
  private boolean rightBlocked;
  private int boostTicks;
  private int bonusTimer = 0;
  private static int clipBaseY;
  private static int bonusTotal;
  private PackedString audioHandle;
  private int alertTimer;
  private boolean autoDrive;
  private int choiceIndex;
  private int costMode;
  private int cellOffsetX;
  private int cellOffsetY;
  private int cellPosX;
  private int cellMode;
  private FrameAnimation laneController;
  private boolean bonusAwarded;
  private int obstacleTimer;
  private Piece bossSprite;
  /** Text slide offset (16.16). */
  private int lightColor;
  /** Text phase: 0=slide in, 1=hold, 2=slide out. */
  private int textState;
  private int pendingTextId;

  public final void onKey(int keyEvent)
  {
    if (this.nextState != -1)
    {
      if (GameCanvas.isFadeDone())
      {
        int target = this.nextState;
        this.nextState = -1;
        GameCanvas.resetFade();
        enterState(target);
      }
      return;
    }
    GameCanvas engine;
    if ((((engine = ((BaseScreen)this).game).isKeyDown(2)) || (engine.isKeyDown(3)))
    && (state == 6))
    {
      if (engine.isKeyDown(2))
      {
        if (gameMode == 8)
        {
          engine.consumeKey(2);
          buildUiRows(true);
        }
        else
        {
          choiceIndex = 1;
          updateState();
        }
      }
      else if (engine.isKeyDown(3))
      {
        engine.consumeKey(3);
        choiceIndex = 2;
        updateState();
      }
    }
    if (activeCount != 0)
    {
      updateCommon(keyEvent);
      return;
    }
    switch (state)
    {
    case 0:
    case 2:
      if (((BaseScreen)this).phase < 100)
      {
        GameScene i0 = this;
        if (!GameCanvas.isFadeActive())
        {
          GameCanvas engine3 = ((BaseScreen)i0).game;
          ResourceCache playAdapter = engine3.getResources();
          RecordTable buildConfig = engine3.getHud();
          // one loading step per frame; phase holds the progress percentage
          switch (deviceClass)
          {
          case 0:
            i0.audioHandle = GameCanvas.setupPerspective();
            i0.fogNode = GameCanvas.setupPerspective();
            ((BaseScreen)i0).phase = 3;
            deviceClass++;
            break;
          case 1:
          {
            i0.camera = new Camera();
            GameCanvas.setupCamera(i0.camera, 4587520, horizonY, 4915200);

            i0.cameraTransform = new Transform();

            i0.cameraTarget = new Transform();
            i0.world = new World();
            i0.world.addChild(i0.camera);
            i0.world.setActiveCamera(i0.camera);

            Background background;
            (background = new Background()).setColor(i0.backgroundColor);
            background.setColorClearEnable(false);
            background.setDepthClearEnable(true);
            i0.world.setBackground(background);
            Node sceneNode = playAdapter.getNode(5);
            i0.camNode = new World();
            ((Group)i0.camNode).addChild(sceneNode);
            i0.animator = buildConfig.createAniHandle();
            i0.animator.target = i0.camNode;
            i0.aimNode = (Node)((Object3D)i0.camNode).find(10);
            i0.menuLightNode = (Node)((Object3D)i0.camNode).find(11);
            ((BaseScreen)i0).phase = 10;
            deviceClass++;
            break;
          }
          case 2:
            try
            {
              i0.beginPages(engine3.getTrackCells());
            }
            catch (Exception ignored) {}
            i0.elapsedMillis = 64L;
            ((BaseScreen)i0).phase = 35;
            deviceClass++;
            break;
          case 3:
            playAdapter.getNodeById(1286);
            ((BaseScreen)i0).phase = 40;
            deviceClass++;
            break;
          case 4:
            if (i0.advanceLoad(keyEvent))
            {
              i0.anchorX = Integer.MAX_VALUE;
              deviceClass++;
            }
            break;
          case 5:
            i0.bonusActive = (engine3.hasBonus() ? engine3.getBonusValue() : 1);
            i0.buildNodes();
            ((BaseScreen)i0).phase = 45;
            deviceClass++;
            break;
          case 6:
          {
            Node brakeNode;
            GameCanvas.applyTexture(brakeNode = playAdapter.getNodeById(1547), i0.backgroundImage);
            i0.lightAnimator = buildConfig.createAniHandle();
            brakeNode.setRenderingEnable(false);
            i0.brakeLightNode = brakeNode;
            Node hud;
            GameCanvas.applyTexture(hud = playAdapter.getNodeById(1542), i0.backgroundImage);
            hud.setRenderingEnable(false);
            i0.hudNode = hud;
            ((Transformable)brakeNode).setScale(0.1F, 0.1F, 0.1F);
            ((Transformable)hud).setScale(0.1F, 0.1F, 0.1F);
            Node anchor;
            GameCanvas.applyTexture(anchor = playAdapter.getNodeById(1549), i0.backgroundImage);
            i0.carTransform = buildConfig.createAniHandle();
            i0.carTransform.target = anchor;
            anchor.setRenderingEnable(false);
            i0.anchorNode = anchor;
            Node shadow;
            GameCanvas.applyTexture(shadow = playAdapter.getNodeById(1550), i0.backgroundImage);
            i0.appearanceX = buildConfig.createAniHandle();
            i0.appearanceX.target = shadow;
            shadow.setRenderingEnable(false);
            i0.carShadowNode = shadow;
            ((Transformable)anchor).setScale(0.1F, 0.1F, 0.1F);
            ((Transformable)shadow).setScale(0.1F, 0.1F, 0.1F);
            Object3D cellTemplate = playAdapter.getNodeById(1541);
            i0.cellNodes = new Node[5];
            i0.appearances = new AnimTrack[5];
            for (int idx = 0; idx < 5; ++idx)
            {
              Node cell;
              GameCanvas.applyTexture(cell = (Node)cellTemplate.duplicate(), i0.backgroundImage);
              AnimTrack track;
              (track = buildConfig.createAniHandle()).target = cell;
              i0.appearances[idx] = track;
              i0.cellNodes[idx] = cell;
            }

            ((Transformable)i0.brakeLightNode).setScale(0.1F, 0.1F, 0.1F);
            ((Transformable)i0.hudNode).setScale(0.1F, 0.1F, 0.1F);

            for (int idx = 0; idx < i0.cellNodes.length; ++idx) {
              ((Transformable)i0.cellNodes[idx]).setScale(0.01F, 0.01F, 0.01F);
            }

            ((BaseScreen)i0).phase = 50;
            deviceClass++;
            break;
          }
          case 7:
          {
            int trackSize = engine3.getTrackSize();
            int leftOffset = engine3.getLeftOffset(trackSize);
            int mirroredOffset = -engine3.getLeftOffset(trackSize);
            int depth = engine3.getRightOffset(trackSize);

            for (int side = 0; side < 2; ++side)
            {
              int offsetX = side == 0 ? leftOffset : mirroredOffset;
              Node back;
              GameCanvas.applyTexture(back = playAdapter.getNodeById(1551), i0.backgroundImage);
              Node front;
              GameCanvas.applyTexture(front = playAdapter.getNodeById(1552), i0.backgroundImage);
              i0.backgroundNodes[side] = back;
              back.setRenderingEnable(false);
              i0.foregroundNodes[side] = front;
              front.setRenderingEnable(false);
              i0.wheelAnimsFront[side] = buildConfig.createAniHandle();
              i0.wheelAnimsFront[side].target = back;
              i0.appearancePair[side] = buildConfig.createAniHandle();
              i0.appearancePair[side].target = front;
              GameCanvas.setNodeFlags(back, 8);
              GameCanvas.setNodeFlags(front, 8);
              ((Transformable)back).setScale(0.1F, 0.1F, 0.1F);
              ((Transformable)front).setScale(0.1F, 0.1F, 0.1F);
              int offsetY = -engine3.getHeightOffset(trackSize);
              Group pair;
              (pair = new Group()).addChild(back);
              pair.addChild(front);
              GameCanvas.placeGroup(pair, offsetX, offsetY, depth);
              i0.groupPair[side] = pair;
            }

            ((BaseScreen)i0).phase = 55;
            deviceClass++;
            break;
          }
          case 8:
          {
            Node car = playAdapter.getNodeById(engine3.getCarNodeId());
            GameCanvas.applyTexture(car, playAdapter.getImage2D(engine3.getCarTextureId()));
            GameCanvas.setNodeColor((Transformable)car, 45875);
            ((Transformable)car).setScale(0.2F, 0.2F, 0.2F);
            GameCanvas.setNodeFlags(car, 1);
            i0.world.addChild(car);
            i0.carRoot = car;
            Group outer = new Group();
            Group inner = new Group();
            Node part;
            GameCanvas.applyTexture(part = playAdapter.getNodeById(1554), i0.backgroundImage);
            inner.addChild(part);
            Node[] lights;
            (lights = new Node[3])[0] = playAdapter.getNodeById(1557);
            lights[1] = playAdapter.getNodeById(1555);
            lights[2] = playAdapter.getNodeById(1556);

            for (int idx = 0; idx < 3; ++idx)
            {
              Node light;
              GameCanvas.applyTexture(light = lights[idx], i0.backgroundImage);
              inner.addChild(light);
            }

            outer.addChild(inner);
            i0.finishGroup = inner;
            i0.countdownLights = lights;
            outer.setRenderingEnable(false);
            i0.bodyNode = outer;
            ((Transformable)outer).setScale(0.0035F, 0.0035F, 0.0035F);
            i0.world.addChild(outer);
            GameCanvas.setNodeFlags(outer, 8);
            ((BaseScreen)i0).phase = 65;
            deviceClass++;
            break;
          }
          case 9:
            i0.buildNodes2();
            i0.hudSprite = Assets.createState();
            i0.buildMesh();
            ((BaseScreen)i0).phase = 65;
            deviceClass++;
            break;
          case 10:
          {
            Option sound;
            (sound = ((BaseScreen)i0).game.getSoundPlayer()).play(i0.getDifficultyLevel());
            sound.play(10);
            ((BaseScreen)i0).phase = 62;

            ++deviceClass;
            introCounter = 0;
            break;
          }
          case 11:
            // warm-up: runs the scene offscreen for a number of frames before it is shown
            if (introCounter == 0)
            {
              GameCanvas.graphicsBuffer = Image.createImage(10, 10).getGraphics();
              i0.initLevel();
              i0.enterState(6);
            }
            else if (introCounter == 30)
            {
              i0.state = 6;
              i0.reset2();
              if ((i0.pieces.length > 1) && i0.pieces[1].begin(1))
              {
                for (int step = 100; step > 0; --step) {
                  i0.resolveCollision(i0.pieces[0], i0.pieces[1]);
                }
              }

              GameCanvas.graphicsBuffer = null;
              ((BaseScreen)i0).phase = 98;
              ++deviceClass;
            }
            else
            {
              i0.state = 6;

              for (int step = 10; step > 0; --step)
              {
                int roll = engine3.randomRange(0, 99);
                i0.inputFlags = 0;
                if (roll < 33) {
                  i0.inputFlags = (i0.inputFlags | 0x1);
                }
                else if (roll < 66) {
                  i0.inputFlags = (i0.inputFlags | 0x2);
                }

                if ((roll < 50) && i0.pieces[1].begin(1)) {
                  i0.begin(i0.pieces[1]);
                }

                i0.onKey(45);
                i0.renderScene(GameCanvas.graphicsBuffer);
              }
            }

            ((BaseScreen)i0).phase++;
            introCounter++;
            i0.state = 0;
            break;
          case 12:
            ((BaseScreen)i0).phase = 99;
            deviceClass++;
            break;
          case 13:
            ((BaseScreen)i0).phase = 100;
            i0.updateState();
            break;
          default:
            deviceClass = 0;
            ((BaseScreen)i0).phase = 0;
            break;
          }
        }
      }

      GameCanvas.preloadResources((long) keyEvent);
      break;
    case 3:
      updateAirborne(keyEvent);
      if (autoPilot) {
        updateControls(keyEvent);
      }
      updateFlight(keyEvent);
      updateZoneVisibility();
      break;
    case 4:
    case 7:
    case 11:
    {
      updateAirborne(keyEvent);
      int step = keyEvent << 6;
      if (((laneController.currentAnim == 46) && (!laneController.looping))
      || ((laneController.currentAnim != 46) && (laneController.currentAnim != cellMode)))
      {
        laneController.play(cellMode, true);
      }
      laneController.advance(keyEvent);
      switch (costMode)
      {
      case 0:
        cellOffsetY += FixedMath.mul(15728640, step);
        if (cellOffsetY >= 0)
        {
          cellOffsetY = 0;
          costMode = 1;
        }
        break;
      case 1:
      {
        int speed = (gameMode == 8) ? 6291456 : 32768000;
        cellOffsetX += FixedMath.mul(speed, step);
        if (cellOffsetX >= 0)
        {
          cellOffsetX = 0;
          costMode = 2;
        }
        break;
      }
      case 3:
      {
        int limit = (gameMode == 8) ? -3145728 : -(((BaseScreen)this).game.getWidth() << 16);
        int speed = (gameMode == 8) ? 6291456 : 32768000;
        cellOffsetX -= FixedMath.mul(speed, step);
        if (cellOffsetX < limit)
        {
          cellOffsetX = limit;
          costMode = 4;
        }
        break;
      }
      case 4:
        if (!laneController.looping)
        {
          cellOffsetY -= FixedMath.mul(15728640, step);
          if (cellOffsetY < -cellPosX)
          {
            cellOffsetY = -cellPosX;
            updateState();
          }
        }
        break;
      default:
        break;
      }
      break;
    }
    case 5:
      updateWorld(keyEvent);
      break;
    case 6:
      if (gameMode == 8)
      {
        Piece current = player;
        if (obstacleTimer >= 0) {
          obstacleTimer -= keyEvent;
        }

        switch (currentLevel)
        {
        case 1:
          if (current.isActive() && (current.getSpeed() < 245760)) {
            setStage(2);
          }
          break;
        case 2:
          if (bonusAwarded && (obstacleTimer < 0)) {
            setStage(3);
          }
          break;
        case 3:
          if (obstacleTimer < 0)
          {
            if (boostTicks == 0)
            {
              setStage(4);
              break;
            }
            if ((flagsInt & 0x1) == 0) {
              flagsInt = 3;
            }
          }
          break;
        case 4:
          if (bonusAwarded && (obstacleTimer < 0)) {
            setStage(5);
          }
          break;
        case 5:
          if (bonusAwarded && (obstacleTimer < 0)) {
            setStage(6);
          }
          break;
        case 6:
          if (bonusAwarded && (!bossSprite.isMoving())) {
            setStage(7);
          }
          break;
        case 7:
          if (bonusAwarded && (obstacleTimer < 0))
          {
            choiceIndex = 1;
            updateState();
          }
          break;
        default:
          break;
        }

        int step = keyEvent << 6;
        switch (textState)
        {
        case 0:
          lightColor += FixedMath.mul(4587520, step);
          if (lightColor > 0)
          {
            lightColor = 0;
            textState = 1;
          }
          break;
        case 2:
          lightColor -= FixedMath.mul(4587520, step);
          if (lightColor >> 16 <= -35)
          {
            lightColor = -2293760;
            if ((pendingTextId != -1) && (state == 6))
            {
              showText();
            }
          }
          break;
        default:
          break;
        }
      }
      updateWorld(keyEvent);
      break;
    case 8:
    case 9:
    case 10:
      updateAirborne(keyEvent);
      if (autoPilot) {
        updateControls(keyEvent);
      }
      updateFlight(keyEvent);
      updateEnding();
      if (state == 10)
      {
        if (alertTimer > 0)
        {
          updateAlert(keyEvent);
          break;
        }
        if (crashed) {
          updateState();
        }
      }
      break;
    case 12:
      if (!GameCanvas.isFadeActive())
      {
        if (gameMode == 8)
        {
          enterState(15);
          break;
        }
        enterState(13);
      }
      break;
    case 14:
      GameCanvas.preloadResources((long) keyEvent);
      break;
    case 15:
      engine.clearKeys();
      if (engine.isBackPressed())
      {
        GameCanvas.setScreen(0, 6);
      }
      else if (engine.hasBonus())
      {
        if ((gameMode == 7) && finished) {
          GameCanvas.setScreen(0, 22);
        } else if (hasWarning) {
          GameCanvas.setScreen(0, 23);
        } else if (!SmsUnlockCanvas.firstRun) {
          GameCanvas.setScreen(0, 21);
        } else if (!UnlockScene.isBusy()) {
          GameCanvas.setScreen(0, 21);
        } else {
          UnlockScene.setBusy(false);
          UnlockScene.setReady(true);
          engine.saveSettings();
          GameCanvas.setScreen(0, 20);
        }
      }
      else
      {
        GameCanvas.setScreen(0, 6);
      }
      break;
    default:
      break;
    }

    if (cooldownTimer > 0) {
      cooldownTimer -= keyEvent;
    }
    updateCommon(keyEvent);
  }
}
