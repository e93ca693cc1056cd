/*
 * Lottery screen for this game that turns a prize item id into a cash amount, builds the result
 * text from game texts, and paints through GameScreen's shared panel, score and cursor. reset
 * saves the engine's two soft-key codes before the base reset, and onShow writes them back and
 * releases the text id that showResult took. setSoftKeys turns the OK, Yes and No labels into
 * engine key codes, and tick drives the score count-up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameLotteryScreen extends LotteryScreen implements ImageIds {
    private GameEngine game;
    private int savedSoftLeftCode;
    private int savedSoftRightCode;
    private int textId;
    /**
     * Cash per prize, indexed by itemId - 1, where item 0 means no prize; with one entry, only
     * item ids 0 and 1 stay in range.
     */
    public static final int[] PRIZE_CASH = {100};

    public GameLotteryScreen(GameEngine game) {
        this.game = game;
    }

    public final void reset() {
        this.savedSoftRightCode = GameEngine.softRightCode;
        this.savedSoftLeftCode = GameEngine.softLeftCode;
        super.reset();
    }

    public final void onShow() {
        super.onShow();
        GameEngine.softRightCode = this.savedSoftRightCode;
        GameEngine.softLeftCode = this.savedSoftLeftCode;
        GameEngine.releaseText(this.textId);
    }

    public final void setSoftKeys(String left, String right) {
        super.setSoftKeys(left, right);
        // Any other label, or null, maps to code 0; setSoftKeyCodes takes the right code first.
        int leftKey = 0;
        int rightKey = 0;
        if (left != null) {
            if (left.equals("OK")) {
                leftKey = 8;
            } else if (left.equals("Yes")) {
                leftKey = 128;
            }
        }
        if (right != null && right.equals("No")) {
            rightKey = 256;
        }
        GameEngine.setSoftKeyCodes(rightKey, leftKey);
    }

    public final void showResult(int itemId, int count) {
        super.showResult(itemId, count);
        this.textId = GameEngine.getNextTextId();
        PackedString text = GameEngine.acquireText();
        // Item 0 shows text 302 and starts the list at 0. Other ids show text 301 and the amount.
        // Example: item 1 with count 3 appends "300!" and counts up to 300.
        if (itemId == 0) {
            GameEngine.appendString(text, GameEngine.getText(302).toString());
            GameScreen.instance.initList(this.textId, 0, -1, false);
        } else {
            GameEngine.appendString(text, GameEngine.getText(301).toString());
            GameEngine.appendString(text, new StringBuffer().append("").append(PRIZE_CASH[itemId - 1] * count).append("!").toString());
            GameScreen.instance.initList(this.textId, PRIZE_CASH[itemId - 1] * count, 15, false);
        }
        this.message = new PackedString(text.toString());
    }

    public final void paint(Graphics g) {
        GameScreen.instance.paintPanel(g);
        int prize = 0;
        if (itemId != 0) {
            prize = PRIZE_CASH[itemId - 1] * count;
        }
        GameScreen.instance.paintScore(g, prize);
        GameScreen.instance.paintCursor(g);
        int textHeight = GameEngine.lineHeight(4);
        int paddingY = 8;
        int iconHeight = SpriteData.getFrameHeight(14, 0);
        // The y position stacks the list top, an 8-pixel margin, one text line, padding, the
        // height of frame 0 of sprite 14, and padding again.
        int iconBottom = GameScreen.instance.listTop + 8 + textHeight + paddingY + iconHeight + paddingY;
        GameEngine.drawMeasured(1, GameScreen.instance.listLeft, iconBottom, 17);
        this.game.drawSideBars(g);
    }

    public final int tick(long time) {
        // The shown amount counts up a step on every tick before the base class handles timing.
        GameScreen.instance.countUpAmount();
        return super.tick(time);
    }
}
