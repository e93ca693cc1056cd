/*
 * Builds the M3G world once and then only changes the sprite's colour, blending and viewport. The
 * background clears neither colour nor depth and depth testing is off, so render() draws the
 * sprite over whatever the Graphics already holds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

// Draws a single-colour sprite over the viewport through M3G
public final class SceneRenderer {

	/**
	 * Width and height start at 1, a 1×1 viewport, until setViewport is called.
	 */
	private int viewportX, viewportY, viewportWidth = 1, viewportHeight = 1;
	private World world;
	private Image2D frameImage;
	private CompositingMode compositingMode;
	private final byte[] pixelBytes = new byte[4];

	public SceneRenderer() {

		Appearance appearance = new Appearance();
		compositingMode = new CompositingMode();
		compositingMode.setDepthTestEnable(false);
		compositingMode.setDepthWriteEnable(false);
		appearance.setCompositingMode(compositingMode);

		frameImage = new Image2D(Image2D.RGBA, 1, 1);

		Sprite3D sprite = new Sprite3D(true, frameImage, appearance);
		// 100 units exceeds the camera's 90-unit view height, so the sprite covers the whole
		// viewport.
		sprite.setScale(100, 100, 1);

		world = new World();
		Camera camera = new Camera();
		world.addChild(camera);
		world.setActiveCamera(camera);

		Background background = new Background();
		background.setColorClearEnable(false);
		background.setDepthClearEnable(false);
		world.setBackground(background);
		world.addChild(sprite);

		camera.setParallel(90, 1, -1, 1);
	}

	// colour is packed ARGB, the image takes RGBA bytes
	public final void setColor(int argb) {
		// Example: 0x80FF0000 becomes bytes FF, 00, 00, 80, red with alpha 0x80.
		pixelBytes[0] = (byte) (argb >> 16);
		pixelBytes[1] = (byte) (argb >> 8);
		pixelBytes[2] = (byte) argb;
		pixelBytes[3] = (byte) (argb >> 24);
		frameImage.set(0, 0, 1, 1, pixelBytes);
	}

	public final void setBlendMode(int blending) {
		compositingMode.setBlending(blending);
	}

	// the viewport always starts at the origin
	public final void setViewport(int x, int y, int width, int height) {
		viewportX = 0;
		viewportY = 0;
		viewportWidth = width;
		viewportHeight = height;
	}

	public final void render(Graphics g) {
		Graphics3D graphics3D = Graphics3D.getInstance();
		// bindTarget must be paired with releaseTarget each frame before the Graphics is used
		// again.
		graphics3D.bindTarget(g);
		graphics3D.setViewport(viewportX, viewportY, viewportWidth, viewportHeight);
		graphics3D.render(world);
		graphics3D.releaseTarget();
	}
}
