/*
 * Reads animation banks from resource streams selected by bank number and caches the parsed
 * animation data by address, counting references to it. An address packs a bank number into bits
 * 20 to 31 and a byte position into the low 20 bits. getEntry moves one shared, forward-only
 * stream to that position, and reopens it when the bank changes or the target lies behind the
 * current position. loadData parses frame rectangles, part lists and sequences either from the
 * stream or from a buffer filled by loadBuffer. drawPart decodes one packed part word and draws it
 * from a SpriteSheet. All stream state is static, so a read for another bank reopens the stream at
 * byte 0.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

final class AnimBank {
   public byte[] buffer;
   public static int[] sharedInts;
   private int readPos;
   public int[] defaultSheetKeys;
   public byte[] defaultVariantMasks;
   public byte[] defaultPaletteIndices;
   public int[][] frameRects;
   public int[][] frameParts;
   public byte[][] frames;
   public int[] offsets;
   private int bank;
   private int dataSize;
   private int id;
   private int refCount;
   private static Hashtable cache = new Hashtable(20);
   /**
    * Shared by every read: streamPos counts the bytes consumed since openBank, and currentBank is
    * -1 while no stream is open.
    */
   private static DataInputStream stream;
   private static int streamPos;
   private static int currentBank;

   public static void init() {
      openBank(0);
      // The count is bits 20 to 31 of the first int, the same packing getEntry uses for its offset
      // count; e.g. a first int of 0x00300000 makes three ints follow.
      sharedInts = new int[readInt(0) >> 20 & 4095];

      for(int i = 0; i < sharedInts.length; ++i) {
         sharedInts[i] = readInt(0);
      }

      closeStream();
   }

   /**
    * Always restarts at byte 0, because closeStream runs first and leaves stream null. Bank 0
    * opens resource "/a", bank 1 opens "/b", and so on.
    */
   private static void openBank(int bank) {
	  closeStream();  
      if(stream == null) {
		  InputStream in = "".getClass().getResourceAsStream("/" + (char)('a' + bank));
		  stream = new DataInputStream(in);
      }

      streamPos = 0;
      currentBank = bank;
   }

   public static void closeStream() {
      if(stream != null) {
         try {
            stream.close();
         } catch (Exception e) {
         }

         System.gc();
         streamPos = 0;
         stream = null;
         currentBank = -1;
      }

   }

   /**
    * On an exception this returns 0 without advancing streamPos. A read for a different bank first
    * reopens that bank at its start.
    */
   private static int readInt(int bank) {
      if(bank != currentBank) {
         openBank(bank);
      }

      int result = 0;

      try {
         result = stream.readInt();
      } catch (Exception e) {
         return 0;
      }

      streamPos += 4;
      return result;
   }

   private static byte readByte(int bank) {
      if(bank != currentBank) {
         openBank(bank);
      }

      byte result = 0;

      try {
         result = stream.readByte();
      } catch (Exception e) {
         return 0;
      }

      ++streamPos;
      return result;
   }

   /**
    * If readFully throws, streamPos is not advanced.
    */
   private static void readBytes(int bank, byte[] buf, int offset, int length) {
      if(bank != currentBank) {
         openBank(bank);
      }

      try {
         // readFully fills all length bytes, so streamPos advances by length.
         stream.readFully(buf, offset, length);
         streamPos += length;
      } catch (Exception e) {
      }

   }

   /**
    * Example: address 0x00200040 gives bank 2 and position 0x40. The stream is reopened if it is
    * on another bank or already past 0x40, since it can only move forward.
    */
   public static AnimBank getEntry(int address) {

      AnimBank entry = new AnimBank();
      entry.bank = address >> 20 & 4095;
      int pos = address & 1048575;
      if(entry.bank != currentBank || pos < streamPos) {
         openBank(entry.bank);
      }

      // pos becomes the distance still to skip. skipBytes returns the count actually skipped, and
      // streamPos advances by that count.
      pos -= streamPos;

      try {
         pos = stream.skipBytes(pos);
      } catch (Exception e) {
      }

      streamPos += pos;

      // Header: the low 20 bits give the data size, and bits 20 to 31 give how many offset ints
      // follow. After this the stream sits just past the offsets, where loadData continues.
      int header = readInt(entry.bank);
      entry.dataSize = header & 1048575;
      // Rounds the size up to a multiple of 4, e.g. 13 becomes 16.
      entry.dataSize = entry.dataSize + 3 & -4;
      int offsetCount = header >> 20 & 4095;
      if(offsetCount > 0) {
         entry.offsets = new int[offsetCount];

         for(pos = 0; pos < offsetCount; ++pos) {
            entry.offsets[pos] = readInt(entry.bank);
         }
      }

      return entry;
   }

   /**
    * Returns {AnimBank, SpriteSheet[]}. Every call increments refCount, so each call must be
    * paired with release. A null sheetKeys gets a copy of the defaults, while null variantMasks or
    * paletteIndices share the bank's arrays. Given variantMasks are modified in place by OR-ing in
    * the defaults.
    */
   public static Object[] acquire(int address, int[] sheetKeys, byte[] variantMasks, byte[] paletteIndices, int visTable) {
      Integer key = new Integer(address);
      AnimBank bankEntry = (AnimBank)cache.get(key);
      if(bankEntry == null) {
         bankEntry = new AnimBank();
         bankEntry.loadData(address);
         cache.put(key, bankEntry);
      }

      ++bankEntry.refCount;
      if(sheetKeys == null) {
         sheetKeys = new int[bankEntry.frameRects.length];
         System.arraycopy(bankEntry.defaultSheetKeys, 0, sheetKeys, 0, sheetKeys.length);
      }

      if(variantMasks == null) {
         variantMasks = bankEntry.defaultVariantMasks;
      } else {
         for(int i = 0; i < variantMasks.length && i < bankEntry.defaultVariantMasks.length; ++i) {
            variantMasks[i] = (byte)(variantMasks[i] | bankEntry.defaultVariantMasks[i]);
         }
      }

      if(paletteIndices == null) {
         paletteIndices = bankEntry.defaultPaletteIndices;
      }

      SpriteSheet[] list = SpriteSheet.loadSprites(sheetKeys, variantMasks, paletteIndices, visTable);
      return new Object[]{bankEntry, list};
   }

   private void loadData(int address) {
      // Layout: a skipped byte, then frame rectangles, frame part lists and sequence rows, each list
      // prefixed by an unsigned count byte.
      this.id = address;

      // info is a fresh header entry whose stream is positioned just past its offsets; those
      // offsets become the default sheet keys.
      AnimBank info = getEntry(address);
      this.defaultSheetKeys = info.offsets;
      info.readByteFromBuffer();
      this.frameRects = new int[info.readByteFromBuffer() & 255][];
      this.defaultVariantMasks = new byte[this.frameRects.length];
      this.defaultPaletteIndices = new byte[8];

      int entries;
      int i;
      for(entries = 0; entries < this.frameRects.length; ++entries) {
         this.defaultVariantMasks[entries] = info.readByteFromBuffer();
         this.frameRects[entries] = new int[info.readByteFromBuffer() & 255];

         for(i = 0; i < this.frameRects[entries].length; ++i) {
            this.frameRects[entries][i] = info.readIntFromBuffer();
         }
      }

      this.frameParts = new int[info.readByteFromBuffer() & 255][];

      for(entries = 0; entries < this.frameParts.length; ++entries) {
         this.frameParts[entries] = new int[info.readByteFromBuffer() & 255];

         for(i = 0; i < this.frameParts[entries].length; ++i) {
            this.frameParts[entries][i] = info.readIntFromBuffer();
         }
      }

      this.frames = new byte[info.readByteFromBuffer() & 255][];

      for(entries = 0; entries < this.frames.length; ++entries) {
         // Slot 0 holds the sequence's control byte, and the frame indices follow.
         // AnimPlayer.update reads the low 5 bits of that byte as ticks per frame and bit 6 as
         // hold-last-frame.
         this.frames[entries] = new byte[1 + info.readByteFromBuffer() & 255];
         this.frames[entries][0] = info.readByteFromBuffer();
         if(info.buffer == null) {
            readBytes(info.bank,this.frames[entries],1,this.frames[entries].length - 1);
         } else {
            System.arraycopy(info.buffer, info.readPos, this.frames[entries], 1, this.frames[entries].length - 1);
            info.readPos += this.frames[entries].length - 1;
         }
      }

   }

   /**
    * Once the count reaches zero the entry leaves the cache, so the next acquire of that address
    * parses the data again.
    */
   public final void release() {
      --this.refCount;
      if(this.refCount <= 0) {
         cache.remove(new Integer(this.id));
      }

   }

   /**
    * b selects a byte, with 0 as the lowest; e.g. i = 0x11223344 and b = 1 give 0x33.
    */
   public static int getByte(int i, int b) {
      switch(b) {
      case 0:
         return i & 255;
      case 1:
         return i >> 8 & 255;
      case 2:
         return i >> 16 & 255;
      case 3:
         return i >>> 24;
      default:
         return 0;
      }
   }

   /**
    * Fields 0 and 1 are bytes 1 and 2, sign-extended. Field 2 is bits 5 to 7, fields 3 and 4 are
    * the single bits 4 and 3, and field 5 is the top byte. E.g. field 0 of 0xFF00 gives -1.
    */
   public static int getBitField(int i, int f) {
      switch(f) {
      case 0:
         return (byte)(i >> 8);
      case 1:
         return (byte)(i >> 16);
      case 2:
         return i >> 5 & 7;
      case 3:
         return i >> 4 & 1;
      case 4:
         return i >> 3 & 1;
      case 5:
         return i >> 24 & 255;
      default:
         return 0;
      }
   }

   /**
    * Example: a part with offsetX 4 and a rect 10 wide, drawn at x = 100, lands at 104 normally
    * but at 86 when flip bit 0 is set, which mirrors it around x.
    */
   public final void drawPart(SpriteSheet[] sheets, int part, Graphics g, int x, int y, byte[] paletteIndices, int flip) {
      int offsetX = getBitField(part, 0);
      int offsetY = getBitField(part, 1);
      int set = getBitField(part, 2);									        // set = index of the sprite set
      int frameInfo = this.frameRects[set][getBitField(part, 5)];				    // frameInfo = source position and size of the frame
      int width = getByte(frameInfo, 2);
      int height = getByte(frameInfo, 3);
      boolean xFlip = (flip & 1) != 0;
      if(xFlip) {
         x -= offsetX;
         x -= width;
      } else {
         x += offsetX;
      }

      y += offsetY;

      // Sets beyond the paletteIndices array draw with 0.
      byte palette = set < paletteIndices.length?paletteIndices[set]:0;
      int axis = getBitField(part, 3);
      // The + binds tighter than ^, so the part's two bits are summed before the XOR; e.g. flip 1
      // with both bits set gives 1 ^ 3 = 2.
      int transform = flip ^ axis + (getBitField(part, 4) << 1);
      boolean partFlipX = getBitField(part, 3) != 0;
      // Each set owns four sheet slots. The low bit picks the second image when exactly one of the
      // global and part X flips is on; e.g. set 2 with one flip uses slot 9.
      int imageIndex = (set << 2) + (xFlip ^ partFlipX?1:0);
      
      try{
    	  sheets[imageIndex].drawClipped(g, x, y, width, height, getByte(frameInfo, 0), getByte(frameInfo, 1), palette, transform);
      }
      catch(Exception e){
    	  	System.out.println( "image have no flip flag in anm");
      }
   }

   /**
    * Must follow getEntry on the same bank, because the data starts at the stream's current
    * position. Afterwards readIntFromBuffer and readByteFromBuffer read from buffer instead of the
    * stream.
    */
   public final void loadBuffer() {
      this.buffer = new byte[this.dataSize];
      readBytes(this.bank, this.buffer, 0, this.buffer.length);
      this.readPos = 0;
   }

   private int readIntFromBuffer() {
      if(this.buffer == null) {
         return readInt(this.bank);
      } else {
         int result = GameContext.readIntAt(this.buffer, this.readPos);
         this.readPos += 4;
         return result;
      }
   }

   private byte readByteFromBuffer() {
      if(this.buffer == null) {
         return readByte(this.bank);
      } else {
         byte result = this.buffer[this.readPos];
         ++this.readPos;
         return result;
      }
   }
}
