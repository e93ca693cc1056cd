package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene extends BaseScreen
{
	private static final int[] laneOffsetsC = new int[4];

	/// @brief Identity transform instance.
	public static final Transform identityTransform = new Transform();

	private static int altOriginX;

	private static int gravityTick;

	private static int accumulator;

	private static int barLimit = 0x32;

	private static int maxSpeed = 0x140000;

	private static int angleBase = 0x33d61;

	private static int screenWidth;

	private static int cameraMode;

	private int currentLevel;

	private Camera camera;

	private Transform cameraTransform;

	private Group rootGroup;

	/// @brief One group per track section.
	private Group[] groups;

	private byte keyStart;

	private int gameMode;

	/// @brief Number of sections in `groups` that are processed.
	private byte difficulty;

	/// @brief Packed control states; bit 0 selects the sort order of `items`.
	private byte flags;

	private int collisionCooldown;

	private int cursorY;

	private int count;

	private int secondZone;

	private int[] activeIndexes;

	private Node anchorNode;

	private Piece player;

	private Piece[] pieces;

	private Piece[] items;

	private boolean fadingIn;

	private int fadeFrom;

	private int boostLevel;

	private int fadeProgress;

	private int fadeValue = 0x460000;

	private int activeState;

	private Board board;

	/// @brief Spawn entry tables, indexed by entry.
	private int[] entryIds;
	private int[] entryIndexes;
	private short[] entryTypes;
	private short[] entryLinks;
	private byte[] entryKinds;
	private boolean[] entryFlags;

	private Piece activeMover;

	private boolean cameraActive;

	/// @brief Position used instead of the player's when not -1.
	private int forcedIndex;

	/// @brief Counts visible sections between spawn passes.
	private int bonusTimer = 0;

	public int defaultFlags;

	/// @brief Bubble-sorts the items by position, then gives each its draw order.
	private void sortItems()
	{
		boolean done = false;
		for (int last = this.items.length - 1; !done; --last)
		{
			done = true;
			for (int i = 0; i < last; i++)
			{
				final int zA = this.items[i].getZ();
				final int zB = this.items[i + 1].getZ();
				final int xA = this.items[i].getX();
				final int xB = this.items[i + 1].getX();

				boolean outOfOrder;
				if ((this.flags & 1) != 0)
				{
					outOfOrder = xB < xA || (xA == xB && zB < zA);
				}
				else
				{
					outOfOrder = zB < zA;
				}

				if (outOfOrder)
				{
					Piece temporaryPiece = this.items[i];
					this.items[i] = this.items[i + 1];
					this.items[i + 1] = temporaryPiece;
					done = false;
				}
			}
		}

		final int originalMode = this.player.getDrawOrder();
		for (int i = 0; i < this.items.length; i++)
		{
			this.items[i].setDrawOrder(this.items.length - i - 1);
		}

		if (originalMode != this.player.getDrawOrder())
		{
			this.addFlags(this.defaultFlags);
		}
	}

	/// @brief Renders only the sections around the player, releasing pieces of hidden
	/// sections and spawning pending entries in visible ones.
	private void updateZoneVisibility()
	{
		final Board board = this.board;
		final int playerZ = this.player.getZ();
		final int zOffset = this.forcedIndex != -1 ? this.forcedIndex : playerZ;
		final int leftDist = this.cameraActive && this.activeMover.getSpeed() < 0 ? 786432 : 262144;

		final int startRaw = board.toSegment(zOffset - leftDist);
		final int endRaw = board.toSegment(zOffset + 1966080);
		final int startIdx = board.toIndex(startRaw);
		final int endIdx = board.toIndex(endRaw);
		final int startSector = board.toSection(startIdx);
		final int endSector = board.toSection(endIdx);

		// The visible range wraps around the end of the track.
		boolean inView = endSector < startSector;
		final Group[] gGroups = this.groups;

		for (int i = 0; i < this.difficulty; i++)
		{
			if (i == startSector)
			{
				inView = true;
			}

			if (inView != gGroups[i].isRenderingEnabled())
			{
				gGroups[i].setRenderingEnable(inView);

				// Release the pieces that belong to a section that just got hidden.
				if (!inView)
				{
					for (Piece piece : this.pieces)
					{
						final short idx = piece.getEntryIndex();
						if (piece.isActive() && ((piece.hasFlag(16) && idx >= 0 && this.entryLinks[idx] == i) || (piece.hasFlag(1 << 22) && piece.getSection() == i)))
						{
							piece.deactivate();
						}
					}
				}
			}

			if (inView)
			{
				final int timer = this.bonusTimer;
				if (timer % 7 == 0)
				{
					final GameEngine game = super.game;
					final int len = this.entryIds.length;
					for (int j = 0; j < len; j++)
					{
						if (this.entryLinks[j] == i && (game.getKindFlags(this.entryKinds[j]) & 16) == 0)
						{
							if (((this.entryKinds[j] == 4 || this.entryKinds[j] == 5) && this.entryFlags[j]) || this.entryFlags[j])
							{
								continue;
							}

							final Piece piece = this.acquirePiece(this.entryKinds[j], -1, this.entryIndexes[j], this.entryIds[j]);
							if (piece == null)
							{
								continue;
							}

							piece.setEntryIndex((short)j);
							piece.setParameter(this.entryTypes[j] << 16);
							this.entryFlags[j] = true;
							break;
						}
					}

					int newCount = -1;
					if (this.cursorY == i && (this.gameMode == 0 || this.gameMode == 2) && this.player.getX() >= 0)
					{
						newCount = this.collisionCooldown;
					}
					else if (this.secondZone == i && this.count != this.board.getLastIndex())
					{
						newCount = this.count;
					}

					if (newCount != -1)
					{
						this.acquirePiece(35, -1, newCount, 0);
					}

					this.bonusTimer = 1;
				}
				else
				{
					this.bonusTimer++;
				}
			}

			if (i == endSector)
			{
				inView = false;
			}
		}
	}

	/// @brief Starts a fade towards `state`; an interrupted fade continues from its target.
	private void queueState(final int state, final int flashStartValue)
	{
		if (this.fadingIn)
		{
			this.fadeValue = this.fadeFrom;
		}
		this.fadingIn = true;
		this.fadeFrom = state;
		this.activeState = this.fadeValue;
		this.boostLevel = flashStartValue;
		this.fadeProgress = 0;
	}
}
