/**
 * Builds a figure from parts, each a frame of an ImageStrip drawn at its own offset with transform
 * flags, plus rectangles used for overlap tests. Animation has two levels:
 * sequences[seqIndex][frameIndex] picks an entry of partFrames, and that entry lists the parts to
 * draw. The first addPart sets the anchor, the centre, box 0 and a default one-step sequence, so
 * it must come before draw. copy shares every part, box and sequence array with the original and
 * clones only the aux arrays.
 */
public final class Sprite {
	private ImageStrip atlas;
	public byte slot;
	public byte group;
	public short anchorY = 0;
	public short anchorX = 0;
	public short centerX = 0;
	public short centerY = 0;
	public volatile int posX = 0;
	public volatile int posY = 0;
	public volatile byte mode = 0;
	public volatile boolean active = true;
	public volatile boolean visible = true;
	public volatile boolean flipX = true;
	public volatile boolean flipY = true;
	public volatile boolean loop = true;
	public volatile boolean paused = true;
	public volatile boolean hidden = false;
	public volatile boolean locked = false;
	public volatile int shiftX = 0;
	public volatile int shiftY = 0;
	private byte count;
	/**
	 * Stored as bytes, so maxParts above 127 wraps: 200 becomes -56, and addPart then never adds
	 * anything.
	 */
	private byte capacity;
	public short[] partX;
	public short[] partY;
	public short[] partOffsetX;
	public short[] partOffsetY;
	public byte[] partIds;
	public byte[] partFlags;
	private byte boxCount;
	private byte boxCapacity;
	public short[] boxKind;
	public short[] boxX;
	public short[] boxY;
	public short[] boxW;
	public short[] boxH;
	private byte[][] partFrames;
	private byte[][] sequences;
	private volatile short seqIndex;
	public volatile short frameIndex;
	public volatile int[] auxA;
	public volatile int[] auxB;
	public volatile int[] auxC;
	public volatile int velX;
	public volatile int velY;
	public volatile int rotation;
	public volatile int scale;

	private Sprite() {
	}

	public Sprite(ImageStrip sp, int id, int maxParts, int maxBoxes) {
		this.atlas = sp;
		this.group = (byte) id;
		this.capacity = (byte) maxParts;
		this.count = 0;
		this.partIds = new byte[maxParts];
		this.partFlags = new byte[maxParts];
		this.partX = new short[maxParts];
		this.partY = new short[maxParts];
		this.partOffsetX = new short[maxParts];
		this.partOffsetY = new short[maxParts];
		this.boxCapacity = (byte) maxBoxes;
		this.boxCount = 0;
		this.boxKind = new short[maxBoxes];
		this.boxX = new short[maxBoxes];
		this.boxY = new short[maxBoxes];
		this.boxW = new short[maxBoxes];
		this.boxH = new short[maxBoxes];
		this.seqIndex = 0;
		this.frameIndex = 0;
		this.partFrames = new byte[maxParts][1];
	}

	public final void addPart(int x, int y, int frame, int flags) {
		if (this.count < this.capacity) {
			this.partIds[this.count] = (byte) frame;
			// partY and partX hold the frame height and width, not positions; the offsets go in
			// partOffsetX and partOffsetY.
			this.partY[this.count] = (short) this.atlas.getFrameHeight(frame);
			this.partX[this.count] = (short) this.atlas.getFrameWidth(frame);
			// The first part also defines box 0 and the sequence {0}, which points at
			// partFrames[0], so a new sprite draws its first part.
			if (this.count == 0) {
				this.anchorY = this.partY[0];
				this.anchorX = this.partX[0];
				this.setCenter(this.anchorX >> 1, this.anchorY >> 1);
				this.addBox(0, x, y, this.partX[0], this.partY[0]);
				this.addSequence(new byte[1]);
			}

			this.partOffsetX[this.count] = (short) x;
			this.partOffsetY[this.count] = (short) y;
			this.partFlags[this.count] = (byte) flags;
			// Each part starts with a one-entry drawing list naming only itself; setPartFrames can
			// replace it.
			this.partFrames[this.count][0] = this.count;
			++this.count;
		}
	}

