package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Node;

/**
 * One of the race's pooled objects: the player's car, a rival, traffic, a police car, a prop or a pick-up.
 * GameScene makes 25 of them, hands a free one a type with setup(type), its nodes and its place on the track,
 * and steps the active ones: update (timers, moving along the track), then, after sorting and collisions,
 * updateAi (what to do) and updateMotion (speed and lane). Positions are 16.16 world units along the board,
 * the lateral position is the offset to the right of the track's path, speeds are units per second and a
 * step of dt milliseconds is dt << 6 in 16.16 seconds, as everywhere in the race.
 */
final class Piece {
    // types the race spawns with a meaning of their own
    private static final int PLAYER = 0;
    /**
     * Type ids from the race's spawn table.
     */
    private static final int BOSS = 1;
    private static final int RACER = 3;
    private static final int ONCOMING = 7;
    private static final int CROSSING = 10;

    /** The first car model that is no player car and no police car. */
    private static final int FIRST_TRAFFIC_MODEL = 9;
    /**
     * Model 8 is the police car; the player cars come before it.
     */
    private static final int POLICE_MODEL = 8;

    /**
     * Lateral offsets in 16.16: road edge 1.1, wall 1.6, one lane 0.6 units.
     */
    private static final int ROAD_EDGE = 72089;
    private static final int WALL = 104857;
    private static final int LANE = 39321;

    /** Reactions (playAction): length in ms, largest yaw in radians and the speed kept, by action. */
    private static final short[] ACTION_TIMES = {300, 500, 700, 800, 800, 400, 800, 1000, 300, 300, 300, 300};
    /**
     * 16.16 radians: 16384 is 0.25 rad, 65536 is 1 rad; actions 8 to 11 do not turn the car.
     */
    private static final int[] ACTION_YAWS = {6553, 16384, 32768, 52428, 52428, 9830, 65536, 102944, 0, 0, 0, 0};
    /**
     * Speed factors in 16.16: 62259 keeps 95%, 19660 keeps 30%, 65536 keeps it all.
     */
    private static final int[] ACTION_KEEPS = {62259, 58982, 52428, 45875, 45875, 65536, 39321, 19660, 65536, 65536,
            65536, 65536};

    /**
     * Shared by every piece: place() fills them and reads them straight away, so nothing may run
     * between.
     */
    private static final int[] trackPoint = new int[3];
    private static final int[] trackSide = new int[3];

    private final GameScene scene;
    private final SceneNode node;
    private int index;
    private boolean active;
    private boolean visible;
    private int type;
    private int flags;
    private int modelIndex;
    private int style;
    private int state;
    private int stateTime;
    private int layer;
    private int width;
    private int length;

    private int[] accelerationTable;
    private int[] speedTable;
    private int steering;
    private int grip;
    private int topSpeed;
    private int acceleration;
    private int brakeRate;
    private int pace;

    private int dt;
    private int speed;
    private int targetSpeed;
    private int lastSpeed;
    private int distance;
    private int travelled;
    private int lateral;
    private int targetLateral;
    private int lateralVelocity;
    private int push;
    private int minLateral;
    private int maxLateral;
    private int posX;
    private int posY;
    private int posZ;
    private int dirX;
    private int dirZ;
    private int sideX;
    private int sideZ;
    private int angle;
    private int baseY;
    private int pitch;
    private int roll;
    private int heading;

    private int action;
    private int actionTime;
    private int actionSign;

    private Piece leader;
    private Piece overtakeTarget;
    private boolean nearby;
    private boolean collided;
    private boolean crashed;
    private boolean hit;
    private int hitTime;
    private boolean stopped;
    private boolean activated;
    private boolean chasing;
    private int alertTime;

    private boolean braking;
    private boolean boostActive;
    private int boostTime;
    private int boostBonus;
    private boolean highlighted;
    private boolean engineOn;

    private int lap;
    private int lapTime;
    private int totalTime;
    private boolean finished;
    private boolean eliminated;
    private int rank;
    private int penalty;
    private int health;
    private int maxHealth;

    private short entryIndex;
    private Node[] nodes;
    private AnimTrack animTrack;

