/*
 * Plays an animation from an AnimBank, and also draws text using the bank's frames as glyphs. load
 * acquires the shared bank data and sprite sheets, and release gives them back. Each update counts
 * down ticks and advances frameStep through the current sequence, and paint draws the parts of the
 * frame that frameStep points at. For text, character code c maps to frame c - 33, whose width
 * comes from the rect of that frame's last part. drawTextRect word-wraps text into a box by
 * handing each line to drawTextWrapped, which handles alignment, underline and '|' line breaks.
 */
import javax.microedition.lcdui.Graphics;

final class AnimPlayer {
   public AnimBank data;
   private int frameStep;
   private int ticks;
   public int x;
   public int y;
   public int sequence;
   public int layer;
   public int flags;
   public int animIndex;
   private SpriteSheet[] sheets;
   public int[] sheetKeys;
   public byte[] variantMasks;
   public byte[] paletteIndices;

   public AnimPlayer() {
   }

   public AnimPlayer(int id) {
      this.loadDefault(id);
   }

   /**
    * Releases any bank it already holds first, so reference counts stay balanced across repeated
    * loads. The fields keep the caller's arrays when given and the bank defaults otherwise.
    * Playback restarts at sequence 0, frame 0, with all flags cleared.
    */
   public final void load(int id, int[] sheetKeys, byte[] variantMasks, byte[] paletteIndices, int mode) {
      this.release();
      this.animIndex = id;
      Object[] loaded = AnimBank.acquire(id, sheetKeys, variantMasks, paletteIndices, mode);
      this.data = (AnimBank)loaded[0];
      this.sheets = (SpriteSheet[])loaded[1];
      this.sheetKeys = sheetKeys;
      this.variantMasks = variantMasks;
      this.paletteIndices = paletteIndices;
      if(this.sheetKeys == null) {
         this.sheetKeys = this.data.defaultSheetKeys;
      }

      if(this.variantMasks == null) {
         this.variantMasks = this.data.defaultVariantMasks;
      }

      if(this.paletteIndices == null) {
         this.paletteIndices = this.data.defaultPaletteIndices;
      }

      this.sequence = 0;
      this.frameStep = 0;
      this.flags = 0;
      this.ticks = 0;
   }

   public final void loadDefault(int id) {
      this.load(id, null, null, null, 15);
   }

   public final void loadWithPalette(int id, int palette) {
      // Only sprite set 0 gets this palette; drawPart uses 0 for any set past the end of the array.
      this.paletteIndices = new byte[]{(byte)palette};
      this.load(id, null, null, this.paletteIndices, 15);
   }

   /**
    * Both fields are nulled, so a second call does nothing.
    */
   public final void release() {
      if(this.data != null) {
         this.data.release();
         this.data = null;
      }

      if(this.sheets != null) {
         for(int i = 0; i < this.sheets.length; ++i) {
            if(this.sheets[i] != null) {
               this.sheets[i].release();
            }
         }

         this.sheets = null;
      }

   }

   /**
    * Flag 1 hides the player and flag 32 mirrors it horizontally. frameStep + 1 skips the control
    * byte in slot 0.
    */
   public final void paint(Graphics g) {
      if(this.data != null) {
         if(!this.hasFlag(1)) {
            this.paintParts(g, this.data.frames[this.sequence][this.frameStep + 1], this.x, this.y, this.hasFlag(32)?1:0);
         }

      }
   }

   public final void paintParts(Graphics g, int frameIdx, int x, int y, int flip) {
      int count = this.data.frameParts[frameIdx].length;
      while(--count >= 0) {
         // Only parts whose low 3 bits equal 1 are drawn. Iterating from the end draws the last
         // part first, so earlier parts end up on top.
         if((this.data.frameParts[frameIdx][count] & 7) == 1) {
            this.data.drawPart(this.sheets, this.data.frameParts[frameIdx][count], g, x, y, this.paletteIndices, flip);
         }
      }

   }

