/*
 * Defines fixed-size binary records, the little-endian byte helpers that read and write them, and
 * integer-coded enums and constants. Each nested record class has a constructor that parses it
 * from a byte array at an offset, a getByteData method that writes it back at an offset and
 * returns the offset just past it, and a static getSize giving its byte length. Composite records
 * such as ObjHeader, LOGPEN and FileHeader parse nested records by advancing the offset by each
 * nested getSize, and write them by chaining the offsets that the nested getByteData calls return.
 * Fields are packed with no alignment padding. No method checks bounds, so the buffer must hold
 * getSize() bytes from the offset, or an ArrayIndexOutOfBoundsException is thrown.
 */
package com.melmelor.file;

public class TpExifDef {
	/**
	 * Length of the face-name byte array in LOGFONT; these 32 bytes are part of its 60-byte size.
	 */
	public final static int LF_FACESIZE = 32;
	
 
	/**<p>data type size</p> */
	public final static int BYTESIZE = 1;	
	public final static int SHORTSIZE = 2;
	public final static int INTSIZE = 4;
	/**
	 * RECTF and POINTF keep float fields but give each one a slot of this many bytes, stored as a
	 * double.
	 */
	public final static int DOUBLESIZE = 8;
	
	/**
	 * Assembles eight bytes with b[pos] as the least significant byte. The & 0xFFL keeps each byte
	 * unsigned before it is shifted, so a negative byte cannot sign-extend into the higher bits.
	 * This reverses doubleToByteArray.
	 */
	public static double byteArrayToDouble(byte[] b, int pos) {
		return Double.longBitsToDouble(((b[pos] & 0xFFL) )      | 
		                               ((b[pos + 1] & 0xFFL) << 8)  | 
		                               ((b[pos + 2] & 0xFFL) << 16) | 
		                               ((b[pos + 3] & 0xFFL) << 24) |
		                               ((b[pos + 4] & 0xFFL) << 32) |
		                               ((b[pos + 5] & 0xFFL) << 40) |
		                               ((b[pos + 6] & 0xFFL) << 48) |
		                               ((b[pos + 7] & 0xFFL) << 56) );
	}
		
	/**
	 * Little-endian read: the bytes 0x78 0x56 0x34 0x12 at pos give 0x12345678. Masking with 0xFF
	 * stops sign extension from bytes of 0x80 and above.
	 */
	public static int byteArrayToInt(byte[] b, int pos) {
		return b[pos] & 0xFF | 
			  (b[pos + 1] & 0xFF) << 8 | 
			  (b[pos + 2] & 0xFF) << 16 | 
			  (b[pos + 3] & 0xFF) << 24;
	}

	/**
	 * The cast keeps the low 16 bits, so the bytes 0xFF 0xFF read back as -1.
	 */
	public static short byteArrayToShort(byte[] b, int pos) {
		return (short) ( b[pos] & 0xFF | 
			  (b[pos + 1] & 0xFF) << 8);
	}

	/**
	 * Multiplication binds tighter than the shift, and the shift tighter than the mask, so byte k
	 * of the value lands at pos+k. That makes the write little-endian and matches
	 * byteArrayToShort: for s = 0x1234, src[pos] = 0x34 and src[pos+1] = 0x12. Returning the next
	 * free offset lets callers chain writes.
	 */
	public static int shortToByteArray(byte[] src, int pos, short s) {
		for(int i=0; i<SHORTSIZE; i++) {
			src[pos+SHORTSIZE - 1 - i] = (byte) (s >> (SHORTSIZE - 1 - i) * 8 & 0xFF);
		}
		return pos + SHORTSIZE;
	}

	/**
	 * Writes the low byte first, the same way as shortToByteArray: 0x12345678 becomes 78 56 34 12
	 * from pos.
	 */
	public static int intToByteArray(byte[] src, int pos, int i) {
		for(int j=0; j<INTSIZE; j++) {
			src[pos+INTSIZE - 1 - j] = (byte) (i >> (INTSIZE - 1 - j) * 8 & 0xFF);
		}
		return pos + INTSIZE;
	}
	
