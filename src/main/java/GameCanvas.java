/*
 * Drives each frame from paint: key presses gathered by the callbacks are latched into a per-frame
 * mask, the current Scene is updated and rendered, then any screen transition is drawn over it.
 * Changing screens takes two steps: showScreen records a pending id and, if a scene is showing,
 * starts a closing transition that freezes input, update and drawing. Once that transition ends,
 * swapScreen (called from refresh) builds the new scene and starts an opening transition. All
 * state is static and shared with the scenes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Scene {
	private static int heldKeys = 0;
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	private static boolean dragging = false;
	private static boolean pointerPressedFlag = false;
	private static boolean pointerReleasedFlag = false;
	private static int frameKeys = 0;
	private static Scene screen = null;
	private static boolean screenPending = false;
	private static int pendingScreenId = 0;
	public static Graphics graphics = null;
	public static boolean inputSwap = true;
	public static boolean doUpdate = true;
	public static boolean doDraw = true;
	public static int frameCount = 0;
	public static boolean transitioning = false;
	public static int transitionType = 0;
	public static int transitionStep = 0;
	public static String transitionMessage = null;
	public static int screenWidth;
	public static int screenHeight;
	public static int offsetX;
	public static int offsetY;

	public GameCanvas() {
		// Keeps the largest size seen, and the offsets centre a 176 by 208 area, so a 240-wide
		// screen gives offsetX (240-176)>>1 = 32.
		screenWidth = Math.max(screenWidth, this.getWidth());
		screenHeight = Math.max(screenHeight, this.getHeight());
		offsetX = screenWidth - 176 >> 1;
		offsetY = screenHeight - 208 >> 1;
		// No scene exists yet, so this only queues id 1; the first refresh creates a SplashScene
		// with an opening transition.
		showScreen(1);
	}

	// Maps a device key code to its input bit flag
	private static final int keyToFlag(int keyCode) {
		// One bit per flag lets several keys be OR-ed into one mask; unmapped codes give 0 and set
		// nothing.
		switch (keyCode) {
			case -7:
			case 22:
				return 131072;
			case -6:
			case 21:
				return 65536;
			case -5:
			case 20:
				return 262144;
			case -4:
			case 5:
				return 32768;
			case -3:
			case 2:
				return 16384;
			case -2:
			case 6:
				return 8192;
			case -1:
			case 1:
				return 4096;
			case KEY_POUND:
				return 1024;
			case KEY_STAR:
				return 2048;
			case KEY_NUM0:
				return 1;
			case KEY_NUM1:
				return 2;
			case KEY_NUM2:
				return 4;
			case KEY_NUM3:
				return 8;
			case KEY_NUM4:
				return 16;
			case KEY_NUM5:
				return 32;
			case KEY_NUM6:
				return 64;
			case KEY_NUM7:
				return 128;
			case KEY_NUM8:
				return 256;
			case KEY_NUM9:
				return 512;
			default:
				return 0;
		}
	}

	public final void keyPressed(int keyCode) {
		int key = keyToFlag(keyCode);
		pressedKeys |= key;
		heldKeys |= key;
	}

	public final void keyReleased(int keyCode) {
		int key = keyToFlag(keyCode);
		releasedKeys |= key;
		// XOR drops the bit that the matching keyPressed set.
		heldKeys ^= key;
	}

	private static final void clearInput() {
		heldKeys = pressedKeys = releasedKeys = 0;
	}

	private static final void latchInput() {
		// Presses since the last frame become the mask that isKeyPressed reads for this whole
		// frame; releases are dropped.
		frameKeys = pressedKeys;
		pressedKeys = releasedKeys = 0;
	}

	public static final boolean isKeyPressed(int key) {
		return (frameKeys & key) != 0;
	}

	private static final void swapScreen() {
		// Waiting for transitioning to clear lets a closing transition finish before the old scene
		// is let go.
		if (screenPending && !transitioning) {
			screenPending = false;
			screen = null;
			beginTransition(3);
			// Other ids leave screen null, and paint then draws only the transition.
			switch (pendingScreenId) {
				case 1:
					screen = new SplashScene();
					break;
				case 2:
					screen = new MainMenu();
					break;
				case 4:
					screen = new RestaurantGame();
					break;
				case 5:
					screen = new MenuScreen();
					break;
				default:
					screen = null;
			}

			try {
				Thread.sleep(1L);
			} catch (Exception ex) {
            }
        }
	}

	public static final void showScreen(int id) {
		screenPending = true;
		pendingScreenId = id;
		if (screen != null) {
			beginTransition(4);
		}

	}

	public static final void showScreenWithMessage(int id, String msg) {
		screenPending = true;
		pendingScreenId = id;
		if (screen != null) {
			beginMessageTransition(4, msg);
		}

	}

	public final void update() {
	}

	public final void render() {
	}

	public final void paint(Graphics g) {
		graphics = g;
		GfxUtil.setGraphics(g);
		setClipToScreen();
		if (screen != null) {
			if (inputSwap) {
				latchInput();
				beginFrameInput();
			} else {
				clearInput();
				endFrameInput();
			}

			if (doUpdate) {
				screen.update();
			}

			if (doDraw) {
				screen.render();
			}

			++frameCount;
		}

		if (transitioning) {
			boolean callback = false;
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			setClipToScreen();
			graphics.setColor(0);
			switch (transitionType) {
				case 3:
					// Opening effect: every 16-pixel cell, partial edge cells included, holds a
					// black square inset by the step on each side; it covers the cell at step 0
					// and shrinks to size 0 at step 8, which ends the effect.
					for (int i = screenHeight / 16; i >= 0; --i) {
						for (int j = screenWidth / 16; j >= 0; --j) {
							graphics.fillRect(j * 16 + transitionStep, i * 16 + transitionStep,
									16 - (transitionStep << 1), 16 - (transitionStep << 1));
						}
					}

					if (transitionStep << 1 >= 16) {
						transitioning = false;
					}
					break;
				case 4:
					// Closing effect: a square of side 2*step grows from each cell's centre and
					// ends with callback set at step 9, when its side of 18 covers the cell.
					for (int i = screenHeight / 16; i >= 0; --i) {
						for (int j = screenWidth / 16; j >= 0; --j) {
							graphics.fillRect(j * 16 + 8 - transitionStep, i * 16 + 8 - transitionStep, transitionStep << 1,
									transitionStep << 1);
						}
					}

					if (transitionStep << 1 > 16) {
						callback = true;
						transitioning = false;
					}
					break;
				case 5:
					// Top and bottom bars open from the middle by 8 pixels per step; on a 208-high
					// screen this ends at step 13 (104 >= 104).
					graphics.fillRect(0, 0, screenWidth, (screenHeight >> 1) - (transitionStep << 3));
					graphics.fillRect(0, (screenHeight >> 1) + (transitionStep << 3), screenWidth, (screenHeight >> 1) - (transitionStep << 3));
					if (transitionStep << 3 >= screenHeight >> 1) {
						transitioning = false;
					}
					break;
				case 6:
					// Reverse of type 5, ending at step 14 on a 208-high screen since 112 > 104;
					// types 7 and 8 do the same across the width.
					graphics.fillRect(0, 0, screenWidth, transitionStep << 3);
					graphics.fillRect(0, screenHeight - (transitionStep << 3), screenWidth, transitionStep << 3);
					if (transitionStep << 3 > screenHeight >> 1) {
						callback = true;
						transitioning = false;
					}
					break;
				case 7:
					graphics.fillRect(0, 0, (screenWidth >> 1) - (transitionStep << 3), screenHeight);
					graphics.fillRect((screenWidth >> 1) + (transitionStep << 3), 0, (screenWidth >> 1) - (transitionStep << 3), screenHeight);
					if (transitionStep << 3 >= screenWidth >> 1) {
						transitioning = false;
					}
					break;
				case 8:
					graphics.fillRect(0, 0, transitionStep << 3, screenHeight);
					graphics.fillRect(screenWidth - (transitionStep << 3), 0, transitionStep << 3, screenHeight);
					if (transitionStep << 3 > screenWidth >> 1) {
						callback = true;
						transitioning = false;
					}
					break;
				case 9:
					GfxUtil.setGraphics(graphics);
					// The step starts at 1 for this type, so the top byte goes 240, 224 and so on
					// down to 0 at step 16; step 0 would give 256<<24, which wraps to 0.
					GfxUtil.fillRect(0, 0, screenWidth, screenHeight, 256 - (transitionStep << 4) << 24);
					if (transitionStep << 4 >= 256) {
						transitioning = false;
					}
					break;
				case 10:
					GfxUtil.setGraphics(graphics);
					// The top byte climbs 16 per step and the effect ends at step 9 with
					// 0x90000000.
					GfxUtil.fillRect(0, 0, screenWidth, screenHeight, transitionStep << 28);
					if (transitionStep << 4 >= 144) {
						callback = true;
						transitioning = false;
					}
					break;
				default:
					break;
            }
			// Only the final frame of a closing effect shows the message, centred.
			if (callback && transitionMessage != null) {
				GfxUtil.setGraphics(graphics);
				GfxUtil.drawString(transitionMessage, screenWidth - GfxUtil.stringWidth(transitionMessage) >> 1,
						screenHeight - GfxUtil.fontHeight >> 1, 0xFF00FF00, 0xFF000000, 16);
			}

			++transitionStep;
		}

	}

	public final void refresh() {
		// Swapping first puts the new scene in place for this paint; serviceRepaints returns once
		// the paint is done, before the run loop measures its frame time.
		swapScreen();
		this.repaint();
		this.serviceRepaints();
	}

	public static final void setClipToScreen() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public static final void clearScreen(int color) {
		setClipToScreen();
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}

	public final void pointerPressed(int x, int y) {
		pointerPressedFlag = true;
		dragging = false;
	}

	public final void pointerReleased(int x, int y) {
		pointerReleasedFlag = true;
		dragging = false;
	}

	public final void pointerDragged(int x, int y) {
		dragging = true;
	}

	private static final void endFrameInput() {
		pointerPressedFlag = false;
		pointerReleasedFlag = false;
		dragging = false;
	}

	private static final void beginFrameInput() {
		pointerPressedFlag = false;
		pointerReleasedFlag = false;
		dragging = false;
	}

	// Types 1 and 2 pick a random closing or opening effect
	private static final void beginTransition(int type) {
		transitioning = true;
		transitionType = type;
		transitionStep = 0;
		transitionMessage = null;
		if (transitionType == 2) {
			// nextInt % 4 gives 0 to 3 (Math.abs of Integer.MIN_VALUE stays negative but is
			// divisible by 4, so it gives 0), which becomes 4, 6, 8 or 10 for closing and 3, 5, 7
			// or 9 for opening.
			transitionType = (Math.abs((new Random()).nextInt()) % 4 << 1) + 4;
		} else if (transitionType == 1) {
			transitionType = (Math.abs((new Random()).nextInt()) % 4 << 1) + 3;
		}

		if (transitionType == 9) {
			transitionStep = 1;
		} else {
			// Closing effects freeze the scene; MenuScreen's constructor is where these flags are
			// set back to true.
			if (transitionType == 10 || transitionType == 4 || transitionType == 6 || transitionType == 8) {
				inputSwap = false;
				doUpdate = false;
				doDraw = false;
			}
        }
	}

	private static final void beginMessageTransition(int type, String msg) {
		beginTransition(type);
		transitionMessage = msg;
	}
}
