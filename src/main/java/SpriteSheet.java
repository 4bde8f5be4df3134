/*
 * Loads 4-bit indexed sprite images and up to nine ARGB4444 palettes from AnimBank entries, and
 * caches them in a shared Hashtable keyed by bits packed from the resource key. A reference count
 * lets release drop the cache entry once the last user lets go, so each reference handed out by
 * loadSprites needs one release. drawClipped clips a source rectangle against the screen's
 * top-left and the sheet's bounds, expands the nibbles through one palette into a shared static
 * buffer, and passes it to DirectGraphics with flip flags.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// 使用 16 位颜色和 4 位像素的展析表
final class SpriteSheet {
	/**
	 * Palette 0 comes from the sheet's own block and each further palette from a referenced entry;
	 * nine slots are allocated.
	 */
	private short[][] palettes;
	private int refCount;
	private int height;
	/**
	 * Shared by every sheet: it starts at 1024 entries and is replaced by a larger array when a
	 * draw needs more.
	 */
	private static short[] rowBuffer;
	private int key;
	private int width;
	private byte[] pixels;
	private static Hashtable cache = new Hashtable<>(20);
	private SpriteSheet(int key) {
		this.key = key;
	}
	/**
	 * Returns four slots per key, at index i*4+j, and leaves null any slot whose variant bit j is
	 * clear. The mask defaults to 1, so only slot i*4 is filled. The hash key ignores j, so mask
	 * 0b0101 puts the same sheet in slots i*4 and i*4+2 and raises its refCount by two.
	 */
	public static SpriteSheet[] loadSprites(int[] keys, byte[] variants, byte[] paletteIndices, int index) {
		SpriteSheet[] outArray = new SpriteSheet[keys.length * 4];
		for (int i = 0; i < keys.length; i++) {
			int key = keys[i];
			byte variantMask = (variants == null || i >= variants.length) ? 1 : variants[i];
			byte[] blockData = null;
			int[] refList = null;
			for (int j = 0; j < 4; j++) {
				if ((variantMask & (1 << j)) != 0) {
					// Keeps key bits 2..17 as the low 16 bits and bits 20..25 as bits 16..21, so
					// keys that differ only in bits 0-1 or 18-19 share one sheet.
					Integer hashKey = new Integer((key >>> 2 & 0xFFFF) | (key >>> 20 & 0x3F) << 16);
					SpriteSheet sheet;
					if ((sheet = (SpriteSheet) cache.get(hashKey)) == null) {
						sheet = new SpriteSheet(hashKey.intValue());
						if (blockData == null) {
							AnimBank block;
							refList = (block = AnimBank.getEntry(key)).offsets;
							block.loadBuffer();
							blockData = block.buffer;
						}
						// The header holds width-1, height-1, a marker byte, the transparent index
						// and the colour count-1, followed by RGB triples and then the pixels;
						// with marker 'N' the sheet is cached without pixels or palettes.
						if (blockData[2] != 'N') {
							sheet.width = (blockData[0] & 0xFF) + 1;
							sheet.height = (blockData[1] & 0xFF) + 1;
							// Two pixels per byte; an odd pixel count is rounded down, so 15x9
							// gives 67 bytes.
							sheet.pixels = new byte[sheet.width * sheet.height / 2];
							int transIndex = blockData[3] & 0xFF;
							int numColors = (blockData[4] & 0xFF) + 1;
							int numPalettes = (refList == null) ? 1 : (refList.length + 1);
							for (int pal = 0; pal < numPalettes; pal++) {
								byte[] paletteData;
								int pStart;
								if (pal == 0) {
									paletteData = blockData;
									pStart = 5;
								} else {
									AnimBank block;
									(block = AnimBank.getEntry(refList[pal - 1])).loadBuffer();
									paletteData = block.buffer;
									pStart = 0;
								}
								if (rowBuffer == null) {
									rowBuffer = new short[1024];
								}
								if (sheet.palettes == null) {
									sheet.palettes = new short[9][];
								}
								sheet.palettes[pal] = new short[numColors];
								int colorIndex = pStart;
								for (int k = 0; k < sheet.palettes[pal].length; k++) {
									// Keeps the high nibble of each of R, G and B under an opaque
									// alpha: R=0xC8, G=0x40, B=0xFF gives 0xFC4F.
									sheet.palettes[pal][k] = (short) (0xF000 | (paletteData[colorIndex] & 0xF0) << 4 |
											(paletteData[colorIndex + 1] & 0xF0) |
											(paletteData[colorIndex + 2] & 0xF0) >> 4);
									colorIndex += 3;
								}
								// 设置透明色（如果有效）
								if (transIndex < sheet.palettes[pal].length) {
									// Clearing the alpha nibble makes this palette entry fully
									// transparent.
									sheet.palettes[pal][transIndex] &= 0xFFF;
								}
							}
							// 复制 4 位像素数据
							System.arraycopy(blockData, 5 + numColors * 3, sheet.pixels, 0,
									sheet.width * sheet.height / 2);
						}
						cache.put(hashKey, sheet);
					}
					// Cache hits count as well, so every filled output slot must be released once.
					sheet.refCount++;
					outArray[(i << 2) + j] = sheet;
				}
			}
		}
		return outArray;
	}
	public final void release() {
		if (--this.refCount <= 0) {
			// 清除数据
			this.pixels = null;
			this.palettes = null;
			// 从缓存移除
			cache.remove(new Integer(this.key));
		}
	}
	public final void drawClipped(Graphics g, int clipX, int clipY, int clipW, int clipH, int srcX, int srcY, int paletteIdx,
			int transform) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// 转换值
		int dirTransform = ((transform & 1) != 0 ? 8192 : 0) + ((transform & 2) != 0 ? 16384 : 0);
		// 修剪绘制区域
		if (clipX < 0) {
			if ((clipW += clipX) <= 0) {
				return;
			}
			// Flipped output takes its dropped columns from the source's far end, so srcX moves
			// only when unflipped: clipX=-3, clipW=10 gives clipW=7 and srcX+3.
			if ((transform & 1) == 0) {
				srcX -= clipX;
			}
			clipX = 0;
		}
		if (clipY < 0) {
			if ((clipH += clipY) <= 0) {
				return;
			}
			if ((transform & 2) == 0) {
				srcY -= clipY;
			}
			clipY = 0;
		}
		// Width 16, srcX 10 and clipW 10 give clipW 6; when flipped, the 4 cut columns sit on the
		// screen's left, so clipX shifts right by 4.
		if (srcX + clipW > this.width) {
			if ((transform & 1) != 0) {
				clipX += srcX + clipW - this.width;
			}
			clipW = this.width - srcX;
		}
		if (srcY + clipH > this.height) {
			if ((transform & 2) != 0) {
				clipY += srcY + clipH - this.height;
			}
			clipH = this.height - srcY;
		}
		// 遍历缓冲区像素
		int counter = 0;
		// Row-major pixel index, where an even index reads the high nibble and an odd index reads
		// the low one.
		int org = (srcY * this.width) + srcX;
		short[] palette = this.palettes[paletteIdx];
		// All rows go into the shared rowBuffer, which grows to clipW * clipH when it is smaller.
		if (rowBuffer.length < clipW * clipH) {
			rowBuffer = new short[clipW * clipH];
		}
		for (int row = 0; row < clipH; row++) {
			for (int col = 0; col < clipW; col++) {
				// 按奇偶选择半字节
				if (((org + col) & 1) != 0) {
					rowBuffer[counter++] = palette[this.pixels[(org + col) >> 1] & 15];
				} else {
					rowBuffer[counter++] = palette[(this.pixels[(org + col) >> 1] & 240) >> 4];
				}
			}
			org += this.width;
		}
		// Format 4444 is DirectGraphics' 16-bit ARGB type, and the scan length equals clipW
		// because the rows are packed.
		dg.drawPixels(rowBuffer, true, 0, clipW, clipX, clipY, clipW, clipH, dirTransform, 4444);
	}
}
