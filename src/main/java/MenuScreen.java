/**
 * Shows one of two images from /imgmenu.pak, chosen by the static stage, which persists across
 * instances; the constructor also restores the input, update and draw flags that a closing
 * transition cleared. Any key press leaves the screen: stage 0 goes to screen 4 with a loading
 * message, and any other stage goes to screen 2.
 */
public final class MenuScreen implements Scene {
	public static final int offsetX = GameCanvas.offsetX;
	public static final int offsetY = GameCanvas.offsetY;
	private ImageStrip imageBank;
	private static int stage = 0;

	public MenuScreen() {
		GameMIDlet.frameDelay = 66;
		GameCanvas.inputSwap = true;
		GameCanvas.doUpdate = true;
		GameCanvas.doDraw = true;
		GameCanvas.frameCount = 0;
		GfxUtil.setFontSize(0);
		this.imageBank = new ImageStrip(2);
		this.imageBank.setSourceImage(GfxUtil.loadPakImage("/imgmenu.pak", "start.png"));
		this.imageBank.addNextFrame();
		this.imageBank.setSourceImage(GfxUtil.loadPakImage("/imgmenu.pak", "end.png"));
		this.imageBank.addNextFrame();
	}

	public static final void setStage(int newStage) {
		stage = newStage;
	}

	public final void update() {
		// -1 has every bit set, so any key latched this frame matches.
		if (GameCanvas.isKeyPressed(-1)) {
			if (stage == 0) {
				GameCanvas.showScreenWithMessage(4, "载入中...");
				return;
			}
			GameCanvas.showScreen(2);
		}

	}

	public final void render() {
		GameCanvas.clearScreen(0xFF000000);
		GfxUtil.setGraphics(GameCanvas.graphics);
		ImageStrip.setTarget(GameCanvas.graphics);
		this.imageBank.drawFrame(stage, offsetX, offsetY);
	}
}