    public Piece(GameScene scene) {
        this.scene = scene;
        node = new SceneNode();
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    /** Whether the type's pieces are counted against the race's limit of special pieces: the crossing cars. */
    public static boolean isSpecialType(int type) {
        return type == CROSSING;
    }

    /** A car model for a traffic car, at random among the models after the player cars and the police car. */
    public static int randomTrafficType() {
        GameEngine game = GameEngine.getInstance();
        int last = game.getCarTypeCount() - 1;
        // With fewer than ten models any model can come up, player and police cars included.
        if (last < FIRST_TRAFFIC_MODEL) {
            return game.randomRange(0, last);
        }
        return game.randomRange(FIRST_TRAFFIC_MODEL, last);
    }

    /** Whether the two drive against each other (one of them oncoming traffic). */
    public static boolean oppositeDirection(Piece a, Piece b) {
        return a.direction() != b.direction();
    }

    /** Takes this piece (if free) as a new piece of the type: its kind flags, model, size and a clean state. */
    public final boolean setup(int type) {
        // A taken piece is refused, so the pool never hands one out twice.
        if (active) {
            return false;
        }
        GameEngine game = scene.game;
        this.type = type;
        // Bits used here: 1 a moving car, 4 police, 16 a placed object, 2097152 a piece with
        // health.
        flags = game.getPieceTypeFlags(type);
        style = type == ONCOMING ? 1 : 0;
        if (type == PLAYER) {
            modelIndex = game.getCarIndex();
        } else if ((flags & 4) != 0) {
            modelIndex = POLICE_MODEL;
        } else if ((flags & 1) != 0) {
            modelIndex = randomTrafficType();
        } else {
            modelIndex = -1;
        }
        measure();
        active = true;
        visible = true;
        state = 0;
        stateTime = 0;
        layer = 0;
        // The boss races at 55705 = 0.85 of its top speed; the rest at full.
        pace = type == BOSS ? 55705 : 65536;
        speed = 0;
        targetSpeed = 0;
        lastSpeed = 0;
        travelled = 0;
        lateralVelocity = 0;
        push = 0;
        angle = 0;
        baseY = 0;
        pitch = 0;
        roll = 0;
        heading = 0;
        action = -1;
        leader = null;
        overtakeTarget = null;
        nearby = false;
        collided = false;
        crashed = false;
        hit = false;
        stopped = false;
        activated = false;
        chasing = false;
        alertTime = 0;
        braking = false;
        boostActive = false;
        boostBonus = 0;
        highlighted = false;
        engineOn = true;
        // -1 means not yet past the line: the lap time does not run until the lap is 0 or more.
        lap = -1;
        lapTime = 0;
        totalTime = 0;
        finished = false;
        eliminated = false;
        rank = 0;
        penalty = 0;
        // Only pieces with the health bit get health, 1.0 when full.
        maxHealth = (flags & 2097152) != 0 ? 65536 : 0;
        health = maxHealth;
        entryIndex = -1;
        nodes = null;
        animTrack = null;
        // The map marker is blue for police, red for the rest.
        node.setColor((flags & 4) != 0 ? 0x0000FF : 0xFF0000);
        // Every count raised here is lowered again in deactivate(), so the two must stay in step.
        if (isSpecialType(type)) {
            scene.incrementSpecialCount();
        }
        if (isRacer()) {
            scene.incrementRemainingRacers();
        }
        return true;
    }

    /** The size of the piece on the ground: a car's from its model, a prop's by its type. */
    private void measure() {
        if (modelIndex >= 0) {
            width = scene.game.getCarWidth(modelIndex);
            length = scene.game.getCarLength(modelIndex);
        } else if (type == 11) {
            // 16.16 sizes: type 11 is 0.9 by 0.3, type 12 is 0.3 by 0.3, other props 0.7 by 0.5.
            width = 58982;
            length = 19660;
        } else if (type == 12) {
            width = 19660;
            length = 19660;
        } else {
            width = 45874;
            length = 32768;
        }
    }

    /** The car model of a rival (the race's piece ids) or of the boss. */
    public final void setVariant(int model) {
        modelIndex = model;
        measure();
    }

    /** Gives the piece back to the pool: its nodes to the race, and it leaves the counts it was in. */
    public final void deactivate() {
        // A second call does nothing, so the counts drop only once.
        if (!active) {
            return;
        }
        active = false;
        scene.releasePiece(this);
        nodes = null;
        animTrack = null;
        node.setVisible(false);
        if (isSpecialType(type)) {
            scene.decrementSpecialCount();
        }
        // An eliminated racer was taken off the count in eliminate() already.
        if (isRacer() && !eliminated) {
            scene.decrementRemainingRacers();
        }
        // A chasing police car holds a slot in the race; it is given back here.
        if (chasing) {
            chasing = false;
            scene.removeSlot(this);
        }
    }

    public final boolean isActive() {
        return active;
    }

    /** Placed pieces (the level's fixed objects) keep the pose they were placed with. */
    public final boolean isLocked() {
        return (flags & 16) != 0;
    }

    public final boolean isPlayer() {
        return type == PLAYER;
    }

    /** Whether the piece races: the player, the rivals and the boss. */
    public final boolean isRacer() {
        return type == PLAYER || type == BOSS || type == RACER;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final void setFlag(int mask) {
        flags |= mask;
    }

    public final void clearFlag(int mask) {
        flags &= ~mask;
    }

    public final int getFlags() {
        return flags;
    }

    public final int getType() {
        return type;
    }

    public final int getModelIndex() {
        return modelIndex;
    }

    public final int getStyle() {
        return style;
    }

    /** How a piece goes: 1 oncoming, 2 crossing from the right to the left, 3 from the left to the right. */
    public final void setStyle(int style) {
        this.style = style;
    }

    /** 0 along the track, 1 against it (oncoming traffic). */
    public final int direction() {
        return type == ONCOMING ? 1 : 0;
    }

    public final int getWidth() {
        return width;
    }

    public final int getLength() {
        return length;
    }

    public final void setEntryIndex(short entryIndex) {
        this.entryIndex = entryIndex;
    }

    public final short getEntryIndex() {
        return entryIndex;
    }

    /** The heading (16.16 degrees) the level gives a placed object. */
    public final void setHeading(int heading) {
        this.heading = heading;
    }

    public final int getHeading() {
        return heading;
    }

    /** 4 = a road block: the piece stays where it was put. */
    public final void setLayer(int layer) {
        this.layer = layer;
    }

    public final void setNearby(boolean nearby) {
        this.nearby = nearby;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final void setCollided(boolean collided) {
        this.collided = collided;
    }

    public final boolean isCollided() {
        return collided;
    }

    /** Ran into a fixed object; the player collects a penalty for it. */
    public final void setCrashed(boolean crashed) {
        // The penalty counts a change from not crashed to crashed; update() clears the flag each
        // step.
        if (crashed && !this.crashed) {
            penalty++;
        }
        this.crashed = crashed;
    }

    public final boolean isCollidable() {
        // Mask 17 takes moving cars and placed objects; hit or airborne pieces are passed through.
        return active && visible && !hit && baseY == 0 && (flags & 17) != 0;
    }

    public final boolean isAirborne() {
        return baseY > 0;
    }

    public final boolean isSliding() {
        return action >= 0;
    }

    public final boolean isMoving() {
        return active && speed != 0;
    }

    // ---- tuning, as GameEngine hands it to the race

    public final void setAccelerationTable(int[] table) {
        accelerationTable = table;
    }

    public final void setSpeedTable(int[] table) {
        speedTable = table;
    }

    public final void setSteering(int steering) {
        this.steering = steering;
    }

    public final void setGrip(int grip) {
        this.grip = grip;
    }

    public final void setTopSpeed(int topSpeed) {
        this.topSpeed = topSpeed;
    }

    public final void setAcceleration(int acceleration) {
        this.acceleration = acceleration;
    }

    public final void setBraking(int rate) {
        brakeRate = rate;
    }

    /** The rival's pace: the share of its top speed it races at (the race spreads them over the grid). */
    public final void setPace(int pace) {
        this.pace = pace;
    }

    /** Top speed of a gear. */
    public final int gearTopSpeed(int gear) {
        return speedTable[gear];
    }

    /** The gear the speed is in: the first whose top speed it has not passed. */
    public final int getGear() {
        int last = speedTable.length - 1;
        int gear = 0;
        // With a table {10, 20, 30} a speed of 15 is gear 1 and a speed of 20 still gear 1;
        // anything past the last top speed stays in the last gear.
        while (gear < last && speed > speedTable[gear]) {
            gear++;
        }
        return gear;
    }

    /** Acceleration in the current gear: the gear's from the table, times the car's acceleration factor. */
    private int accelerationRate() {
        if (accelerationTable == null || accelerationTable.length == 0) {
            return acceleration;
        }
        // The gear is clamped to the table, which may be shorter than the speed table.
        return FixedMath.mul(accelerationTable[Math.min(getGear(), accelerationTable.length - 1)], acceleration);
    }

    // ---- place and motion

    public final Board getBoard() {
        return scene.getBoard();
    }

    /** Puts the piece on the track: position along it and lateral offset. */
    public final void setPosition(int position, int lateral) {
        distance = getBoard().toTrack(position);
        this.lateral = lateral;
        targetLateral = lateral;
        // The lateral limits start at the walls.
        minLateral = -WALL;
        maxLateral = WALL;
        place();
    }

    public final int getDistance() {
        return distance;
    }

    public final void setDistance(int position) {
        distance = getBoard().toTrack(position);
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    /** The speed as a share of the top speed. */
    public final int speedFactor() {
        // Pieces with no top speed (props) give 0 instead of dividing by zero.
        if (topSpeed == 0) {
            return 0;
        }
        return FixedMath.div(speed, topSpeed);
    }

    public final int lateralPosition() {
        return lateral;
    }

    public final void setLateralPosition(int lateral) {
        this.lateral = lateral;
    }

    public final int getLateralVelocity() {
        return lateralVelocity;
    }

    public final void setLateralVelocity(int velocity) {
        lateralVelocity = velocity;
    }

    /** Sideways speed a knock gave the piece; it dies away. */
    public final int lateralPush() {
        return push;
    }

    public final void setLateralPush(int velocity) {
        push = velocity;
    }

    public final int minLateral() {
        return minLateral;
    }

    public final int maxLateral() {
        return maxLateral;
    }

    public final void setMinLateral(int lateral) {
        minLateral = lateral;
    }

    public final void setMaxLateral(int lateral) {
        maxLateral = lateral;
    }

    public final int segmentIndex() {
        return getBoard().toIndex(distance);
    }

    public final int getSection() {
        Board board = getBoard();
        return board.toSection(board.toIndex(distance));
    }

    /** How the track bends here (-3..3, positive to the right, as the piece drives). */
    public final int curveDirection() {
        int curve = getBoard().curveOf(segmentIndex());
        return direction() == 1 ? -curve : curve;
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final int getPosZ() {
        return posZ;
    }

    /** The direction the piece drives in, x part (unit vector on the ground). */
    public final int getDirX() {
        return dirX;
    }

    /** The direction the piece drives in, z part. */
    public final int getDirZ() {
        return dirZ;
    }

    /** Yaw (radians) on top of the driving direction: a knock, a spin or a road block's angle. */
    public final int getAngle() {
        return angle;
    }

    public final void setAngle(int angle) {
        this.angle = angle;
    }

    /** Yaw of a car changing lanes. */
    public final int getBaseAngle() {
        // 19660 = 0.3: a car moving sideways at 1 unit/s turns 0.3 rad, against its sideways
        // motion.
        return -FixedMath.mul(lateralVelocity, 19660);
    }

    public final int getBaseY() {
        return baseY;
    }

    public final int getPitch() {
        return pitch;
    }

    public final int getRoll() {
        return roll;
    }

    /** The road's banking in a bend. */
    public final int getRollOffset() {
        // 1310 is about 0.02 rad per curve step, so the sharpest bend (3) banks about 0.06 rad.
        return FixedMath.mul(curveDirection() << 16, 1310);
    }

    public final void resetMotion() {
        speed = 0;
        targetSpeed = 0;
        lastSpeed = 0;
        lateralVelocity = 0;
        push = 0;
    }

    /** Back at its place, standing, with no reaction going on. */
    public final void restart() {
        resetMotion();
        clearState();
        angle = 0;
        baseY = 0;
        place();
    }

    /** The player's car at the start of a race. */
    public final void resetPiece() {
        resetControls();
        restart();
    }

    public final void resetControls() {
        braking = false;
        boostActive = false;
        boostBonus = 0;
        highlighted = false;
        engineOn = true;
    }

    /** A point-to-point race starts on the line: the first lap is running already. */
    public final void clearRunning() {
        lap = 0;
    }

    /** World position, driving direction and map marker from the place on the track; moves the nodes. */
    private void place() {
        getBoard().fill(distance, trackPoint, null, trackSide);
        // The track point moved along the right-hand vector by the lateral offset; a negative
        // offset lies to the left.
        posX = trackPoint[0] + FixedMath.mul(trackSide[0], lateral);
        posY = trackPoint[1];
        posZ = trackPoint[2] + FixedMath.mul(trackSide[2], lateral);
        sideX = trackSide[0];
        sideZ = trackSide[2];
        if (type == CROSSING) {
            // Style 3 crosses along the right-hand vector (left to right), other styles against
            // it.
            int sign = style == 3 ? 1 : -1;
            dirX = sign * sideX;
            dirZ = sign * sideZ;
        } else {
            // the path's direction is the right-hand vector turned back by a quarter
            int sign = direction() == 1 ? -1 : 1;
            // For sign 1 the direction is (sideZ, -sideX), the right-hand vector turned back by a
            // quarter.
            dirX = sign * sideZ;
            dirZ = -sign * sideX;
        }
        node.setTranslation(posX, posZ);
        // Only other racers and police show on the map; the player has a marker of its own there.
        node.setVisible(active && !isPlayer() && (isRacer() || (flags & 4) != 0));
        // Other pieces keep their last node pose until they come near.
        if (nodes != null && nodes[0] != null && !isPlayer() && (nearby || isRacer() || isLocked())) {
            GameEngine.setTranslationFixed(nodes[0], posX, posY + baseY, posZ);
            if (nodes[1] != null) {
                // The drawn yaw adds the lane change tilt and the reaction or knock yaw to the
                // driving direction.
                int yaw = FixedMath.atan2(dirX, dirZ) + getBaseAngle() + angle;
                if ((flags & 16) != 0) {
                    // Placed objects turn by their level heading, which is in degrees.
                    yaw -= FixedMath.degToRad(heading);
                }
                GameEngine.setOrientationFixed(nodes[1], FixedMath.radToDeg(FixedMath.wrapRadians(yaw)), 0, 65536);
            }
        }
    }

    // ---- relations to the other pieces

    /** Signed way along the track from one position to another (the short way round a closed track). */
    private int offset(int from, int to) {
        return getBoard().gap(from, to);
    }

    /** How far the other piece is ahead of this one along the track. */
    public final int gapTo(Piece other) {
        return offset(distance, other.distance);
    }

    /** How far the other piece is to the right of this one. */
    public final int lateralGapTo(Piece other) {
        return other.lateral - lateral;
    }

    /** How far this piece is ahead of the player. */
    public final int getRelativePosition() {
        return offset(scene.getCurrent().distance, distance);
    }

    /** How far the player is ahead of this piece. */
    public final int distanceToPlayer() {
        return -getRelativePosition();
    }

    /** How far this piece is ahead of the player's car, in the car's driving direction. */
    public final int forwardOffset() {
        Piece player = scene.getCurrent();
        return FixedMath.mul(posX - player.posX, player.dirX) + FixedMath.mul(posZ - player.posZ, player.dirZ);
    }

    /** How far this piece is to the right of the player's car. */
    public final int sideOffset() {
        Piece player = scene.getCurrent();
        return FixedMath.mul(posX - player.posX, player.sideX) + FixedMath.mul(posZ - player.posZ, player.sideZ);
    }

    public final Piece leader() {
        return leader;
    }

    public final void setLeader(Piece leader) {
        this.leader = leader;
    }

    public final Piece overtakeTarget() {
        return overtakeTarget;
    }

    public final void setOvertakeTarget(Piece target) {
        overtakeTarget = target;
    }

    // ---- stepping

    /** Advances the piece by dt ms: timers, reactions, and its way along the track (or across it). */
    public final void update(int dt) {
        this.dt = dt;
        // dt << 6 is dt * 64, close to dt / 1000 s in 16.16: 40 ms gives 2560, about 0.039 s.
        int step = dt << 6;
        if (animTrack != null) {
            animTrack.advance(dt);
        }
        if (isRacer() && lap >= 0 && !finished) {
            lapTime += dt;
        }
        if (boostActive) {
            boostTime += dt;
        }
        if (alertTime > 0) {
            alertTime -= dt;
        }
        if (boostBonus > 0) {
            // A drift bonus wears off at 1.0 speed unit per second.
            boostBonus = Math.max(0, boostBonus - FixedMath.mul(65536, step));
        }
        // Lasts one step: whatever reports a crash must do it again in the next step.
        crashed = false;
        advanceState(dt);
        if (hit) {
            hitTime += dt;
            // Rises at 2.0 units/s less 0.004 per ms, so it climbs for about 512 ms and then
            // falls.
            baseY += FixedMath.mul(131072 - (hitTime << 8), step);
            // 411775 is about 6.28 rad/s, one full turn a second.
            angle += FixedMath.mul(411775, step);
            if (hitTime > 1000) {
                // Returns at once: a released piece must not move or place its nodes.
                deactivate();
                return;
            }
        }
        if ((flags & 1) != 0) {
            int move = FixedMath.mul(speed, step);
            travelled += Math.abs(move);
            if (type == CROSSING) {
                lateral += style == 3 ? move : -move;
            } else {
                // Oncoming pieces count down the track; toTrack wraps the position onto the board.
                distance = getBoard().toTrack(direction() == 1 ? distance - move : distance + move);
                if (!isPlayer()) {
                    // A knock moves other pieces sideways; the player's lateral push is left to
                    // its own steering.
                    lateral += FixedMath.mul(push, step);
                }
                // A crossing car is not kept inside the limits, so it can leave the road.
                lateral = Math.max(minLateral, Math.min(maxLateral, lateral));
            }
            if (push != 0) {
                int fade = FixedMath.mul(393216, step);
                // The push fades by 6.0 units/s toward zero and never changes sign.
                push = push > 0 ? Math.max(0, push - fade) : Math.min(0, push + fade);
            }
        }
        // The limits go back to the walls every step; anything narrowing them has to set them
        // again after this.
        minLateral = -WALL;
        maxLateral = WALL;
        place();
        // traffic, and the boss that has sped off (activate), leave the race once out of range
        if ((flags & 1) != 0 && (!isRacer() || activated) && entryIndex < 0) {
            int relative = getRelativePosition();
            // Leaves the race more than 12 units behind the player, 40 ahead or 4 to either side;
            // pieces with an entry index stay.
            if (relative < -786432 || relative > 2621440 || Math.abs(lateral) > 262144) {
                deactivate();
            }
        }
    }

    /** The player's car while the race plays a scene: its reaction goes on, it stays where it is. */
    public final void setInput(int dt) {
        advanceState(dt);
        place();
    }

    private void advanceState(int dt) {
        int step = dt << 6;
        if (action >= 0) {
            actionTime += dt;
            int time = ACTION_TIMES[action];
            if (actionTime >= time) {
                action = -1;
                angle = 0;
            } else {
                // 205887 is pi: sin(pi * t / T) rises from 0 to 1 and back, so the yaw peaks
                // halfway and ends at 0.
                int wave = FixedMath.sin(FixedMath.mul(205887, FixedMath.div(actionTime, time)));
                angle = actionSign * FixedMath.mul(ACTION_YAWS[action], wave);
            }
        }
        if (state == 11 || state == 12) {
            stateTime += dt;
            if (stateTime < 400) {
                // A hop up to 0.2 units over the first 400 ms.
                baseY = FixedMath.mul(13107, FixedMath.sin(FixedMath.mul(205887, FixedMath.div(stateTime, 400))));
            } else {
                baseY = 0;
            }
            if (stateTime < 1500) {
                // Spins at about 2.09 rad/s, state 11 one way and 12 the other, for 1.5 s.
                angle += (state == 11 ? 1 : -1) * FixedMath.mul(137258, step);
            } else {
                state = 0;
                angle = 0;
            }
        }
    }

    /** Decides the speed and the lane the piece aims for. */
    public final void updateAi() {
        if ((flags & 1) == 0 || isPlayer()) {
            return;
        }
        Piece player = scene.getCurrent();
        int target = FixedMath.mul(topSpeed, pace);
        if (!isRacer() && (flags & 4) == 0) {
            // Plain traffic drives at half its top speed.
            target = FixedMath.mul(topSpeed, 32768);
        }
        if (type == BOSS && activated) {
            // An activated boss speeds off at 1.2 times its top speed.
            target = FixedMath.mul(topSpeed, 78643);
        }
        int curve = Math.abs(curveDirection());
        if (curve != 0 && type != CROSSING) {
            // curve * 21845 is curve / 3, so a bend of 3 with grip 0.5 caps the speed at half the
            // top speed.
            target = Math.min(target, FixedMath.mul(topSpeed, 65536 - FixedMath.mul(65536 - grip, curve * 21845)));
        }
        if ((flags & 4) != 0) {
            target = chase(player, target);
        }
        if (leader != null) {
            // Measured in the driving direction, so oncoming cars follow the car in front of them
            // too.
            int gap = direction() == 0 ? gapTo(leader) : leader.gapTo(this);
            // The leader is dropped when 0.9 behind, over 6.4 ahead, or over 0.8 to the side.
            if (!leader.active || gap < -58982 || gap > 419430 || Math.abs(lateralGapTo(leader)) > 52428) {
                leader = null;
            } else if (gap < 196608) {
                int follow = leader.speed;
                if (gap < 78643) {
                    // Under 1.2 units the speed falls with the gap: at 0.6 it is half the
                    // leader's, at 0 it stops.
                    follow = FixedMath.mul(follow, FixedMath.div(Math.max(0, gap), 78643));
                }
                target = Math.min(target, follow);
            }
        }
        if (overtakeTarget != null) {
            int gap = gapTo(overtakeTarget);
            if (!overtakeTarget.active || gap < -58982) {
                overtakeTarget = null;
            } else {
                int other = overtakeTarget.lateral;
                // Passes one lane left of the target, or one lane right when that would put it
                // over the left road edge.
                targetLateral = other > 0 || other - LANE >= -ROAD_EDGE + (width >> 1) ? other - LANE : other + LANE;
            }
        }
        // Only one scene at a time: it starts when a car is 0 to 4 units ahead of a player going
        // over 3.0, within 0.4 to the side.
        if (!scene.isActive() && player != this && player.speed > 196608 && type != CROSSING && direction() == 0) {
            int ahead = forwardOffset();
            if (ahead > 0 && ahead < 262144 && Math.abs(sideOffset()) < 26214) {
                scene.begin(this);
            }
        }
        if (finished) {
            // After the finish it cruises at 0.6 of its speed.
            target = FixedMath.mul(target, 39321);
        }
        // Standing still: out, stopped by police, a road block, waiting, spun out or in a
        // reaction.
        if (eliminated || stopped || layer == 4 || state == 1 || state == 11 || state == 12 || action >= 0) {
            target = 0;
        }
        if (eliminated) {
            // An eliminated car pulls over to the road edge on the side it is on.
            targetLateral = lateral > 0 ? ROAD_EDGE : -ROAD_EDGE;
        }
        targetSpeed = target;
    }

    /** A police car: waits until the player comes by, then follows the player's lane and catches up. */
    private int chase(Piece player, int target) {
        int relative = getRelativePosition();
        if (state == 1) {
            // A waiting police car is woken only when the player comes within 10 units.
            if (Math.abs(relative) < 655360) {
                state = 0;
            }
            return target;
        }
        // Once it chases it keeps its slot until the piece is deactivated.
        if (!chasing && Math.abs(relative) < 655360) {
            chasing = true;
            scene.addSlot(this);
        }
        if (!chasing) {
            return target;
        }
        // Capped at 1.05 of top speed, 1.2 while the alert runs.
        int limit = FixedMath.mul(topSpeed, alertTime > 0 ? 78643 : 68812);
        targetLateral = player.lateral;
        if (relative < 0) {
            // From behind it drives faster than the player, by the gap but by 5.0 at most.
            return Math.min(limit, player.speed + Math.min(-relative, 327680));
        }
        return Math.min(limit, player.speed);
    }

    /** Brings the speed to what the piece aims for (the player's: full throttle) and moves it across lanes. */
    public final void updateMotion() {
        int step = dt << 6;
        lastSpeed = speed;
        if (isPlayer()) {
            int target = topSpeed + boostBonus;
            int rate = accelerationRate();
            if ((flags & 2048) != 0) {
                // Flag 2048 cuts the target to 0.7.
                target = FixedMath.mul(target, 45875);
            }
            if (boostActive) {
                // Nitro: 1.25 times the target and twice the acceleration.
                target = FixedMath.mul(target, 81920);
                rate <<= 1;
            }
            if (scene.isRunning()) {
                // While the race scene runs: 1.1 times the target and 1.5 times the acceleration.
                target = FixedMath.mul(target, 72089);
                rate += rate >> 1;
            }
            if (state == 11 || state == 12 || !engineOn) {
                target = 0;
            }
            targetSpeed = target;
            if (braking) {
                speed = Math.max(0, speed - FixedMath.mul(brakeRate, step));
            } else if (speed < target) {
                speed = Math.min(target, speed + FixedMath.mul(rate, step));
            } else if (speed > target) {
                // Slows down to the target by at least half the braking rate.
                speed = Math.max(target, speed - FixedMath.mul(Math.max(brakeRate >> 1, rate), step));
            }
        } else if ((flags & 1) != 0) {
            if (speed < targetSpeed) {
                speed = Math.min(targetSpeed, speed + FixedMath.mul(accelerationRate(), step));
            } else if (speed > targetSpeed) {
                speed = Math.max(targetSpeed, speed - FixedMath.mul(brakeRate, step));
            }
            if (type != CROSSING && layer != 4) {
                int move = FixedMath.mul(steering, step);
                int old = lateral;
                if (lateral < targetLateral) {
                    lateral = Math.min(targetLateral, lateral + move);
                } else if (lateral > targetLateral) {
                    lateral = Math.max(targetLateral, lateral - move);
                }
                lateral = Math.max(minLateral, Math.min(maxLateral, lateral));
                // In units per second; a zero step gives 0 instead of dividing by zero.
                lateralVelocity = step == 0 ? 0 : FixedMath.div(lateral - old, step);
            }
            pitch = lean();
            // The car rolls 0.05 rad per unit/s of sideways speed.
            roll = -FixedMath.mul(lateralVelocity, 3276);
        }
        place();
    }

    /** Nose down when slowing, up when speeding up. */
    private int lean() {
        int step = dt << 6;
        if (step == 0) {
            return pitch;
        }
        int change = FixedMath.div(speed - lastSpeed, step);
        // 0.01 rad per unit/s², clamped to ±0.05 rad.
        return Math.max(-3276, Math.min(3276, -FixedMath.mul(change, 655)));
    }

    /** The player's car leans into the way it is steered. */
    public final void updateSteering() {
        int target = 0;
        if (scene.hasBits(1)) {
            target = 3276;
        } else if (scene.hasBits(2)) {
            target = -3276;
        }
        // Moves a quarter of the way each step: from 0 toward 3276 the first step gives 819.
        roll += (target - roll) >> 2;
    }

    /** End of the player's step: the pitch for the next frame. */
    public final void postUpdate() {
        pitch = lean();
    }

    // ---- reactions and events

    /** A reaction to a knock: the piece swerves or spins to one side (dir 1 = left) and loses speed. */
    public final void playAction(int action, int dir) {
        // Unknown actions are ignored.
        if (action < 0 || action >= ACTION_TIMES.length) {
            return;
        }
        this.action = action;
        actionTime = 0;
        actionSign = dir == 1 ? 1 : -1;
        // The speed is cut once, when the reaction starts.
        speed = FixedMath.mul(speed, ACTION_KEEPS[action]);
    }

    /** Plays an animation of the piece's attachment at the given speed (128 = normal). */
    public final void playAnim(int sequence, int rate) {
        if (animTrack != null) {
            animTrack.scale = rate;
            animTrack.setFrame(sequence, true, false);
        }
    }

    /** 0 driving, 1 waiting by the road, 11/12 spun out to the left/right. */
    public final void setState(int state) {
        this.state = state;
        stateTime = 0;
    }

    public final void clearState() {
        state = 0;
        stateTime = 0;
        action = -1;
    }

    /** A police event: the traffic pulls up. */
    public final void playEffect() {
        stopped = true;
    }

    /** The player left the road: a chasing police car speeds up for a while. */
    public final void alert() {
        alertTime = 3000;
    }

    /** The boss has done its part: it speeds off. */
    public final void activate() {
        activated = true;
    }

    /** A car hit this piece; one that shows health loses some and is taken down at none. */
    public final void onCollision() {
        if (maxHealth > 0 && health > 0) {
            // Each hit takes 0.25, so a full piece goes on the fourth.
            health -= 16384;
            if (health <= 0) {
                health = 0;
                scene.collectPiece(this);
            }
        }
    }

    /** A fixed object that was run into flies off and goes. */
    public final void onHit() {
        hit = true;
        hitTime = 0;
    }

    /** Past the start line: the gaps to leader and target jump, so both are chosen again. */
    public final void onLineCrossed() {
        leader = null;
        overtakeTarget = null;
    }

    // ---- the player's controls

    public final boolean isBraking() {
        return braking;
    }

    public final void setBraking(boolean braking) {
        this.braking = braking;
    }

    public final boolean isBoostActive() {
        return boostActive;
    }

    public final void setBoostActive(boolean active) {
        if (active && !boostActive) {
            // The timer restarts only when the nitro starts, not on repeated calls.
            boostTime = 0;
        }
        boolean ended = boostActive && !active;
        boostActive = active;
        if (ended) {
            // Only the change from on to off reaches the tutorial check.
            scene.checkTutorialTrigger();
        }
    }

    /** The nitro has to stop: braking, a crash or a knock. */
    public final boolean isBoostCancelled() {
        return boostActive && (braking || crashed || action >= 0 || state == 11 || state == 12);
    }

    /** How long the nitro has been burning (ms). */
    public final int boostTime() {
        return boostTime;
    }

    /** Extra speed won with a drift; it wears off. */
    public final void setBoost(int bonus) {
        boostBonus = bonus;
    }

    /** The drift is over: the car straightens. */
    public final void setReleased(boolean released) {
        if (released) {
            angle = 0;
        }
    }

    public final void setEngineOn(boolean on) {
        engineOn = on;
    }

    public final boolean hasLightsOn() {
        return engineOn;
    }

    // ---- the race

    public final int getLap() {
        return lap;
    }

    public final void countLap() {
        lap++;
    }

    public final int getLapTime() {
        return lapTime;
    }

    public final void resetLapTime() {
        lapTime = 0;
    }

    public final int getTotalTime() {
        return totalTime;
    }

    public final void setTotalTime(int time) {
        totalTime = time;
    }

    public final void finish() {
        finished = true;
    }

    public final boolean isFinished() {
        return finished;
    }

    /** Knocked out of the race: it pulls over and stops. */
    public final void eliminate() {
        eliminated = true;
        finished = true;
        // The racer count drops here, and deactivate() then leaves it alone.
        scene.decrementRemainingRacers();
    }

    public final int getRank() {
        return rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    /** The way driven (whole units). */
    public final int getScore() {
        // Counts the way in both directions; pieces with bit 1 clear never add to it.
        return travelled >> 16;
    }

    /** Fixed objects run into. */
    public final int getPenalty() {
        return penalty;
    }

    public final int getHealth() {
        return health;
    }

    public final int getMaxHealth() {
        return maxHealth;
    }

    /** Health bar centred above the screen point. */
    public final void drawAt(Graphics g, int x, int y) {
        // Needs maxHealth above 0; at half health 10 of the 20 pixels are filled.
        int filled = FixedMath.mul(20 << 16, FixedMath.div(health, maxHealth)) >> 16;
        g.setColor(0);
        // The black frame is one pixel wider than the bar on every side.
        g.fillRect(x - 11, y - 8, 22, 5);
        g.setColor(0xFF0000);
        g.fillRect(x - 10, y - 7, filled, 3);
    }

    // ---- nodes

    public final Node[] getNodes() {
        return nodes;
    }

    public final void setNodes(Node[] nodes) {
        this.nodes = nodes;
    }

    public final void setAnimTrack(AnimTrack track) {
        animTrack = track;
    }

    public final AnimTrack getAnimTrack() {
        return animTrack;
    }

    /** The piece's marker on the race's map. */
    public final SceneNode getNode() {
        return node;
    }
}
