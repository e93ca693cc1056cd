package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class GameScene
  extends BaseScreen
{
  private static final int[] laneOffsetsA = new int[4];
  private static final int[] laneOffsetsB = new int[4];
  private static final int[] laneOffsetsC = new int[4];
  private static final int[] laneOffsetsD = new int[4];
  public static final Transform identityTransform = new Transform();
  private static int elapsedTicks;
  private static int frameCounter;
  private static int altOriginX;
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
  private static int screenWidth;
  private int state;
  private int nextState;
  private boolean finished = false;
  private boolean hasWarning = false;
  public static int activeCount;
  private int currentLevel;
  private boolean boostActive;
  private int selectedIndex;
  private short[] cellCodesUnused;
  private short[] unusedShorts;
  private World world;
  private Camera camera;
  private Transform cameraTransform;
  private Transform cameraTarget;
  private Image2D backgroundImage;
  private Image2D[] frameImages;
  private int backgroundColor;
  private byte lastKey;
  private byte keyStart;
  private byte keyEnd;
  private int gameMode;
  private byte difficulty;
  private byte flags;
  private int collisionCooldown;
  private int count;
  private int cursorY;
  private int[] doneIndexes;
  private Node headlightLeft;
  private AnimTrack activeSprite;
  private Node[] backgroundNodes = new Node[2];
  private Node[] foregroundNodes = new Node[2];
  private Node hudNode;
  private Node carShadowNode;
  private Piece player;
  private Piece[] items;
  private int engineRpm;
  private boolean fadingIn;
  private int activeState;
  private int focusIndex;
  private byte animating;
  private int visibleSlots;
  private Board board;
  private int auxCounter;
  private short[] rowLabels;
  private PackedString[] buffers;
  private int ambient;
  private short extraSlots;
  private short heightOffset;
  private PackedString fogNode;
  private int advanceCount;
  private Piece[] slots = new Piece[4];
  private int anchorX;
  private int anchorY;
  private static int deviceClass;
  private Node cameraPivot;
  private Node bottomNode;
  private byte exitCode = -1;
  private FrameAnimation hudSprite;
  private int idleTicks;
  private Node bodyNode;
  private boolean cameraActive;
  private boolean followSound;
  private AnimTrack animator;
  private Node[][] gridNodes;
  private int flagsInt;
  private boolean rightBlocked;
  private int bonusTimer = 0;
  public int defaultFlags;
  private PackedString audioHandle;
  private int alertTimer;
  private boolean autoDrive;
  private boolean crashing;
  private int boostTimer2 = -1;
  private int choiceIndex;
  private int costMode;
  private short[][] cellCodes;
  private int checkpointIndex;
  private int checkpointCount;
  private int costValue;
  private int lapTotal;
  private int cellSize;
  private int cellHeight;
  private int cellOffsetX;
  private int cellOffsetY;
  private int cellPosX;
  private int cellMode;
  private FrameAnimation laneController;
  private static final int defaultDelay = Config.delays[1];
  private boolean bonusAwarded;
  private int obstacleTimer;
  private Piece bossSprite;
  private int currentTextId;
  private int lightColor;
  private int textState;
  private int pendingTextId;
  private int resultTitleId;
  private int[][] actionTable;
  
  private void resetTimers()
  {
    this.crashing = false;
    this.boostTimer2 = 0;
    startEffect(4587520, 500);
    if ((this.gameMode == 8) && (this.currentLevel == 4))
    {
      finish();
    }
  }
  
  public final Piece getCurrent()
  {
    return this.player;
  }
  
  public final Board getBoard()
  {
    return this.board;
  }
  
  public final void collectPiece(Piece piece)
  {
    this.extraSlots++;
    PackedString message;
    GameCanvas.setText(message = GameCanvas.allocString(), 160);
    GameCanvas.append(message, " ");
    GameCanvas.append(message, 161);
    showMessage(message);
    GameCanvas.freeString(message);
    removePiece(piece, 1);
  }
  
  private void setState(int state)
  {
    GameCanvas canvas = super.canvas;
    this.state = state;
    switch (state)
    {
    case 0:
      {
        GameCanvas.setSoftkeys(0, 0);
        deviceClass = -1;
        this.timer = 0;
        this.anchorY = 0;
        this.anchorX = 0;
        this.camera = null;
        this.cameraTransform = null;
        this.cameraTarget = null;
        this.animator = null;
        this.world = null;
        if (this.audioHandle != null)
        {
          GameCanvas.freeString(this.audioHandle);
          this.audioHandle = null;
        }
        if (this.fogNode != null)
        {
          GameCanvas.freeString(this.fogNode);
          this.fogNode = null;
        }
        if (this.buffers != null)
        {
          for (int i = 0; i < this.buffers.length; i++)
          {
            if (this.buffers[i] != null)
            {
              GameCanvas.freeString(this.buffers[i]);
            }
            this.buffers[i] = null;
          }
        }
        canvas.setBusy(true);
        switch (canvas.getModeIndex())
        {
        case 0:
          this.rowLabels = GameCanvas.labelsMode0;
          break;
        case 1:
          this.rowLabels = GameCanvas.labelsMode1;
          break;
        case 2:
          this.rowLabels = GameCanvas.labelsMode2;
          break;
        case 3:
          this.rowLabels = GameCanvas.labelsMode3;
          break;
        case 4:
          this.rowLabels = GameCanvas.labelsMode4;
          break;
        case 5:
          this.rowLabels = GameCanvas.labelsMode5;
          break;
        case 6:
          this.rowLabels = GameCanvas.labelsMode6;
          break;
        case 7:
          this.rowLabels = GameCanvas.labelsMode7;
          break;
        default:
          break;
        }
        if (this.rowLabels != null)
        {
          PackedString[] labels = new PackedString[this.rowLabels.length];
          int stats;
          int high = GameCanvas.unpackHigh(stats = canvas.getStats());
          int mid = GameCanvas.unpackMid(stats);
          int low = GameCanvas.unpackLow(stats);
          for (int i = 0; i < labels.length; i++)
          {
            labels[i] = GameCanvas.allocString();
            // Each row shows its value, or text 98 when there is none yet
            switch (this.rowLabels[i])
            {
            case 92:
              if (high > 0)
              {
                canvas.formatNumber(high, 1, labels[i]);
                break;
              }
              GameCanvas.setText(labels[i], 98);
              break;
            case 93:
            case 97:
              if (mid > 0)
              {
                canvas.formatNumber(mid, 1, labels[i]);
                break;
              }
              GameCanvas.setText(labels[i], 98);
              break;
            case 94:
              if (low > 0)
              {
                GameCanvas.setText(labels[i], "");
                canvas.appendValue(labels[i], low);
                break;
              }
              GameCanvas.setText(labels[i], 98);
              break;
            case 95:
              if (mid > 0)
              {
                canvas.formatTime(mid, false, labels[i]);
                break;
              }
              GameCanvas.setText(labels[i], 98);
              break;
            case 96:
              if (mid > 0)
              {
                canvas.formatRate(mid, labels[i]);
                break;
              }
              GameCanvas.setText(labels[i], 98);
              break;
            default:
              break;
            }
          }
          this.buffers = labels;
        }
        if (this.gameMode == 8)
        {
          canvas.setupMenu(true, 153, 0, 1);
        }
        else
        {
          canvas.setupMenu(true, 153, 3 + this.rowLabels.length, 1);
        }
        GameCanvas.refreshMenu();
        return;
      }
    case 1:
      loadScene();
      return;
    case 2:
      GameCanvas.setSoftkeys(0, 8);
      return;
    case 3:
      GameCanvas.setSoftkeys(1, 0);
      setControlFlags(262144);
      playMusic(this.lastKey);
      return;
    case 4:
      {
        short[][][] scripts;
        if (((scripts = canvas.getDialogScripts()) != null) && (scripts[0] != null))
        {
          startDialog(scripts[0]);
        }
        return;
      }
    case 5:
      GameCanvas.setSoftkeys(1, 0);
      this.exitCode = 0;
      this.idleTicks = 0;
      this.bodyNode.setRenderingEnable(false);
      this.hudSprite.play(11, false);
      return;
    case 6:
      if (!Platform.touchMode)
      {
        GameCanvas.setSoftkeys(1, 2048);
      }
      else
      {
        GameCanvas.setSoftkeys(1, 0);
      }
      setControlFlags(131072);
      if ((this.gameMode == 8) && (this.currentLevel == 0))
      {
        startTutorialStep(1);
        return;
      }
      break;
    case 7:
      GameCanvas.setSoftkeys(0, 8);
      return;
    case 8:
      GameCanvas.setSoftkeys(0, 0);
      finishRound(true);
      releaseScene();
      playMusic(this.keyStart);
      return;
    case 9:
    case 10:
      {
        int modeKey = 2;
        if (canvas.isCareerMode())
        {
          modeKey = 3;
        }
        else if (canvas.isArcadeMode())
        {
          modeKey = 0;
        }
        Reporter.report(4, "" + Texts.modeKeys[modeKey] + "." + canvas.getStats());
        finishRound(false);
        releaseScene();
        playMusic(this.keyEnd);
        return;
      }
    case 11:
      {
        int scriptIndex = 0;
        short[][] script;
        if ((script = getScript(1)) == null)
        {
          switch (this.choiceIndex)
          {
          case 1:
            scriptIndex = 2;
            break;
          case 2:
            scriptIndex = 3;
            break;
          default:
            break;
          }
          script = getScript(scriptIndex);
        }
        if (script != null)
        {
          startDialog(script);
          return;
        }
        if (this.choiceIndex == 2)
        {
          setState(14);
          return;
        }
        if ((Platform.touchMode) && (Reminder.getCount() >= 2) && (!Reminder.isDone()))
        {
          Reminder.setDone(true);
        }
        requestState(15);
        return;
      }
    case 12:
      GameCanvas.startTransition();
      return;
    case 13:
      {
        int rows = 2 + this.actionTable.length;
        canvas.setupMenu(true, 153, rows, 1);
        GameCanvas.setSoftkeys(0, 2);
        if (deviceClass != 11)
        {
          canvas.playEffect(5);
          return;
        }
        break;
      }
    case 14:
      {
        if ((!Platform.touchMode) && (!Reminder.isEnabled()))
        {
          canvas.switchScreen(5);
          return;
        }
        canvas.wrapText(105, 150);
        canvas.setupMenu(true, 150, GameCanvas.getLineCount(), 1);
        GameCanvas.setSoftkeys(256, 128);
        break;
      }
    default:
      break;
    }
  }
  
  private void requestState(int nextState)
  {
    this.nextState = nextState;
    GameCanvas.startTransition();
  }
  
  private final void advanceState()
  {
    switch (this.state)
    {
    case 0:
      if (this.gameMode == 8)
      {
        requestState(1);
        return;
      }
      setState(2);
      return;
    case 2:
      for (int i = 0; i < this.buffers.length; i++)
      {
        GameCanvas.freeString(this.buffers[i]);
      }
      requestState(1);
      return;
    case 3:
      if ((getScript(0) != null) && ((super.canvas.isCareerMode()) || (super.canvas.isArcadeMode())))
      {
        setState(4);
        return;
      }
      if ((this.gameMode != 8) && (this.gameMode != 3))
      {
        setState(5);
        return;
      }
      setState(6);
      return;
    case 4:
      if (hasIntro())
      {
        setState(5);
        return;
      }
      setState(6);
      return;
    case 5:
      setState(6);
      return;
    case 6:
      switch (this.choiceIndex)
      {
      case 1:
        setState(8);
        return;
      case 2:
        if (this.gameMode == 3)
        {
          setState(10);
          return;
        }
        setState(9);
        break;
      default:
        break;
      }
      return;
    case 7:
      setState(6);
      if (this.gameMode == 8)
      {
        switch (this.currentLevel)
        {
        case 1:
          queueHint(203);
          return;
        case 2:
          queueHint(204);
          return;
        case 3:
          queueHint(205);
          return;
        case 4:
          queueHint(206);
          return;
        case 5:
          queueHint(207);
          return;
        case 6:
          queueHint(209);
          return;
        case 7:
          queueHint(210);
          break;
        default:
          break;
        }
        return;
      }
      break;
    case 8:
    case 9:
    case 10:
      if (this.gameMode == 8)
      {
        setState(11);
        return;
      }
      setState(13);
      return;
    case 11:
      if (this.gameMode == 8)
      {
        setState(12);
        return;
      }
      if (this.choiceIndex == 2)
      {
        setState(14);
        return;
      }
      requestState(15);
      return;
    case 13:
      if ((!super.canvas.isCareerMode()) && (!super.canvas.isArcadeMode()))
      {
        requestState(15);
        break;
      }
      setState(11);
      return;
    default:
      break;
    }
  }
  
  private final short[][] getScript(int index)
  {
    short[][][] scripts;
    if (((scripts = super.canvas.getDialogScripts()) != null) && (scripts[index] != null))
    {
      return scripts[index];
    }
    return null;
  }
  
  private void setOverlay(int overlay)
  {
    GameCanvas canvas = super.canvas;
    int previous = activeCount;
    activeCount = overlay;
    switch (overlay)
    {
    case 0:
      if (!Platform.touchMode)
      {
        GameCanvas.setSoftkeys(1, 2048);
      }
      else
      {
        GameCanvas.setSoftkeys(1, 0);
      }
      setControlFlags(0x60000 | this.defaultFlags);
      return;
    case 1:
      GameCanvas.setSoftkeys(4, 16);
      if (previous == 0)
      {
        this.cellCodesUnused = new short[] { 6, 22, 25, 24, 7, 10 };
        this.unusedShorts = new short[] { 80, 81, 82, 5 };
      }
      canvas.setupMenu(true, 142, this.cellCodesUnused.length, 1);
      return;
    case 2:
      GameCanvas.setSoftkeys(4, 0);
      canvas.showTextPage(25, 51);
      return;
    case 3:
      GameCanvas.setSoftkeys(4, 0);
      canvas.showTextPage(24, 50);
      break;
    case 4:
      canvas.setupMenu(true, 142, this.unusedShorts.length, 1);
      GameCanvas.setSoftkeys(4, 16);
      this.selectedIndex = 0;
      return;
    case 5:
      canvas.wrapText(11, 150);
      GameCanvas.setSoftkeys(256, 128);
      canvas.setupMenu(true, 150, GameCanvas.getLineCount(), 1);
      return;
    case 6:
      canvas.wrapText(9, 150);
      GameCanvas.setSoftkeys(256, 128);
      canvas.setupMenu(true, 150, GameCanvas.getLineCount(), 1);
      return;
    default:
      break;
    }
  }
  
  private void showMessage(PackedString message)
  {
    GameCanvas.copyText(this.audioHandle, message);
    this.alertTimer = 1500;
  }
  
  // Each script entry is {speaker, text id}; speaker 20 is left out when measuring portrait height
  private final void startDialog(short[][] cellCodes)
  {
    if (this.laneController == null)
    {
      this.laneController = Portraits.create();
    }
    this.cellCodes = cellCodes;
    this.checkpointIndex = 0;
    this.checkpointCount = cellCodes.length;
    int tallest = 0;
    for (int i = 0; i < this.checkpointCount; i++)
    {
      short speaker;
      int height;
      if (((speaker = cellCodes[i][0]) != 20) && ((height = Portraits.getHeight(speaker, 0)) > tallest))
      {
        tallest = height;
      }
    }
    this.cellHeight = (tallest == 0 ? 48 : tallest);
    layoutDialogLine();
    this.cellOffsetY = (-this.cellPosX);
    this.cellOffsetX = (this.gameMode == 8 ? -3145728 : -(((Displayable)super.canvas).getWidth() << 16));
    this.costMode = 0;
    this.lightColor = -2293760;
    if (this.cellMode != 20)
    {
      this.laneController.play(46, false);
      return;
    }
    this.laneController.play(20, true);
  }
  
  private final void layoutDialogLine()
  {
    GameCanvas canvas = super.canvas;
    short[][] cellCodes = this.cellCodes;
    int checkpointIndex = this.checkpointIndex;
    short speaker;
    int portraitWidth = Portraits.getWidth(speaker = cellCodes[checkpointIndex][0], 0);
    int textWidth = ((Displayable)canvas).getWidth() - portraitWidth - 6;
    canvas.wrapText(cellCodes[checkpointIndex][1], textWidth);
    int lineHeight = GameCanvas.getFontHeight(1);
    int linesPerPage = this.cellHeight / lineHeight;
    this.cellMode = speaker;
    this.costValue = 0;
    this.cellSize = linesPerPage;
    this.lapTotal = (1 + GameCanvas.getLineCount() / this.cellSize);
    if (GameCanvas.getLineCount() % this.cellSize == 0)
    {
      this.lapTotal -= 1;
    }
    this.cellPosX = (portraitWidth << 16);
    if (this.lapTotal > 1)
    {
      GameCanvas.setSoftkeys(0, 2);
      return;
    }
    GameCanvas.setSoftkeys(0, 8);
  }
  
  public final void checkTutorialTrigger()
  {
    if ((this.gameMode == 8) && (this.currentLevel == 7) && (this.boostActive))
    {
      finish();
    }
  }
  
  private final void finish()
  {
    if (this.bonusAwarded)
    {
      return;
    }
    switch (this.currentLevel)
    {
    case 2:
      this.obstacleTimer = 5000;
      break;
    case 4:
      this.obstacleTimer = 5000;
      break;
    case 5:
      this.obstacleTimer = 5000;
      break;
    case 6:
      this.bossSprite.activate();
      break;
    case 7:
      this.obstacleTimer = 5000;
      break;
    default:
      break;
    }
    this.bonusAwarded = true;
  }
  
  private final void startTutorialStep(int step)
  {
    Piece player = this.player;
    int dialogText = -1;
    switch (step)
    {
    case 1:
      queueHint(203);
      this.engineRpm = 6553600;
      break;
    case 2:
      this.bonusAwarded = false;
      queueHint(204);
      break;
    case 3:
      this.flagsInt = 2;
      this.obstacleTimer = 10000;
      queueHint(205);
      break;
    case 4:
      this.flagsInt = 3;
      this.bonusAwarded = false;
      dialogText = 200;
      queueHint(206);
      break;
    case 5:
      this.bonusAwarded = false;
      queueHint(207);
      break;
    case 6:
      this.bonusAwarded = false;
      this.bossSprite = spawnPiece(1, defaultDelay, player.getPosX() - 327680, player.getPosY());
      queueHint(209);
      break;
    case 7:
      this.bonusAwarded = false;
      this.boostActive = false;
      dialogText = 201;
      queueHint(210);
      this.engineRpm = 6553600;
      break;
    default:
      break;
    }
    if (dialogText != -1)
    {
      short[][] script = new short[1][2];
      script[0][0] = 20;
      script[0][1] = ((short)dialogText);
      startDialog(script);
      setState(7);
    }
    this.currentLevel = step;
  }
  
  private final void queueHint(int pendingTextId)
  {
    this.pendingTextId = pendingTextId;
    if (this.currentTextId == -1)
    {
      showPendingHint();
      return;
    }
    this.textState = 2;
  }
  
  private final void showPendingHint()
  {
    int width = ((Displayable)super.canvas).getWidth() - 8;
    GameCanvas.layoutText(0, this.pendingTextId, 1, width);
    this.currentTextId = this.pendingTextId;
    this.pendingTextId = -1;
    this.textState = 0;
  }
  
  private void finishRound(boolean won)
  {
    GameCanvas canvas = super.canvas;
    int mode = this.gameMode;
    int titleText = 0;
    switch (mode)
    {
    case 0:
    case 1:
    case 2:
    case 7:
      if ((!canvas.hasFlag(2)) && (!canvas.hasFlag(3)))
      {
        titleText = (this.player.getRank() == 0 ? 196 : 197);
        break;
      }
      if (canvas.hasFlag(2))
      {
        titleText = 196;
        this.player.setRank(0);
        canvas.clearFlag(2);
        break;
      }
      titleText = 197;
      this.player.setRank(this.items.length - 1);
      canvas.clearFlag(3);
      break;
    case 3:
      titleText = (won ? 158 : 159);
      break;
    case 4:
    case 6:
      titleText = (won ? 196 : 197);
      break;
    case 5:
      canvas.recordCount(getDoneTotal());
      titleText = (won ? 196 : 197);
      break;
    case 8:
      canvas.recordPrimary(this.focusIndex);
      canvas.recordResult(this.player.getTime());
      canvas.recordExtra(this.visibleSlots);
      GameCanvas.saveProgress(canvas.getChapter(), canvas.getStage());
      return;
    default:
      break;
    }
    Piece player = this.player;
    boolean careerMode = canvas.isCareerMode();
    int distance;
    if ((mode != 3) && (mode != 6))
    {
      if (mode == 2)
      {
        if (player.getPenalty() == 0)
        {
          distance = player.getScore();
        }
        else if (!player.isFinished())
        {
          distance = player.getTime() + player.getScore();
        }
        else
        {
          distance = player.getTime();
        }
      }
      else
      {
        distance = player.getTime();
      }
    }
    else
    {
      distance = player.getScore();
    }
    int penalty = (player.getPenalty() == -1 ? 0 : player.getPenalty());
    int stageScore = 0;
    int ambient = this.ambient;
    int focus = this.focusIndex;
    if (won)
    {
      stageScore = canvas.getStageScore(canvas.getChapter(), canvas.getStage());
    }
    // Result rows: {label text id, value}
    int[][] rows;
    switch (mode)
    {
    case 0:
    case 2:
      if (careerMode)
      {
        rows = new int[][] { { 173, player.getRank() + 1 }, { 174, distance }, { 92, focus }, { 175, penalty }, { 186, ambient }, { 172, stageScore } };
        break;
      }
      rows = new int[][] { { 173, player.getRank() + 1 }, { 174, distance }, { 92, focus }, { 175, penalty }, { 186, ambient } };
      break;
    case 1:
      if (careerMode)
      {
        rows = new int[][] { { 173, player.getRank() + 1 }, { 174, distance }, { 186, ambient }, { 172, stageScore } };
        break;
      }
      rows = new int[][] { { 173, player.getRank() + 1 }, { 174, distance }, { 186, ambient } };
      break;
    case 3:
      if (careerMode)
      {
        rows = new int[][] { { 174, distance }, { 170, this.extraSlots }, { 186, ambient }, { 172, stageScore } };
        break;
      }
      rows = new int[][] { { 174, distance }, { 170, this.extraSlots }, { 186, ambient } };
      break;
    case 4:
      if (careerMode)
      {
        rows = new int[][] { { 177, this.heightOffset }, { 174, distance }, { 178, this.advanceCount }, { 186, ambient }, { 172, stageScore } };
        break;
      }
      rows = new int[][] { { 177, this.heightOffset }, { 174, distance }, { 178, this.advanceCount }, { 186, ambient } };
      break;
    case 5:
      {
        int length = this.doneIndexes.length;
        int size = (careerMode ? 4 : 3) + length;
        int row = 0;
        rows = new int[size][];
        int total = 0;
        for (int i = 0; i < length; i++, row++)
        {
          int label;
          switch (i)
          {
          case 1:
            label = 180;
            break;
          case 2:
            label = 181;
            break;
          case 3:
            label = 182;
            break;
          case 4:
            label = 183;
            break;
          case 5:
            label = 184;
            break;
          case 6:
            label = 185;
            break;
          default:
            label = 179;
            break;
          }
          rows[row] = new int[] { label, this.doneIndexes[i] };
          total += this.doneIndexes[i];
        }
        rows[row++] = new int[] { 270, total };
        rows[row++] = new int[] { 174, distance };
        rows[row++] = new int[] { 186, ambient };
        if (careerMode)
        {
          rows[row] = new int[] { 172, stageScore };
        }
        break;
      }
    case 6:
    case 7:
      if (careerMode)
      {
        rows = new int[][] { { 174, distance }, { 186, ambient }, { 172, stageScore } };
        break;
      }
      rows = new int[][] { { 174, distance }, { 186, ambient } };
      break;
    default:
      rows = new int[0][];
      break;
    }
    this.resultTitleId = titleText;
    this.actionTable = rows;
    if ((won) && (canvas.isCareerMode()))
    {
      byte chapter = canvas.getChapter();
      byte stage = canvas.getStage();
      GameCanvas.submitScore(canvas.getStageScore(chapter, stage));
      if (mode == 7)
      {
        if (!GameCanvas.isCompleted(chapter, stage))
        {
          this.finished = true;
        }
        canvas.unlockChapter(chapter);
      }
      boolean wasComplete = canvas.isChapterComplete(chapter);
      GameCanvas.saveProgress(chapter, stage);
      if ((canvas.isChapterComplete(chapter)) && (!wasComplete))
      {
        this.hasWarning = true;
      }
      if ((this.gameMode == 3) || (this.gameMode == 6))
      {
        canvas.recordResult(this.player.getScore());
      }
    }
    canvas.recordExtra(this.visibleSlots);
    if (this.gameMode == 4)
    {
      canvas.recordCount(this.heightOffset);
    }
    else if (this.animating > -1)
    {
      canvas.recordPrimary(this.focusIndex);
      canvas.recordResult(this.player.getTime());
    }
    GameCanvas.saveRecords();
    canvas.saveState();
  }
}