	/**
	 * Uses the raw bit pattern, so NaN payloads are written unchanged. The long is written low
	 * byte first, matching byteArrayToDouble.
	 */
	public static int doubleToByteArray(byte[] src, int pos, double d) {
		long l = Double.doubleToRawLongBits(d);
		for(int j=0; j<DOUBLESIZE; j++) {
			src[pos+DOUBLESIZE - 1 - j] = (byte) (l >> (DOUBLESIZE - 1 - j) * 8 & 0xFF);
		}
		return pos + DOUBLESIZE;
	}
	
	
	/**
	 * A 16-byte record: Data1 as a little-endian int, Data2 and Data3 as little-endian shorts,
	 * then Data4 as eight raw bytes in order.
	 */
	public static class GUID{		
		public GUID(byte[] b, int pos) {
			Data1 = TpExifDef.byteArrayToInt(b, pos);
			Data2 = TpExifDef.byteArrayToShort(b, pos+TpExifDef.INTSIZE);
			Data3 = TpExifDef.byteArrayToShort(b, pos+TpExifDef.INTSIZE+TpExifDef.SHORTSIZE);
			// Moves past the 8 bytes of the three numeric fields so that Data4 is copied from
			// pos+8.
			pos += INTSIZE + 2*SHORTSIZE;
			for(int i=0; i<8; i++) {
				Data4[i] = b[pos + i];
			}
		}
		/**
		 * Takes ints so callers can pass hex literals above 0x7F without casts. The casts keep the
		 * low bits, so 0x90 becomes the byte 0x90 (-112 in Java).
		 */
		public GUID(int Data1, int Data2, int Data3,
				int Data4_0, int Data4_1, int Data4_2, int Data4_3,
				int Data4_4, int Data4_5, int Data4_6, int Data4_7) {
			this.Data1 = Data1;
			this.Data2 = (short) Data2;
			this.Data3 = (short) Data3;
			this.Data4[0] = (byte) Data4_0;
			this.Data4[1] = (byte) Data4_1;
			this.Data4[2] = (byte) Data4_2;
			this.Data4[3] = (byte) Data4_3;
			this.Data4[4] = (byte) Data4_4;
			this.Data4[5] = (byte) Data4_5;
			this.Data4[6] = (byte) Data4_6;
			this.Data4[7] = (byte) Data4_7;
		}
		
		/**
		 * Writes the same layout the parsing constructor reads and returns pos + 16.
		 */
		public int getByteData(byte[] b, int pos) {
			pos = TpExifDef.intToByteArray(b, pos, Data1);
			pos = TpExifDef.shortToByteArray(b, pos, Data2);
			pos = TpExifDef.shortToByteArray(b, pos, Data3);
			for(int i=0; i<8; i++) {
				b[pos+i] = Data4[i];
			}
			return pos + 8;
		}
		/**
		 * Compares against b[0..15] whatever the offset used elsewhere, so the caller must pass an
		 * array whose first 16 bytes hold a GUID in the serialized layout. The array must be at
		 * least 16 bytes long.
		 */
		public boolean cmp(byte[] b) {
			return		b[0] == (byte)(Data1 & 0xFF) &&  
						b[1] == (byte)((Data1>>8) & 0xFF) &&  
						b[2] == (byte)((Data1>>16) & 0xFF) &&  
						b[3] == (byte)((Data1>>24) & 0xFF) &&  
						b[4] == (byte)(Data2 & 0xFF) &&  
						b[5] == (byte)((Data2>>8) & 0xFF) &&  
						b[6] == (byte)(Data3 & 0xFF) &&  
						b[7] == (byte)((Data3>>8) & 0xFF) &&  
						b[8] == Data4[0] &&  
						b[9] == Data4[1] &&  
						b[10] == Data4[2] &&  
						b[11] == Data4[3] &&  
						b[12] == Data4[4] &&  
						b[13] == Data4[5] &&  
						b[14] == Data4[6] &&  
						b[15] == Data4[7];
		}
		int Data1;
		short Data2;
		short Data3;
		byte Data4[] = new byte[8];
		/**
		 * 4 + 2 + 2 + 8 bytes.
		 */
		public static int getSize() {
			return 16;
		}
	};
	