   /**
    * Each step reloads ticks from the low 5 bits of the control byte, so a value of n shows each
    * frame for n + 1 updates. Example: for row {n, a, b}, frame a shows while frameStep is 0 and b
    * while it is 1. Reaching 2 either holds on b when bit 6 is set, or returns to a via
    * resetSequence.
    */
   public final void update() {
      if(this.ticks <= 0) {
         ++this.frameStep;

         try {
            this.ticks = this.data.frames[this.sequence][0] & 31;
         } catch (Exception e) {
            System.out.println("false");
         }

         if(this.frameStep >= this.data.frames[this.sequence].length - 1) {
            if(((this.data.frames[this.sequence][0] & 64) >> 6) != 0) {
               --this.frameStep;
            } else {
               this.resetSequence();
            }
         }
      } else {
         --this.ticks;
      }

   }

   public final void setFlag(int flag, boolean set) {
      if(set) {
         this.flags |= flag;
      } else {
         this.flags &= ~flag;
      }

   }

   /**
    * Returns true only when every bit in flag is set.
    */
   private boolean hasFlag(int flag) {
      if((this.flags & flag) == flag) {
         return true;
      } else {
         return false;
      }
   }

   private void resetSequence() {
      this.frameStep = 0;
      this.ticks = this.data.frames[this.sequence][0] & 31;
   }

