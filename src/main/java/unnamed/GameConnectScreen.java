/*
 * Runs the network connection screen on GameScreen's shared panel (menuList): reset sets up the
 * panel and the soft keys, and tick and paint choose by exitCode. With exitCode 0 the panel shows
 * text 300 over a count-up of random amounts; with exitCode 1 it shows the measured text 303 and
 * an amount of 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameConnectScreen extends ConnectScreen implements ImageIds {

	private GameEngine game;

	public final void reset() {
		this.game = GameEngine.getInstance();
		// The engine's soft key codes are kept before setSoftKeys below replaces them, and onShow
		// puts them back.
		this.savedSoftRightCode = GameEngine.softRightCode;
		this.savedSoftLeftCode = GameEngine.softLeftCode;
		super.reset();
		GameScreen.menuList.initList(300, 0, 14, true);
		setSoftKeys(null, "Back");
	}

	private int savedSoftRightCode, savedSoftLeftCode;

	public final void onShow() {
		super.onShow();
		GameEngine.softRightCode = savedSoftRightCode;
		GameEngine.softLeftCode = savedSoftLeftCode;
	}

	public final void setSoftKeys(String left, String right) {
		super.setSoftKeys(left, right);
		// Labels map to the codes the menus test: "OK" 8, "Yes" 128, "No" 256, "Back" 4; any other
		// label or null gives 0, so setSoftKeys(null, "Back") sends right 4, left 0.
		int leftKey = 0, rightKey = 0;
		if (left != null) {
			if (left.equals("OK")) {
				leftKey = 8;
			} else if (left.equals("Yes")) {
				leftKey = 128;
			}
		}
		if (right != null) {
			if (right.equals("No")) {
				rightKey = 256;
			} else if (right.equals("Back")) {
				rightKey = 4;
			}
		}

		GameEngine.setSoftKeyCodes(rightKey, leftKey);
	}

	public final void setMessage(String message) {
		super.setMessage(message);
		final int w = SpriteData.getFrameWidth(21, 0),
				x = this.game.getWidth() - w - 8 - 8;
		if (this.exitCode == 1) {
			this.game.measureChars(303, x);
		}
	}

	public final void paint(Graphics g) {
		GameScreen.menuList.paintList(g);

		// Below the list top: the amount line, the menu sprite and 8-pixel gaps between them.
		final int h = 8,
			listT = GameScreen.menuList.listTop,
			listH = GameEngine.lineHeight(4),
			menuH = SpriteData.getFrameHeight(14, 0),
			yP = listT + h + listH + h + menuH + h;

		if (this.exitCode == 1) {
			GameEngine.drawMeasured(1, GameScreen.menuList.listLeft, yP, 17);
		}
		else if (this.exitCode == 0) {
			this.game.drawTextId(300, 1,
				GameScreen.menuList.listLeft, yP, 17);
		}
		game.drawSideBars(g);
	}

	public final int tick(long now) {
		if (this.exitCode == 1) {
			GameScreen.menuList.setAmount(0);
		} else if (this.exitCode == 0) {
			// While connecting, each tick picks a new random target and countUpAmount moves the
			// shown value an eighth of the way.
			final int r = this.game.randomRange(0,
				9999);

			GameScreen.menuList.setAmount(r);
			GameScreen.menuList.countUpAmount();
		}

		return super.tick(now);
	}
}