	/**
	 * Two little-endian ints, 8 bytes in all; the no-argument form is (0, 0).
	 */
	static class POINT{
		public POINT() {
			x = 0;
			y = 0;
		}
		public POINT(byte[] b, int pos) {
			x = TpExifDef.byteArrayToInt(b, pos);
			y = TpExifDef.byteArrayToInt(b, pos+TpExifDef.INTSIZE);
		}
		public int getByteData(byte[] b, int pos) {
			pos = TpExifDef.intToByteArray(b, pos, x);
			return TpExifDef.intToByteArray(b, pos, y);
		}
		int x;
		int y;
		public static int getSize() {
			return 8;
		}
	};
	
	/**
	 * 16 bytes: a style int, a width held as a POINT, then a color int. The defaults are 0xFFFF
	 * (65535), not -1.
	 */
	static class LOGPEN{
		public LOGPEN() {
			penStyle = 0xFFFF;
			penWidth = new POINT();
			penColor = 0xFFFF;
		}
		public LOGPEN(byte[] b, int pos) {
			penStyle = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			penWidth = new POINT(b, pos);
			pos += POINT.getSize();
			penColor = TpExifDef.byteArrayToInt(b, pos);
		}
		public int getByteData(byte[] b, int pos) {
			pos = TpExifDef.intToByteArray(b, pos, penStyle);
			pos = penWidth.getByteData(b,pos);
			return TpExifDef.intToByteArray(b, pos, penColor);
		}
		int penStyle;
		POINT penWidth;
		int penColor;
		public static int getSize() {
			// The POINT's 8 bytes plus the two ints.
			return POINT.getSize() + 8;
		}
	};
	
	/**
	 * Three little-endian ints, 12 bytes; each defaults to 0xFFFF.
	 */
	static class LOGBRUSH{
		public LOGBRUSH() {
			lbStyle = 0xFFFF;
			lbColor = 0xFFFF;
			lbHatch = 0xFFFF;
		}
		public LOGBRUSH(byte[] b,int pos) {
			lbStyle = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			lbColor = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			lbHatch = TpExifDef.byteArrayToInt(b, pos);
		}
		public int getByteData(byte[] b, int pos) {
			pos = TpExifDef.intToByteArray(b, pos, lbStyle);
			pos = TpExifDef.intToByteArray(b, pos, lbColor);
			return TpExifDef.intToByteArray(b, pos, lbHatch);
		}
		
		int lbStyle;
		int lbColor;
		int lbHatch;
		public static int getSize() {
			return 12;
		}
	};
	
	/* logical font */
	static class LOGFONT{
		/**
		 * Height and width default to 0xFFFF; every other field and each face-name byte defaults
		 * to zero.
		 */
		public LOGFONT() {
			lfHeight = 0xFFFF;
			lfWidth = 0xFFFF;
			lfEscapement = 0;
			lfOrientation = 0;
			lfWeight = 0;
			lfItalic = 0;
			lfUnderline = 0;
			lfStrikeOut = 0;
			lfCharSet = 0;
			lfOutPrecision = 0;
			lfClipPrecision = 0;
			lfQuality = 0;
			lfPitchAndFamily = 0;
			for(int i=0; i<LF_FACESIZE; i++)
			{
				lfFaceName[i] = 0;
			}
		}
		
		/**
		 * Reads five ints (20 bytes), then eight single bytes, then 32 face-name bytes, packed for
		 * 60 bytes in all. The face name is copied as raw bytes with no character decoding.
		 */
		public LOGFONT(byte[] b,int pos) {
			lfHeight = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			lfWidth = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			lfEscapement = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			lfOrientation = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			lfWeight = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			lfItalic = b[pos];
			pos += 1;
			lfUnderline = b[pos];
			pos += 1;
			lfStrikeOut = b[pos];
			pos += 1;
			lfCharSet = b[pos];
			pos += 1;
			lfOutPrecision = b[pos];
			pos += 1;
			lfClipPrecision = b[pos];
			pos += 1;
			lfQuality = b[pos];
			pos += 1;
			lfPitchAndFamily = b[pos];
			pos += 1;
			for(int i=0; i<LF_FACESIZE; i++)
			{
				lfFaceName[i] = b[pos+i];
			}
		}
		