	/**
	 * Appends a copy of seq and rebuilds copies of the existing sequences. The very first array
	 * is kept by reference instead.
	 */
	public final void addSequence(byte[] seq) {
		if (this.sequences != null) {
			byte[][] temp = new byte[this.sequences.length + 1][];

			for (int i = 0; i < this.sequences.length; ++i) {
				temp[i] = new byte[this.sequences[i].length];
				System.arraycopy(this.sequences[i], 0, temp[i], 0, this.sequences[i].length);
			}

			this.sequences = temp;
			this.sequences[this.sequences.length - 1] = new byte[seq.length];
			System.arraycopy(seq, 0, this.sequences[this.sequences.length - 1], 0, seq.length);
		} else {
			this.sequences = new byte[1][];
			this.sequences[0] = seq;
		}

		System.gc();
	}

	public final void setSequenceData(int index, byte[] seq) {
		// Stores seq by reference in the sequence array, which copies made with copy() share until
		// either side calls addSequence.
		this.sequences[index] = seq;
	}

	public final void setSequence(int seq) {
		// Sprites with fewer than two parts ignore sequence changes and stepping, staying on
		// sequence 0.
		if (this.count > 1) {
			this.seqIndex = (short) seq;
			// The current frame carries over, wrapped to the new length: frame 5 in a 4-step
			// sequence becomes 1.
			this.frameIndex = (short) (this.frameIndex % this.sequences[this.seqIndex].length);
		}
	}

	public final void setSequenceFrame(int seq, int frame) {
		if (this.count > 1) {
			this.seqIndex = (short) seq;
			// Unlike setSequence, the frame is stored unwrapped, so it must already lie inside the
			// sequence.
			this.frameIndex = (short) frame;
		}
	}

	public final void nextFrame() {
		if (this.count > 1) {
			++this.frameIndex;
			// Wraps to step 0 after the last step.
			if (this.frameIndex >= this.sequences[this.seqIndex].length) {
				this.frameIndex = 0;
			}
		}
	}

	public final void setPartFrames(int index, byte[] seq) {
		this.partFrames[index] = seq;
	}

