import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextSprite
 {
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

	private void parseData(byte[] dat, int p)
	 {
		try
		 {
			int id;
			if ((id = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8)) != 0x3df)
			 {
				return;
			}
			this.flags = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8) + ((dat[p++] & 0xff) << 16) + ((dat[p++] & 0xff) << 24);
			if ((this.flags & 0x000001) != 0)
			 {
				this.moduleCount = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8);
				if (this.moduleCount > 0)
				 {
					if ((this.flags & 0x000002) != 0)
					 {
						this.frameX = new byte[this.moduleCount];
						this.frameY = new byte[this.moduleCount];
					}
					this.frameWidth = new byte[this.moduleCount];
					this.frameHeight = new byte[this.moduleCount];
					for (int i = 0; i < this.moduleCount; i++)
					 {
						if ((dat[p] & 0xff) == 255)
						 {
							p += 7;
						}
						else
						 {
							if ((this.flags & 0x000002) != 0)
							 {
								this.frameX[i] = dat[p++];
								this.frameY[i] = dat[p++];
							}
							this.frameWidth[i] = dat[p++];
							this.frameHeight[i] = dat[p++];
						}
					}
				}
			}
			if ((this.flags & 0x00100) != 0)
			 {
				this.tileCount = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8);
				if (this.tileCount > 0)
				 {
					if ((this.flags & 0x00400) != 0)
					 {
						this.tileData = new byte[this.tileCount * 6];
					}
					else
					 {
						this.tileData = new byte[this.tileCount << 2];
					}
					System.arraycopy(dat, p, this.tileData, 0, this.tileData.length);
					p += this.tileData.length;
				}
				int glyphCount;
				if ((glyphCount = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8)) > 0)
				 {
					if ((this.flags & 0x00800) != 0)
					 {
						this.glyphSmall = new byte[glyphCount];
						this.glyphOffset = new short[glyphCount];
						for (int i = 0; i < glyphCount; i++)
						 {
							this.glyphSmall[i] = dat[p++];
							this.glyphOffset[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
						}
					}
					else
					 {
						this.glyphIndex = new short[glyphCount];
						this.glyphOffset = new short[glyphCount];
						for (int i = 0; i < glyphCount; i++)
						 {
							this.glyphIndex[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
							this.glyphOffset[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
						}
					}
					if ((this.flags & 0x01000) == 0)
					 {
						this.glyphPixels = new byte[glyphCount << 2];
						System.arraycopy(dat, p, this.glyphPixels, 0, this.glyphPixels.length);
						p += this.glyphPixels.length;
					}
					if ((this.flags & 0x02000) != 0)
					 {
						this.glyphExtra = new byte[glyphCount << 2];
						System.arraycopy(dat, p, this.glyphExtra, 0, this.glyphExtra.length);
						p += this.glyphExtra.length;
					}
				}
			}
			if ((this.flags & 0x10000) != 0)
			 {
				this.pieceCount = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8);
				if (this.pieceCount > 0)
				 {
					this.pieceData = new byte[this.pieceCount * 5];
					System.arraycopy(dat, p, this.pieceData, 0, this.pieceData.length);
					p += this.pieceData.length;
				}
				int colCount;
				if ((colCount = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8)) > 0)
				 {
					if ((this.flags & 0x80000) != 0)
					 {
						this.colorIndex = new byte[colCount];
						this.colorRef = new short[colCount];
						for (int i = 0; i < colCount; i++)
						 {
							this.colorIndex[i] = dat[p++];
							this.colorRef[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
						}
					}
					else
					 {
						this.colorOffset = new short[colCount];
						this.colorRef = new short[colCount];
						for (int i = 0; i < colCount; i++)
						 {
							this.colorOffset[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
							this.colorRef[i] = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
						}
					}
				}
			}
			if (this.moduleCount <= 0)
			 {
				return;
			}
			int imgType = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
			this.paletteCount = dat[p++] & 0xff;
			int colorCount;
			if ((colorCount = dat[p++] & 0xff) == 0)
			 {
				colorCount = 256;
			}
			this.paletteTable = new int[this.paletteCount][];
			for (int i = 0; i < this.paletteCount; i++)
			 {
				this.paletteTable[i] = new int[colorCount];
				if (imgType == -30584)
				 {
					for (int j = 0; j < colorCount; j++)
					 {
						int red, green, blue, alpha, color;
						color = (alpha = (blue = (green = (red = dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8)) + ((dat[p++] & 0xff) << 16)) + ((dat[p++] & 0xff) << 24));
						if ((color & 0xff000000) != 0xff000000)
						 {
							this.hasAlpha = true;
						}
						this.paletteTable[i][j] = color;
					}
				}
			}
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
			this.dataFormat = (short) ((dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8));
			if (this.moduleCount > 0)
			 {
				this.frameDataOffset = new short[this.moduleCount];
				int offset = 0;
				int tmp = p;
				for (int i = 0; i < this.moduleCount; i++)
				 {
					int frameSize;
					frameSize = (dat[tmp++] & 0xff) + ((dat[tmp++] & 0xff) << 8);
					this.frameDataOffset[i] = (short) offset;
					offset += frameSize;
					tmp += frameSize;
				}
				this.packedPixels = new byte[offset];
				for (int i = 0; i < this.moduleCount; i++)
				 {
					int frameSize;
					frameSize = (dat[p++] & 0xff) + ((dat[p++] & 0xff) << 8);
					System.arraycopy(dat, p, this.packedPixels, this.frameDataOffset[i] & 0xffff, frameSize);
					p += frameSize;
				}
			}
			return;
		}
		catch (Exception e)
		 {
		}
	}

	public final void releaseData()
	 {
		this.packedPixels = null;
		this.frameDataOffset = null;
	}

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

	private int[] decodeFrame(int frameIdx, int palType)
	 {
		if (this.packedPixels == null || this.frameDataOffset == null)
		 {
			return null;
		}
		int w = this.frameWidth[frameIdx] & 0xff;
		int h = this.frameHeight[frameIdx] & 0xff;
		int[] result = TextSprite.pixelBuffer;
		if (this.mode != 0)
		 {
			result = new int[w * h + 7];
		}
		int[] pal;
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
		int srcPos = this.frameDataOffset[frameIdx] & 0xffff;
		int pos = 0;
		int total = w * h;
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
			while (pos < total)
			 {
				result[pos++] = pal[(src[srcPos] >> 4) & 15];
				result[pos++] = pal[src[srcPos] & 15];
				srcPos++;
			}
		}
		else if (this.dataFormat == 0x0400)
		 {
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
			while (pos < total)
			 {
				result[pos++] = pal[src[srcPos++] & 0xff];
			}
		}
		return result;
	}

	public final void loadFrames(int frameIdx, int from, int to, int offType)
	 {
		this.loadFramesWithMode(frameIdx, from, to, offType, 0);
	}

	/* Caches module images of palette pal, modules from..to (-1: all); the last argument is not used here */
	final void cacheImages(int pal, int from, int to, int offType, int palType, int unused)
	 {
		this.loadFramesWithMode(pal, from, to, offType, palType);
	}

	public final void loadFramesWithMode(int frameIdx, int from, int to, int offType, int palType)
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
		if (this.imageCache[frameIdx] == null)
		 {
			this.imageCache[frameIdx] = new Image[this.moduleCount];
		}
		if (TextSprite.pixelBuffer == null)
		 {
			TextSprite.pixelBuffer = new int[8192];
		}
		if (offType >= 0)
		 {
			for (int i = from; i <= to; i++)
			 {
				this.imageCache[frameIdx][i] = this.imageCache[offType][i];
			}
		}
		else
		 {
			int prev = this.palette;
			this.palette = frameIdx;
			for (int i = from; i <= to; i++)
			 {
				int[] px;
				int w = this.frameWidth[i] & 0xff;
				int h = this.frameHeight[i] & 0xff;
				if (w > 0 && h > 0 && (px = this.decodeFrame(i, palType)) != null)
				 {
					if (this.mode != 0)
					 {
						if (this.frameBitmaps == null)
						 {
							this.frameBitmaps = new int[this.moduleCount][];
							this.frameKey = new int[this.moduleCount];
							this.frameFlags = new byte[this.moduleCount];
							this.frameLayer = new byte[this.moduleCount];
						}
						this.frameBitmaps[i] = px;
						this.frameKey[i] = 0xff;
						this.frameFlags[i] = 0;
						this.frameLayer[i] = (byte)this.palette;
					}
					else
					 {
						this.imageCache[frameIdx][i] = Image.createRGBImage(px, w, h, this.hasAlpha);
					}
				}
			}
			this.palette = prev;
		}
	}

	public final int getGlyphCode(int idx)
	 {
		if ((this.flags & 0x80000) != 0)
		 {
			return this.colorIndex[idx] & 0xff;
		}
		else
		 {
			return this.colorOffset[idx] & 0xffff;
		}
	}

	int getSubCount(int id)
	 {
		if ((this.flags & 0x00800) != 0)
		 {
			return this.glyphSmall[id] & 0xff;
		}
		return this.glyphIndex[id] & 0xffff;
	}

	public final void drawGroup(Graphics g, int id, int x, int y, int trans, int type, int blend)
	 {
		int count;
		count = this.getSubCount(id);
		for (int i = 0; i < count; i++)
		 {
			this.drawGlyph(g, id, i, x, y, trans);
		}
	}

	/* Draws frame id (a group of modules); same as drawGroupMode with mode and id swapped */
	final void drawFrame(Graphics g, int id, int mode, int x, int y, int trans, int type, int blend)
	 {
		this.drawGroupMode(g, mode, id, x, y, trans, type, blend);
	}

	public final void drawGroupMode(Graphics g, int mode, int id, int x, int y, int trans, int type, int blend)
	 {
		int count;
		count = this.getSubCount(id);
		for (int i = 0; i < count; i++)
		 {
			if (mode == 0)
			 {
				this.drawGlyph(g, id, i, x, y, trans);
			}
			else if (mode == 1)
			 {
				this.drawGlyph(g, id, i, x, y, trans);
			}
		}
	}

	private void drawGlyph(Graphics g, int id, int idx, int x, int y, int trans)
	 {
		int off;
		int flags;
		if ((this.flags & 0x00400) != 0)
		 {
			off = (this.glyphOffset[id] + idx) * 6;
			flags = this.tileData[off + 5] & 0xff;
		}
		else
		 {
			off = this.glyphOffset[id] + idx << 2;
			flags = this.tileData[off + 3] & 0xff;
		}
		int frame = (this.tileData[off] & 0xff) | ((flags & 0xc0) << 2);
		int ox, oy;
		if ((this.flags & 0x00400) != 0)
		 {
			if ((trans & 1) != 0)
			 {
				ox = x - (short)((this.tileData[off + 1] & 0xff) + ((this.tileData[off + 2] & 0xff) << 8));
			}
			else
			 {
				ox = x + (short)((this.tileData[off + 1] & 0xff) + ((this.tileData[off + 2] & 0xff) << 8));
			}
			if ((trans & 2) != 0)
			 {
				oy = y - (short)((this.tileData[off + 3] & 0xff) + ((this.tileData[off + 4] & 0xff) << 8));
			}
			else
			 {
				oy = y + (short)((this.tileData[off + 3] & 0xff) + ((this.tileData[off + 4] & 0xff) << 8));
			}
		}
		else
		 {
			if ((trans & 1) != 0)
			 {
				ox = x - this.tileData[off + 1];
			}
			else
			 {
				ox = x + this.tileData[off + 1];
			}
			if ((trans & 2) != 0)
			 {
				oy = y - this.tileData[off + 2];
			}
			else
			 {
				oy = y + this.tileData[off + 2];
			}
		}
		if ((trans & 1) != 0)
		 {
			ox -= this.frameWidth[frame] & 0xff;
		}
		if ((trans & 2) != 0)
		 {
			oy -= this.frameHeight[frame] & 0xff;
		}
		if (GameCanvas.compositeMode)
		 {
			if (GameCanvas.partIndices[0] == 0)
			 {
				if (frame >= 0 && frame < 5)
				 {
					GameCanvas.partSheets[62 + GameCanvas.partIndices[2]].setPaletteIndex(GameCanvas.partIndices[3] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[62 + GameCanvas.partIndices[2]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[3]]);
					}
					GameCanvas.partSheets[62 + GameCanvas.partIndices[2]].drawFrame(g, frame - 0, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 5 && frame < 9)
				 {
					GameCanvas.partSheets[77 + GameCanvas.styleTable[GameCanvas.partIndices[4] << 1]].setPaletteIndex(GameCanvas.partIndices[5] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[77 + GameCanvas.styleTable[GameCanvas.partIndices[4] << 1]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[5]]);
					}
					GameCanvas.partSheets[77 + GameCanvas.styleTable[GameCanvas.partIndices[4] << 1]].drawFrame(g, frame - 5, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 9 && frame < 80)
				 {
					GameCanvas.partSheets[92 + GameCanvas.styleTable[(GameCanvas.partIndices[4] << 1) + 1]].setPaletteIndex(GameCanvas.partIndices[5] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[92 + GameCanvas.styleTable[(GameCanvas.partIndices[4] << 1) + 1]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[5]]);
					}
					GameCanvas.partSheets[92 + GameCanvas.styleTable[(GameCanvas.partIndices[4] << 1) + 1]].drawFrame(g, frame - 9, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 80 && frame < 114)
				 {
					GameCanvas.partSheets[107 + GameCanvas.partIndices[6]].setPaletteIndex(GameCanvas.partIndices[7] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[107 + GameCanvas.partIndices[6]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[7]]);
					}
					GameCanvas.partSheets[107 + GameCanvas.partIndices[6]].drawFrame(g, frame - 80, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 114 && frame < 123)
				 {
					GameCanvas.partSheets[122 + GameCanvas.partIndices[8]].setPaletteIndex(GameCanvas.partIndices[9] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[122 + GameCanvas.partIndices[8]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[9]]);
					}
					GameCanvas.partSheets[122 + GameCanvas.partIndices[8]].drawFrame(g, frame - 114, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 123 && frame < 166)
				 {
					GameCanvas.partSheets[60].setPaletteIndex(GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[60].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[0]);
					}
					GameCanvas.partSheets[60].drawFrame(g, frame - 123, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 166)
				 {
					GameCanvas.partSheets[61].drawFrame(g, frame - 166, ox, oy, trans ^ (flags & 0xf));
					return;
				}
			}
			else
			 {
				if (frame >= 0 && frame < 5)
				 {
					GameCanvas.partSheets[134 + GameCanvas.partIndices[2]].setPaletteIndex(GameCanvas.partIndices[3] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[134 + GameCanvas.partIndices[2]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[3]]);
					}
					GameCanvas.partSheets[134 + GameCanvas.partIndices[2]].drawFrame(g, frame - 0, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 5 && frame < 9)
				 {
					GameCanvas.partSheets[149 + GameCanvas.altStyleTable[GameCanvas.partIndices[4] << 1]].setPaletteIndex(GameCanvas.partIndices[5] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[149 + GameCanvas.altStyleTable[GameCanvas.partIndices[4] << 1]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[5]]);
					}
					GameCanvas.partSheets[149 + GameCanvas.altStyleTable[GameCanvas.partIndices[4] << 1]].drawFrame(g, frame - 5, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 9 && frame < 48)
				 {
					GameCanvas.partSheets[164 + GameCanvas.altStyleTable[(GameCanvas.partIndices[4] << 1) + 1]].setPaletteIndex(GameCanvas.partIndices[5] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[164 + GameCanvas.altStyleTable[(GameCanvas.partIndices[4] << 1) + 1]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[5]]);
					}
					GameCanvas.partSheets[164 + GameCanvas.altStyleTable[(GameCanvas.partIndices[4] << 1) + 1]].drawFrame(g, frame - 9, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 48 && frame < 81)
				 {
					GameCanvas.partSheets[179 + GameCanvas.partIndices[6]].setPaletteIndex(GameCanvas.partIndices[7] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[179 + GameCanvas.partIndices[6]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[7]]);
					}
					GameCanvas.partSheets[179 + GameCanvas.partIndices[6]].drawFrame(g, frame - 48, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 81 && frame < 89)
				 {
					GameCanvas.partSheets[194 + GameCanvas.partIndices[8]].setPaletteIndex(GameCanvas.partIndices[9] + GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[194 + GameCanvas.partIndices[8]].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[GameCanvas.partIndices[9]]);
					}
					GameCanvas.partSheets[194 + GameCanvas.partIndices[8]].drawFrame(g, frame - 81, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 89 && frame < 132)
				 {
					GameCanvas.partSheets[60].setPaletteIndex(GameCanvas.partIndices[1] * 16);
					if (GameCanvas.useCustomColors)
					 {
						GameCanvas.partSheets[60].setPaletteColors(GameCanvas.primaryColors[GameCanvas.partIndices[1]], GameCanvas.secondaryColors[0]);
					}
					GameCanvas.partSheets[60].drawFrame(g, frame - 89, ox, oy, trans ^ (flags & 0xf));
					return;
				}
				else if (frame >= 132)
				 {
					GameCanvas.partSheets[61].drawFrame(g, frame - 132, ox, oy, trans ^ (flags & 0xf));
					return;
				}
			}
		}
		else
		 {
			this.drawFrame(g, frame, ox, oy, trans ^ (flags & 0xf));
		}
	}

	public final void drawFrame(Graphics g, int frameIdx, int x, int y, int trans)
	 {
		Image img;
		int w = this.frameWidth[frameIdx] & 0xff;
		int h = this.frameHeight[frameIdx] & 0xff;
		if (w <= 0 || h <= 0)
		 {
			return;
		}
		if (this.mode == 1 || this.mode == 2)
		 {
			byte b;
			int[] px;
			if (this.frameLayer[frameIdx] != this.palette && (px = this.decodeFrame(frameIdx, 0x0200)) != null)
			 {
				this.frameBitmaps[frameIdx] = px;
				this.frameKey[frameIdx] = 0xff;
				this.frameFlags[frameIdx] = 0;
				this.frameLayer[frameIdx] = (byte)this.palette;
			}
			if ((b = (byte)(trans & 0x3)) != this.frameFlags[frameIdx] || this.frameKey[frameIdx] != this.paletteKey)
			 {
				this.setFrame(b, frameIdx, w, h);
			}
			g.drawRGB(this.frameBitmaps[frameIdx], 0, w, x, y, w, h, true);
			return;
		}
		img = null;
		if (this.imageCache != null)
		 {
			if (this.palette > this.imageCache.length - 1)
			 {
				this.palette = this.imageCache.length - 1;
			}
		}
		if (this.imageCache != null && this.imageCache[this.palette] != null)
		 {
			img = this.imageCache[this.palette][frameIdx];
		}
		if (img == null)
		 {
			int[] px;
			if ((px = this.decodeFrame(frameIdx, trans)) == null)
			 {
				return;
			}
			img = Image.createRGBImage(px, w, h, this.hasAlpha);
		}
		int imgW = img.getWidth();
		int imgH = img.getHeight();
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

	public final void setPaletteIndex(int idx)
	 {
		this.palette = idx;
	}

	/* Height of one text line without the gap: module 0's height */
	final int getLineHeight()
	 {
		return frameHeight[0] & 0xFF;
	}

	public final int getPaletteIndex()
	 {
		return this.palette;
	}

	/* Character map for font rendering */
	private static int charIndex(char c)
	 {
		int idx = 0;
		try
		 {
			if ((idx = " !\"#$%&'()[]*+,-./0123456789:;=?©@ABCDEFGHIJKLMNOPQRSTUVWXYZÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û£abcdefghijklmnopqrstuvwxyzáäèéíóöúýçðêñÞüìûò".indexOf(c)) == -1)
			 {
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
	static int fontHeight;
	static int size; /* width set by measureString */
	static boolean underlined = false;

	/* Rendering parameters */
	public byte[] metrics = {5}; /* [0]: extra gap between text lines */
	public int charGap = 1;
	static int rangeStart = -1;
	static int rangeEnd = -1;
	public int mode = 0;
	private int[][] frameBitmaps; /* software render output */
	public	int[]  frameKey;
	public byte[]  frameFlags	= null;
	public byte[]  frameLayer	= null;
	public	int    paletteKey;
	private static int[]  pixelBuffer = new int[8192];

	/* Sprite flags */
	private int flags;

	public static boolean swapAlpha = false;

	/* Frame data */
	int moduleCount;
	int tileMaps; /* tile-map count set by the loader when positive */
	byte[] frameX, frameY;
	byte[] frameWidth, frameHeight;

	/* Glyph tile data */
	byte[]  glyphSmall;
	short[] glyphIndex;
	short[] glyphOffset;
	byte[]  glyphPixels;
	byte[]  glyphExtra;
	int tileCount;
	byte[] tileData;

	/* Colors */
	public byte[]  colorIndex;
	public	short[] colorOffset;
	public	short[] colorRef;

	/* Pieces */
	private int pieceCount;
	public byte[] pieceData;

	/* Palettes */
	public int paletteCount;
	private  int[][] paletteTable;
	int palette;
	private boolean hasAlpha;

	/* Decoded frame data */
	private short dataFormat;
	private byte[] packedPixels;
	private short[] frameDataOffset;

	/* Image cache */
	Image[][] imageCache;

	/* Measures text width of 's' and sets internal fontHeight */
	final int measureWidth(String s)
	 {
		maxLineWidth = 0;
		fontHeight = (frameHeight[0] & 0xFF);
		int ll = 0;
		int start = (rangeStart >= 0 ? rangeStart : 0);
		int end = (rangeEnd >= 0 ? rangeEnd : s.length());
		for (int ci = start; ci < end; ci++)
		 {
			char c;
			int t;
			int cw;
			if ((c = s.charAt(ci)) == 32)
			 {
				cw = (frameWidth[0] & 255) + charGap + tileData[1];
				ll += cw;
			}
			else if (c == 124 || c == 10)
			 {
				// newline
				if (ll > maxLineWidth) maxLineWidth = ll;
				ll = 0;
				fontHeight += metrics[0] + (frameHeight[0] & 255);
			}
			else if (c == 94)
			 {
				ci++;
			}
			else
			 {
				if (c > 32) c = (char) charIndex(c);
				if (c > 255) c = 255;
				t = tileData[c << 2] & 255; // glyph frame index
				cw = (frameWidth[t] & 255) + charGap - tileData[(c << 2) + 1] + tileData[1];
				ll += cw;
			}
		}
		if (ll > maxLineWidth) maxLineWidth = ll;
		if (maxLineWidth > 0) maxLineWidth -= tileData[1]; // remove trailing char spacing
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
		setPaletteIndex(pal);
		drawText(g, s, x, y, anchor);
	}

	/* Renders text using the font glyph data */
	final void drawText(Graphics g, String s, int ax, int ay, int anchor)
	 {
		int nal;
		int aax, aay;
		aay = ay - tileData[2]; // vertical offset from glyph data
		if ((anchor & (32 | 8 | 2 | 1)) != 0)
		 {
			measureWidth(s);
			if ((anchor & 8) != 0) ax -= maxLineWidth;
			else if ((anchor & 1) != 0) ax -= maxLineWidth >> 1;
			if ((anchor & 32) != 0) aay -= fontHeight;
			else if ((anchor & 2) != 0) aay -= fontHeight >> 1;
		}
		aax = ax;
		nal = palette;
		int start = (rangeStart >= 0 ? rangeStart : 0);
		int end = (rangeEnd >= 0 ? rangeEnd : s.length());
		for (int ei = start; ei < end; ei++)
		 {
			char ch;
			int g2;
			if ((ch = s.charAt(ei)) == 32) aax += (frameWidth[0] & 255) + charGap + tileData[1];
			else if (ch == 124 || ch == 10)
			 {
				// newline
				aax = ax; aay += metrics[0] + (frameHeight[0] & 255);
			}
			else if (ch == 94)
			 {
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
				g2 = tileData[ch << 2] & 255;
				drawGlyph(g, 0, ch, aax, aay, 0);
				aax += (frameWidth[g2] & 255) + charGap - tileData[(ch << 2) + 1] + tileData[1];
			}
		}
		palette = nal;
		rangeStart = -1; rangeEnd = -1;
	}

	/* renders multi-line text (| or \n separated) */
	final boolean drawWrappedText(Graphics g, String s, int ax, int ay, int anchor)
	 {
		int tc, lift = 100, pos, lh;
		boolean first = true;
		int y2 = ay - 1;
		tc = 0;
		pos = s.length();
		int[] rl = new int[lift];
		for (int ci = 0; ci < pos; ci++)
		 {
			if (s.charAt(ci) == '|' || s.charAt(ci) == '\n')
			 {
				rl[tc++] = ci;
			}
		}
		rl[tc++] = pos; // end marker
		lh = metrics[0] + (frameHeight[0] & 255);
		if ((anchor & 32) != 0)
		 {
			y2 -= lh * (tc - 1);
		}
		else if ((anchor & 2) != 0)
		 {
			y2 -= (lh * (tc - 1)) >> 1;
		}
		for (int ln = 0; ln < tc; ln++)
		 {
			rangeStart = (ln > 0 ? rl[ln - 1] + 1 : 0);
			rangeEnd = rl[ln];
			drawText(g, s, ax, y2 + ln * lh, anchor);
			if (y2 + ln * lh > -10) first = false;
		}
		rangeStart = -1; rangeEnd = -1;
		return first;
	}

	/* Substitutes tokens in 's' with game values */
	static String expandTextCodes(String s)
	 {
		String nam = "";
		String nam2 = "";
		if (GameCanvas.gameVars[86] != 127 && GameCanvas.gameVars[86] > 0)
		 {
			int ab;
			if ((ab = GameCanvas.recordData[GameCanvas.gameVars[86] * 194]) < 0) ab = 256 + ab;
			nam = GameCanvas.getNameText(GameCanvas.textBank, ab);
		}
		if (GameCanvas.gameVars[87] != 127 && GameCanvas.gameVars[87] != 0 && GameCanvas.gameVars[87] != 5 && GameCanvas.gameVars[87] != 6)
		 {
			int ab;
			if ((ab = GameCanvas.recordData[GameCanvas.gameVars[87] * 194]) < 0) ab = 256 + ab;
			nam2 = GameCanvas.getNameText(GameCanvas.textBank, ab);
		}
		else if (GameCanvas.gameVars[88] != 127 && GameCanvas.gameVars[88] != 0)
		 {
			int ab;
			if ((ab = GameCanvas.recordData[GameCanvas.gameVars[88] * 194]) < 0) ab = 256 + ab;
			nam2 = GameCanvas.getNameText(GameCanvas.textBank, ab);
		}
		try
		 {
			int sz;
			if ((sz = s.length()) == 0) return null;
			char[] out = new char[sz + 256];
			int oi = 0;
			String tx;
			char[] ca = null;
			int n = -1, i;
			int n2 = -1;
			int n3 = -1;
			byte gcx = -1, gcy = -1;
			try
			 {
				if (GameCanvas.gameVars[86] != 127 && GameCanvas.gameVars[86] != 0)
				 {
					gcx = GameCanvas.recordData[GameCanvas.gameVars[86] * 194 + 1];
				}
				if (GameCanvas.gameVars[87] != 127 && GameCanvas.gameVars[87] != 0)
				 {
					gcy = GameCanvas.recordData[GameCanvas.gameVars[87] * 194 + 1];
				}
				else if (GameCanvas.gameVars[88] != 127 && GameCanvas.gameVars[88] != 0)
				 {
					gcy = GameCanvas.recordData[GameCanvas.gameVars[88] * 194 + 1];
				}
			}
			catch (Exception e)
			 {
			}
			byte fl;
			fl = GameCanvas.gameVars[0];
			for (int j = 0; j < sz; j++)
			 {
				ca = null;
				i = 0 + j;
				if (s.charAt(i) == '+')
				 {
					n = (n >= 0 ? -1 : 0);
				}
				else if (s.charAt(i) == '_')
				 {
					n = (n >= 0 ? -1 : 1);
				}
				else if (n >= 0 && n != fl)
				 {
				}
				else if (s.charAt(i) == '=')
				 {
					n2 = (n2 >= 0 ? -1 : 0);
				}
				else if (s.charAt(i) == '`')
				 {
					n2 = (n2 >= 0 ? -1 : 1);
				}
				else if (n2 >= 0 && n2 != gcx)
				 {
				}
				else if (s.charAt(i) == '\\')
				 {
					n3 = (n3 >= 0 ? -1 : 0);
				}
				else if (s.charAt(i) == '/')
				 {
					n3 = (n3 >= 0 ? -1 : 1);
				}
				else if (n3 >= 0 && n3 != gcy)
				 {
				}
				else
				 {
					if (s.charAt(i) == '}')
					 {
						int aa = 0, c;
						boolean ab = false;
						for (int ac = 0; ac < 9 && !ab; ac++)
						 {
							if ((c = (GameCanvas.gameVars[10 + ac] < 0 ? GameCanvas.gameVars[10 + ac] & 0xFF : GameCanvas.gameVars[10 + ac])) != 0) aa++;
							else ab = true;
						}
						ca = new char[aa];
						for (int ac = 0; ac < aa; ac++)
						 {
							ca[ac] = (char) (GameCanvas.gameVars[10 + ac] < 0 ? GameCanvas.gameVars[10 + ac] & 0xFF : GameCanvas.gameVars[10 + ac]);
							if (ca[ac] < 0) ca[ac] = ' ';
						}
					}
					else if (s.charAt(i) == '^')
					 {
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
						tx = Battle.formatTime(Battle.clock / 1000, true);
						ca = new char[tx.length()];
						for (int ac = 0; ac < tx.length(); ac++)
						 {
							ca[ac] = tx.charAt(ac);
						}
					}
					else if (s.charAt(i) == '<')
					 {
						int ab;
						if ((ab = GameCanvas.recordData[GameCanvas.currentActor.data[12] * 194]) < 0) ab = 256 + ab;
						tx = GameCanvas.getText(GameCanvas.textBank, ab);
						ca = new char[tx.length()];
						for (int ac = 0; ac < tx.length(); ac++)
						 {
							ca[ac] = tx.charAt(ac);
						}
					}
					else if (s.charAt(i) == '>')
					 {
						int ab;
						if ((ab = GameCanvas.recordData[GameCanvas.gameVars[66] * 194]) < 0) ab = 256 + ab;
						tx = GameCanvas.getText(GameCanvas.textBank, ab);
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
						int ab = 7;
						switch (GameCanvas.gameVars[67])
						 {
							case 0:
								ab += 5;
								break;
							case 1:
								ab += 2;
								break;
							case 3:
								ab += 3;
								break;
							case 4:
								ab += 1;
								break;
							case 8:
								ab += 0;
								break;
							case 10:
								ab += 4;
								break;
						}
						tx = GameCanvas.getText(GameCanvas.menuTextBank, ab);
						ca = new char[tx.length()];
						for (int ac = 0; ac < tx.length(); ac++)
						 {
							ca[ac] = tx.charAt(ac);
						}
					}
					else out[oi++] = s.charAt(i);
					if (ca != null)
					 {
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
		int ci = 0, ff = 1;
		String lines = "";
		do
		 {
			String str = s.substring(ci, ff);
			measureWidth(str);
			if (maxLineWidth >= limit)
			 {
				char c;
				int end = ff;
				if (s.charAt(ff) == ' ') ff--;
				while ((ff > ci && (c = s.charAt(ff)) != ' ' && c != '\n' && c != ';')) ff--;
				// a word with no break before it on its line stays whole
				if (ff <= ci)
				 {
					ff = end + 1;
					continue;
				}
				lines += s.substring(ci, ff) + "|";
				ci = ff + 1;
				ff = ci + 1;
			}
			else
			 {
				ff++;
			}
		}
		while (ff < s.length());
		lines += s.substring(ci, s.length());
		return lines;
	}

	/* Applies flip transforms and (optionally) recolors 32-bit pixel data in place */
	private void setFrame(byte mode, int idx, int w, int h)
	 {
		byte tr4 = (byte)(mode ^ this.frameFlags[idx]);
		int px = 0, pW = 0, py;
		int[] pix = this.frameBitmaps[idx];
		int tl = w * h;
		switch (tr4 & 0x3)
		 {
			case 0:
				break;
			case 1:
				// mirror each row horizontally
				for (px = 0; px < h; px++)
				 {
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
				py = tl;
				for (px = 0; px < tl; px++)
				 {
					TextSprite.pixelBuffer[pW++] = pix[--py];
				}
				break;
		}
		if (this.frameKey[idx] != this.paletteKey)
		 {
			this.frameKey[idx] = this.paletteKey;
			pix = TextSprite.pixelBuffer;
			if ((tr4 & 0x3) == 0)
			 {
				pix = this.frameBitmaps[idx];
			}
			int alpha = this.paletteKey << 24;
			for (px = 0; px < tl; px++)
			 {
				if ((pix[px] & 0x00ffffff) == 0x00FF00FF)
				 {
					this.frameBitmaps[idx][px] = 0x00FF00FF;
				}
				else
				 {
					this.frameBitmaps[idx][px] = alpha | (pix[px] & 0x00ffffff);
				}
			}
		}
		else
		 {
			for (px = 0; px < tl; px++)
			 {
				this.frameBitmaps[idx][px] = TextSprite.pixelBuffer[px];
			}
		}
		this.frameFlags[idx] = mode;
	}
}