		/**
		 * Writes the same 60-byte layout and returns pos + 60.
		 */
		public int getByteData(byte[] b,int pos) {
			pos = TpExifDef.intToByteArray(b, pos, lfHeight);
			pos = TpExifDef.intToByteArray(b, pos, lfWidth);
			pos = TpExifDef.intToByteArray(b, pos, lfEscapement);
			pos = TpExifDef.intToByteArray(b, pos, lfOrientation);
			pos = TpExifDef.intToByteArray(b, pos, lfWeight);
			b[pos] = lfItalic;
			pos += 1;
			b[pos] = lfUnderline;
			pos += 1;
			b[pos] = lfStrikeOut;
			pos += 1;
			b[pos] = lfCharSet;
			pos += 1;
			b[pos] = lfOutPrecision;
			pos += 1;
			b[pos] = lfClipPrecision;
			pos += 1;
			b[pos] = lfQuality;
			pos += 1;
			b[pos] = lfPitchAndFamily;
			pos += 1;
			for(int i=0; i<LF_FACESIZE; i++) {
				b[pos] = lfFaceName[i];
				pos += 1;
			}
			return pos;
		}
		
		int lfHeight;
		int lfWidth;
		int lfEscapement;
		int lfOrientation;
		int lfWeight;
		byte lfItalic;
		byte lfUnderline;
		byte lfStrikeOut;
		byte lfCharSet;
		byte lfOutPrecision;
		byte lfClipPrecision;
		byte lfQuality;
		byte lfPitchAndFamily;
		byte lfFaceName[] = new byte[LF_FACESIZE];
		/**
		 * Hard-coded to 20 + 8 + LF_FACESIZE; it must follow any change to the fields.
		 */
		public static int getSize() {
			return 60;
		}
	};
	
	/**
	 * Four little-endian ints, 16 bytes, in the order left, top, right, bottom; each defaults to
	 * 0xFFFF.
	 */
	static class RECT{
		public RECT() {
			left = 0xFFFF;
			top = 0xFFFF;
			right = 0xFFFF;
			bottom = 0xFFFF;
		}
		public RECT(byte[] b, int pos) {
			left = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			top = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			right = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			bottom = TpExifDef.byteArrayToInt(b, pos);
		}
		public int getByteData(byte[] b, int pos) {
			pos = TpExifDef.intToByteArray(b, pos, left);
			pos = TpExifDef.intToByteArray(b, pos, top);
			pos = TpExifDef.intToByteArray(b, pos, right);
			return TpExifDef.intToByteArray(b, pos, bottom);
		}
		int left;
		int top;
		int right;
		int bottom;
		public static int getSize() {
			return 16;
		}
	};
	
	/**
	 * Holds floats but stores each one as an 8-byte double, 32 bytes in all; the defaults are -1.
	 */
	static class RECTF{
		public RECTF() {
			left = -1;
			top = -1;
			right = -1;
			bottom = -1;
		}
		public RECTF(byte[] b, int pos) {
			// Each double is narrowed to float. Parsing and then writing back can change the bytes
			// unless the stored values were already exact floats. Widening a float to a double on
			// write is exact.
			left = (float) TpExifDef.byteArrayToDouble(b, pos);
			pos += TpExifDef.DOUBLESIZE;
			top = (float) TpExifDef.byteArrayToDouble(b, pos);
			pos += TpExifDef.DOUBLESIZE;
			right = (float) TpExifDef.byteArrayToDouble(b, pos);
			pos += TpExifDef.DOUBLESIZE;
			bottom = (float) TpExifDef.byteArrayToDouble(b, pos);
		}
		public int getByteData(byte[] b, int pos) {
			pos = TpExifDef.doubleToByteArray(b, pos, left);
			pos = TpExifDef.doubleToByteArray(b, pos, top);
			pos = TpExifDef.doubleToByteArray(b, pos, right);
			return TpExifDef.doubleToByteArray(b, pos, bottom);
		}
		