   /**
    * Ignored until data is loaded. Otherwise it restarts at the sequence's first frame with a full
    * tick count.
    */
   public final void setSequence(int seq) {
      if(this.data != null) {
         this.sequence = seq;
         this.resetSequence();
      }
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Draws text using the loaded bank as a font. Mode value 8 right-aligns the text on x, and
    * value 1 centres it.
    */
   public final void drawText(Graphics g, String text, int x, int y, int lineHeight, int mode) {
      this.drawTextWrapped(g, text, 0, text.length(), x, y, lineHeight, mode);
   }

   public final void drawTextWrapped(Graphics g, String text, int begin, int maxLength, int x, int y, int lineHeight, int mode) {
      if(maxLength != 0) {
         int end = Math.min(begin + maxLength, text.length());
         int startX = x;
         // Only the width of the first line, because measureText stops at the first '|'.
         maxLength = this.measureText(text, begin, maxLength);
         boolean underline = false;
         if((mode & 8) != 0) {
            x -= maxLength;
         } else if((mode & 1) != 0) {
            x -= maxLength >> 1;
         }

         for(int i = begin; i < end; ++i) {
            int dx;

            int c;
            switch(c = text.charAt(i)) {
            case 32:
               dx = 5;
               break;
            case 95:
               // '_' toggles underlining
               underline = !underline;
               continue;
            // '|' starts a new line: realign from the original x using only the text up to the
            // next '|', and move down by lineHeight.
            case 124:
               maxLength = this.measureText(text, i + 1, end);
               if((mode & 8) != 0) {
                  x = startX - maxLength;
               } else if((mode & 1) != 0) {
                  x = startX - (maxLength >> 1);
               } else {
                  x = startX;
               }

               y += lineHeight;
               continue;
            case 92:
               continue;
            default:
               // Codes from 33 up to 32 plus the frame count are glyphs at frame c - 33. '&' is
               // remapped to code 169 before the lookup, and any other code advances 5 pixels.
               if(c - 33 < this.data.frameParts.length && c >= 33) {
                  if(c == 38) {
                     c = 169;
                  }

                  dx = this.charWidth(c);
                  this.paintParts(g, c - '!', x, y, 0);
               } else {
                  dx = 5;
               }
            }

            if(underline) {
               int color = g.getColor();
               // The underline is drawn in the colour held in this.sequence, and the previous
               // colour is restored afterwards.
               g.setColor(this.sequence);
               g.drawLine(x, y, x + dx, y);
               g.setColor(color);
            }

            // Codes 193, 211 and 218 get 3 pixels of spacing after them instead of 1.
            if(c != 193 && c != 211 && c != 218) {
               x += dx + 1;
            } else {
               x += dx + 3;
            }
         }
      }
   }

   public final int drawTextLines(Graphics g, String text, int x, int y, int w, int h, int lineHeight, int mode) {
      return this.drawTextRect(g, text, 0, text.length(), x, y, w, h, lineHeight, mode);
   }

   /**
    * Word-wraps text into a w by h box, moving down by lineHeight per line. Returns the line count in
    * measure-only mode; otherwise the index where drawing stopped because the box was full, or -1
    * when everything fit.
    */
   public final int drawTextRect(Graphics g, String text, int begin, int maxLength, int x, int y, int w, int h, int lineHeight, int mode) {
      int end = Math.min(text.length(), begin + maxLength);
      int lineEnd = 0;
      maxLength = 0;
      // wordWidth is the width of the current word, maxLength the width of the words already
      // placed on the line.
      int wordWidth = 0;
      int line = 0;
      int lineStart = begin;
      int bottom = y + h;
      // flag 0x10000: only count lines, draw nothing
      boolean measureOnly = (mode & 65536) != 0;
      // The first line is drawn at y + lineHeight, and each later line lineHeight lower.
      int lineY = y + lineHeight;

      for(int m = begin; m < end; ++m) {
         char c = text.charAt(m);
         boolean endLine = false;
         boolean skipDraw = (mode & 4 & 8) != 0;
         switch(c) {
         case 92:
            break;
         case 95:
            break;
         case 124:
         case 47:
            endLine = true;
            lineEnd = m;
            wordWidth = 0;
            skipDraw = false;
            break;
         case 32:
            // A space closes the word: the word's width plus 5 for the space and 1 for spacing
            // joins the line width, and the break point moves to this space.
            maxLength += wordWidth + 5 + 1;
            lineEnd = m;
            wordWidth = 0;
            break;
         default:
            wordWidth += this.charWidth(c) + 1;
         }

         // On overflow the line ends at the last space; the current word's width is kept so it
         // starts the next line. A word with no space before it on its line stays whole.
         if(maxLength + wordWidth > w && lineEnd > lineStart) {
            endLine = true;
         }

         // The last character always ends the line, and setting lineEnd to m + 1 includes it in
         // that line.
         if(m == end - 1) {
            endLine = true;
            lineEnd = m + 1;
            skipDraw = false;
         }

         if(endLine) {
            ++line;
            if(!skipDraw && lineEnd - lineStart > 0 && !measureOnly) {
               this.drawTextWrapped(g, text, lineStart, lineEnd - lineStart, x, lineY, 0, mode);
            }

            // Skips the break character (space, '|' or '/') when the next line starts.
            lineStart = lineEnd + 1;
            maxLength = 0;
            lineY += lineHeight;
            // Example: y = 0, h = 30, lineHeight = 10. Lines draw at 10 and 20; after the second,
            // lineY becomes 30, and the call returns the start of the undrawn text, or -1 if none
            // remains.
            if(lineY >= bottom) {
               if(measureOnly) {
                  return line;
               }

               return lineStart < end?lineStart:-1;
            }
         }
      }

      if(measureOnly) {
         return line;
      } else {
         return -1;
      }
   }

   /**
    * The width is byte 2 of the rect used by the glyph frame's last part. A glyph with no parts,
    * or a code outside the glyph range, counts as 5.
    */
   private int charWidth(int c) {
      if(c >= 33 && c - 33 < this.data.frameParts.length) {
         if(this.data.frameParts[c - 33].length == 0) {
            return 5;
         }

         int part = this.data.frameParts[c - 33][this.data.frameParts[c - 33].length - 1];
         int set = AnimBank.getBitField(part, 2);
         return AnimBank.getByte(this.data.frameRects[set][AnimBank.getBitField(part, 5)], 2);
      }

      return 5;
   }

   /**
    * Sums each glyph's width plus 1, adds 6 per space, ignores '_', and stops at the first '|'.
    */
   private int measureText(String s, int begin, int maxLength) {
      int end = Math.min(s.length(), begin + maxLength);
      maxLength = 0;

      for(int i = begin; i < end; ++i) {
         switch(s.charAt(i)) {
         case 32:
            maxLength += 6;
            break;
         case 95:
            break;
         case 124:
            return maxLength;
         default:
            maxLength += this.charWidth(s.charAt(i)) + 1;
         }
      }

      return maxLength;
   }
}