	public final void advance() {
		// Velocities are in 1/256 pixel: velX 384 moves 1 pixel per call with the remainder
		// dropped each time, and -384 moves -2 because the shift rounds down.
		this.posX += this.velX >> 8;
		this.posY += this.velY >> 8;
	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public final void setAnchor(int x, int y) {
		this.anchorX = (short) x;
		this.anchorY = (short) y;
	}

	public final void setShift(int x, int y) {
		this.shiftX = (short) x;
		this.shiftY = (short) y;
	}

	/**
	 * There is no capacity check: callers must stay below maxBoxes, and the first addPart already
	 * takes slot 0.
	 */
	public final void addBox(int kind, int x, int y, int w, int h) {
		this.boxKind[this.boxCount] = (short) kind;
		this.boxX[this.boxCount] = (short) x;
		this.boxY[this.boxCount] = (short) y;
		this.boxW[this.boxCount] = (short) w;
		this.boxH[this.boxCount] = (short) h;
		++this.boxCount;
	}

	public final void setBox(int index, int kind, int x, int y, int w, int h) {
		this.boxKind[index] = (short) kind;
		this.boxX[index] = (short) x;
		this.boxY[index] = (short) y;
		this.boxW[index] = (short) w;
		this.boxH[index] = (short) h;
	}

	public final void setCenter(int x, int y) {
		this.centerX = (short) x;
		this.centerY = (short) y;
	}

	public final void draw() {
		if (this.visible) {
			// Walks the current step's drawing list from last to first, so earlier entries are
			// drawn on top; each part lands at the position plus its offset plus the shift.
			for (int i = this.partFrames[this.sequences[this.seqIndex][this.frameIndex]].length - 1; i >= 0; --i) {
				this.atlas.drawFrameTransformed(this.partIds[this.partFrames[this.sequences[this.seqIndex][this.frameIndex]][i]],
						this.posX + this.partOffsetX[this.partFrames[this.sequences[this.seqIndex][this.frameIndex]][i]] + this.shiftX,
						this.posY + this.partOffsetY[this.partFrames[this.sequences[this.seqIndex][this.frameIndex]][i]] + this.shiftY,
						this.partFlags[this.partFrames[this.sequences[this.seqIndex][this.frameIndex]][i]]);
			}
		}

	}

	public static final boolean boxOverlapsRect(Sprite a, int boxA, int rectX, int rectY, int rectW, int rectH) {
		// Box offsets are relative to posX and posY; shiftX and shiftY, which move the drawn
		// image, are not included.
		return GfxUtil.collides(a.posX + a.boxX[boxA], a.posY + a.boxY[boxA], a.boxW[boxA], a.boxH[boxA], rectX, rectY,
				rectW, rectH);
	}

	public static final boolean boxesOverlap(Sprite a, int boxA, Sprite b, int boxB) {
		return GfxUtil.collides(a.posX + a.boxX[boxA], a.posY + a.boxY[boxA], a.boxW[boxA], a.boxH[boxA], b.posX + b.boxX[boxB],
				b.posY + b.boxY[boxB], b.boxW[boxB], b.boxH[boxB]);
	}

	public final Sprite copy() {
		Sprite copy = new Sprite();
		copy.atlas = this.atlas;
		copy.slot = this.slot;
		copy.group = this.group;
		copy.posX = this.posX;
		copy.posY = this.posY;
		copy.anchorY = this.anchorY;
		copy.anchorX = this.anchorX;
		copy.mode = this.mode;
		copy.centerX = this.centerX;
		copy.centerY = this.centerY;
		copy.active = this.active;
		copy.visible = this.visible;
		copy.hidden = this.hidden;
		copy.locked = this.locked;
		copy.flipX = this.flipX;
		copy.flipY = this.flipY;
		copy.loop = this.loop;
		copy.paused = this.paused;
		copy.shiftX = this.shiftX;
		copy.shiftY = this.shiftY;
		copy.count = this.count;
		copy.capacity = this.capacity;
		copy.partIds = this.partIds;
		copy.partFlags = this.partFlags;
		copy.partX = this.partX;
		copy.partY = this.partY;
		copy.partOffsetX = this.partOffsetX;
		copy.partOffsetY = this.partOffsetY;
		copy.boxCount = this.boxCount;
		copy.boxCapacity = this.boxCapacity;
		copy.boxKind = this.boxKind;
		copy.boxX = this.boxX;
		copy.boxY = this.boxY;
		copy.boxW = this.boxW;
		copy.boxH = this.boxH;
		// Because these arrays are shared, setBox, setSequenceData or setPartFrames on the copy
		// also change the original.
		copy.partFrames = this.partFrames;
		copy.sequences = this.sequences;
		copy.seqIndex = this.seqIndex;
		copy.frameIndex = this.frameIndex;
		// The aux arrays get fresh copies, so their values stay separate per instance.
		if (this.auxA != null) {
			copy.auxA = new int[this.auxA.length];
			System.arraycopy(this.auxA, 0, copy.auxA, 0, this.auxA.length);
		}

		if (this.auxB != null) {
			copy.auxB = new int[this.auxB.length];
			System.arraycopy(this.auxB, 0, copy.auxB, 0, this.auxB.length);
		}

		if (this.auxC != null) {
			copy.auxC = new int[this.auxC.length];
			System.arraycopy(this.auxC, 0, copy.auxC, 0, this.auxC.length);
		}

		copy.velX = this.velX;
		copy.velY = this.velY;
		copy.rotation = this.rotation;
		copy.scale = this.scale;
		return copy;
	}
}