		float left;
		float top;
		float right;
		float bottom;
		public static int getSize() {
			return 32;
		}
	};
	
	/**
	 * Two coordinates stored as 8-byte doubles, 16 bytes; narrowed to float on read the same way
	 * as RECTF.
	 */
	static class POINTF{
		public POINTF() {
			x = -1;
			y = -1;
		}
		public POINTF(byte[] b, int pos) {
			x = (float) TpExifDef.byteArrayToDouble(b, pos);
			y = (float) TpExifDef.byteArrayToDouble(b, pos+TpExifDef.DOUBLESIZE);
		}
		public int getByteData(byte[] b, int pos) {
			pos = TpExifDef.doubleToByteArray(b, pos, x);
			return TpExifDef.doubleToByteArray(b, pos, y);
		}
		float x;
		float y;
		public static int getSize() {
			return 16;
		}
	};
	
	/**
	 * A packed 225-byte record: size, type, rect (32), bEdge, pen (16), bFilling, brush (12), a
	 * one-byte markType, offsetPt (16), bShowLabel, then a 128-byte name.
	 */
	static class ObjHeader{
		/**
		 * The int fields default to 65535, markType to -1, and each name byte to 0xFF; the nested
		 * records take their own defaults.
		 */
		public ObjHeader() {
			size = 65535;
			type = 65535;
			rect = new RECTF();
			bEdge = 65535;
			pen = new LOGPEN();
			bFilling = 65535;
			brush = new LOGBRUSH();
			markType = -1;
			offsetPt = new POINTF();
			bShowLabel = 65535;
			int i=0;
			for(i=0; i<128; i++) {
				name[i] = -1;
			}
		}
		/**
		 * Advances pos by each nested getSize in the same order getByteData writes. The single
		 * markType byte is followed at once by the doubles of offsetPt, with no padding.
		 */
		public ObjHeader(byte[] b, int pos) {
			size = TpExifDef.byteArrayToInt(b, pos);
			pos+=4;
			type = TpExifDef.byteArrayToInt(b, pos);
			pos+=4;
			rect = new RECTF(b, pos);
			pos += RECTF.getSize();
			bEdge = TpExifDef.byteArrayToInt(b, pos);
			pos+=4;
			pen = new LOGPEN(b, pos);
			pos += LOGPEN.getSize();
			bFilling = TpExifDef.byteArrayToInt(b, pos);
			pos+=4;
			brush = new LOGBRUSH(b, pos);
			pos += LOGBRUSH.getSize();
			markType = b[pos];
			pos += 1;
			offsetPt = new POINTF(b, pos);
			pos += POINTF.getSize();
			bShowLabel = TpExifDef.byteArrayToInt(b, pos);
			pos+=4;
			for(int i=0; i<128; i++) {
				name[i] = b[pos];
				pos++;
			}
		}
		int size;
		int type; /* eTYPE */
		RECTF rect; /* bounding rectangle */
		int bEdge;
		LOGPEN pen;
		int bFilling;
		LOGBRUSH brush;
		byte markType;
		POINTF offsetPt; /* offset */
		/** 是否设置了显示文字 */
		int bShowLabel;
		byte name[] = new byte[128];
		/**
		 * 148 is the five ints (20) plus the 128-byte name; adding 32 + 16 + 12 + 1 + 16 gives
		 * 225.
		 */
		public static int getSize() {
			return 148 + RECTF.getSize() + LOGPEN.getSize() + LOGBRUSH.getSize() + TpExifDef.BYTESIZE + POINTF.getSize();
		}
		/**
		 * Returns pos + 225 after writing the fields in the order the parsing constructor reads
		 * them.
		 */
		public int getByteData(byte[] b, int pos) {
			pos = TpExifDef.intToByteArray(b, pos, size);
			pos = TpExifDef.intToByteArray(b, pos, type);
			pos = rect.getByteData(b, pos);
			pos = TpExifDef.intToByteArray(b, pos, bEdge);
			pos = pen.getByteData(b, pos);
			pos = TpExifDef.intToByteArray(b, pos, bFilling);
			pos = brush.getByteData(b, pos);
			b[pos] = markType;
			pos += TpExifDef.BYTESIZE;
			pos = offsetPt.getByteData(b, pos);
			pos = TpExifDef.intToByteArray(b, pos, bShowLabel);
			int i=0;
			for(i=0;i<128;i++) {
				b[pos] = name[i];
				pos ++;
			}
			return pos;
		}
	};
	
