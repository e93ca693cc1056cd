package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PaymentScreen extends Screen2 implements ImageIds {
    private GameEngine game;
    private int savedGameState;
    private int savedPage;
    private int itemIndex;
    public static final int[] PRICE_TABLE = {100};

    public PaymentScreen(GameEngine game) {
        this.game = game;
    }

    public final void reset() {
        this.savedGameState = GameEngine.softRightCode;
        this.savedPage = GameEngine.softLeftCode;
        super.reset();
    }

    public final void onShow() {
        super.onShow();
        GameEngine.softRightCode = this.savedGameState;
        GameEngine.softLeftCode = this.savedPage;
        GameEngine.releaseText(this.itemIndex);
    }

    public final void setSoftKeys(String left, String right) {
        super.setSoftKeys(left, right);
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

    public final void showResult(int keyCode, int repeat) {
        super.showResult(keyCode, repeat);
        this.itemIndex = GameEngine.getNextTextId();
        PackedString text = GameEngine.acquireText();
        if (keyCode == 0) {
            GameEngine.appendString(text, GameEngine.getText(302).toString());
            GameScreen.instance.initList(this.itemIndex, 0, -1, false);
        } else {
            GameEngine.appendString(text, GameEngine.getText(301).toString());
            GameEngine.appendString(text, new StringBuffer().append("").append(PRICE_TABLE[keyCode - 1] * repeat).append("!").toString());
            GameScreen.instance.initList(this.itemIndex, PRICE_TABLE[keyCode - 1] * repeat, 15, false);
        }
        this.message = new PackedString(text.toString());
    }

    public final void paint(Graphics g) {
        GameScreen.instance.paintPanel(g);
        int cost = 0;
        if (itemId != 0) {
            cost = PRICE_TABLE[itemId - 1] * count;
        }
        GameScreen.instance.paintScore(g, cost);
        GameScreen.instance.paintCursor(g);
        int textHeight = GameEngine.lineHeight(4);
        int paddingY = 8;
        int iconHeight = SpriteData.getFrameHeight(14, 0);
        int iconBottom = GameScreen.instance.listTop + 8 + textHeight + paddingY + iconHeight + paddingY;
        GameEngine.drawMeasured(1, GameScreen.instance.listLeft, iconBottom, 17);
        this.game.drawSideBars(g);
    }

    public final int tick(long time) {
        GameScreen.instance.countUpAmount();
        return super.tick(time);
    }
}
