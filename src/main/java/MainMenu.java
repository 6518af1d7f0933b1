/*
 * Title menu scene. The constructor loads its images from a pak, reads or creates the six-byte
 * save record and builds the item list. update moves a wrapping cursor and runs the chosen item's
 * action. render shows the menu image with the current item's label, or a text page. state 0 is
 * the menu, 1 the instructions and 2 the credits; both text pages return to the menu on one key.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements Scene {
	
	public static final int originX = GameCanvas.offsetX;
	public static final int originY = GameCanvas.offsetY;
	
	/**
	 * Each entry is both a frame index into wordSprites and the action code read in update. Values
	 * 5 to 8 come from soundChoices.
	 */
	private byte[] menuItems = { 0, 5, 2, 3, 4 };
	private byte[] soundChoices = { 5, 6, 7, 8 };
	private int cursor = 0;
	private int selected = 0;
	
	private Image menuImage;
	private ImageStrip wordSprites;
	
	private byte[] saveData;
	
	private TextPanel textPanel;
	private byte state = 0;

	public MainMenu() {
		GameMIDlet.frameDelay = 66;
		GameCanvas.inputSwap = true;
		GameCanvas.doUpdate = true;
		GameCanvas.doDraw = true;
		GameCanvas.frameCount = 0;
		
		GfxUtil.setFontSize(0);
		// Every loadImage below reads from this pak, so unloadPak has to come after the last of
		// them.
		GfxUtil.loadPak("/imgmenu.pak");
		
		// Nine frames are cut from one sheet in action-code order: 0 to 4 are the fixed items and
		// 5 to 8 the sound choices.
		wordSprites = new ImageStrip(
				GfxUtil.loadImage("word.png"), 9);
		wordSprites.addCroppedFrame(0, 0, 68, 17);
		wordSprites.addCroppedFrame(68, 0, 68, 17);
		wordSprites.addCroppedFrame(136, 0, 32, 17);
		wordSprites.addCroppedFrame(0, 17, 31, 17);
		wordSprites.addCroppedFrame(31, 17, 31, 16);
		wordSprites.addCroppedFrame(62, 17, 56, 18);
		wordSprites.addCroppedFrame(118, 17, 56, 18);
		wordSprites.addCroppedFrame(0, 35, 56, 18);
		wordSprites.addCroppedFrame(56, 35, 56, 18);
		
		menuImage = GfxUtil.loadImage("menu.png");
		GfxUtil.unloadPak();
		
		textPanel = new TextPanel(0, originX, originY, 176, 208, 
				0xFFFFFFFF, 0xFF000000, 0xFF202020, 0, true);
		
		saveData = GfxUtil.loadRecord();
		// A missing record is replaced by six zero bytes and saved, so later code can index
		// saveData freely.
		if (saveData == null) {
			saveData = new byte[6];
			GfxUtil.saveRecord(saveData);
		}
		// Byte 0 indexes soundChoices and must stay in 0..3. Byte 1 set to 1 adds item 1 in front
		// of the list.
		selected = saveData[0];
		if (saveData[1] == 0) {
			menuItems[1] = soundChoices[selected];
		}
		else {
			menuItems = new byte[] {
					1, 0, soundChoices[selected], 2, 3, 4
			};
		}
	}

	public final void update() {
		switch (state) {
		case 0:
			if (GameCanvas.isKeyPressed(16400)) {
				// The cursor wraps at both ends of the list.
				cursor--;
				if (cursor < 0)
					cursor = menuItems.length - 1;
			}
			else if (GameCanvas.isKeyPressed(32832)) {
				cursor++;
				if (cursor >= menuItems.length)
					cursor = 0;
			}
			
			if (GameCanvas.isKeyPressed(327712)) {
				switch (menuItems[cursor]) {
				case 0: // begin new game
					// Marks that a game has been started, so the next launch lists item 1 first.
					saveData[1] = 1;
					GfxUtil.saveRecord(saveData);
					
					MenuScreen.setStage(0);
					GameCanvas.showScreen(5);
					break;
				case 1:
					if (saveData[1] == 1) {
						// load saved game
						MenuScreen.setStage(0);
						GameCanvas.showScreen(5);
					}
					else {
						GameCanvas.showScreenWithMessage(4,"载入中...");
					}
					break;
				case 2: // instructions
					textPanel.setText("游戏中有两种控制方法：|" +
							"(1)快捷键法：|" +
							"键盘上1，2，3键分别对应送单，取菜和丢垃圾操作；" +
							"4，5，6，7，8，9分别对应对6张桌子的操作；" +
							"*，0，#分别对应对3组等待的客人的操作|" +
							"(2)光标操作：|" +
							"上下左右键可以移动光标，中软键或者左软键表示对光标所在位置进行操作||" +
							"提示：连续对桌子执行相同的操作有额外的奖励");
					textPanel.topLine = 0;
					state = 1;
					break;
				case 3: // credits
					textPanel.setText("|示例工作室荣誉出品||示例娱乐公司||客服:000-00000000|" +
						"00000000000|support@studio.example");
					textPanel.topLine = 0;
					state = 2;
					break;
				case 4: // exit game
					GameMIDlet.stopped = true;
					break;
				case 5:
				case 6:
				case 7:
				case 8:
					// cycle option
					selected++;
					if (selected >= soundChoices.length) {
						selected = 0;
					}
					saveData[0] = (byte)selected;
					GfxUtil.saveRecord(saveData);
					
					menuItems[cursor] = soundChoices[selected];
					break;
				}
			}
			break;
			
		case 1:
		case 2:
			// The text page handles its own input until the return key switches back to the menu.
			textPanel.handleInput();
			if (GameCanvas.isKeyPressed(131072)) {
				state = 0;
			}
			break;
		}
	}

	public final void render() {
		GameCanvas.clearScreen(0xFF000000);
		
		ImageStrip.setTarget(GameCanvas.graphics);
		GfxUtil.setGraphics(GameCanvas.graphics);
		
		switch (state) {
		case 0:
			GfxUtil.drawImageClipped(menuImage, 0, 0, 
					176, 208, 0,
					originX, originY);
			// The label is centred horizontally in the 176-pixel area and drawn 171 pixels below
			// its top.
			wordSprites.drawFrame(menuItems[cursor], 
					originX + ((176 - 
					wordSprites.getFrameWidth(menuItems[cursor])) >> 1), 
					originY + 171);
			break;
			
		case 1:
			textPanel.paint(2);
			// Flags 16 draws only the fill at (x,y); bottom-right alignment in a 171-wide box
			// keeps the label 5 pixels in from the right edge of the 176-wide area.
			GfxUtil.drawAligned("返回", 0xFFFFFFFF, 0, 
					originX, originY, 171, 208, 
					16, Graphics.BOTTOM | Graphics.RIGHT);
			break;
			
		case 2:
			textPanel.paint(1);
			GfxUtil.drawAligned("返回", 0xFFFFFFFF, 0, 
					originX, originY, 171, 208, 
					16, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		}
	}

}