	/**
	 * A 36-byte record: a GUID, 16 raw digest bytes, then a little-endian int length.
	 */
	static class FileHeader{
		/**
		 * Leaves guid null and fills md5 with 0xFF. getByteData dereferences guid, so it must be
		 * assigned before writing.
		 */
		FileHeader() {
			int i=0;
			for(i=0;i<16;i++) md5[i]=-1;
			len = 0;
		}
		FileHeader(byte[] b, int pos) {
			guid = new GUID(b, pos);
			pos += GUID.getSize();
			for(int i=0;i<16;i++) {
				md5[i] = b[pos];
				pos++;
			}
			len = TpExifDef.byteArrayToInt(b, pos);
		}
		/**
		 * 16 + 16 + 4 = 36 bytes.
		 */
		public static int getSize() {
			return GUID.getSize()+16+TpExifDef.INTSIZE;
		}
		public int getByteData(byte[] b, int pos) {
			pos = guid.getByteData(b, pos);
			for(int i=0;i<16;i++) {
				b[pos] = md5[i];
				pos++;
			}
			return TpExifDef.intToByteArray(b, pos, len);
		}
		GUID guid;
		byte md5[] = new byte[16];
		int len;
	};
	
	/**
	 * A 20-byte record of three ints followed by ppm, which is kept as the 8 raw bytes of a
	 * little-endian double; byteArrayToDouble(ppm, 0) recovers the number.
	 */
	static class Container {
		Container(double ppm) {
			laySize = 1;
			para1 = -1;
			reserve = 0;
			// this.ppm is the field, shadowed by the parameter. The field initializer allocates
			// the 8-byte array before this body runs, so the write has room.
			TpExifDef.doubleToByteArray(this.ppm, 0, ppm);
		}
		Container(byte[] b, int pos) {
			laySize = TpExifDef.byteArrayToInt(b, pos);
			pos+=4;
			para1 = TpExifDef.byteArrayToInt(b, pos);
			pos+=4;
			reserve = TpExifDef.byteArrayToInt(b, pos);
			pos+=4;
			for(int i=0; i<8; i++) {
				ppm[i] = b[pos];
				pos++;
			}
		}
		/**
		 * Three ints plus 8 ppm bytes = 20.
		 */
		public static int getSize() {
			return TpExifDef.INTSIZE * 3 + 8;
		}
		public int getByteData(byte[] b, int pos) {
			pos = TpExifDef.intToByteArray(b, pos, laySize);
			pos = TpExifDef.intToByteArray(b, pos, para1);
			pos = TpExifDef.intToByteArray(b, pos, reserve);
			for(int i=0; i<8;i++) {
				b[pos] = ppm[i];
				pos++;
			}
			return pos;
		}
		int laySize;
		int para1;
		int reserve;
		byte ppm[] = new byte[8];
	};
	
	/**
	 * A 136-byte record: size, a bShow int, then a 128-byte name.
	 */
	static class LayerHeader {
		/**
		 * bShow starts at 1 and each name byte at 0xFF.
		 */
		LayerHeader(int size) {
			this.size = size;
			this.bShow = 1;
			int i=0;
			for(i=0; i<128; i++) {
				name[i] = -1;
			}
		}
		LayerHeader(byte[] b, int pos) {
			size = TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			bShow =  TpExifDef.byteArrayToInt(b, pos);
			pos += 4;
			for(int i=0; i<128; i++) {
				name[i] = b[pos];
				pos++;
			}
		}
		public int getByteData(byte[] b, int pos) {
			pos = TpExifDef.intToByteArray(b, pos, size);
			pos = TpExifDef.intToByteArray(b, pos, bShow);
			for(int i=0; i<128; i++) {
				b[pos] = name[i];
				pos++;
			}
			return pos;
		}
		int size;
		int bShow;
		byte name[] = new byte[128];
		/**
		 * 8 + 128 = 136 bytes.
		 */
		public static int getSize() {
			return TpExifDef.INTSIZE * 2 + TpExifDef.BYTESIZE * 128;
		}
	};
	
