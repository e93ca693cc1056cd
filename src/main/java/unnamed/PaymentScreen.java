package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PaymentScreen extends Screen2 implements Drawable {
    private GameCanvas game;
    private int savedGameState;
    private int savedPage;
    private int itemIndex;
    public static final int[] PRICE_TABLE = {100};

    public PaymentScreen(GameCanvas game) {
        this.game = game;
    }

    public final void reset() {
        this.savedGameState = GameCanvas.savedGameState;
        this.savedPage = GameCanvas.savedPage;
        super.reset();
    }

    public final void onShow() {
        super.onShow();
        GameCanvas.savedGameState = this.savedGameState;
        GameCanvas.savedPage = this.savedPage;
        GameCanvas.setItemIndex(this.itemIndex);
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
        GameCanvas.applyOption(rightKey, leftKey);
    }

    public final void onSelect(int keyCode, int repeat) {
        super.onSelect(keyCode, repeat);
        this.itemIndex = GameCanvas.getItemIndex();
        PackedString text = GameCanvas.getTextBuffer();
        if (keyCode == 0) {
            GameCanvas.appendText(text, GameCanvas.getText(302).toString());
            GameScreen.instance.initList(this.itemIndex, 0, -1, false);
        } else {
            GameCanvas.appendText(text, GameCanvas.getText(301).toString());
            GameCanvas.appendText(text, new StringBuffer().append("").append(PRICE_TABLE[keyCode - 1] * repeat).append("!").toString());
            GameScreen.instance.initList(this.itemIndex, PRICE_TABLE[keyCode - 1] * repeat, 15, false);
        }
        this.message = new PackedString(text.toString());
    }

    public final void paint(Graphics g) {
        GameScreen.instance.paintPanel(g);
        int cost = 0;
        if (selection != 0) {
            cost = PRICE_TABLE[selection - 1] * quantity;
        }
        GameScreen.instance.paintScore(g, cost);
        GameScreen.instance.paintCursor(g);
        int textHeight = GameCanvas.measureHeight(4);
        int paddingY = 8;
        int iconHeight = SpriteData.getFrameHeight(14, 0);
        int iconBottom = GameScreen.instance.listTop + 8 + textHeight + paddingY + iconHeight + paddingY;
        GameCanvas.drawText(1, GameScreen.instance.listLeft, iconBottom, 17);
        this.game.drawOverlay(g);
    }

    public final int tick(long time) {
        GameScreen.instance.scrollList();
        return super.tick(time);
    }
}
