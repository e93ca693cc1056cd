package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class GameScene extends BaseScreen {
   private static final int[] yOffsets = new int[4];
   private static final int[] xOffsets = new int[4];
   private static final int[] fogBack = new int[4];
   private static final int[] fogFront = new int[4];
   public static final Transform identityTransform = new Transform();
   private static int countdown;
   private static int screenOffsetX;
   private static int screenOffsetY;
   private static int screenScale;
   private static int splitScreenWidth = 65;
   private static int splitScreenOffset;
   private static int maxCoins = 50;
   private static int speedX = 65;
   private static int speedY;
   private static int fovMax = 1310720;
   private static int nearScale = 212321;
   private static int farScale = 154415;
   private static int navMarkerRadius = 84;
   private static int navMarkerInnerRadius = 5;
   private boolean active;
   private static int iconOffsetY;
   private static int splitScreenHeight;
   private static int iconOffsetX;
   private boolean initialized = false;
   public static int activeMode;
   private int frameCount;
   private boolean loaded;
   private int elapsedTime;
   private short[] routeX;
   private short[] routeY;
   private World world;
   private Camera camera;
   private Transform cameraTransform;
   private Transform tempTransform;
   private Group sceneRoot;
   private Image2D backgroundImage;
   private int[] layoutValues;
   private int trackId;
   private int gameMode;
   private byte finishCheckFlags;
   private int finishPosition;
   private int[] checkpointIds;
   private int[] checkpointTimes;
   private int[] splitTimes;
   private int splitCount;
   private int viewWidth;
   private int viewHeight;
   private int viewMode;
   private Node headlightLeft;
   private Node headlightRight;
   private Group hudGroup;
   private AnimTrack activeSprite;
   private Group[] groupPair = new Group[2];
   private Node[] nodePair = new Node[2];
   private AnimTrack[] trackPair = new AnimTrack[2];
   private Node brakeLightNode;
   private Node hudNode;
   private Node anchorNode;
   private Node carShadowNode;
   private AnimTrack playerTrack;
   private AnimTrack[] tracks;
   private CollisionInfo collision = new CollisionInfo();
   private Piece playerPiece;
   private Piece[] pieces;
   private Piece[] sortedPieces;
   private Piece[] items;
   private Piece nearestAhead;
   private Piece nearestBehind;
   private Piece nearestRacerAhead;
   private Piece nearestRacerBehind;
   private boolean finished;
   private int raceTime;
   private int bestLapTime;
   private byte lapCount;
   private int lapMessageTime;
   private int lastLapTime;
   private int[] checkpointPositions;
   private byte[] spawnTypes;
   private int spawnIndex;
   private int[] spawnDistances;
   private int spawnCount;
   private short collectedCount;
   private short scoreCount;
   private Node[][] markerNodes;
   private Node cameraPivot;
   private Node bottomNode;
   private Node leftNode;
   private Node gridNode;
   private Node backNode;
   private Node frameNode;
   private Node extraNode;
   private Node[] effectNodes;
   private Piece targetPiece;
   private boolean resultShown;
   private int splitDisplayTime;
   private Node[] playerNodes;
   private Node[][] racerNodes;
   private boolean[] racerNodesUsed;
   private Node[][] trafficNodes;
   private boolean[] trafficNodesUsed;
   private Node[][] obstacleNodes;
   private boolean[] obstacleNodesUsed;
   private int maxSpecialPieces;
   private int modulus;
   private int revealFlags;
   private boolean leftBlocked;
   private boolean rightBlocked;
   private int targetCount;
   private int specialCount;
   private int pendingCount;
   private int remainingRacers;
   private int stageIndex = 0;
   private static int lastSoundId;
   private int pendingEvents;
   private int resultDelay;
   private int choiceIndex;
   private short[][] layoutTable;

   private Piece spawnPiece(int type, int variant, int x, int z) {
      Piece piece = null;
      int freeSlot = -1;

      for (int slot = 0; slot < this.pieces.length; slot++) {
         if (!this.pieces[slot].isActive()) {
            freeSlot = slot;
            break;
         }
      }

      if (Piece.isSpecialType(type) && this.specialCount >= this.maxSpecialPieces) {
         return null;
      }

      if (freeSlot != -1 && this.pieces[freeSlot].setup(type)) {
         piece = this.pieces[freeSlot];
         if (variant != -1) {
            piece.setVariant(variant);
         }

         if (piece.isPlayer()) {
            piece.setAccelerationTable(this.game.getPlayerAccelerationTable());
            piece.setSpeedTable(this.game.getPlayerSpeedTable());
            piece.setSteering(this.game.getPlayerSteering());
            piece.setGrip(this.game.getPlayerGrip());
            RecordTable records = this.game.getRecordTable();
            piece.setTopSpeed(this.game.getPlayerTopSpeed());
            piece.setAcceleration(this.game.getPlayerAcceleration());
            piece.setBraking(this.game.getPlayerBraking());
            Node[] nodes;
            if (this.playerNodes != null) {
               nodes = this.playerNodes;
               GameCanvas.resetNodes(0, nodes);
            } else {
               int model = piece.getModelIndex();
               Node body = this.markerNodes[model][0];
               Node wheels = this.markerNodes[model][1];
               Node paint = null;
               if (this.game.hasPaintOption() && this.game.isPaintEnabled()) {
                  short paintId = this.game.getPaintModelId(model);
                  paint = this.game.getModelLoader().createNode(paintId);
                  GameCanvas.applyTexture(paint, GameCanvas.getTexture(body));
               }

               nodes = this.game.buildCarNodes(model, body, wheels, paint, null, this.leftNode, null, this.frameNode, this.backNode, true);
               this.playerNodes = nodes;
            }

            this.headlightLeft = nodes[16];
            this.headlightRight = nodes[17];
            this.hudGroup = null;
            if (nodes[13] != null) {
               this.hudGroup = (Group)nodes[13];
               this.hudGroup.setRenderingEnable(false);
            }

            this.activeSprite = records.createTrack();
            this.activeSprite.play(8, true, true);
            Group carGroup = (Group)nodes[4];
            carGroup.addChild(GameCanvas.duplicateNode(this.brakeLightNode));
            carGroup.addChild(GameCanvas.duplicateNode(this.hudNode));
            carGroup.addChild(GameCanvas.duplicateNode(this.carShadowNode));
            carGroup.addChild(GameCanvas.duplicateNode(this.anchorNode));
            Group wheelGroup = (Group)nodes[7];
            wheelGroup.addChild(GameCanvas.duplicateNode(this.groupPair[0]));
            wheelGroup.addChild(GameCanvas.duplicateNode(this.groupPair[1]));
            piece.setNodes(nodes);
         } else if (piece.hasFlag(1)) {
            int model = piece.getModelIndex();
            piece.setAccelerationTable(this.game.getAccelerationTable(model));
            piece.setSpeedTable(this.game.getSpeedTable(model));
            piece.setSteering(this.game.getSteering(model));
            piece.setGrip(this.game.getGrip(model));
            RecordTable records = this.game.getRecordTable();
            piece.setTopSpeed(this.game.getTopSpeed(model));
            piece.setAcceleration(this.game.getAcceleration(model));
            piece.setBraking(this.game.getBraking(model));
            Node[] nodes;
            if (!piece.isRacer()) {
               if (piece.hasFlag(4)) {
                  nodes = null;
                  int index = 0;

                  while (true) {
                     if (index >= this.obstacleNodes.length) {
                        break;
                     }

                     if (!this.obstacleNodesUsed[index]) {
                        this.obstacleNodesUsed[index] = true;
                        GameCanvas.resetNodes(0, this.obstacleNodes[index]);
                        nodes = this.obstacleNodes[index];
                        break;
                     }

                     index++;
                  }
               } else {
                  nodes = null;
                  int index = 0;

                  while (true) {
                     if (index >= this.trafficNodes.length) {
                        break;
                     }

                     if (!this.trafficNodesUsed[index]) {
                        this.trafficNodesUsed[index] = true;
                        GameCanvas.resetNodes(0, this.trafficNodes[index]);
                        nodes = this.trafficNodes[index];
                        break;
                     }

                     index++;
                  }

                  boolean showFirst = piece.getSide() != 0;
                  nodes[18].setRenderingEnable(showFirst);
                  nodes[19].setRenderingEnable(showFirst);
                  boolean showSecond = piece.getSide() != 1;
                  nodes[16].setRenderingEnable(showSecond);
                  nodes[17].setRenderingEnable(showSecond);
               }
            } else {
               if (this.gameMode != 8) {
                  int[] racerTypes = this.game.getRacerTypes();
                  nodes = null;
                  int index = 0;

                  while (true) {
                     if (index >= this.racerNodes.length) {
                        break;
                     }

                     if (racerTypes[index] == model && !this.racerNodesUsed[index]) {
                        this.racerNodesUsed[index] = true;
                        GameCanvas.resetNodes(0, this.racerNodes[index]);
                        nodes = this.racerNodes[index];
                        break;
                     }

                     index++;
                  }
               } else {
                  this.racerNodesUsed[0] = true;
                  nodes = this.racerNodes[0];
               }
            }

            if (nodes[13] != null) {
               nodes[13].setRenderingEnable(false);
            }

            // models 8 and 9 carry an extra animated attachment
            Object3D template = null;
            if (model == 8) {
               template = this.cameraPivot;
            } else if (model == 9) {
               template = this.bottomNode;
            }

            if (template != null) {
               Node copy = (Node)template.duplicate();
               ((Group)nodes[4]).addChild(copy);
               AnimTrack track = records.createTrack();
               track.target = copy;
               track.play(0, true, true);
               copy.setScale(0.1F, 0.1F, 0.1F);
               piece.setAnimTrack(track);
            }

            piece.setNodes(nodes);
         } else if (piece.hasFlag(4194304)) {
            Node[] nodes = new Node[2];
            Group outer = new Group();
            Group inner = new Group();
            outer.addChild(inner);
            nodes[0] = outer;
            nodes[1] = inner;
            piece.setNodes(nodes);
         } else {
            Node[] nodes = new Node[2];
            int propId = this.game.getPropModelId(piece.getKind());
            Node prop = this.game.getModelLoader().createNode(propId);
            Group outer = new Group();
            Group inner = new Group();
            inner.addChild(prop);
            outer.addChild(inner);
            GameCanvas.applyTexture(prop, this.backgroundImage);
            nodes[0] = outer;
            nodes[1] = inner;
            if (piece.getKind() == 39) {
               Node extra = this.game.getModelLoader().createNode(1302);
               GameCanvas.applyTexture(extra, this.backgroundImage);
               inner.addChild(extra);
            }

            prop.setScale(0.1F, 0.1F, 0.1F);
            piece.setNodes(nodes);
         }

         Node[] pieceNodes = piece.getNodes();
         if (pieceNodes != null && pieceNodes[0] != null) {
            GameCanvas.setScope(pieceNodes[0], 8);
            this.world.addChild(pieceNodes[0]);
         }

         piece.setPosition(x, z);
         switch (type) {
         case 4:
            break;
         case 5:
            piece.setState((short)1);
            break;
         default:
            return piece;
         }

         if (this.gameMode == 3) {
            this.revealFlags |= 3;
         }
      }

      return piece;
   }

   public final void releasePiece(Piece piece) {
      Node[] nodes = piece.getNodes();
      if (nodes != null && nodes[0] != null) {
         this.world.removeChild(nodes[0]);
         if (piece.hasFlag(1) && piece != this.playerPiece) {
            // give the node set back to whichever pool it came from
            int index = -1;

            for (int i = 0; i < this.trafficNodes.length; i++) {
               if (nodes == this.trafficNodes[i]) {
                  index = i;
                  break;
               }
            }

            if (index != -1) {
               this.trafficNodesUsed[index] = false;
               return;
            }

            for (int i = 0; i < this.racerNodes.length; i++) {
               if (nodes == this.racerNodes[i]) {
                  index = i;
                  break;
               }
            }

            if (index != -1) {
               this.racerNodesUsed[index] = false;
               return;
            }

            for (int i = 0; i < this.obstacleNodes.length; i++) {
               if (nodes == this.obstacleNodes[i]) {
                  index = i;
                  break;
               }
            }

            if (index != -1) {
               this.obstacleNodesUsed[index] = false;
            }
         }
      }
   }

   private void buildPieceNodes() {
      int[] racerTypes = this.game.getRacerTypes();
      if (this.gameMode == 8) {
         int track = this.game.getTrackIndex();
         short racerSet = this.game.getTrackRacerSet(track);
         int setSize = this.game.getRacerSetSize(racerSet);
         int racerType = this.game.getRacerType(racerSet, this.game.random(0, setSize - 2), track);
         racerTypes = new int[]{racerType};
      }

      Node[][] racers = new Node[racerTypes.length][];
      this.racerNodes = racers;
      this.racerNodesUsed = new boolean[this.racerNodes.length];

      for (int i = 0; i < racerTypes.length; i++) {
         int model = racerTypes[i];
         Node body = this.markerNodes[model][0];
         Node wheels = this.markerNodes[model][1];
         Node shadow = this.markerNodes[model][2];
         Node paint = null;
         if (this.gameMode == 7) {
            short paintId = this.game.getPaintModelId(model);
            paint = this.game.getModelLoader().createNode(paintId);
            GameCanvas.applyTexture(paint, GameCanvas.getTexture(body));
         }

         racers[i] = this.game.buildCarNodes(model, body, wheels, paint, shadow, this.leftNode, null, this.frameNode, this.backNode, true);
         this.racerNodesUsed[i] = false;
      }

      int obstacleCount = this.targetCount;
      if (obstacleCount > 0) {
         obstacleCount = Math.max(2, obstacleCount);
      }

      Node[][] obstacles = new Node[obstacleCount][];
      this.obstacleNodes = obstacles;
      this.obstacleNodesUsed = new boolean[obstacles.length];
      Node obstacleBody = this.markerNodes[8][0];
      Node obstacleWheels = this.markerNodes[8][1];
      Node obstacleShadow = this.markerNodes[8][2];

      for (int i = 0; i < obstacles.length; i++) {
         obstacles[i] = this.game.buildCarNodes(8, obstacleBody, obstacleWheels, null, obstacleShadow, this.leftNode, null, this.frameNode, this.backNode, true);
         this.obstacleNodesUsed[i] = false;
      }

      Node[][] traffic = new Node[this.game.getTrafficCount() + GameCanvas.countOf(8, this.spawnTypes) + GameCanvas.countOf(9, this.spawnTypes)][];
      this.trafficNodes = traffic;
      this.trafficNodesUsed = new boolean[traffic.length];

      for (int i = 0; i < traffic.length; i++) {
         int model = Piece.randomTrafficType();
         Node body = this.markerNodes[model][0];
         Node wheels = this.markerNodes[model][1];
         Node shadow = this.markerNodes[model][2];
         traffic[i] = this.game.buildCarNodes(model, body, wheels, null, shadow, this.leftNode, this.gridNode, this.frameNode, this.backNode, false);
         this.trafficNodesUsed[i] = false;
      }
   }

   private final int randomScaled(int min, int max) {
      return FixedMath.mul(this.game.random(min, max), this.modulus);
   }

   private final int scaledRandom(int min, int max) {
      return FixedMath.mul(this.game.random(min, max), this.modulus);
   }

   private final void updatePieces(int delta) {
      Piece ahead = null;
      Piece behind = null;
      Piece racerAhead = null;
      Piece racerBehind = null;
      int aheadDistance = Integer.MAX_VALUE;
      int behindDistance = Integer.MIN_VALUE;
      int racerAheadDistance = Integer.MAX_VALUE;
      int racerBehindDistance = Integer.MIN_VALUE;
      this.leftBlocked = false;
      this.rightBlocked = false;

      for (int i = 0; i < this.pieces.length; i++) {
         Piece piece;
         if ((piece = this.pieces[i]).isActive()) {
            int oldDistance = piece.getDistance();
            piece.update(delta);
            if (piece.isActive()) {
               int newDistance = piece.getDistance();
               // a racer has crossed the finish line
               if (this.lapCount > 0 && piece.isRacer() && !piece.isFinished()
                     && ((this.finishCheckFlags & 1) != 0 && oldDistance > newDistance || (this.finishCheckFlags & 2) != 0 && newDistance >= this.finishPosition)) {
                  piece.countLap();
                  int mode = this.gameMode;
                  int lap = piece.getLap();
                  Piece player = this.playerPiece;
                  boolean isPlayer = piece == player;
                  if (mode == 2) {
                     int index = lap;
                     if (lap > 0) {
                        Piece[] items = this.items;
                        int remaining = items.length - index;
                        // the last-placed racer is knocked out
                        if (piece.getRank() == remaining - 1 && remaining < items.length) {
                           index--;
                           Piece eliminated = items[index];
                           if (eliminated.isPlayer()) {
                              this.choiceIndex = 2;
                              this.updateState();
                           } else {
                              eliminated.eliminate();
                              if (this.remainingRacers > 1) {
                                 PackedString text = GameCanvas.obtainString();
                                 this.game.appendNumber(text, this.remainingRacers);
                                 GameCanvas.append(text, " ");
                                 GameCanvas.appendText(text, 258);
                                 this.showMessage(text);
                                 GameCanvas.releaseString(text);
                              }
                           }
                        }
                     }
                  }

                  int shownLap;
                  if ((shownLap = lap + 1) == 0) {
                     shownLap = 1;
                  } else if (shownLap > this.lapCount) {
                     shownLap = this.lapCount;
                  }

                  if (mode != 0 && mode != 2 || lap > 0) {
                     piece.setTotalTime(piece.getTotalTime() + piece.getLapTime());
                  }

                  if (lap >= this.lapCount) {
                     piece.finish();
                  }

                  if (isPlayer && lap != 0) {
                     if (this.bestLapTime == -1 || piece.getLapTime() < this.bestLapTime) {
                        this.bestLapTime = piece.getLapTime();
                     }

                     if (mode == 0 || mode == 2) {
                        this.lapMessageTime = shownLap == this.lapCount ? 1000 : 1500;
                        this.lastLapTime = piece.getLapTime();
                     }

                     if (piece.isFinished()) {
                        this.resultDelay = 0;
                        switch (mode) {
                        case 0:
                        case 1:
                           if (player.getRank() != 0) {
                              this.choiceIndex = 2;
                              break;
                           }

                           this.choiceIndex = 1;
                           break;
                        case 2:
                           this.choiceIndex = 1;
                           break;
                        case 4:
                           if (this.scoreCount < this.game.getTargetCount()) {
                              this.choiceIndex = 2;
                              this.updateState();
                              break;
                           }

                           this.choiceIndex = 1;
                           this.updateState();
                           break;
                        case 5:
                           if (this.countCollected() >= this.game.getTargetCount()) {
                              this.choiceIndex = 1;
                              this.updateState();
                              break;
                           }

                           this.choiceIndex = 2;
                           this.updateState();
                           break;
                        case 7:
                           if (player.getRank() == 0) {
                              this.choiceIndex = 1;
                              this.updateState();
                              break;
                           }

                           this.choiceIndex = 2;
                           this.updateState();
                           break;
                        default:
                           break;
                        }
                     }
                  }

                  if (lap > 0) {
                     piece.resetLapTime();
                  }
               }

               if (oldDistance > newDistance || (this.finishCheckFlags & 2) != 0) {
                  piece.onLineCrossed();
               }

               if (!piece.isPlayer()) {
                  int relative;
                  piece.setNearby(Math.abs(relative = piece.getRelativePosition()) < 655360);
                  if (piece.hasFlag(4)) {
                     if (relative >= 0 && (relative < aheadDistance || ahead == null)) {
                        ahead = piece;
                        aheadDistance = relative;
                     } else if (relative < 0 && (relative > behindDistance || behind == null)) {
                        behind = piece;
                        behindDistance = relative;
                     }
                  }

                  if (piece.isRacer()) {
                     if (relative >= 0 && (relative < racerAheadDistance || racerAhead == null)) {
                        racerAhead = piece;
                        racerAheadDistance = relative;
                     } else if (relative < 0 && (relative > racerBehindDistance || racerBehind == null)) {
                        racerBehind = piece;
                        racerBehindDistance = relative;
                     }
                  }

                  if (piece.hasFlag(1)) {
                     if (relative > 0) {
                        if (Math.abs(relative - 1245184) < 131072) {
                           this.leftBlocked = true;
                        }
                     } else if (Math.abs(relative + 458752) < 131072) {
                        this.rightBlocked = true;
                     }
                  }
               }

               if (piece.isPlayer()) {
                  if (this.checkpointIds != null) {
                     int[] times = this.checkpointTimes;

                     for (int index = 0; index < times.length; index++) {
                        int recorded = times[index];
                        if (recorded <= 0) {
                           int checkpoint = this.checkpointPositions[this.checkpointIds[index]];
                           if (oldDistance < checkpoint && newDistance >= checkpoint) {
                              int elapsed = piece.getElapsedTime();
                              this.checkpointTimes[index] = elapsed >> 12;
                              this.splitTimes[this.splitCount] = elapsed >> 12;
                              this.splitDisplayTime = 1000;
                              this.splitCount++;
                              this.showSplitTime(elapsed >> 12, 0);
                           }
                        }
                     }
                  }

                  this.updatePlayer(delta);
                  piece.postUpdate();
                  if (this.gameMode == 3 && this.collectedCount == this.targetCount && this.pendingEvents == 0 && !this.resultShown) {
                     this.choiceIndex = 1;
                     this.updateState();
                  }
               }

               piece.setCollided(false);
            }
         }
      }

      this.nearestAhead = ahead;
      this.nearestBehind = behind;
      this.nearestRacerAhead = racerAhead;
      this.nearestRacerBehind = racerBehind;
   }

   public final void incrementSpecialCount() {
      this.specialCount++;
   }

   public final void decrementSpecialCount() {
      this.specialCount--;
   }

   public final void incrementPendingCount() {
      this.pendingCount++;
   }

   public final void decrementPendingCount() {
      this.pendingCount--;
   }

   public final void incrementRemainingRacers() {
      this.remainingRacers++;
   }

   public final void decrementRemainingRacers() {
      this.remainingRacers--;
   }

   // bubble sort by distance, nearest first
   private void sortPieces() {
      Piece[] sorted = this.sortedPieces;
      boolean done = false;
      int last = sorted.length - 1;

      for (; !done; last--) {
         done = true;

         for (int index = 0; index < last; index++) {
            int distance = sorted[index].getDistance();
            if (sorted[index + 1].getDistance() < distance) {
               Piece swap = sorted[index];
               sorted[index] = sorted[index + 1];
               sorted[index + 1] = swap;
               done = false;
            }
         }
      }
   }
}
