/*
 * Holds a sequence of frames filled in order from one source image: addNextFrame stores the whole
 * image as a frame, and addCroppedFrame copies a region into a new image. Once the last frame is
 * filled, the source reference is dropped. Drawing uses a static target shared by every strip, so
 * setTarget must be called before drawFrame or drawFrameTransformed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageStrip {
	
	// Nokia DirectGraphics flip/rotate flags, indexed by transform number
	private static final short[] transforms = {
		0, DirectGraphics.FLIP_VERTICAL,
		DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL,
		DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_270,
		DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90 };

	private Image sourceImage;
	private Image[] frames;
	private int loadedFrames;
	public int frameCount;
	public static Graphics graphics;
	private static DirectGraphics directGraphics;

	public ImageStrip(Image sheet, int numFrames) {
		setFrameCount(numFrames);
		setSourceImage(sheet);
	}

	public ImageStrip(int numFrames) {
		sourceImage = null;
		setFrameCount(numFrames);
	}

	//release source.
	public final void releaseSource() {
		sourceImage = null;
		try {Thread.sleep(1);}catch (Exception e) {}		
	}
	
	public static final void setTarget(Graphics g) {
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
	}

	public final int getFrameWidth(int frameIndex) {
		return frames[frameIndex].getWidth();
	}

	public final int getFrameHeight(int frameIndex) {
		return frames[frameIndex].getHeight();
	}

	public final void setSourceImage(Image sheet) {
		releaseSource();
		sourceImage = sheet;
	}

	public final void setFrameCount(int numFrames) {
		reset();
		// A count of zero or less leaves no frame array, so frameCount stays 0 and the adders
		// return false at once.
		if (numFrames > 0) {
			frameCount = numFrames;
			frames = new Image[numFrames];
		}
	}

	public final void reset() {
		loadedFrames = 0;
		frameCount = 0;
		frames = null;
	}

	/**
	 * Returns true while frames remain to be filled; after the last one, or when already full, it
	 * releases the source and returns false.
	 */
	public final boolean addNextFrame() {
		if (loadedFrames < frameCount) {
			frames[loadedFrames] = sourceImage;
			loadedFrames++;
		}
		if (loadedFrames >= frameCount) {
			releaseSource();
			return false;
		}
		return true;
	}

	public final boolean addCroppedFrame(int sx, int sy, int w, int h) {
		if (loadedFrames < frameCount) {
			if (w > 0 && h > 0) {
				// The new image starts fully transparent, so transparent parts of the source stay
				// transparent in the frame.
				frames[loadedFrames] = DirectUtils.createImage(w, h, 0);
				frames[loadedFrames].getGraphics().drawImage(sourceImage, -sx, -sy, Graphics.TOP | Graphics.LEFT);
			}
			// empty frame
			else {
				// A 1x1 blank frame; drawing the source at (1,1) places nothing inside it.
				frames[loadedFrames] = DirectUtils.createImage(1, 1, 0);
				frames[loadedFrames].getGraphics().drawImage(sourceImage, 1, 1, Graphics.TOP | Graphics.LEFT);
			}
			loadedFrames++;
		}
		if (loadedFrames >= frameCount) {
			releaseSource();
			return false;
		}
		return true;
	}

	public final void drawFrame(int frameIndex, int x, int y) {
	    graphics.drawImage(frames[frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawFrameTransformed(int frameIndex, int x, int y, int transformIndex) {
		// transformIndex must be 0..7, indexing the flag table above.
		directGraphics.drawImage(frames[frameIndex], x, y, Graphics.TOP | Graphics.LEFT, transforms[transformIndex]);
	}
}
