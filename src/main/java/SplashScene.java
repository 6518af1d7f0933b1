/*
 * Splash scene that shows three 30-frame pictures in turn over a white screen, with a prompt line
 * near the bottom. After frame 90 it switches to screen 2 with a loading message, and a key press
 * skips to the start of the next 30-frame block.
 */
import javax.microedition.lcdui.Image;

public final class SplashScene implements Scene {
	
	public static final int originX = GameCanvas.offsetX;
	public static final int originY = GameCanvas.offsetY;
	
	private Image mImage;
	private Image iconImage;
	private Image keywordImage;
	private Image logoImage;

	public SplashScene() {
		GameMIDlet.frameDelay = 66;
		GameCanvas.inputSwap = true;
		GameCanvas.doUpdate = true;
		GameCanvas.doDraw = true;
		GameCanvas.frameCount = 0;
		
		GfxUtil.setFontSize(0);
		// The four images are read from this pak, which is dropped once they are loaded.
		GfxUtil.loadPak("/imglogo.pak");
		
		mImage = GfxUtil.loadImage("m.png");
		iconImage = GfxUtil.loadImage("mIcon.png");
		keywordImage = GfxUtil.loadImage("kw.png");
		logoImage = GfxUtil.loadImage("logo.png");
		
		GfxUtil.unloadPak();
	}

	public final void update() {
		if(GameCanvas.isKeyPressed(-1)){
			// Rounds frameCount up to the next multiple of 30: 45 becomes 60, and 30 also becomes
			// 60, so each press advances exactly one phase.
			GameCanvas.frameCount = ((GameCanvas.frameCount / 30) + 1) * 30;
		}
		// Reached once frameCount hits 90, for example after three key presses.
		if ((GameCanvas.frameCount >= 30 * 3)) {
			GameCanvas.showScreenWithMessage(2, "载入中...");
		}
	}

	public final void render() {
		GameCanvas.clearScreen(0xFFFFFFFF);
		
		GfxUtil.setGraphics(GameCanvas.graphics);
		if (GameCanvas.frameCount < (30 * 1))
		{
			GfxUtil.drawImageClipped(mImage, 0, 0, mImage.getWidth(),
					mImage.getHeight(), 0, 
					originX + ((176 - mImage.getWidth()) >> 1), 
					originY + ((208 - mImage.getHeight()) >> 1));
		}
		else if (GameCanvas.frameCount < (30 * 2))
		{
			// The icon sits at the area's top-left corner while the keyword image is centred over
			// it.
			GfxUtil.drawImageClipped(iconImage, 0, 0, 
					iconImage.getWidth(), iconImage.getHeight(), 0, 
					originX, originY);
			GfxUtil.drawImageClipped(keywordImage, 0, 0, 
					keywordImage.getWidth(), keywordImage.getHeight(), 0, 
					originX + ((176 - keywordImage.getWidth()) >> 1), 
					originY + ((208 - keywordImage.getHeight()) >> 1));
		}
		else
		{
			GfxUtil.drawImageClipped(logoImage, 0, 0, logoImage.getWidth(),
			logoImage.getHeight(), 0, 
			originX + ((176 - logoImage.getWidth()) >> 1), 
			originY + ((208 - logoImage.getHeight()) >> 1));
		}
			
		// The prompt is centred horizontally with its top fontHeight plus 14 pixels above the
		// bottom; flags 16 draws the fill only.
		GfxUtil.drawString("按任意键进入", 
		originX + ((176 - GfxUtil.stringWidth("按任意键进入")) >> 1),
		originY + 208 - 14 - GfxUtil.fontHeight, 0xFF000000, 0, 
				16);
		
		
	}

}
