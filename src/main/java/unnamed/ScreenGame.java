package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ScreenGame extends ConnectScreen implements ImageIds {

	private GameEngine state;

	public final void reset() {
		this.state = GameEngine.getInstance();
		this.savedFlag = GameEngine.softRightCode;
		this.savedMode = GameEngine.softLeftCode;
		super.reset();
		// layout
		GameScreen.menuList.initList(300, 0, 14, true);
		setSoftKeys(null, "Back");
	}

	private int savedFlag, savedMode;

	public final void onShow() {
		super.onShow();
		GameEngine.softRightCode = savedFlag;
		GameEngine.softLeftCode = savedMode;
	}

	public final void setSoftKeys(String s, String s1) {
		super.setSoftKeys(s, s1);
		int key1 = 0, key2 = 0;
		if (s != null) {
			if (s.equals("OK")) {
				key1 = 8;
			} else if (s.equals("Yes")) {
				key1 = 128;
			}
		}
		if (s1 != null) {
			if (s1.equals("No")) {
				key2 = 256;
			} else if (s1.equals("Back")) {
				key2 = 4;
			}
		}

		GameEngine.setSoftKeyCodes(key2, key1);
	}

	public final void setMessage(String s) {
		super.setMessage(s);
		final int w = SpriteData.getFrameWidth(21, 0),
				x = ((Displayable) this.state).getWidth() - w - 8 - 8;
		if (this.exitCode == 1) {
			this.state.measureChars(303, x);
		}
	}

	public final void paint(Graphics g) {
		GameScreen.menuList.paintList(g);

		final int h = 8,
			listT = GameScreen.menuList.listTop,
			listH = GameEngine.lineHeight(4),
			menuH = SpriteData.getFrameHeight(14, 0),
			yP = listT + h + listH + h + menuH + h;

		if (this.exitCode == 1) {
			GameEngine.drawMeasured(1, GameScreen.menuList.listLeft, yP, 17);
		}
		else if (this.exitCode == 0) {
			this.state.drawTextId(300, 1,
				GameScreen.menuList.listLeft, yP, 17);
		}
		state.drawSideBars(g);
	}

	public final int tick(long now) {
		if (this.exitCode == 1) {
			GameScreen.menuList.setAmount(0);
		} else if (this.exitCode == 0) {
			final int r = this.state.randomRange(0,
				9999);

			GameScreen.menuList.setAmount(r);
			GameScreen.menuList.countUpAmount();
		}

		return super.tick(now);
	}
}
