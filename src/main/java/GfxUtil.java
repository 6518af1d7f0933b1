/*
 * Static drawing, resource and storage helpers shared by the scenes. Callers first set a Graphics
 * target, a system font size and optionally a bitmap digit sheet, then draw plain, outlined or
 * aligned text, frames and alpha-blended rectangles onto that target. Images come either from
 * standalone resources or from a pak file whose entries are PNG bytes without their fixed opening
 * and closing parts; createImage adds those parts back. loadPak must run before loadImage looks up
 * a pak name, and unloadPak drops the cached bytes afterwards. Save data lives in record 1 of a
 * single record store, and collides tests rectangle overlap.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GfxUtil {
	
	public static Graphics graphics;
	public static ImageStrip currentSheet;
	public static int spriteHeight;
	public static int charSpacing;
	
	private static final byte[] pngHeader = {
		(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, // PNG header
		0x00, 0x00, 0x00, 0x0D, // IHDR data chunk length
		0x49, 0x48, 0x44, 0x52, // IHDR header
	};
	
	private static final byte[] pngTrailer = {
		0x00, 0x00, 0x00, 0x00, // IEND data chunk length
		0x49, 0x45, 0x4E, 0x44,       // IEND header
		(byte)0xAE, 0x42, 0x60, (byte)0x82 // IEND data chunk CRC
	};
	
	private static byte[][] pakData = null;
	private static String[] pakNames = null;
	
	/**
	 * Built once when the class loads: slot 0 holds the size constant with the smallest measured
	 * height, slot 2 the largest, and slot 1 the remaining one.
	 */
	private static int[] fontSizes = chooseFontSizes();
	
	/**
	 * -1 means no font is chosen; setFontSize compares against this value to skip repeated
	 * lookups.
	 */
	private static int fontIndex = -1;
	private static Font font = null;
	public static int fontHeight;
	
	public static final int[] chooseFontSizes() {
		final int numFonts = 3;
		final int[] fontSizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
		int[] chosenSizes = {
			0, 1, 2
		};
		int[] fontHeights = new int[numFonts];
		fontHeights[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		fontHeights[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
		fontHeights[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
		for (int i = 0; i < numFonts; i++) {
			// Tracks the index of the smallest height in slot 0 and the largest in slot 2; the
			// strict comparisons keep the earlier index on ties.
			if (fontHeights[chosenSizes[0]] > fontHeights[i]) {
				chosenSizes[0] = i;
			}
			if (fontHeights[chosenSizes[2]] < fontHeights[i]) {
				chosenSizes[2] = i;
			}
		}
		// The three indices sum to 0+1+2 = 3, so the middle one is what remains: heights 12, 14
		// and 16 give 0 and 2, leaving 1. If all heights are equal, both slots stay 0 and this
		// gives 3, which the clamp turns into 2.
		chosenSizes[1] = numFonts - chosenSizes[0] - chosenSizes[2];
		// clamp, just in case 
		if (chosenSizes[1] < 0) {
			chosenSizes[1] = 0;
		}
		if (chosenSizes[1] > numFonts - 1) {
			chosenSizes[1] = numFonts - 1;
		}
		// Turns the chosen positions into the Font size constants that setFontSize passes to
		// Font.getFont.
		for (int i = 0; i < numFonts; i++)
			chosenSizes[i] = fontSizes[chosenSizes[i]];
		return chosenSizes;
	}
	
	/*
	 * 设置当前使用的字体序号
	 * @index 字体序号
	 */
	public static final void setFontSize(int index) {
		// Returns early when the index is unchanged, so a call every frame costs no font lookup.
		// Index -1 clears the font and sets fontHeight to 0; any other index must be 0..2.
		if (index == fontIndex) {
			return;
		}
		fontIndex = index;
		if (fontIndex == -1) {
			font = null;
			fontHeight = 0;
		}
		else {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSizes[fontIndex]);
			fontHeight = font.getHeight();
		}
	}
	
	public static final void setGraphics(Graphics g) {
		graphics = g;
	}
	
	/*
	 * 设置绘制位图字体的参数
	 * @sprites 字模
	 * @charSpace 字间空白
	 */
	public static final void setSprite(ImageStrip sprites, int charSpace) {
		currentSheet = sprites;
		charSpacing = charSpace;
		if (currentSheet != null) {
			// Frame 0's height becomes the line height that drawAligned uses; passing null keeps
			// the previous spriteHeight.
			spriteHeight = currentSheet.getFrameHeight(0);
		}
	}
	
	/*
	 * 计算TrueType字体字符串的绘制宽度
	 * @str 文本
	 * return 绘制宽度，单位像素
	 */
	public static final int stringWidth(String str) {
		// Needs a font chosen through setFontSize with an index other than -1.
		return font.stringWidth(str);
	}
	
	/*
	 * 计算位图字体字符串的绘制宽度
	 * @str 文本
	 * return 绘制宽度，单位像素
	 */
	public static final int spriteStringWidth(String str) {
		if (str != null && currentSheet != null) {
			// Assumes every glyph is as wide as frame 0, and spacing falls only between
			// characters: 3 characters of width 8 with spacing 1 give 3*9-1 = 26.
			return (str.length() * (currentSheet.getFrameWidth(0) + charSpacing)
					- charSpacing);
		}
		return 0;
	}
	
	/*
	 * 绘制位图字体数字
	 * @digits 数字
	 * @x 绘制位置横坐标
	 * @y 绘制位置纵坐标
	 */
	public static final void drawDigits(String digits, int x, int y) {
		if (currentSheet == null) {
			return;
		}
		// Drawing goes through ImageStrip's shared target, so that target is saved, pointed at
		// this class's graphics, and restored at the end.
		Graphics oldg = ImageStrip.graphics;
		ImageStrip.setTarget(graphics);
		int fx = x;
		int dx = currentSheet.getFrameWidth(0) + charSpacing;
		for (int i = 0; i < digits.length(); i++) {
			// Each character selects frame char-'0', so the sheet's frames 0..9 stand for the
			// digits.
			currentSheet.drawFrame(digits.charAt(i) - '0', fx, y);
			fx += dx;
		}
		ImageStrip.setTarget(oldg);
	}
	
	/*
	 * 绘制带边框的文本
	 * @str 文本
	 * @x 绘制位置横坐标
	 * @y 绘制位置纵坐标
	 * @outlineColor 边框颜色
	 * @outlineMask 边框数据
	 */
	public static final void drawOutlinedString(String str, int x, int y, 
			int outlineColor, int outlineMask) {
		// Bits of outlineMask select cells of the 3x3 grid around (x,y), read row by row from the
		// top-left: bit 0 is (x-1,y-1), bit 4 is (x,y) itself, and bit 8 is (x+1,y+1). A mask of 0
		// draws nothing.
		if (outlineMask != 0) {
			int sx = x - 1;
			int sy = y - 1;
			int mask = 0x01;
			graphics.setColor(outlineColor);
			while (true) {
				if ((outlineMask & mask) != 0)
					graphics.drawString(str, sx, sy, Graphics.TOP | Graphics.LEFT);
				
				sx++;
				if (sx > x + 1) {
					sy++;
					// The loop stops after the ninth cell, so bits above 8 are never tested.
					if (sy > y + 1) {
						break;
					}
					sx = x - 1;
				}
				mask <<= 1;
			}
		}
	}

	/*
	 * 绘制文本
	 * @str 文本
	 * @x 绘制位置横坐标
	 * @y 绘制位置纵坐标
	 * @fillColor 填充颜色
	 * @outlineColor 边框颜色
	 * @flags 绘制标志
	 */
	public static final void drawString(String str, int x, int y,
			int fillColor, int outlineColor,
			int flags) {
		// Bit 18 of flags switches to bitmap digits, but only when the text starts with a digit;
		// the string must be non-empty for this check.
		if (((flags & 0x40000) != 0)
				&& (str.charAt(0) >= '0' && str.charAt(0) <= '9')) {
			drawDigits(str, x, y);
			return;
		}
		graphics.setFont(font);
		// The outline pass reads bits 9..17 and runs first, so the fill from bits 0..8 lands on
		// top. Flags 16 sets only bit 4, which gives one fill at (x,y) and no outline.
		drawOutlinedString(str, x, y, outlineColor, flags >> 9);
		drawOutlinedString(str, x, y, fillColor, flags);
	}
	
	/*
	 * 对齐绘制文本
	 * @str 文本
	 * @fillColor 填充颜色
	 * @outlineColor 边框颜色
	 * @x 边框横坐标
	 * @y 边框纵坐标
	 * @w 边框宽度
	 * @h 边框高度
	 */
	public static final void drawAligned(String str, int fillColor,
			int outlineColor, int x, int y, int w, int h, int textFlags,
			int align) {
		int sw, sh;
		// Measures with the same metric that drawString will use, so bit 18 selects the digit
		// sheet's width and height.
		if ((textFlags & 0x40000) != 0) {
			sw = spriteStringWidth(str);
			sh = spriteHeight;
		} else {
			sw = stringWidth(str);
			sh = fontHeight;
		}
		// LEFT and TOP keep the box corner, RIGHT and BOTTOM push the text to the far edge, and
		// anything else centres it. With w 171 and a text width of 30, RIGHT gives x+141 and
		// centring gives x+70.
		if ((align & Graphics.LEFT) != 0) {
			x = x;
		} else if ((align & Graphics.RIGHT) != 0) {
			x = (x + w) - sw;
		} else {
			x = x + ((w - sw) >> 1);
		}
		if ((align & Graphics.TOP) != 0) {
			y = y;
		} else if ((align & Graphics.BOTTOM) != 0) {
			y = (y + h) - sh;
		} else {
			y = y + ((h - sh) >> 1);
		}
		drawString(str, x, y, fillColor, outlineColor, textFlags);
	}
	
	/*
	 * 绘制填色矩形边框
	 * @x 矩形边框横坐标
	 * @y 矩形边框纵坐标
	 * @w 矩形边框宽度
	 * @h 矩形边框高度
	 * @borderSize 边框大小
	 * @argb 色彩数据
	 */
	public static final void drawFrame(int x, int y, int w, int h, int borderSize,
			int argb) {
		// Each side is shortened by borderSize and the four are laid out like a pinwheel, so no
		// pixel is filled twice, which matters when argb is translucent. For (0,0,10,6) with
		// border 1: top (0,0,9,1), right (9,0,1,5), bottom (1,5,9,1), left (0,1,1,5).
		fillRect(x, y, 			w - borderSize, 	borderSize, 		argb);
		fillRect(x + w - borderSize, 	y,				borderSize, 		h - borderSize, 	argb);
		fillRect(x + borderSize, 		y + h - borderSize, 	w - borderSize, 	borderSize, 		argb);
		fillRect(x, 					y + borderSize, 	borderSize, 		h - borderSize, 		argb);
	}
	
	/*
	 * 绘制填色矩形
	 * @x 矩形边框横坐标
	 * @y 矩形边框纵坐标
	 * @w 矩形边框宽度
	 * @h 矩形边框高度
	 * @argb 色彩数据
	 */
	public static final void fillRect(int x, int y, int w, int h, int argb) {
		// Fully opaque colours go straight to Graphics and fully transparent ones draw nothing;
		// only partial alpha needs the pixel buffer.
		if ((argb & 0xFF000000) == 0xFF000000) {
			graphics.setColor(argb);
			graphics.fillRect(x, y, w, h);
			return;
		}
		
        if ((argb & 0xFF000000) == 0) {
            return;
        }
        // w and h must be positive, since the first element is written. The buffer fills by
        // doubling: each copy duplicates the filled prefix, so 6 pixels fill as 1, 2, 4, then a
        // copy of 2 clipped to the end.
        int[] pixels = new int[w * h];
        pixels[0] = argb;
        for (int i = 1; i < pixels.length; i += i) {
			int len = i;
			if ((i + len) > pixels.length) {
				len = pixels.length - i;
			}
			System.arraycopy(pixels, 0, pixels, i, len);
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		// processAlpha is true, so the ARGB buffer is blended onto the target.
		dg.drawPixels(pixels, true, 0, w, x, y, w, h, 0, DirectGraphics.TYPE_INT_8888_ARGB);
	}
	
	public static final void drawImageClipped(Image img, int sx,
			int sy, int w, int h, int transform, int x, int y) {
		// The caller's clip is saved and restored, so the narrowed clip affects only this one
		// image.
		int prevClipX = graphics.getClipX();
		int prevClipY = graphics.getClipY();
		int prevClipWidth = graphics.getClipWidth();
		int prevClipHeight = graphics.getClipHeight();

		graphics.setClip(x, y, w, h);
		// Shifting the image by (-sx,-sy) puts source point (sx,sy) at (x,y), and the clip keeps
		// only the w by h region.
		graphics.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		
		graphics.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
	}
	
	/**
	 * Loads PNG files from a file to plain byte arrays, which can be made into
	 * Images using GfxUtil.createImage().
	 * 
	 * The file format looks like this (byte for byte):
	 *   count - 1 byte
	 *   count times: {
	 *     png-name - 1 byte length, then ASCII
	 *     png-offset - 2 bytes (16-bit)
	 *     png-length - 2 bytes (16-bit)
	 *   }
	 *   PNG data blocks
	 */
	public static final void loadPak(String path) {
		try {
			// The first pass reads only the table: it keeps each name, sizes each entry's buffer
			// and records just the first entry's offset. The count and name lengths are signed
			// bytes, so each is at most 127.
			DataInputStream data = new DataInputStream(path.getClass().getResourceAsStream(path));
			int offset = 0;
			int count = data.readByte();
			pakNames = new String[count];
			pakData = new byte[count][];
			for (int i = 0; i < count; i++) {
				int nameLen = data.readByte();
				byte[] name = new byte[nameLen];
				data.readFully(name);
				pakNames[i] = new String(name);
				if (i == 0) {
					offset = data.readShort() & 0xFFFF;
				}
				else {
					data.readShort();
				}
				int len = data.readShort() & 0xFFFF;
				pakData[i] = new byte[len];
			}
			data.close();

			// The second pass reopens the resource, jumps to the first entry and reads all entries
			// back to back, so entries must be stored contiguously in table order.
			DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
			in.skipBytes(offset);
			for (int i = 0; i < count; i++) {
				in.readFully(pakData[i]);
			}
			in.close();
		} catch (Exception e) { }
	}
	
	/*
	 * 卸载PAK文件
	 */
	public static final void unloadPak() {
		pakData = null;
		pakNames = null;
	}
	
	/*
	 * 从PAK文件或者外部PNG加载图像
	 * @path PNG文件路径
	 * return 图像
	 */
	public static final Image loadImage(String path) {
		// A leading slash means a standalone resource; a missing file gives null.
		if (path.charAt(0) == '/') {
			Image img = null;
			try {
				img = Image.createImage(path);
			} catch (IOException e) {
				img = null;
			}
			return img;
		}

		// Any other path is looked up in the loaded pak, so loadPak must have run and unloadPak
		// not yet; an unknown name gives null.
		for (byte i = 0; i < pakNames.length; i++) {
			if (pakNames[i].equals(path)) {
				return createImage(pakData[i]);
			}
		}
		return null;
	}
	
	/*
	 * 从PAK文件加载图像
	 * @pak PAK文件
	 * @path PNG文件路径
	 * return 图像
	 */
	public static final Image loadPakImage(String pak, String png) {
		byte[] data = readPakEntry(pak, png);

		return createImage(data);
	}
	
	/*
	 * 创建图像
	 * @data PNG图片
	 * return 图像
	 */
	public static final Image createImage(byte[] pngData) {
		// The stored bytes are framed by the fixed header and trailer to form a complete PNG
		// before decoding.
		byte[] data = new byte[pngHeader.length + pngData.length + pngTrailer.length];
		System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);
		System.arraycopy(pngData, 0, data, pngHeader.length, pngData.length);
		System.arraycopy(pngTrailer, 0, data, pngHeader.length + pngData.length, pngTrailer.length);

		return Image.createImage(data, 0, data.length);
	}
	
	/*
	 * 读取PAK文件
	 * @pak PAK文件
	 * @path PNG文件路径
	 * return 字节数组
	 */
	public static final byte[] readPakEntry(String pak, String png) {
		byte[] data = null;
		DataInputStream in = null;
		try {
			in = new DataInputStream(pak.getClass().getResourceAsStream(pak));

			// offset counts the bytes consumed so far, so skipBytes can move from the current
			// position to an entry's absolute offset. When the first name is 5 bytes and matches,
			// offset reaches 1+1+5+4 = 11, so an entry at 30 needs a skip of 19.
			int offset = 0;
			int count = in.readByte();
			offset++;
			byte[] name = null;
			for (int i = 0; i < count; i++) {
				int nameLen = in.readByte();
				offset ++;
				name = new byte[nameLen];
				in.readFully(name);
				offset+= nameLen;
				if (new String(name).equals(png)) {
					int pngOffset = in.readShort() & 0xFFFF;
					int pngLength = in.readShort() & 0xFFFF;
					offset+= 4;
					in.skipBytes(pngOffset - offset);
					data = new byte[pngLength];
					in.readFully(data, 0, pngLength);
					break;
				} else {
					in.skipBytes(4);
					offset+= 4;
				}
			}
			in.close();
		} catch (Exception e) { }
		// Null when the pak is missing, the name is absent or reading fails.
		return data;
	}
	
	/*
	 * MIDP1.0读取存储记录
	 * return 字节数组
	 */
	public static final byte[] loadRecord() {
		byte[] data = null;
		RecordStore recordStore;
		try {
			recordStore = RecordStore.openRecordStore("GameSaveDiner", true);
			try{
				// The game's data is kept in record id 1; a store without that record yields null.
				data = recordStore.getRecord(1);
			} catch (Exception e) { }
			recordStore.closeRecordStore();
		} catch (Exception ee) { }
		
		return data;
	}
	
	/*
	 * MIDP1.0写存储记录
	 * @data 数据内容
	 */
	public static final void saveRecord(byte[] data) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("GameSaveDiner", true);
			try {
				// An empty store gets the record added first, which gives it id 1, so the
				// following setRecord finds record 1.
				if (recordStore.getNumRecords() <= 0) {
					recordStore.addRecord(data, 0, data.length);
				}
				recordStore.setRecord(1, data, 0, data.length);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) { }
	}
	
	/*
	 * 碰撞检测矩形碰撞检测
	 * @x2 矩形边框横坐标
	 * @y2 矩形边框纵坐标
	 * @w2 矩形边框宽度
	 * @h2 矩形边框高度
	 * return 是否碰撞
	 */
	public static final boolean collides(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		// Compares doubled centres to avoid halving, so rectangles overlap when the centre
		// distance on each axis is below half their summed size. x1 0, w1 10, x2 9, w2 4 gives
		// |10-22| = 12 < 14; with x2 10 it is 14, not less, so touching edges do not collide.
		if (Math.abs((x1 << 1) + w1 - ((x2 << 1) + w2)) < (w1 + w2)
				&& Math.abs((y1 << 1) + h1 - ((y2 << 1) + h2)) < (h1 + h2)) {
			return true;
		}
		return false;
	}
}