	/**
	 * Code 4 is unused, and eTYPE_POINTCOUNT and eTYPE_LAST share the code 18.
	 */
	enum eTYPE
	{
		eTYPE_POINT(0),
		eTYPE_ANGLE(1),
		eTYPE_LINE(2),
		eTYPE_RECT(3),
		eTYPE_ELLIPSE(5),
		eTYPE_POLY(6),
		eTYPE_TEXT(7),
		eTYPE_PARALLEL2(8),
		eTYPE_VERTICAL(9),
		eTYPE_CIRCLE(10),
		eTYPE_ARC(11),
		eTYPE_ANNULUS(12),
		eTYPE_TWOCIRCLE(13),
		eTYPE_PARALLEL4(14),
		eTYPE_SCALEBAR(15),
		eTYPE_CURVE1(16),
		eTYPE_CURVE2(17),
		eTYPE_POINTCOUNT(18),
		eTYPE_LAST(18),
		eTYPE_INVALID(-1);
		
	    private final int mCode;
	    private eTYPE(int code) {
	        this.mCode = code;
	    }
	    /**
	     * Scans in declaration order and returns the first match. So 18 gives eTYPE_POINTCOUNT,
	     * never eTYPE_LAST; -1 gives eTYPE_INVALID; an unlisted code such as 4 or 19 gives null,
	     * which callers must handle.
	     */
	    public static eTYPE getByValue(int value){
	        for(eTYPE type : values()) {
	            if(type.getCode() == value)
	                return type;
	        }
	        return null;
	    }
	    public final int getCode() {
	        return mCode;
	    }
	    /**
	     * Returns the numeric code, so string concatenation prints "5" rather than the constant
	     * name, while Enum.valueOf still expects the name.
	     */
	    @Override
	    public String toString() {
	        return String.valueOf(mCode);
	    }
	};
	
	/**
	 * Codes run from 0 to 11 with no gaps and are stored as bytes.
	 */
	enum LabelType
	{
		LabelTypeNone((byte)0),
		LabelTypeCoordinate((byte)1),
		LabelTypeLength((byte)2),
		LabelTypePerimeter((byte)3),
		LabelTypeDistance((byte)4),
		LabelTypeAxis((byte)5),
		LabelTypeRadius((byte)6),
		LabelTypeDiameter((byte)7),
		LabelTypeAngle((byte)8),
		LabelTypeArea((byte)9),
		LabelTypeWidthHeight((byte)10),
		LabelTypeName((byte)11);
		
		private final byte mCode;
	    private LabelType(byte code) {
	        this.mCode = code;
	    }
	    /**
	     * The byte code is widened to int for the comparison; any value outside 0..11 returns
	     * null.
	     */
	    public static LabelType getByValue(int value){
	        for(LabelType type : values()) {
	            if(type.getCode() == value)
	                return type;
	        }
	        return null;
	    }
	    public byte getCode() {
	        return mCode;
	    }
	    @Override
	    public String toString() {
	        return String.valueOf(mCode);
	    }
	};
	
	/**
	 * Code 1 has no constant, so getByValue(1) returns null.
	 */
	enum RECTTYPE
	{
		RECTTYPE_RECTANGLE(0),
		RECTTYPE_ELLIPSE(2),
		RECTTYPE_LINE(3),
		RECTTYPE_VERT(4),
		RECTTYPE_HORZ(5);
		
		private final int mCode;
	    private RECTTYPE(int code) {
	        this.mCode = code;
	    }
	    public static RECTTYPE getByValue(int value){
	        for(RECTTYPE type : values()) {
	            if(type.getCode() == value)
	                return type;
	        }
	        return null;
	    }
	    public int getCode() {
	        return mCode;
	    }
	    @Override
	    public String toString() {
	        return String.valueOf(mCode);
	    }
	};
	
