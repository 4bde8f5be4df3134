/*
 * Parses a packed sprite from a byte array, turns its palette-indexed module pixels into ARGB
 * images, and draws modules, frames and bitmap-font text with them. parseData fills module sizes,
 * frame-module records, frame and animation tables, palettes and packed pixels. decodeModule
 * expands one module through a palette, and loadFramesWithMode caches the results either as Images
 * per palette slot (mode 0) or as int arrays that drawModule re-flips and re-alphas through
 * setFrame. Frames are drawn record by record through drawFrameModule, which in
 * GameCanvas.compositeMode hands each module to a sprite in GameCanvas.partSheets instead. The
 * text methods treat frame 0 as a font and share static state (pixelBuffer, maxLineWidth,
 * fontHeight, rangeStart/rangeEnd) across every instance, so a measurement is only valid until the
 * next text call on any sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextSprite
 {
	/**
	 * Parses at once; mode still holds its initial 0 here, so the mode-2 alpha merge in parseData
	 * cannot apply through this constructor.
	 */
	public TextSprite(byte[] buf, int s)
	 {
		this.parseData(buf, s);
	}

	/* Empty sprite, filled by load */
	TextSprite()
	 {
	}

	/* Parses the sprite at buf[s]; the tile-map count and image flag are not used here */
	final void load(byte[] buf, int s, int tileMaps, boolean hasImage)
	 {
		this.parseData(buf, s);
	}

	/**
	 * Reads little-endian fields in sequence from p, each section present only when its flags bit
	 * is set. Any exception, such as reading past a truncated buffer, is swallowed and leaves the
	 * fields filled so far.
	 */
	private void parseData(byte[] dat, int p)
	 {
		try
		 {
			// The header word must be 0x3df; bytes DF 03 give 0xdf + (0x03 << 8) = 0x3df. Any
			// other value returns with moduleCount 0, so the sprite draws nothing.
			if ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8) != 0x3df)
			 {
				return;
			}
			// Bits tested below: 0x1 modules, 0x2 per-module x/y, 0x100 frames, 0x400 six-byte
			// frame-module records, 0x800 one-byte frame lengths, 0x1000 omits glyphPixels, 0x2000
			// adds glyphExtra, 0x10000 animations, 0x80000 one-byte animation lengths.
			this.flags = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8) + ((dat[p++] & 0xff) << 16) + ((dat[p++] & 0xff) << 24);
			if ((this.flags & 0x000001) != 0)
			 {
				this.moduleCount = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8);
				if (this.moduleCount > 0)
				 {
					if ((this.flags & 0x000002) != 0)
					 {
						this.moduleX = new byte[this.moduleCount];
						this.moduleY = new byte[this.moduleCount];
					}
					this.moduleWidth = new byte[this.moduleCount];
					this.moduleHeight = new byte[this.moduleCount];
					for (int i = 0; i < this.moduleCount; i++)
					 {
						// A module whose first byte is 255 takes 7 bytes and is skipped; its width
						// and height stay 0, which loadFramesWithMode and drawModule treat as
						// nothing to draw.
						if ((dat[p] & 0xff) == 255)
						 {
							p += 7;
						}
						else
						 {
							if ((this.flags & 0x000002) != 0)
							 {
								this.moduleX[i] = dat[p++];
								this.moduleY[i] = dat[p++];
							}
							this.moduleWidth[i] = dat[p++];
							this.moduleHeight[i] = dat[p++];
						}
					}
				}
			}
			// Frame-module records are copied raw: 6 bytes (module, 16-bit x, 16-bit y, flags)
			// with 0x400, else 4 bytes (module, signed byte x, signed byte y, flags), as
			// drawFrameModule reads them.
			if ((this.flags & 0x00100) != 0)
			 {
				this.frameModuleCount = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8);
				if (this.frameModuleCount > 0)
				 {
					if ((this.flags & 0x00400) != 0)
					 {
						this.frameModules = new byte[this.frameModuleCount * 6];
					}
					else
					 {
						this.frameModules = new byte[this.frameModuleCount << 2];
					}
					System.arraycopy(dat, p, this.frameModules, 0, this.frameModules.length);
					p += this.frameModules.length;
				}
				int frameCount;
				// Each frame gets a length (how many frame-module records) and a start index into
				// those records, taking 3 bytes per frame with 0x800 and 4 bytes without.
				if ((frameCount = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8)) > 0)
				 {
					if ((this.flags & 0x00800) != 0)
					 {
						this.frameModuleLengthByte = new byte[frameCount];
						this.frameModuleStart = new short[frameCount];
						for (int i = 0; i < frameCount; i++)
						 {
							this.frameModuleLengthByte[i] = dat[p++];
							this.frameModuleStart[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
						}
					}
					else
					 {
						this.frameModuleLength = new short[frameCount];
						this.frameModuleStart = new short[frameCount];
						for (int i = 0; i < frameCount; i++)
						 {
							this.frameModuleLength[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
							this.frameModuleStart[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
						}
					}
					// These per-frame blocks are 4 bytes per frame; they are read even when not
					// needed so that p stays aligned for the sections after them.
					if ((this.flags & 0x01000) == 0)
					 {
						this.glyphPixels = new byte[frameCount << 2];
						System.arraycopy(dat, p, this.glyphPixels, 0, this.glyphPixels.length);
						p += this.glyphPixels.length;
					}
					if ((this.flags & 0x02000) != 0)
					 {
						this.glyphExtra = new byte[frameCount << 2];
						System.arraycopy(dat, p, this.glyphExtra, 0, this.glyphExtra.length);
						p += this.glyphExtra.length;
					}
				}
			}
			// Anim-frames are copied raw at 5 bytes each, then an animation table of length/start
			// pairs follows in the same layout as the frame table, with 0x80000 choosing the
			// one-byte length form.
			if ((this.flags & 0x10000) != 0)
			 {
				this.animFrameCount = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8);
				if (this.animFrameCount > 0)
				 {
					this.animFrames = new byte[this.animFrameCount * 5];
					System.arraycopy(dat, p, this.animFrames, 0, this.animFrames.length);
					p += this.animFrames.length;
				}
				int animCount;
				if ((animCount = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8)) > 0)
				 {
					if ((this.flags & 0x80000) != 0)
					 {
						this.animFrameLengthByte = new byte[animCount];
						this.animFrameStart = new short[animCount];
						for (int i = 0; i < animCount; i++)
						 {
							this.animFrameLengthByte[i] = dat[p++];
							this.animFrameStart[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
						}
					}
					else
					 {
						this.animFrameLength = new short[animCount];
						this.animFrameStart = new short[animCount];
						for (int i = 0; i < animCount; i++)
						 {
							this.animFrameLength[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
							this.animFrameStart[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
						}
					}
				}
			}
			// Without modules there are no palettes or pixels to read, so decodeModule later
			// returns null and loadFramesWithMode returns at once.
			if (this.moduleCount <= 0)
			 {
				return;
			}
			// Read as a signed short. Only the value -30584 fills palette entries with 32-bit
			// little-endian ARGB; with any other value the arrays stay zero and no colour bytes
			// are consumed.
			int paletteFormat = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
			this.paletteCount = dat[p++] & 0xff;
			int colorCount;
			// One byte cannot hold 256, so 0 stands for a full 256-entry palette.
			if ((colorCount = dat[p++] & 0xff) == 0)
			 {
				colorCount = 256;
			}
			this.paletteTable = new int[this.paletteCount][];
			for (int i = 0; i < this.paletteCount; i++)
			 {
				this.paletteTable[i] = new int[colorCount];
				if (paletteFormat == -30584)
				 {
					for (int j = 0; j < colorCount; j++)
					 {
						int color = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8) + ((dat[p++] & 0xff) << 16) + ((dat[p++] & 0xff) << 24);
						// hasAlpha is passed to createRGBImage, so a single non-opaque entry makes
						// the whole sprite's images alpha-processed.
						if ((color & 0xff000000) != 0xff000000)
						 {
							this.hasAlpha = true;
						}
						this.paletteTable[i][j] = color;
					}
				}
			}
			// The second half of the palettes supplies alpha for the first half: the red byte of
			// palette i+half moves into the alpha byte of palette i. With 4 palettes, half is 2; a
			// palette-2 entry 0xFF80AABB and a palette-0 entry 0xFF123456 give 0x80123456. mode
			// counts here only when set before load is called.
			if (TextSprite.swapAlpha || mode == 2)
			 {
				this.hasAlpha = true;
				int half;
				half = this.paletteCount / 2;
				for (int i = 0; i < half; i++)
				 {
					for (int j = 0; j < this.paletteTable[i].length; j++)
					 {
						this.paletteTable[i][j] = ((this.paletteTable[i + half][j] & 0xff0000) << 8) | (this.paletteTable[i][j] & 0xffffff);
					}
				}
			}
			// Selects the pixel encoding that decodeModule expects for every module.
			this.dataFormat = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
			if (this.moduleCount > 0)
			 {
				// Two passes over the same size-prefixed blocks: the first sums the sizes to get
				// each module's offset and the total, so the second can copy every block into one
				// array. Offsets are read back unsigned, so totals up to 65535 bytes keep their
				// value.
				this.moduleDataOffset = new short[this.moduleCount];
				int offset = 0;
				int scanPos = p;
				for (int i = 0; i < this.moduleCount; i++)
				 {
					int dataSize;
					dataSize = (dat[scanPos++] & 0xff) + ((dat[scanPos++] & 0xff) << 8);
					this.moduleDataOffset[i] = (short) offset;
					offset += dataSize;
					scanPos += dataSize;
				}
				this.packedPixels = new byte[offset];
				for (int i = 0; i < this.moduleCount; i++)
				 {
					int dataSize;
					dataSize = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8);
					System.arraycopy(dat, p, this.packedPixels, this.moduleDataOffset[i] & 0xffff, dataSize);
					p += dataSize;
				}
			}
			return;
		}
		catch (Exception e)
		 {
		}
	}

	/**
	 * After this, decodeModule returns null, so only modules already cached as Images or bitmaps
	 * can still be drawn.
	 */
	public final void releaseData()
	 {
		this.packedPixels = null;
		this.moduleDataOffset = null;
	}

	/**
	 * Only palette 0 is touched, whatever palette is current. In shadowMode a new array the size
	 * of palette 0 is shared in which opaque entries become opaque black and all others 0, leaving
	 * paletteTable unchanged. Otherwise entries 6-9 take customColors[0..3] when there are at
	 * least 10 colours, and entries from 13 on take extraColors for 14-, 15- or 16-colour
	 * palettes. For example, a 15-colour palette has entries 6-9, 13 and 14 replaced. The array
	 * itself is then shared, so later edits show through.
	 */
	public final void setPaletteColors(int[] customColors, int[] extraColors)
	 {
		if (this.paletteTable != null)
		 {
			if (GameCanvas.shadowMode)
			 {
				int[] darkPalette;
				darkPalette = new int[this.paletteTable[0].length];
				for (int i = 0; i < darkPalette.length; i++)
				 {
					int c;
					c = this.paletteTable[0][i];
					if ((c & 0xff000000) == 0xff000000)
					 {
						darkPalette[i] = 0xff000000;
					}
				}
				GameCanvas.sharedPalette = darkPalette;
			}
			else
			 {
				if (this.paletteTable[0].length >= 10)
				 {
					this.paletteTable[0][6] = customColors[0];
					this.paletteTable[0][7] = customColors[1];
					this.paletteTable[0][8] = customColors[2];
					this.paletteTable[0][9] = customColors[3];
				}
				if (this.paletteTable[0].length == 14)
				 {
					this.paletteTable[0][13] = extraColors[0];
				}
				else if (this.paletteTable[0].length == 15)
				 {
					this.paletteTable[0][13] = extraColors[0];
					this.paletteTable[0][14] = extraColors[1];
				}
				else if (this.paletteTable[0].length == 16)
				 {
					this.paletteTable[0][13] = extraColors[0];
					this.paletteTable[0][14] = extraColors[1];
					this.paletteTable[0][15] = extraColors[2];
				}
				GameCanvas.sharedPalette = this.paletteTable[0];
			}
		}
	}

	/**
	 * Expands one module into w*h ARGB ints. In mode 0 the result is the static pixelBuffer, so it
	 * is overwritten by the next decode and w*h must fit in 8192 ints (90x90 = 8100 fits). Other
	 * modes get a fresh array with 7 spare slots, because the packed formats write whole bytes: a
	 * 1-bit module of 10 pixels writes 16 entries.
	 */
	private int[] decodeModule(int module, int palType)
	 {
		if (this.packedPixels == null || this.moduleDataOffset == null)
		 {
			return null;
		}
		int w = this.moduleWidth[module] & 0xff;
		int h = this.moduleHeight[module] & 0xff;
		int[] result = TextSprite.pixelBuffer;
		if (this.mode != 0)
		 {
			result = new int[w * h + 7];
		}
		int[] pal;
		// Bit 0x200 of palType switches from this sprite's palette at index palette to
		// GameCanvas.sharedPalette, the array set by setPaletteColors.
		if ((palType & 0x0200) != 0)
		 {
			pal = GameCanvas.sharedPalette;
		}
		else
		 {
			pal = this.paletteTable[this.palette];
		}
		if (pal == null)
		 {
			return null;
		}
		byte[] src = this.packedPixels;
		int srcPos = this.moduleDataOffset[module] & 0xffff;
		int pos = 0;
		int total = w * h;
		// Run-length form: a byte above 127 gives a run of (byte - 128) copies of the colour
		// indexed by the next byte, otherwise the byte is a single index. Bytes 0x83 0x05 give
		// three pixels of pal[5].
		if (this.dataFormat == 0x27f1)
		 {
			while (pos < total)
			 {
				int idx;
				if ((idx = src[srcPos++] & 0xff) > 127)
				 {
					int v = pal[src[srcPos++] & 0xff];
					int n = idx - 128;
					while (n-- > 0)
					 {
						result[pos++] = v;
					}
				}
				else
				 {
					result[pos++] = pal[idx];
				}
			}
		}
		else if (this.dataFormat == 0x1600)
		 {
			// Two 4-bit indices per byte, high nibble first.
			while (pos < total)
			 {
				result[pos++] = pal[(src[srcPos] >> 4) & 15];
				result[pos++] = pal[src[srcPos] & 15];
				srcPos++;
			}
		}
		else if (this.dataFormat == 0x0400)
		 {
			// Four 2-bit indices per byte, most significant pair first.
			while (pos < total)
			 {
				result[pos++] = pal[(src[srcPos] >> 6) & 3];
				result[pos++] = pal[(src[srcPos] >> 4) & 3];
				result[pos++] = pal[(src[srcPos] >> 2) & 3];
				result[pos++] = pal[(src[srcPos] >> 0) & 3];
				srcPos++;
			}
		}
		else if (this.dataFormat == 0x0200)
		 {
			// Eight 1-bit indices per byte, most significant bit first.
			while (pos < total)
			 {
				result[pos++] = pal[(src[srcPos] >> 7) & 1];
				result[pos++] = pal[(src[srcPos] >> 6) & 1];
				result[pos++] = pal[(src[srcPos] >> 5) & 1];
				result[pos++] = pal[(src[srcPos] >> 4) & 1];
				result[pos++] = pal[(src[srcPos] >> 3) & 1];
				result[pos++] = pal[(src[srcPos] >> 2) & 1];
				result[pos++] = pal[(src[srcPos] >> 1) & 1];
				result[pos++] = pal[(src[srcPos] >> 0) & 1];
				srcPos++;
			}
		}
		else if (this.dataFormat == 0x5602)
		 {
			// One palette index per byte.
			while (pos < total)
			 {
				result[pos++] = pal[src[srcPos++] & 0xff];
			}
		}
		return result;
	}

	/**
	 * Decodes with this sprite's own palette, since palType 0 leaves bit 0x200 clear.
	 */
	public final void loadFrames(int pal, int from, int to, int sourcePal)
	 {
		this.loadFramesWithMode(pal, from, to, sourcePal, 0);
	}

	/* Caches module images of palette pal, modules from..to (-1: all); the last argument is not used here */
	final void cacheImages(int pal, int from, int to, int sourcePal, int palType, int unused)
	 {
		this.loadFramesWithMode(pal, from, to, sourcePal, palType);
	}

	/**
	 * Fills cache slot pal for modules from..to, where to == -1 means the last module. The outer
	 * cache is created once, sized 80 when palType selects the shared palette and paletteCount
	 * otherwise, so the first call decides it. sourcePal >= 0 copies Image references from an
	 * already loaded slot without decoding. Otherwise palette is set to pal for the loop so
	 * decodeModule picks it, and is then restored.
	 */
	public final void loadFramesWithMode(int pal, int from, int to, int sourcePal, int palType)
	 {
		if (this.moduleCount == 0)
		 {
			return;
		}
		if (to == -1)
		 {
			to = this.moduleCount - 1;
		}
		if (this.imageCache == null)
		 {
			if ((palType & 0x0200) != 0)
			 {
				this.imageCache = new Image[80][];
			}
			else
			 {
				this.imageCache = new Image[this.paletteCount][];
			}
		}
		if (this.imageCache[pal] == null)
		 {
			this.imageCache[pal] = new Image[this.moduleCount];
		}
		if (TextSprite.pixelBuffer == null)
		 {
			TextSprite.pixelBuffer = new int[8192];
		}
		if (sourcePal >= 0)
		 {
			for (int i = from; i <= to; i++)
			 {
				this.imageCache[pal][i] = this.imageCache[sourcePal][i];
			}
		}
		else
		 {
			int prev = this.palette;
			this.palette = pal;
			for (int i = from; i <= to; i++)
			 {
				int[] px;
				int w = this.moduleWidth[i] & 0xff;
				int h = this.moduleHeight[i] & 0xff;
				if (w > 0 && h > 0 && (px = this.decodeModule(i, palType)) != null)
				 {
					// Non-zero modes keep each decoded array and record it as unflipped, fully
					// opaque and in this palette, which is the state drawModule compares against
					// before calling setFrame.
					if (this.mode != 0)
					 {
						if (this.moduleBitmaps == null)
						 {
							this.moduleBitmaps = new int[this.moduleCount][];
							this.moduleAlpha = new int[this.moduleCount];
							this.moduleFlip = new byte[this.moduleCount];
							this.modulePalette = new byte[this.moduleCount];
						}
						this.moduleBitmaps[i] = px;
						this.moduleAlpha[i] = 0xff;
						this.moduleFlip[i] = 0;
						this.modulePalette[i] = (byte)this.palette;
					}
					else
					 {
						// createRGBImage builds an immutable image from the pixels, so the shared
						// pixelBuffer can be reused for the next module.
						this.imageCache[pal][i] = Image.createRGBImage(px, w, h, this.hasAlpha);
					}
				}
			}
			this.palette = prev;
		}
	}

	/**
	 * The table's width follows the same 0x80000 bit that parseData used to choose which array to
	 * fill.
	 */
	public final int getAnimLength(int idx)
	 {
		if ((this.flags & 0x80000) != 0)
		 {
			return this.animFrameLengthByte[idx] & 0xff;
		}
		else
		 {
			return this.animFrameLength[idx] & 0xffff;
		}
	}

	/**
	 * Returns the number of frame-module records in frame id; flag 0x800 picks the one-byte table,
	 * as in parseData.
	 */
	int getFrameLength(int id)
	 {
		if ((this.flags & 0x00800) != 0)
		 {
			return this.frameModuleLengthByte[id] & 0xff;
		}
		return this.frameModuleLength[id] & 0xffff;
	}

	/**
	 * Draws every frame-module record of frame id at x,y with transform trans.
	 */
	public final void drawGroup(Graphics g, int id, int x, int y, int trans, int type, int blend)
	 {
		int count;
		count = this.getFrameLength(id);
		for (int i = 0; i < count; i++)
		 {
			this.drawFrameModule(g, id, i, x, y, trans);
		}
	}

	/* Draws frame id (a group of modules); same as drawGroupMode with mode and id swapped */
	final void drawFrame(Graphics g, int id, int mode, int x, int y, int trans, int type, int blend)
	 {
		this.drawGroupMode(g, mode, id, x, y, trans, type, blend);
	}

	/**
	 * Modes 0 and 1 draw the same way; any other mode draws nothing.
	 */
	public final void drawGroupMode(Graphics g, int mode, int id, int x, int y, int trans, int type, int blend)
	 {
		int count;
		count = this.getFrameLength(id);
		for (int i = 0; i < count; i++)
		 {
			if (mode == 0)
			 {
				this.drawFrameModule(g, id, i, x, y, trans);
			}
			else if (mode == 1)
			 {
				this.drawFrameModule(g, id, i, x, y, trans);
			}
		}
	}

	/**
	 * Draws record idx of frame id. Bits 6-7 of the record's flags byte extend the module byte to
	 * 10 bits: byte 0x10 with flags 0x40 gives 0x10 | 0x100 = 272. The low 4 flag bits are XORed
	 * with trans to give the module's own transform.
	 */
	private void drawFrameModule(Graphics g, int id, int idx, int x, int y, int trans)
	 {
		int off;
		int fmFlags;
		if ((this.flags & 0x00400) != 0)
		 {
			off = (this.frameModuleStart[id] + idx) * 6;
			fmFlags = this.frameModules[off + 5] & 0xff;
		}
		else
		 {
			// Addition binds tighter than the shift, so this is (start + idx) * 4, matching the
			// 6-byte case above.
			off = this.frameModuleStart[id] + idx << 2;
			fmFlags = this.frameModules[off + 3] & 0xff;
		}
		int module = (this.frameModules[off] & 0xff) | ((fmFlags & 0xc0) << 2);
		int ox, oy;
		// Offsets are signed (16-bit in 6-byte records, a byte otherwise); trans bit 1 mirrors the
		// x offset and bit 2 mirrors the y offset around the frame origin.
		if ((this.flags & 0x00400) != 0)
		 {
			if ((trans & 1) != 0)
			 {
				ox = x - (short)((this.frameModules[off + 1] & 0xff) + ((this.frameModules[off + 2] & 0xff) << 8));
			}
			else
			 {
				ox = x + (short)((this.frameModules[off + 1] & 0xff) + ((this.frameModules[off + 2] & 0xff) << 8));
			}
			if ((trans & 2) != 0)
			 {
				oy = y - (short)((this.frameModules[off + 3] & 0xff) + ((this.frameModules[off + 4] & 0xff) << 8));
			}
			else
			 {
				oy = y + (short)((this.frameModules[off + 3] & 0xff) + ((this.frameModules[off + 4] & 0xff) << 8));
			}
		}
		else
		 {
			if ((trans & 1) != 0)
			 {
				ox = x - this.frameModules[off + 1];
			}
			else
			 {
				ox = x + this.frameModules[off + 1];
			}
			if ((trans & 2) != 0)
			 {
				oy = y - this.frameModules[off + 2];
			}
			else
			 {
				oy = y + this.frameModules[off + 2];
			}
		}
		// A mirrored module is also shifted by its own size so it occupies the mirror of its
		// unflipped span: x=100, offset 10, width 8 gives 100-10-8 = 82, so it covers 82..90
		// instead of 110..118.
		if ((trans & 1) != 0)
		 {
			ox -= this.moduleWidth[module] & 0xff;
		}
		if ((trans & 2) != 0)
		 {
			oy -= this.moduleHeight[module] & 0xff;
		}
		// In composite mode, ranges of the module index pick another sprite from
		// GameCanvas.partSheets and a module relative to the range start. partIndices[0] == 0
		// selects the first set of ranges and sheet bases, any other value the second. In the
		// first set, module 85 goes to sheet 107 + partIndices[6] as module 5, with palette
		// partIndices[7] + partIndices[1] * 16. The palette is set and optionally recoloured
		// before drawing, because setPaletteColors works on the palette that drawModule will use.
		if (GameCanvas.compositeMode)
		 {
			if (GameCanvas.partIndices[0] == 0)
			 {
				if (module >= 0 && module < 5)
				 {
					GameCanvas.partSheets[62 + GameCanvas.partIndices[2]].setPaletteIndex(GameCanvas.partIndices[3] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[62 + GameCanvas.partIndices[2]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[3]]);
					}
					GameCanvas.partSheets[62 + GameCanvas.partIndices[2]].drawModule(g, module - 0, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 5 && module < 9)
				 {
					GameCanvas.partSheets[77 + GameCanvas.styleTable[GameCanvas.partIndices[4] << 1]].setPaletteIndex(GameCanvas.partIndices[5] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[77 + GameCanvas.styleTable[GameCanvas.partIndices[4] << 1]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[5]]);
					}
					GameCanvas.partSheets[77 + GameCanvas.styleTable[GameCanvas.partIndices[4] << 1]].drawModule(g, module - 5, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 9 && module < 80)
				 {
					GameCanvas.partSheets[92 + GameCanvas.styleTable[(GameCanvas.partIndices[4] << 1) + 1]].setPaletteIndex(GameCanvas.partIndices[5] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[92 + GameCanvas.styleTable[(GameCanvas.partIndices[4] << 1) + 1]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[5]]);
					}
					GameCanvas.partSheets[92 + GameCanvas.styleTable[(GameCanvas.partIndices[4] << 1) + 1]].drawModule(g, module - 9, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 80 && module < 114)
				 {
					GameCanvas.partSheets[107 + GameCanvas.partIndices[6]].setPaletteIndex(GameCanvas.partIndices[7] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[107 + GameCanvas.partIndices[6]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[7]]);
					}
					GameCanvas.partSheets[107 + GameCanvas.partIndices[6]].drawModule(g, module - 80, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 114 && module < 123)
				 {
					GameCanvas.partSheets[122 + GameCanvas.partIndices[8]].setPaletteIndex(GameCanvas.partIndices[9] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[122 + GameCanvas.partIndices[8]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[9]]);
					}
					GameCanvas.partSheets[122 + GameCanvas.partIndices[8]].drawModule(g, module - 114, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 123 && module < 166)
				 {
					// This sheet's palette depends only on partIndices[1], and its recolour uses
					// secondaryColors[0].
					GameCanvas.partSheets[60].setPaletteIndex(GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[60].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[0]);
					}
					GameCanvas.partSheets[60].drawModule(g, module - 123, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 166)
				 {
					// The last range is drawn with whatever palette sheet 61 already has.
					GameCanvas.partSheets[61].drawModule(g, module - 166, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
			}
			else
			 {
				// Same routing with different range bounds, sheet bases 134 to 194 and
				// altStyleTable instead of styleTable.
				if (module >= 0 && module < 5)
				 {
					GameCanvas.partSheets[134 + GameCanvas.partIndices[2]].setPaletteIndex(GameCanvas.partIndices[3] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[134 + GameCanvas.partIndices[2]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[3]]);
					}
					GameCanvas.partSheets[134 + GameCanvas.partIndices[2]].drawModule(g, module - 0, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 5 && module < 9)
				 {
					GameCanvas.partSheets[149 + GameCanvas.altStyleTable[GameCanvas.partIndices[4] << 1]].setPaletteIndex(GameCanvas.partIndices[5] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[149 + GameCanvas.altStyleTable[GameCanvas.partIndices[4] << 1]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[5]]);
					}
					GameCanvas.partSheets[149 + GameCanvas.altStyleTable[GameCanvas.partIndices[4] << 1]].drawModule(g, module - 5, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 9 && module < 48)
				 {
					GameCanvas.partSheets[164 + GameCanvas.altStyleTable[(GameCanvas.partIndices[4] << 1) + 1]].setPaletteIndex(GameCanvas.partIndices[5] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[164 + GameCanvas.altStyleTable[(GameCanvas.partIndices[4] << 1) + 1]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[5]]);
					}
					GameCanvas.partSheets[164 + GameCanvas.altStyleTable[(GameCanvas.partIndices[4] << 1) + 1]].drawModule(g, module - 9, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 48 && module < 81)
				 {
					GameCanvas.partSheets[179 + GameCanvas.partIndices[6]].setPaletteIndex(GameCanvas.partIndices[7] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[179 + GameCanvas.partIndices[6]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[7]]);
					}
					GameCanvas.partSheets[179 + GameCanvas.partIndices[6]].drawModule(g, module - 48, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 81 && module < 89)
				 {
					GameCanvas.partSheets[194 + GameCanvas.partIndices[8]].setPaletteIndex(GameCanvas.partIndices[9] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[194 + GameCanvas.partIndices[8]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[9]]);
					}
					GameCanvas.partSheets[194 + GameCanvas.partIndices[8]].drawModule(g, module - 81, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 89 && module < 132)
				 {
					GameCanvas.partSheets[60].setPaletteIndex(GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[60].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[0]);
					}
					GameCanvas.partSheets[60].drawModule(g, module - 89, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
				else if (module >= 132)
				 {
					GameCanvas.partSheets[61].drawModule(g, module - 132, ox, oy, trans ^ (fmFlags & 0xf));
					return;
				}
			}
		}
		else
		 {
			// Outside composite mode the module comes from this sprite.
			this.drawModule(g, module, ox, oy, trans ^ (fmFlags & 0xf));
		}
	}

	/**
	 * Draws module at x,y with transform bits 1 (mirror x), 2 (mirror y) and 4 (rotate). Modules
	 * with zero width or height draw nothing.
	 */
	public final void drawModule(Graphics g, int module, int x, int y, int trans)
	 {
		Image img;
		int w = this.moduleWidth[module] & 0xff;
		int h = this.moduleHeight[module] & 0xff;
		if (w <= 0 || h <= 0)
		 {
			return;
		}
		// Software path. loadFramesWithMode must have run in this mode first, since it creates the
		// per-module arrays used here.
		if (this.mode == 1 || this.mode == 2)
		 {
			byte flip;
			int[] px;
			// A module cached under another palette is decoded again with the shared palette and
			// reset to unflipped and opaque.
			if (this.modulePalette[module] != this.palette && (px = this.decodeModule(module, 0x0200)) != null)
			 {
				this.moduleBitmaps[module] = px;
				this.moduleAlpha[module] = 0xff;
				this.moduleFlip[module] = 0;
				this.modulePalette[module] = (byte)this.palette;
			}
			// The cached bitmap is rebuilt only when the requested flip or drawAlpha differs from
			// what it already holds; rotation bit 4 is not applied on this path.
			if ((flip = (byte)(trans & 0x3)) != this.moduleFlip[module] || this.moduleAlpha[module] != this.drawAlpha)
			 {
				this.setFrame(flip, module, w, h);
			}
			g.drawRGB(this.moduleBitmaps[module], 0, w, x, y, w, h, true);
			return;
		}
		img = null;
		if (this.imageCache != null)
		 {
			// An out-of-range palette index is clamped to the last cache slot, and the clamp
			// persists in palette.
			if (this.palette > this.imageCache.length - 1)
			 {
				this.palette = this.imageCache.length - 1;
			}
		}
		if (this.imageCache != null && this.imageCache[this.palette] != null)
		 {
			img = this.imageCache[this.palette][module];
		}
		if (img == null)
		 {
			int[] px;
			// Uncached modules are decoded on the fly; trans is passed as palType, so bit 0x200 of
			// trans selects the shared palette.
			if ((px = this.decodeModule(module, trans)) == null)
			 {
				return;
			}
			img = Image.createRGBImage(px, w, h, this.hasAlpha);
		}
		int imgW = img.getWidth();
		int imgH = img.getHeight();
		// Maps the three flip bits to the standard MIDP Sprite transform codes, drawn with anchor
		// 0 (top-left): 1 gives MIRROR (2), 2 gives MIRROR_ROT180 (1), 3 gives ROT180 (3), 4 gives
		// ROT90 (5), 5 gives MIRROR_ROT90 (7), 6 gives MIRROR_ROT270 (4), 7 gives ROT270 (6), and
		// 0 gives NONE.
		if ((trans & 0x1) != 0)
		 {
			if ((trans & 0x2) != 0)
			 {
				if ((trans & 0x4) != 0)
				 {
					g.drawRegion(img, 0, 0, imgW, imgH, 6, x, y, 0);
					return;
				}
				g.drawRegion(img, 0, 0, imgW, imgH, 3, x, y, 0);
				return;
			}
			else
			 {
				if ((trans & 0x4) != 0)
				 {
					g.drawRegion(img, 0, 0, imgW, imgH, 7, x, y, 0);
					return;
				}
				g.drawRegion(img, 0, 0, imgW, imgH, 2, x, y, 0);
				return;
			}
		}
		else
		 {
			if ((trans & 0x2) != 0)
			 {
				if ((trans & 0x4) != 0)
				 {
					g.drawRegion(img, 0, 0, imgW, imgH, 4, x, y, 0);
					return;
				}
				g.drawRegion(img, 0, 0, imgW, imgH, 1, x, y, 0);
				return;
			}
			else
			 {
				if ((trans & 0x4) != 0)
				 {
					g.drawRegion(img, 0, 0, imgW, imgH, 5, x, y, 0);
					return;
				}
				g.drawRegion(img, 0, 0, imgW, imgH, 0, x, y, 0);
				return;
			}
		}
	}

	/**
	 * In modes 1 and 2 a new index makes drawModule decode each module again; in mode 0 it selects
	 * the image cache slot.
	 */
	public final void setPaletteIndex(int idx)
	 {
		this.palette = idx;
	}

	/* Height of one text line without the gap: module 0's height */
	final int getLineHeight()
	 {
		return moduleHeight[0] & 0xFF;
	}

	public final int getPaletteIndex()
	 {
		return this.palette;
	}

	/* Character map for font rendering */
	private static int charIndex(char c)
	 {
		// The character's position in the string below is the glyph record index in frame 0; index
		// 0 is space, which callers handle separately.
		int idx = 0;
		try
		 {
			if ((idx = " !\"#$%&'()[]*+,-./0123456789:;=?©@ABCDEFGHIJKLMNOPQRSTUVWXYZÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û£abcdefghijklmnopqrstuvwxyzáäèéíóöúýçðêñÞüìûò".indexOf(c)) == -1)
			 {
				// Unknown characters fall back to index 29 and are logged.
				idx = 29; /* fallback index */
				System.out.println(".... unknown char: " + c + ((int) c));
			}
		}
		catch (Exception e)
		 {
			System.out.println(e.getMessage() + " getModule char");
			idx = 0;
		}
		return idx;
	}

	/* Text rendering state */
	static int maxLineWidth;
	/**
	 * Total text height from the last measureWidth: one line height plus gap and height for each
	 * newline.
	 */
	static int fontHeight;
	/**
	 * Set by measureString.
	 */
	static int size; /* width set by measureString */
	/**
	 * Toggled by each '_' that drawText meets.
	 */
	static boolean underlined = false;

	/* Rendering parameters */
	public byte[] metrics = {5}; /* [0]: extra gap between text lines */
	/**
	 * Extra pixels added after every character and space.
	 */
	public int charGap = 1;
	/**
	 * Bounds of the substring that measureWidth and drawText work on; -1 means the whole string.
	 * drawText resets both after every call.
	 */
	static int rangeStart = -1;
	static int rangeEnd = -1;
	/**
	 * 0 draws through the Image cache; 1 and 2 keep int bitmaps drawn with drawRGB, and 2 also
	 * triggers the palette alpha merge in parseData.
	 */
	public int mode = 0;
	/**
	 * One decoded, possibly flipped and re-alphaed ARGB array per module, kept in step with
	 * moduleFlip, moduleAlpha and modulePalette.
	 */
	private int[][] moduleBitmaps; /* software render output */
	public	int[]  moduleAlpha;
	public byte[]  moduleFlip	= null;
	public byte[]  modulePalette	= null;
	/**
	 * Alpha byte that setFrame applies to software bitmaps.
	 */
	public	int    drawAlpha;
	/**
	 * Scratch buffer shared by all instances for mode-0 decoding and setFrame; it limits modules
	 * to 8192 pixels.
	 */
	private static int[]  pixelBuffer = new int[8192];

	/* Sprite flags */
	private int flags;

	/**
	 * When true, parseData merges the palette alpha for every sprite loaded afterwards.
	 */
	public static boolean swapAlpha = false;

	/* Modules */
	int moduleCount;
	int tileMaps; /* tile-map count set by the loader when positive */
	byte[] moduleX, moduleY;
	byte[] moduleWidth, moduleHeight;

	/* Frames, and the frame-modules they are made of */
	byte[]  frameModuleLengthByte;
	short[] frameModuleLength;
	/**
	 * Index of each frame's first frame-module record.
	 */
	short[] frameModuleStart;
	byte[]  glyphPixels;
	byte[]  glyphExtra;
	int frameModuleCount;
	/**
	 * Raw records of 4 or 6 bytes each, as chosen by flag 0x400.
	 */
	byte[] frameModules;

	/* Animations */
	public byte[]  animFrameLengthByte;
	public	short[] animFrameLength;
	public	short[] animFrameStart;

	/* Anim-frames */
	private int animFrameCount;
	public byte[] animFrames;

	/* Palettes */
	public int paletteCount;
	private  int[][] paletteTable;
	/**
	 * Current palette index used by decoding and drawing.
	 */
	int palette;
	/**
	 * True when any palette entry is not opaque or the alpha merge ran; passed to createRGBImage.
	 */
	private boolean hasAlpha;

	/* Module pixel data */
	private short dataFormat;
	private byte[] packedPixels;
	/**
	 * Start of each module's block inside packedPixels, read back unsigned.
	 */
	private short[] moduleDataOffset;

	/* Image cache */
	Image[][] imageCache;

	/* Measures text width of 's' and sets internal fontHeight */
	final int measureWidth(String s)
	 {
		// A space advances by module 0's width + charGap + frameModules[1], the x offset of the
		// first glyph record. A glyph advances by its module width + charGap - its record x offset
		// + frameModules[1]; width 6, charGap 1 and zero offsets give 7. '|' or '\n' closes a line
		// and adds metrics[0] plus one line height. '^' skips its following palette digit without
		// measuring it.
		maxLineWidth = 0;
		fontHeight = (moduleHeight[0] & 0xFF);
		int lineWidth = 0;
		int start = (rangeStart >= 0 ? rangeStart : 0);
		int end = (rangeEnd >= 0 ? rangeEnd : s.length());
		for (int ci = start; ci < end; ci++)
		 {
			char c;
			int module;
			int cw;
			if ((c = s.charAt(ci)) == 32)
			 {
				cw = (moduleWidth[0] & 255) + charGap + frameModules[1];
				lineWidth += cw;
			}
			else if (c == 124 || c == 10)
			 {
				// newline
				if (lineWidth > maxLineWidth) maxLineWidth = lineWidth;
				lineWidth = 0;
				fontHeight += metrics[0] + (moduleHeight[0] & 255);
			}
			else if (c == 94)
			 {
				ci++;
			}
			else
			 {
				// Characters above 32 go through the font map; lower codes are used as record
				// indices directly.
				if (c > 32) c = (char) charIndex(c);
				if (c > 255) c = 255;
				// Glyph record c is read at byte c * 4, so the font must use 4-byte frame-module
				// records.
				module = frameModules[c << 2] & 255; // module of the glyph
				cw = (moduleWidth[module] & 255) + charGap - frameModules[(c << 2) + 1] + frameModules[1];
				lineWidth += cw;
			}
		}
		if (lineWidth > maxLineWidth) maxLineWidth = lineWidth;
		// The per-character frameModules[1] added after the last glyph is taken back off, so it
		// only counts between characters.
		if (maxLineWidth > 0) maxLineWidth -= frameModules[1]; // remove trailing char spacing
		return maxLineWidth;
	}

	/* Measures s into size */
	final void measureString(String s)
	 {
		size = measureWidth(s);
	}

	/* Draws s in palette pal */
	final void drawString(Graphics g, String s, int x, int y, int anchor, int pal)
	 {
		// drawText restores the palette it started with, so pal stays current after this call.
		setPaletteIndex(pal);
		drawText(g, s, x, y, anchor);
	}

	/* Renders text using the font glyph data */
	final void drawText(Graphics g, String s, int ax, int ay, int anchor)
	 {
		// Anchor bits are the MIDP Graphics constants RIGHT (8), HCENTER (1), BOTTOM (32) and
		// VCENTER (2). Subtracting frameModules[2] cancels the y offset carried in the glyph
		// records.
		int savedPalette;
		int penX, penY;
		penY = ay - frameModules[2]; // vertical offset from glyph data
		if ((anchor & (32 | 8 | 2 | 1)) != 0)
		 {
			// Sets maxLineWidth and fontHeight for the current range; a 40-pixel line with HCENTER
			// moves ax left by 20.
			measureWidth(s);
			if ((anchor & 8) != 0) ax -= maxLineWidth;
			else if ((anchor & 1) != 0) ax -= maxLineWidth >> 1;
			if ((anchor & 32) != 0) penY -= fontHeight;
			else if ((anchor & 2) != 0) penY -= fontHeight >> 1;
		}
		penX = ax;
		savedPalette = palette;
		int start = (rangeStart >= 0 ? rangeStart : 0);
		int end = (rangeEnd >= 0 ? rangeEnd : s.length());
		for (int ei = start; ei < end; ei++)
		 {
			char ch;
			int module;
			if ((ch = s.charAt(ei)) == 32) penX += (moduleWidth[0] & 255) + charGap + frameModules[1];
			else if (ch == 124 || ch == 10)
			 {
				// newline
				penX = ax; penY += metrics[0] + (moduleHeight[0] & 255);
			}
			else if (ch == 94)
			 {
				// '^' plus a digit switches palette for the rest of the call: "^2" selects palette
				// 2. A '^' as the last character makes charAt throw.
				ei++;
				palette = s.charAt(ei) - 48;
			}
			else if (ch == 95)
			 {
				if (underlined) underlined = false;
				else underlined = true;
			}
			else
			 {
				if (ch > 32) ch = (char) charIndex(ch);
				if (ch > 255) ch = 255;
				module = frameModules[ch << 2] & 255;
				// Glyphs go through drawFrameModule with transform 0, so in compositeMode they are
				// also routed to the part sheets.
				drawFrameModule(g, 0, ch, penX, penY, 0);
				penX += (moduleWidth[module] & 255) + charGap - frameModules[(ch << 2) + 1] + frameModules[1];
			}
		}
		palette = savedPalette;
		// The range is consumed here so the next call measures and draws the whole string unless a
		// range is set again.
		rangeStart = -1; rangeEnd = -1;
	}

	/* renders multi-line text (| or \n separated) */
	final boolean drawWrappedText(Graphics g, String s, int ax, int ay, int anchor)
	 {
		int lineCount, maxLines = 100, len, lh;
		boolean allAbove = true;
		int top = ay - 1;
		lineCount = 0;
		len = s.length();
		int[] lineEnds = new int[maxLines];
		for (int ci = 0; ci < len; ci++)
		 {
			if (s.charAt(ci) == '|' || s.charAt(ci) == '\n')
			 {
				lineEnds[lineCount++] = ci;
			}
		}
		lineEnds[lineCount++] = len; // end marker
		lh = metrics[0] + (moduleHeight[0] & 255);
		if ((anchor & 32) != 0)
		 {
			top -= lh * (lineCount - 1);
		}
		else if ((anchor & 2) != 0)
		 {
			top -= (lh * (lineCount - 1)) >> 1;
		}
		for (int ln = 0; ln < lineCount; ln++)
		 {
			rangeStart = (ln > 0 ? lineEnds[ln - 1] + 1 : 0);
			rangeEnd = lineEnds[ln];
			drawText(g, s, ax, top + ln * lh, anchor);
			if (top + ln * lh > -10) allAbove = false;
		}
		rangeStart = -1; rangeEnd = -1;
		return allAbove;
	}

	/* Substitutes tokens in 's' with game values */
	static String expandTextCodes(String s)
	 {
		String nam = "";
		String nam2 = "";
		if (GameCanvas.gameVars[86] != 127 && GameCanvas.gameVars[86] > 0)
		 {
			int textId;
			if ((textId = GameCanvas.recordData[GameCanvas.gameVars[86] * 194]) < 0) textId = 256 + textId;
			nam = GameCanvas.getNameText(GameCanvas.textBank, textId);
		}
		if (GameCanvas.gameVars[87] != 127 && GameCanvas.gameVars[87] != 0 && GameCanvas.gameVars[87] != 5 && GameCanvas.gameVars[87] != 6)
		 {
			int textId;
			if ((textId = GameCanvas.recordData[GameCanvas.gameVars[87] * 194]) < 0) textId = 256 + textId;
			nam2 = GameCanvas.getNameText(GameCanvas.textBank, textId);
		}
		else if (GameCanvas.gameVars[88] != 127 && GameCanvas.gameVars[88] != 0)
		 {
			int textId;
			if ((textId = GameCanvas.recordData[GameCanvas.gameVars[88] * 194]) < 0) textId = 256 + textId;
			nam2 = GameCanvas.getNameText(GameCanvas.textBank, textId);
		}
		try
		 {
			int sz;
			if ((sz = s.length()) == 0) return null;
			char[] out = new char[sz + 256];
			int oi = 0;
			String tx;
			char[] ca = null;
			int wantVar0 = -1;
			int wantKind = -1;
			int wantKind2 = -1;
			byte kind = -1, kind2 = -1;
			// If a row cannot be read, its kind stays -1, which matches no wanted value, so
			// sections that test it are dropped.
			try
			 {
				if (GameCanvas.gameVars[86] != 127 && GameCanvas.gameVars[86] != 0)
				 {
					kind = GameCanvas.recordData[GameCanvas.gameVars[86] * 194 + 1];
				}
				if (GameCanvas.gameVars[87] != 127 && GameCanvas.gameVars[87] != 0)
				 {
					kind2 = GameCanvas.recordData[GameCanvas.gameVars[87] * 194 + 1];
				}
				else if (GameCanvas.gameVars[88] != 127 && GameCanvas.gameVars[88] != 0)
				 {
					kind2 = GameCanvas.recordData[GameCanvas.gameVars[88] * 194 + 1];
				}
			}
			catch (Exception e)
			 {
			}
			byte var0;
			var0 = GameCanvas.gameVars[0];
			for (int i = 0; i < sz; i++)
			 {
				ca = null;
				// Paired markers open and close conditional sections: '+' and '_' keep text only
				// when gameVars[0] is 0 or 1, '=' and '`' test kind the same way, and '\\' and '/'
				// test kind2. Marker checks come before their mismatch checks, so a closing marker
				// is always seen. With gameVars[0] = 1, "+A+_B_" gives "B".
				if (s.charAt(i) == '+')
				 {
					wantVar0 = (wantVar0 >= 0 ? -1 : 0);
				}
				else if (s.charAt(i) == '_')
				 {
					wantVar0 = (wantVar0 >= 0 ? -1 : 1);
				}
				else if (wantVar0 >= 0 && wantVar0 != var0)
				 {
				}
				else if (s.charAt(i) == '=')
				 {
					wantKind = (wantKind >= 0 ? -1 : 0);
				}
				else if (s.charAt(i) == '`')
				 {
					wantKind = (wantKind >= 0 ? -1 : 1);
				}
				else if (wantKind >= 0 && wantKind != kind)
				 {
				}
				else if (s.charAt(i) == '\\')
				 {
					wantKind2 = (wantKind2 >= 0 ? -1 : 0);
				}
				else if (s.charAt(i) == '/')
				 {
					wantKind2 = (wantKind2 >= 0 ? -1 : 1);
				}
				else if (wantKind2 >= 0 && wantKind2 != kind2)
				 {
				}
				else
				 {
					if (s.charAt(i) == '}')
					 {
						int nameLen = 0;
						boolean ended = false;
						for (int ac = 0; ac < 9 && !ended; ac++)
						 {
							// Bytes are read unsigned and the copy stops at the first zero, so the
							// name takes at most 9 characters from gameVars[10..18].
							if ((GameCanvas.gameVars[10 + ac] < 0 ? GameCanvas.gameVars[10 + ac] & 0xFF : GameCanvas.gameVars[10 + ac]) != 0) nameLen++;
							else ended = true;
						}
						ca = new char[nameLen];
						for (int ac = 0; ac < nameLen; ac++)
						 {
							ca[ac] = (char) (GameCanvas.gameVars[10 + ac] < 0 ? GameCanvas.gameVars[10 + ac] & 0xFF : GameCanvas.gameVars[10 + ac]);
							if (ca[ac] < 0) ca[ac] = ' ';
						}
					}
					else if (s.charAt(i) == '^')
					 {
						// An empty name inserts one NUL character.
						if (nam != "") ca = nam.toCharArray();
						else
						 {
							ca = new char[1]; ca[0] = 0;
						}
					}
					else if (s.charAt(i) == '{')
					 {
						if (nam2 != "") ca = nam2.toCharArray();
						else
						 {
							ca = new char[1]; ca[0] = 0;
						}
					}
					else if (s.charAt(i) == '~')
					 {
						// '~' inserts the formatted time of Battle.clock in seconds; '¼' and '¾'
						// below shift it by 7,200,000 and 21,600,000 ms.
						tx = Battle.formatTime(Battle.clock / 1000, true);
						ca = new char[tx.length()];
						for (int ac = 0; ac < tx.length(); ac++)
						 {
							ca[ac] = tx.charAt(ac);
						}
					}
					else if (s.charAt(i) == '<')
					 {
						int textId;
						if ((textId = GameCanvas.recordData[GameCanvas.currentActor.data[12] * 194]) < 0) textId = 256 + textId;
						tx = GameCanvas.getText(GameCanvas.textBank, textId);
						ca = new char[tx.length()];
						for (int ac = 0; ac < tx.length(); ac++)
						 {
							ca[ac] = tx.charAt(ac);
						}
					}
					else if (s.charAt(i) == '>')
					 {
						int textId;
						if ((textId = GameCanvas.recordData[GameCanvas.gameVars[66] * 194]) < 0) textId = 256 + textId;
						tx = GameCanvas.getText(GameCanvas.textBank, textId);
						ca = new char[tx.length()];
						for (int ac = 0; ac < tx.length(); ac++)
						 {
							ca[ac] = tx.charAt(ac);
						}
					}
					else if (s.charAt(i) == '¼')
					 {
						tx = Battle.formatTime((Battle.clock + 7200000) / 1000, true);
						ca = new char[tx.length()];
						for (int ac = 0; ac < tx.length(); ac++)
						 {
							ca[ac] = tx.charAt(ac);
						}
					}
					else if (s.charAt(i) == '¾')
					 {
						tx = Battle.formatTime((Battle.clock + 21600000) / 1000, true);
						ca = new char[tx.length()];
						for (int ac = 0; ac < tx.length(); ac++)
						 {
							ca[ac] = tx.charAt(ac);
						}
					}
					else if (s.charAt(i) == '½')
					 {
						// Menu text 7 plus an offset chosen by gameVars[67]: 0 gives 12, 1 gives
						// 9, 3 gives 10, 4 gives 8, 10 gives 11, and 8 or any other value gives 7.
						int textId = 7;
						switch (GameCanvas.gameVars[67])
						 {
							case 0:
								textId += 5;
								break;
							case 1:
								textId += 2;
								break;
							case 3:
								textId += 3;
								break;
							case 4:
								textId += 1;
								break;
							case 8:
								textId += 0;
								break;
							case 10:
								textId += 4;
								break;
						}
						tx = GameCanvas.getText(GameCanvas.menuTextBank, textId);
						ca = new char[tx.length()];
						for (int ac = 0; ac < tx.length(); ac++)
						 {
							ca[ac] = tx.charAt(ac);
						}
					}
					else out[oi++] = s.charAt(i);
					if (ca != null)
					 {
						// out has 256 spare slots beyond s, so expansions longer than that
						// overflow it and the catch returns null.
						System.arraycopy(ca, 0, out, oi, ca.length);
						oi += ca.length;
					}
				}
			}
			return new String(out, 0, oi);
		}
		catch (Exception e)
		 {
		}
		return null;
	}

	/* Wraps text into multi-line string using '|' line breaks based on the given width limit */
	final String wrapText(String s, int limit)
	 {
		int start = 0, pos = 1;
		String lines = "";
		do
		 {
			String str = s.substring(start, pos);
			measureWidth(str);
			if (maxLineWidth >= limit)
			 {
				char c;
				int end = pos;
				if (s.charAt(pos) == ' ') pos--;
				while (pos > start && (c = s.charAt(pos)) != ' ' && c != '\n' && c != ';') pos--;
				// a word with no break before it on its line stays whole
				if (pos <= start)
				 {
					pos = end + 1;
					continue;
				}
				lines += s.substring(start, pos) + "|";
				start = pos + 1;
				pos = start + 1;
			}
			else
			 {
				pos++;
			}
		}
		while (pos < s.length());
		// The rest after the last break is appended without being measured.
		lines += s.substring(start, s.length());
		return lines;
	}

	/* Applies flip transforms and (optionally) recolors 32-bit pixel data in place */
	private void setFrame(byte flip, int idx, int w, int h)
	 {
		byte trans = (byte)(flip ^ this.moduleFlip[idx]);
		int px = 0, pW = 0, py;
		int[] pix = this.moduleBitmaps[idx];
		int total = w * h;
		switch (trans & 0x3)
		 {
			case 0:
				break;
			case 1:
				// mirror each row horizontally
				for (px = 0; px < h; px++)
				 {
					// Row px is read backwards from its last pixel.
					py = (px + 1) * w;
					for (int k = 0; k < w; k++)
					 {
						TextSprite.pixelBuffer[pW++] = pix[--py];
					}
				}
				break;
			case 2:
				// flip rows vertically
				pW = 0;
				for (px = 0; px < h; px++)
				 {
					System.arraycopy(pix, (h - px - 1) * w, TextSprite.pixelBuffer, pW, w);
					pW = w * (px + 1);
				}
				break;
			case 3:
				// reverse all pixels
				py = total;
				for (px = 0; px < total; px++)
				 {
					TextSprite.pixelBuffer[pW++] = pix[--py];
				}
				break;
		}
		if (this.moduleAlpha[idx] != this.drawAlpha)
		 {
			this.moduleAlpha[idx] = this.drawAlpha;
			pix = TextSprite.pixelBuffer;
			if ((trans & 0x3) == 0)
			 {
				pix = this.moduleBitmaps[idx];
			}
			int alpha = this.drawAlpha << 24;
			for (px = 0; px < total; px++)
			 {
				// Pixels whose RGB is 0xFF00FF become fully transparent instead of taking
				// drawAlpha.
				if ((pix[px] & 0x00ffffff) == 0x00FF00FF)
				 {
					this.moduleBitmaps[idx][px] = 0x00FF00FF;
				}
				else
				 {
					this.moduleBitmaps[idx][px] = alpha | (pix[px] & 0x00ffffff);
				}
			}
		}
		else
		 {
			for (px = 0; px < total; px++)
			 {
				this.moduleBitmaps[idx][px] = TextSprite.pixelBuffer[px];
			}
		}
		this.moduleFlip[idx] = flip;
	}
}