	/**
	 * Codes run from 0 to 6 with no gaps; other values give null from getByValue.
	 */
	enum CIRCLETYPE
	{
		CIRCLETYPE_CIRCLE1(0),
		CIRCLETYPE_CIRCLE2(1),
		CIRCLETYPE_CIRCLE3(2),
		CIRCLETYPE_ARC(3),
		CIRCLETYPE_ANNULUS(4),
		CIRCLETYPE_TWOCIRCLE1(5),
		CIRCLETYPE_TWOCIRCLE3(6);
		
		private final int mCode;
	    private CIRCLETYPE(int code) {
	        this.mCode = code;
	    }
	    public static CIRCLETYPE getByValue(int value){
	        for(CIRCLETYPE type : values()) {
	            if(type.getCode() == value)
	                return type;
	        }
	        return null;
	    }
	    public int getCode() {
	        return mCode;
	    }
	    @Override
	    public String toString() {
	        return String.valueOf(mCode);
	    }
	};
	
	/**
	 * Codes run from 0 to 3; other values give null from getByValue.
	 */
	enum LINE2TYPE
	{
		LINE2TYPE_PARALLEL2(0),
		LINE2TYPE_VERTICAL4(1),
		LINE2TYPE_VERTICAL3(2),
		LINE2TYPE_PARALLEL4(3);
		
		private final int mCode;
	    private LINE2TYPE(int code) {
	        this.mCode = code;
	    }
	    public static LINE2TYPE getByValue(int value){
	        for(LINE2TYPE type : values()) {
	            if(type.getCode() == value)
	                return type;
	        }
	        return null;
	    }
	    public int getCode() {
	        return mCode;
	    }
	    @Override
	    public String toString() {
	        return String.valueOf(mCode);
	    }
	};
	
	/**
	 * Built with the int constructor, so the literals are narrowed to short and byte fields; match
	 * serialized bytes against them with cmp.
	 */
	public static final GUID guidlayerdllV5 = new GUID(0x2ea102e1, 0x6bcf, 0x4fae, 0x90, 0xa7, 0x72, 0x08, 0x80, 0x5e, 0xad, 0xe6);
	public static final GUID guidMakerNote = new GUID(0x54f9780d, 0xa9a, 0x49c0, 0x88, 0x88, 0x1f, 0xe8, 0xe5, 0x70, 0x87, 0x4a);
	
	public final static int PS_SOILD =    0;
	public final static int PS_DASH=                       1;//-------
	public final static int PS_DOT=                        2;//.......
	public final static int PS_DASHDOT=                    3;//_._._._
	public final static int PS_DASHDOTDOT=                 4;//_.._.._
	
	/**
	 * Each flag is a distinct single bit (1, 2, 4, 8), so a value can be tested for each one with
	 * a bitwise AND.
	 */
	public final static int SCALEBAR_TRANSPARENT =		1;
	public final static int SCALEBAR_FW_NORMAL =        0x00000002;
	public final static int SCALEBAR_FW_BOLD =			0x00000004;
	public final static int SCALEBAR_FW_HEAVY =			0x00000008;
	
	/**
	 * Swaps byte 0 and byte 2, keeps byte 1, and clears the top byte: 0xAA112233 gives 0x00332211.
	 * Applying it twice restores the low 24 bits.
	 */
	public static int EnCodeColor(int c)
	{
		return ((c&0xFF)<<16) | (((c>>8)&0xFF)<<8) | ((c>>16) & 0xFF);
	}
	
	/**
	 * The same byte swap, with the top byte forced to 0xFF: 0x00112233 gives 0xFF332211. The mask
	 * on c >> 16 drops the sign extension when the input's top bit is set.
	 */
	public static int TransCodeColor(int c)
	{
		return (0xFF000000) | (((c)&0xFF)<<16) | (((c>>8)&0xFF)<<8) | ((c>>16) & 0xFF);
	}
}
