/*
 * Saves on-screen measurement shapes as a binary layer block inside a JPEG's EXIF data, and reads
 * such blocks back into shapes. Saving goes through SaveWithLayer, which maps screen coordinates
 * to image pixels and builds the block with GetMeasurementData; GetMeasureSize sizes the block in
 * advance and SetObjHeader writes one header per shape. SaveWithLayer then puts the maker-note
 * GUID in front and hands the result to TpLib. SaveWithBurn instead paints the shapes into the
 * bitmap, writes a JPEG and stores an empty layer. Loading runs ExtractShapeListFromFile,
 * GetExtTagInfo and ExtractShapeListFromExiv2Info, which undo the coordinate mapping and restore
 * color, thickness, label offset, unit and scale. The per-type byte counts in GetMeasureSize,
 * SetObjHeader, the writer and the reader must match exactly.
 */
package com.melmelor.file;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.melmelor.MainActivity;
import com.melmelor.file.TpExifDef.CIRCLETYPE;
import com.melmelor.file.TpExifDef.Container;
import com.melmelor.file.TpExifDef.FileHeader;
import com.melmelor.file.TpExifDef.LINE2TYPE;
import com.melmelor.file.TpExifDef.LOGFONT;
import com.melmelor.file.TpExifDef.LOGPEN;
import com.melmelor.file.TpExifDef.LabelType;
import com.melmelor.file.TpExifDef.LayerHeader;
import com.melmelor.file.TpExifDef.ObjHeader;
import com.melmelor.file.TpExifDef.POINT;
import com.melmelor.file.TpExifDef.POINTF;
import com.melmelor.file.TpExifDef.RECTF;
import com.melmelor.file.TpExifDef.RECTTYPE;
import com.melmelor.file.TpExifDef.eTYPE;
import com.melmelor.graphics.ArrowLine;
import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.Circle;
import com.melmelor.graphics.Corner;
import com.melmelor.graphics.Dot;
import com.melmelor.graphics.DoubleLine;
import com.melmelor.graphics.GraphicFactory;
import com.melmelor.graphics.Line;
import com.melmelor.graphics.Polygon;
import com.melmelor.graphics.Rectangle;
import com.melmelor.graphics.ScaleBar;
import com.melmelor.graphics.TextRect;
import com.melmelor.graphics.component.KeyButton;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TpExifManager {
	/**
	 * Holds the layer block that follows the maker-note GUID in a file's EXIF data; extTag stays
	 * null when no such block was found, and the reader then returns an empty list.
	 */
	static class Exiv2Info
	{
		int extTagLen = 0;
		byte[] extTag = null;
	}
	/**
	 * Receives the unit code and scale recovered from a loaded layer; before any load it holds
	 * unit 0 and scale 1.0.
	 */
	public static class LayerInfo
	{
		private int unit = 0;
		private double scale = 1.0;
		public void setScale(double m)
		{
			scale = m;
		}
		public void setUnit(int m)
		{
			unit = m;
		}
		public double getScale()
		{
			return scale;
		}
		public int getUnit()
		{
			return unit;
		}
	};

	/**
	 * Counts the body bytes GetMeasurementData will write: one Container, one LayerHeader, then an
	 * ObjHeader plus its payload for each non-calibration shape. Each case must equal what the
	 * writer emits for that type, or writing runs past the end of the body array or leaves
	 * trailing zeros.
	 */
	private static int GetMeasureSize(List<BaseShape> shapelist)
	{
		int size = 0;
		size += TpExifDef.Container.getSize();
		size += TpExifDef.LayerHeader.getSize();
		for(int i = 0; i < shapelist.size(); i++)
		{
			BaseShape baseObj = shapelist.get(i);
			if(baseObj.getType() == TpConst.SHAPE_TYPE.TYPE_CALIBRATION)
				continue;

			size += TpExifDef.ObjHeader.getSize();
			switch (baseObj.getType()) {
			// A count int followed by one POINTF per key point.
			case TYPE_DOT:
				size += 4;
				size += baseObj.getKeyPointSize() * TpExifDef.POINTF.getSize();
				break;
			case TYPE_TEXT:
				// The 12 bytes are the color, a zero and the byte-length ints that follow LOGFONT;
				// getBytes uses the default charset, as the writer's call does, so both lengths
				// agree.
				size += TpExifDef.LOGFONT.getSize() + 12;
				String text = baseObj.getText();
				byte[] textBytes = text.getBytes();
				size += textBytes.length * 1;
				break;
			// Exactly three points are reserved, so a corner must carry three key points.
			case TYPE_CORNER:
				size += TpExifDef.POINTF.getSize() * 3;
				break;
			case TYPE_ARROWLINE:
			case TYPE_LINE:
			case TYPE_RECTANGLE:
				// Three ints (rect kind, a zero, arrow flag) followed by two POINTF records.
				size += 12;
				size += TpExifDef.POINTF.getSize() * 2;
				break;
			case TYPE_CIRCLE:
				// A type int and a zero int, plus eight POINTF: two defining points and six filler
				// records.
				size += 8;
				size += TpExifDef.POINTF.getSize() * 8;
				break;
			case TYPE_POLYGON:
				size += 4;
				size += TpExifDef.POINTF.getSize() * baseObj.getKeyPointSize();
				break;
			case TYPE_DOUBLELINE:
				// Three ints (line type, the constant 4, a zero), nine POINTF (eight slots plus
				// one after the pen) and one LOGPEN.
				size += 12;
				size += TpExifDef.POINTF.getSize() * 9;
				size += TpExifDef.LOGPEN.getSize();
				break;
			case TYPE_SCALEBAR:
				// Three ints (12), two doubles (16) and two ints (8), 36 bytes in all, matching
				// the 32 + 4 in SetObjHeader.
				size += 20;
				size += 16;
				break;
			default:
				break;
			}
		}

		return size;
	}


	/**
	 * Writes one ObjHeader at offset and returns the offset just past it. obj.size is header plus
	 * payload, taken from the same table as GetMeasureSize, which lets the reader skip objects it
	 * cannot rebuild. ptList must be non-empty; text, line, arrow line and rectangle also read a
	 * second point.
	 */
	private static int SetObjHeader(byte[] byteArray, TpConst.SHAPE_TYPE eShapeType, List<KeyButton> ptList,
			int thickColor, PointF ref, int bShow, int thickness,
			int textLength, float scaleRadio, float x, float y, int offset) {
		int size = 0;
		RECTF rc = new RECTF();
		eTYPE eType = eTYPE.eTYPE_POINT;
		LabelType eMarkType = LabelType.LabelTypeNone;
		// The bounding rect starts collapsed on the first key point, mapped to output pixels as pt
		// * scaleRadio + offset; two-point shapes then extend it to the second point.
		rc.left = ptList.get(0).getPt().x*scaleRadio + x;
		rc.top = ptList.get(0).getPt().y*scaleRadio+y;
		rc.right = ptList.get(0).getPt().x*scaleRadio+x;
		rc.bottom = ptList.get(0).getPt().y*scaleRadio+y;

		switch (eShapeType) {
		case TYPE_TEXT: {
			size += TpExifDef.LOGFONT.getSize() + 12;
			size += textLength * 1;
			rc.right = ptList.get(1).getPt().x*scaleRadio+x;
			rc.bottom = ptList.get(1).getPt().y*scaleRadio+y;
			eType = eTYPE.eTYPE_TEXT;
			eMarkType = LabelType.LabelTypeNone;
		}
			break;
		case TYPE_LINE: {
			size += 12;
			size += TpExifDef.POINTF.getSize() * 2;
			rc.right = ptList.get(1).getPt().x*scaleRadio+x;
			rc.bottom = ptList.get(1).getPt().y*scaleRadio+y;
			eType = eTYPE.eTYPE_RECT;
			eMarkType = LabelType.LabelTypeLength;
		}
			break;
		case TYPE_CORNER: {
			size += TpExifDef.POINTF.getSize() * 3;
			eType = eTYPE.eTYPE_ANGLE;
			eMarkType = LabelType.LabelTypeAngle;
		}
			break;
		case TYPE_ARROWLINE: {
			size += 12;
			size += TpExifDef.POINTF.getSize() * 2;
			rc.right = ptList.get(1).getPt().x*scaleRadio+x;
			rc.bottom = ptList.get(1).getPt().y*scaleRadio+y;
			eType = eTYPE.eTYPE_RECT;
			eMarkType = LabelType.LabelTypeLength;
		}
			break;
		case TYPE_RECTANGLE: {
			size += 12;
			size += TpExifDef.POINTF.getSize() * 2;
			rc.right = ptList.get(1).getPt().x*scaleRadio+x;
			rc.bottom = ptList.get(1).getPt().y*scaleRadio+y;
			eType = eTYPE.eTYPE_RECT;
			eMarkType = LabelType.LabelTypePerimeter;
		}
			break;
		case TYPE_CIRCLE: {
			size += 8;
			size += TpExifDef.POINTF.getSize() * 8;
			eType = eTYPE.eTYPE_CIRCLE;
			eMarkType = LabelType.LabelTypeDiameter;
		}
			break;
		case TYPE_POLYGON: {
			size += 4;
			size += ptList.size() * TpExifDef.POINTF.getSize();
			eType = eTYPE.eTYPE_POLY;
			eMarkType = LabelType.LabelTypePerimeter;
		}
			break;
		case TYPE_DOT: {
			size += 4;
			size += ptList.size() * TpExifDef.POINTF.getSize();
			eType = eTYPE.eTYPE_POINTCOUNT;
			eMarkType = LabelType.LabelTypePerimeter;
		}
			break;
		case TYPE_DOUBLELINE: {
			size += 12;
			size += TpExifDef.POINTF.getSize() * 9;
			size += TpExifDef.LOGPEN.getSize();
			eType = eTYPE.eTYPE_PARALLEL2;
			eMarkType = LabelType.LabelTypeDistance;
		}
			break;
		// 32 + 4 gives the same 36 bytes that GetMeasureSize reserves for a scale bar.
		case TYPE_SCALEBAR: {
			size += 32;
			size += 4;
			eType = eTYPE.eTYPE_SCALEBAR;
			eMarkType = LabelType.LabelTypeLength;
		}
			break;
		default:
			break;
		}
		// Adding the header length last makes obj.size cover the whole object record.
		size += TpExifDef.ObjHeader.getSize();



		ObjHeader obj = new ObjHeader();
		LOGPEN logPen = new LOGPEN();
		logPen.penStyle = TpExifDef.PS_SOILD;
		logPen.penWidth = new POINT();
		logPen.penWidth.x = thickness;
		logPen.penWidth.y = 1;
		logPen.penColor = TpExifDef.EnCodeColor(thickColor);
		POINTF ptf = new POINTF();
		// ref is a label offset rather than a position, so it is scaled but not shifted. Text and
		// scale bar keep the default offset; every other type reads ref, so those shapes need both
		// label points to be non-null.
		if (eShapeType != TpConst.SHAPE_TYPE.TYPE_TEXT && eShapeType != TpConst.SHAPE_TYPE.TYPE_SCALEBAR) {
			ptf.x = ref.x*scaleRadio;
			ptf.y = ref.y*scaleRadio;
		}

		obj.size = size;
		obj.type = eType.getCode();
		obj.rect = rc;
		obj.bEdge = 1;
		obj.pen = logPen;
		obj.bFilling = 0;
		// Callers pass -1 (0xFFFFFFFF) or 0; the reader treats any nonzero value as visible.
		obj.bShowLabel = bShow;
		obj.markType = eMarkType.getCode();
		obj.offsetPt = ptf;

		offset = obj.getByteData(byteArray, offset);
		return offset;
	}

	/**
	 * Builds the complete stored block: file header with MD5, a body of fileHeader.len bytes, then
	 * an 8-byte trailer. Shape points are screen coordinates; scaleRadio and x, y map them to
	 * output pixels.
	 */
	private static byte[] GetMeasurementData(List<BaseShape> shapelist, double ppm, int unit,float scaleRadio, float x, float y){
		TpExifDef.FileHeader fileHeader = new TpExifDef.FileHeader();
		fileHeader.guid = TpExifDef.guidlayerdllV5;
		int size = 0;
		fileHeader.len = GetMeasureSize(shapelist);
		// The body is assembled in byteArray2 first so its digest exists before the header is
		// written; the extra 8 bytes hold the trailer ints.
		byte[] byteArray = new byte[fileHeader.len + TpExifDef.FileHeader.getSize() + 8];
		byte[] byteArray2 = new byte[fileHeader.len];

		Container container = new Container(ppm);
		size = container.getByteData(byteArray2, size);


		// The layer header's object count leaves out calibration shapes, as GetMeasureSize does;
		// those shapes still pass through the switch below but match no case and write nothing.
		int count = 0;
		for(BaseShape baseObj:shapelist) {
			if (baseObj.getType() != TpConst.SHAPE_TYPE.TYPE_CALIBRATION)
				count++;
		}
		LayerHeader layerHeader = new LayerHeader(count);
		size = layerHeader.getByteData(byteArray2,size);

		for (int i = 0; i < shapelist.size(); i++) {
			BaseShape baseObj = shapelist.get(i);
			Vector<KeyButton> Pointlist = baseObj.getKeyPoint();
			int thickColor = setColorToPen(baseObj.getLineColor());
			int thickness = setThicknessToPen(baseObj.getThickness());
			int bShow = baseObj.isInfoVisible() ? 0xFFFFFFFF : 0;
			PointF labelPos = baseObj.getLabelPos();
			PointF labelReferLoc = baseObj.getLabelReferLoc();
			// Label offset from its reference location, in screen units; it stays null when either
			// location is missing.
			PointF ref = null;
			if(labelPos != null && labelReferLoc != null)
				ref = new PointF(labelPos.x - labelReferLoc.x, labelPos.y - labelReferLoc.y);

			switch (baseObj.getType()) {
			case TYPE_TEXT: {
				String text = baseObj.getText();
				byte[] textBytes = text.getBytes();
				size = SetObjHeader(byteArray2, TpConst.SHAPE_TYPE.TYPE_TEXT, Pointlist, thickColor, ref, bShow, thickness, textBytes.length,  scaleRadio, x,y, size);
				LOGFONT logfont = new LOGFONT();
				size = logfont.getByteData(byteArray2, size);
				// After the font come the color, a zero and the byte length, then the raw text
				// bytes.
				size = TpExifDef.intToByteArray(byteArray2, size, thickColor);
				size = TpExifDef.intToByteArray(byteArray2, size, 0);
				size = TpExifDef.intToByteArray(byteArray2, size, textBytes.length);
				for (byte b : textBytes) {
					byteArray2[size] = b;
					size += 1;
				}

			}
				break;
			case TYPE_DOT: {
				// Writes the point count, then each key point mapped to output pixels.
				size = SetObjHeader(byteArray2, TpConst.SHAPE_TYPE.TYPE_DOT,Pointlist, thickColor, ref, bShow, thickness,0, scaleRadio, x,y, size);
				size = TpExifDef.intToByteArray(byteArray2, size,Pointlist.size());
				for (int k = 0; k < Pointlist.size(); k++) {
					POINTF pt = new POINTF();
					pt.x = Pointlist.get(k).getPt().x*scaleRadio + x;
					pt.y = Pointlist.get(k).getPt().y* scaleRadio + y;
					size = pt.getByteData(byteArray2, size);
				}
			}
				break;
			case TYPE_CORNER: {
				// Writes every key point; only three are reserved in the size, so the list length
				// must be three.
				size = SetObjHeader(byteArray2, TpConst.SHAPE_TYPE.TYPE_CORNER,Pointlist, thickColor, ref, bShow,thickness, 0, scaleRadio, x, y,size);
				for (int k = 0; k < Pointlist.size(); k++) {
					POINTF pt = new POINTF();
					pt.x = Pointlist.get(k).getPt().x* scaleRadio + x;
					pt.y = Pointlist.get(k).getPt().y* scaleRadio + y;
					size = pt.getByteData(byteArray2, size);
				}
			}
				break;
			case TYPE_LINE:
			case TYPE_ARROWLINE:
			case TYPE_RECTANGLE: {
				size = SetObjHeader(byteArray2, baseObj.getType(),Pointlist, thickColor, ref, bShow,thickness, 0,scaleRadio, x, y,size);
				// Line and arrow line are stored as RECTTYPE_LINE and rectangles as
				// RECTTYPE_RECTANGLE. Their geometry is in the header rect, and the two POINTF
				// records written after the ints are default-constructed.
				RECTTYPE rectType = RECTTYPE.RECTTYPE_RECTANGLE;
				if (baseObj.getType() == TpConst.SHAPE_TYPE.TYPE_LINE || baseObj.getType() == TpConst.SHAPE_TYPE.TYPE_ARROWLINE)
					rectType = RECTTYPE.RECTTYPE_LINE;
				size = TpExifDef.intToByteArray(byteArray2,size, rectType.getCode());
				size = TpExifDef.intToByteArray(byteArray2,size, 0);

				int nArrow = 0;
				if (baseObj.getType() == TpConst.SHAPE_TYPE.TYPE_ARROWLINE)
					nArrow = 1;
				size = TpExifDef.intToByteArray(byteArray2,size, nArrow);
				POINTF pt1 = new POINTF();
				size = pt1.getByteData(byteArray2, size);
				POINTF pt2 = new POINTF();
				size = pt2.getByteData(byteArray2, size);
			}
				break;
			case TYPE_CIRCLE: {
				size = SetObjHeader(byteArray2, TpConst.SHAPE_TYPE.TYPE_CIRCLE,Pointlist, thickColor, ref, bShow,thickness, 0, scaleRadio, x,y, size);
				// The two key points are stored explicitly; a default POINTF, a zero int and five
				// more copies of that record complete the fixed circle layout.
				CIRCLETYPE circleType = CIRCLETYPE.CIRCLETYPE_CIRCLE1;
				size = TpExifDef.intToByteArray(byteArray2,size, circleType.getCode());
				POINTF pt1 = new POINTF();
				pt1.x = Pointlist.get(0).getPt().x* scaleRadio + x;
				pt1.y = Pointlist.get(0).getPt().y* scaleRadio + y;
				size = pt1.getByteData(byteArray2, size);
				POINTF pt2 = new POINTF();
				pt2.x = Pointlist.get(1).getPt().x* scaleRadio + x;
				pt2.y = Pointlist.get(1).getPt().y* scaleRadio + y;
				size = pt2.getByteData(byteArray2, size);
				POINTF pt = new POINTF();
				size = pt.getByteData(byteArray2, size);
				size = TpExifDef.intToByteArray(byteArray2,size,0);
				for (int k = 0; k < 5; k++) {
					size = pt.getByteData(byteArray2, size);
				}

			}
				break;
			case TYPE_POLYGON:
				size = SetObjHeader(byteArray2, TpConst.SHAPE_TYPE.TYPE_POLYGON,Pointlist, thickColor, ref, bShow,thickness, 0, scaleRadio, x,y, size);
				size = TpExifDef.intToByteArray(byteArray2,size,Pointlist.size());
				for (int k = 0; k < Pointlist.size(); k++) {
					POINTF pt = new POINTF();
					pt.x = Pointlist.get(k).getPt().x* scaleRadio + x;
					pt.y = Pointlist.get(k).getPt().y* scaleRadio + y;
					size = pt.getByteData(byteArray2, size);
				}
				break;
			case TYPE_DOUBLELINE: {
				size = SetObjHeader(byteArray2, TpConst.SHAPE_TYPE.TYPE_DOUBLELINE,Pointlist, thickColor, ref, bShow,thickness, 0, scaleRadio, x,y, size);
				// Stored as line type, the constant 4, eight point slots, a zero int, a dotted pen
				// and a final default POINTF.
				LINE2TYPE lineType = LINE2TYPE.LINE2TYPE_PARALLEL2;
				size = TpExifDef.intToByteArray(byteArray2,size,lineType.getCode());
				size = TpExifDef.intToByteArray(byteArray2,size,4);
				// The first eight key points fill the slots; slots past the end of the list keep a
				// default POINTF, so the block length stays fixed.
				for (int k = 0; k < 8; k++) {
					POINTF pt = new POINTF();
					if (k < Pointlist.size()) {
						pt.x = Pointlist.get(k).getPt().x * scaleRadio + x;
						pt.y = Pointlist.get(k).getPt().y * scaleRadio + y;
					}
					size = pt.getByteData(byteArray2, size);
				}
				size = TpExifDef.intToByteArray(byteArray2,size ,0);
				LOGPEN logPen = new LOGPEN();
				logPen.penStyle = TpExifDef.PS_DOT;
				logPen.penWidth.x = thickness;
				logPen.penColor = thickColor;
				size = logPen.getByteData(byteArray2, size);
				POINTF pt = new POINTF();
				size = pt.getByteData(byteArray2, size);
			}
				break;
			case TYPE_SCALEBAR: {
				// Writes 25, the line color, encoded black, then length / ppm, length, and the
				// ints 1 and 0.
				size = SetObjHeader(byteArray2, TpConst.SHAPE_TYPE.TYPE_SCALEBAR,Pointlist, thickColor, ref, bShow,thickness, 0, scaleRadio, x,y, size);
				size = TpExifDef.intToByteArray(byteArray2,size, 25);
				size = TpExifDef.intToByteArray(byteArray2,size, thickColor);
				size = TpExifDef.intToByteArray(byteArray2,size, TpExifDef.EnCodeColor(Color.BLACK));

				double length = ((ScaleBar) baseObj).getLength();
				size = TpExifDef.doubleToByteArray(byteArray2,size, length/ppm);
				size = TpExifDef.doubleToByteArray(byteArray2,size, length);
				size = TpExifDef.intToByteArray(byteArray2,size, 1);
				size = TpExifDef.intToByteArray(byteArray2,size, 0);
			}
				break;
		}
		}

		// The body length, encoded as 4 bytes, is hashed before the body bytes.
		byte[] tbyteArrary = new byte[4];
		TpExifDef.intToByteArray(tbyteArrary, 0, fileHeader.len);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(tbyteArrary);
			// The digest covers the encoded length plus the first len minus FileHeader.getSize()
			// bytes of the body.
			md.update(byteArray2, 0, fileHeader.len - TpExifDef.FileHeader.getSize());
			fileHeader.md5 = md.digest();
			size = fileHeader.getByteData(byteArray, 0);

			// The body is copied straight after the header; the trailer then follows.
			for(int t = 0; t < fileHeader.len; t++)
			{
				byteArray[size] = byteArray2[t];
				size++;
			}
			// trailer: unit followed by a zero field
			size = TpExifDef.intToByteArray(byteArray, size, unit);
			size = TpExifDef.intToByteArray(byteArray, size, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return byteArray;
	}

	/**
	 * Paints the shapes into bitmap, overwrites fileNew with a quality-100 JPEG, then stores a
	 * layer for the file.
	 */
	public static void SaveWithBurn(Bitmap bitmap, int originWidth, int originHeight, File fileNew,
									List<BaseShape> shapelist, double scale, int unit)
	{
		if(shapelist.size() > 0)
		{
			// powRatio maps screen to original image and viewPowRatio maps original image to
			// bitmap. Example: original 4000x3000, screen 2000x1000 and bitmap width 4000 give
			// powRatio max(2, 3) = 3, viewPowRatio 1 and total 3. The x translation is (4000 / 3 -
			// 2000) / 2 ≈ -333.3, so screen x 1333.3 lands at (1333.3 - 333.3) * 3 = 3000.
			float powRatio = Math.max((float)originWidth / MainActivity.ScreenWidth, (float)originHeight / MainActivity.ScreenHeight);
			float viewPowRatio = (float)bitmap.getWidth()/ (float)originWidth;
			float fTotalPow = powRatio * viewPowRatio;

			drawToBitmap(bitmap, shapelist, powRatio, viewPowRatio, ((float)bitmap.getWidth() / fTotalPow -  (float) MainActivity.ScreenWidth)/2f,
					((float)bitmap.getHeight() / fTotalPow -  (float) MainActivity.ScreenHeight)/2f);
			try (FileOutputStream out = new FileOutputStream(fileNew, false)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100,out);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Runs even when shapelist is empty; the empty list stores a layer with zero objects, so a
		// later load rebuilds no shapes from this file.
		SaveWithLayer(bitmap.getWidth(), bitmap.getHeight(), originWidth, originHeight, fileNew.getPath(), new ArrayList<BaseShape>(), scale, unit);
	}

	/**
	 * width and height are the size of the stored image; shapes are in screen coordinates and are
	 * mapped into that image before serialization.
	 */
	public static void SaveWithLayer(int width, int height, int originWidth, int originHeight, String strFileName,
									 List<BaseShape> shapelist, double scale, int unit)
	{
		float a = (float)originWidth / MainActivity.ScreenWidth;
		float b = (float)originHeight / MainActivity.ScreenHeight;
		float powRatio = Math.max(a, b);
		// Offset of the letterboxed screen inside the original image. With 4000x3000 and 2000x1000
		// screens, powRatio is 3, x = (4000 - 6000) / 2 = -1000 and y = 0, so screen x 1333.3 maps
		// to 1333.3 * 3 - 1000 = 3000, which is the inverse of the mapping used on load.
		float x = ((float)originWidth - MainActivity.ScreenWidth * powRatio) / 2f;
		float y = ((float)originHeight - MainActivity.ScreenHeight * powRatio) / 2f;
		float viewPowRatio = (float)width/ (float)originWidth ;
		// The extra terms centre the original image inside the width x height image after scaling.
		// The scale becomes ppm: unit 3 with scale 0.5 stores 1e3 / (1 / 0.5) = 500.
		byte[] byteArrary = GetMeasurementData(shapelist,scaleTransToPPM(1/scale, unit), unit, powRatio * viewPowRatio,
				x * viewPowRatio + ((float)width -  (float)originWidth * viewPowRatio)/2f,
                                           y * viewPowRatio + ((float)height -  (float)originHeight * viewPowRatio)/2f);

		int sizeCount = byteArrary.length;
		// The output is one GUID followed by the whole block from GetMeasurementData.
		byte[] byteArray2 = new byte[sizeCount + TpExifDef.GUID.getSize()];
		sizeCount = 0;
		sizeCount = TpExifDef.guidMakerNote.getByteData(byteArray2, sizeCount);
		for(int i = 0; i < byteArrary.length; i++)
		{
			byteArray2[sizeCount] = byteArrary[i];
			sizeCount += 1;
		}
		// ByteBuffer.array returns the wrapped array itself, and order affects only the buffer's
		// get and put methods, so exifData is byteArray2 with its bytes unchanged.
		ByteBuffer buffer = ByteBuffer.wrap(byteArray2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byte[] exifData = buffer.array();

		// TpLib receives the source path, a fixed tmp.jpg path in the default directory and the
		// GUID-prefixed block.
		String fileNew =  MainActivity.mStrDefaultDir + "/tmp.jpg";
		TpLib.getInstance().SaveExifToFile(strFileName, fileNew, exifData);
	}

	/**
	 * Fills info only when the extracted EXIF block is longer than 16 bytes and starts with the
	 * maker-note GUID; it then copies every byte after the GUID into extTag.
	 */
	private static void GetExtTagInfo(String strFile, Exiv2Info info)
	{
		byte[]  byteArrary = TpLib.getInstance().ExtractExifFromFile(strFile);
		if(byteArrary != null && byteArrary.length > 16)
		{
			ByteBuffer buffer = ByteBuffer.wrap(byteArrary);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			byte[] exifData = buffer.array();
			if(TpExifDef.guidMakerNote.cmp(exifData))
			{
				info.extTagLen = exifData.length - TpExifDef.GUID.getSize();
				info.extTag = new byte[info.extTagLen];
				if(info.extTag == null)
					info.extTagLen = 0;
				else if(exifData.length -  TpExifDef.GUID.getSize() >= 0)
				    System.arraycopy(exifData, TpExifDef.GUID.getSize(), info.extTag, 0, exifData.length - TpExifDef.GUID.getSize());
			}
		}
	}

	/**
	 * Reads the layer stored in strFile and rebuilds its shapes in screen coordinates; layerInfo
	 * receives the stored unit and scale.
	 */
	public static List<BaseShape> ExtractShapeListFromFile(String strFile, int originWidth, int originHeight, LayerInfo layerInfo)
	{
		Exiv2Info info = new Exiv2Info();
		GetExtTagInfo(strFile, info);
		return ExtractShapeListFromExiv2Info(info, originWidth, originHeight, layerInfo);
	}

	private static List<BaseShape> ExtractShapeListFromExiv2Info(Exiv2Info info, int originWidth, int originHeight, LayerInfo layerInfo)
	{
		List<BaseShape> shapelist = new ArrayList<>();
		float a = (float)originWidth / MainActivity.ScreenWidth;
		float b = (float)originHeight / MainActivity.ScreenHeight;
		float powRatio = Math.max(a, b);

		// Undoes the save mapping as screen = stored / powRatio + offset. With 4000x3000 and a
		// 2000x1000 screen, powRatio is 3, x = (2000 - 1333.3) / 2 ≈ 333.3 and y = 0, so stored
		// (3000, 1500) becomes (1333.3, 500).
		float x = ((float)MainActivity.ScreenWidth - (float)originWidth / powRatio) / 2.0f;
		float y = ((float)MainActivity.ScreenHeight - (float)originHeight / powRatio) / 2.0f;
		if(info.extTag == null)
			return shapelist;

		byte[] byteArrary = info.extTag;

		FileHeader fileHeader = new FileHeader(byteArrary, 0);
		int size = 0;
		size += TpExifDef.FileHeader.getSize();
		Container container = new Container(byteArrary, size);
		size += TpExifDef.Container.getSize();
		// The Container's ppm bytes are decoded as the double the writer stored.
		double scale = TpExifDef.byteArrayToDouble(container.ppm, 0);
		LayerHeader layerheader = new LayerHeader(byteArrary, size);
		size += TpExifDef.LayerHeader.getSize();

		for(int i =0; i < layerheader.size; i++)
		{
			// Checked before every header: parsing stops, returning the shapes built so far, once
			// size is negative or a full ObjHeader would run past the end.
			if(size < 0 || size > byteArrary.length - TpExifDef.ObjHeader.getSize())
				return shapelist;
			ObjHeader obj = new ObjHeader(byteArrary, size);
			size += TpExifDef.ObjHeader.getSize();
			BaseShape baseObj = null;
			eTYPE ObjType= TpExifDef.eTYPE.getByValue(obj.type);

			// An unknown type code ends parsing, and the shapes built so far are returned.
			if(ObjType == null)
				return shapelist;
			// The header rect mapped back to screen space; rect, line, text and scale-bar objects
			// take their position from it.
			float left = obj.rect.left / powRatio + x;
			float right = obj.rect.right / powRatio + x;
			float top = obj.rect.top / powRatio + y;
			float bottom = obj.rect.bottom / powRatio + y;
			boolean bShow = true;

			switch (ObjType) {
				case eTYPE_RECT: {
					// Reads the three ints the writer stores (kind, a zero, arrow flag) and steps
					// over the two POINTF records; an arrow flag of 1 makes an ArrowLine.
					RECTTYPE type = TpExifDef.RECTTYPE.getByValue(TpExifDef.byteArrayToInt(byteArrary, size));
					size += 4;
					int width = TpExifDef.byteArrayToInt(byteArrary, size);
					size += 4;
					int arrow = TpExifDef.byteArrayToInt(byteArrary, size);
					size += 4;
					size += POINTF.getSize();
					size += POINTF.getSize();
					switch (type) {
						case RECTTYPE_RECTANGLE:
							baseObj = new Rectangle(new PointF(left, top), new PointF(right, bottom), powRatio);
							break;
						case RECTTYPE_LINE:
							if (1 == arrow)
								baseObj = new ArrowLine(new PointF(left, top), new PointF(right, bottom), powRatio);
							else
								baseObj = new Line(new PointF(left, top), new PointF(right, bottom), powRatio);
							break;
						default:
							break;
					}
				}
					break;
				case eTYPE_ANGLE: {
					POINTF pt0 = new POINTF(byteArrary,size);
					size += POINTF.getSize();
					POINTF pt1 = new POINTF(byteArrary,size);
					size += POINTF.getSize();
					POINTF pt2 = new POINTF(byteArrary,size);
					size += POINTF.getSize();
					// Corner receives the second stored point first, then the first and third.
					baseObj = new Corner( new PointF(pt1.x / powRatio + x, pt1.y / powRatio + y),
							new PointF(pt0.x / powRatio + x, pt0.y / powRatio + y),
							new PointF(pt2.x / powRatio + x, pt2.y / powRatio + y), powRatio);
				}
					break;

				case eTYPE_TEXT: {
					LOGFONT font = new LOGFONT(byteArrary, size);
					size += LOGFONT.getSize();
					int color = TpExifDef.byteArrayToInt(byteArrary, size);
					size += 4;
					int x1 = TpExifDef.byteArrayToInt(byteArrary, size);
					size += 4;
					int textCount = TpExifDef.byteArrayToInt(byteArrary, size);
					size += 4;
					// A length that is negative or larger than the remaining bytes stops parsing
					// before any allocation.
					if (textCount < 0 || textCount > byteArrary.length - size)
						return shapelist;
					byte[] textBytes = new byte[textCount];
					for (int k = 0; k < textBytes.length; k++) {
						textBytes[k] = byteArrary[size];
						size += 1;
					}
					// Decoded with the default charset, the same one getBytes used when writing.
					String text = new String(textBytes);
					baseObj = new TextRect(new PointF(left, top), new PointF(right, bottom), powRatio);
					baseObj.setText(text);
				}
					break;

				case eTYPE_POINTCOUNT: {
					int count = TpExifDef.byteArrayToInt(byteArrary, size);
					size += 4;
					// The count must fit within the number of whole POINTF records left in the
					// array, or parsing stops.
					if (count < 0 || count > (byteArrary.length - size) / POINTF.getSize())
						return shapelist;
					PointF[] points = new PointF[count];
					for (int k = 0; k < count; k++) {
						POINTF pt1 = new POINTF(byteArrary, size);
						size += POINTF.getSize();
						points[k] = new PointF(pt1.x / powRatio + x, pt1.y / powRatio + y);
					}
					baseObj = new Dot(points, powRatio);
				}
					break;

				case eTYPE_CIRCLE: {
					CIRCLETYPE type = TpExifDef.CIRCLETYPE.getByValue(TpExifDef.byteArrayToInt(byteArrary, size));
					size += 4;
					// Only CIRCLE1 is rebuilt from its two points; the rest of the fixed block
					// (one int and six POINTF records) is skipped by total length.
					if (type == CIRCLETYPE.CIRCLETYPE_CIRCLE1) {
						POINTF pt0 = new POINTF(byteArrary, size);
						size += POINTF.getSize();
						POINTF pt1 = new POINTF(byteArrary, size);
						size += POINTF.getSize();
						size += 4;
						size += POINTF.getSize() * 6;
						baseObj = new Circle(new PointF(pt0.x / powRatio + x, pt0.y / powRatio + y),
								new PointF(pt1.x / powRatio + x, pt1.y / powRatio + y), powRatio);
					}
				}
					break;

				case eTYPE_POLY: {
					int count = TpExifDef.byteArrayToInt(byteArrary, size);
					size += 4;
					if (count < 0 || count > (byteArrary.length - size) / POINTF.getSize())
						return shapelist;
					Vector<PointF> pointf = new Vector<>();
					for (int k = 0; k < count; k++) {
						POINTF pt1 = new POINTF(byteArrary, size);
						size += POINTF.getSize();
						pointf.add(new PointF(pt1.x / powRatio + x, pt1.y / powRatio + y));
					}
					baseObj = new Polygon(pointf, powRatio);
				}
					break;

				case eTYPE_PARALLEL2: {
					int linetype = TpExifDef.byteArrayToInt(byteArrary, size);
					size += 4;
					int count = TpExifDef.byteArrayToInt(byteArrary, size);
					// All eight slots, the trailing int, the pen and the final point are read so
					// size reaches the next header; only the first six points build the
					// DoubleLine.
					POINTF[] pointfs = new POINTF[8];
					size += 4;
					for (int t = 0; t < 8; t++) {
						pointfs[t] = new POINTF(byteArrary, size);
						size += POINTF.getSize();
					}
					int lineCount = TpExifDef.byteArrayToInt(byteArrary, size);
					size += 4;
					LOGPEN pen = new LOGPEN(byteArrary, size);
					size += LOGPEN.getSize();
					POINTF pt = new POINTF(byteArrary, size);

					size += POINTF.getSize();

					PointF pt0 = new PointF(pointfs[0].x / powRatio + x, pointfs[0].y / powRatio + y);
					PointF pt1 = new PointF(pointfs[1].x / powRatio + x, pointfs[1].y / powRatio + y);
					PointF pt2 = new PointF(pointfs[2].x / powRatio + x, pointfs[2].y / powRatio + y);
					PointF pt3 = new PointF(pointfs[3].x / powRatio + x, pointfs[3].y / powRatio + y);
					PointF pt4 = new PointF(pointfs[4].x / powRatio + x, pointfs[4].y / powRatio + y);
					PointF pt5 = new PointF(pointfs[5].x / powRatio + x, pointfs[5].y / powRatio + y);
					baseObj = new DoubleLine(pt0, pt5, pt1, pt4, pt2, pt3, powRatio);
				}
					break;

				case eTYPE_SCALEBAR:
					// The three skipped ints are the 25 and the two colors the writer stores; the
					// scale bar is placed from the rect's left and top alone.
					size += 4;
					size += 4;
					size += 4;
					double magnify = TpExifDef.byteArrayToDouble(byteArrary, size);
					size += 8;
					double length = TpExifDef.byteArrayToDouble(byteArrary, size);
					size += 8;
					int numerator = TpExifDef.byteArrayToInt(byteArrary, size);
					size += 4;
					int denominator = TpExifDef.byteArrayToInt(byteArrary, size);
					size += 4;
					baseObj = new ScaleBar(new PointF(left, top), powRatio);
					break;
				default:
					break;
			}
			// Label position is the shape's reference location plus the stored offset divided by
			// powRatio, which undoes the ref * scaleRadio written on save.
			if(baseObj != null) {
				PointF labelPos = baseObj.getLabelReferLoc();
				labelPos.x += obj.offsetPt.x/powRatio;
				labelPos.y += obj.offsetPt.y/powRatio;

				if( obj.bShowLabel == 0)
				{
					bShow = false;
				}
				baseObj.setInfoVisible(bShow);
				baseObj.setLabelPos(labelPos);
				// The pen color and width are mapped back to palette and thickness enums; values
				// outside the tables fall back to COLOR_LINE1 and THICKNESS_M.
				baseObj.setColor(getColorFromPen(obj.pen.penColor));
				baseObj.setThickness(getThicknessFromPen(obj.pen.penWidth.x));
				shapelist.add(baseObj);
			}
			else{
				// An object that was not rebuilt is skipped using its header size minus the
				// header's own length.
				size += obj.size - TpExifDef.ObjHeader.getSize();
			}

		}
		// The trailer's unit and the int after it (the writer stores 0) are read directly after
		// the last object.
		int unit = TpExifDef.byteArrayToInt(byteArrary, size);
		int precision = TpExifDef.byteArrayToInt(byteArrary, size+4);
		layerInfo.setUnit(unit);
		// Undoes scaleTransToPPM: unit 3 with stored ppm 500 gives 1e3 / 500 = 2, and the scale is
		// 1 / 2 = 0.5.
		layerInfo.setScale(1.0f/scaleTranFromPPM(scale, unit));
		return shapelist;
	}

	/**
	 * Draws every non-calibration shape into bitmap; a null bitmap does nothing.
	 */
	public static void drawToBitmap(Bitmap bitmap, List<BaseShape> shapelist,
									float powRatio1, float powRatio2, float translationX, float translationY) {
		if (bitmap == null)
			return;
		Canvas canvas = new Canvas(bitmap);
		// Scaling comes before translating, so the translation is in unscaled screen units and
		// shapes draw with their own screen coordinates.
		canvas.scale(powRatio1 * powRatio2, powRatio1 * powRatio2);
		canvas.translate(translationX, translationY);
		for (BaseShape shape : shapelist) {
			if (shape.getType() != TpConst.SHAPE_TYPE.TYPE_CALIBRATION) {
				// Clears each shape's active state before drawing, and the shape stays inactive
				// afterwards.
				shape.setActive(false);
				shape.draw(canvas);
			}
		}
	}

	/**
	 * Decodes the stored pen color with TransCodeColor and matches it against the palette; any
	 * unmatched value gives COLOR_LINE1.
	 */
	private static TpConst.GRAPHIC_LINECOLOR getColorFromPen(int color)
	{
		int newColor = TpExifDef.TransCodeColor(color);
		if(newColor == GraphicFactory.LINECOLOR_2)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE2;
		else if(newColor == GraphicFactory.LINECOLOR_3)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE3;
		else if(newColor == GraphicFactory.LINECOLOR_4)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE4;
		else if(newColor == GraphicFactory.LINECOLOR_5)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE5;
		else if(newColor == GraphicFactory.LINECOLOR_6)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE6;
		else if(newColor == GraphicFactory.LINECOLOR_7)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE7;
		else
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE1;
	}

	/**
	 * Converts a palette entry to its raw color; SetObjHeader encodes the result with EnCodeColor
	 * before storing it.
	 */
	private static int setColorToPen(TpConst.GRAPHIC_LINECOLOR color)
	{
		int newColor;
		switch (color){
			case COLOR_LINE2:
				newColor = GraphicFactory.LINECOLOR_2;
				break;
			case COLOR_LINE3:
				newColor = GraphicFactory.LINECOLOR_3;
				break;
			case COLOR_LINE4:
				newColor = GraphicFactory.LINECOLOR_4;
				break;
			case COLOR_LINE5:
				newColor = GraphicFactory.LINECOLOR_5;
				break;
			case COLOR_LINE6:
				newColor = GraphicFactory.LINECOLOR_6;
				break;
			case COLOR_LINE7:
				newColor = GraphicFactory.LINECOLOR_7;
				break;
			default:
				newColor = GraphicFactory.LINECOLOR_1;
		}

		return newColor;
	}

	/**
	 * Maps pen widths 1, 3, 4 and 6 back to S, L, XL and XXL; any other width, including 2, gives
	 * M.
	 */
	private static TpConst.GRAPHIC_THICKNESS getThicknessFromPen(int thickness)
	{
		TpConst.GRAPHIC_THICKNESS newThickness;
		switch (thickness){
			case 1:
				newThickness = TpConst.GRAPHIC_THICKNESS.THICKNESS_S;
				break;
			case 3:
				newThickness = TpConst.GRAPHIC_THICKNESS.THICKNESS_L;
				break;
			case 4:
				newThickness = TpConst.GRAPHIC_THICKNESS.THICKNESS_XL;
				break;
			case 6:
				newThickness = TpConst.GRAPHIC_THICKNESS.THICKNESS_XXL;
				break;
			default:
				newThickness = TpConst.GRAPHIC_THICKNESS.THICKNESS_M;
		}
		return newThickness;
	}

	/**
	 * Inverse of getThicknessFromPen: S 1, M 2, L 3, XL 4, XXL 6.
	 */
	private static int setThicknessToPen(TpConst.GRAPHIC_THICKNESS thickness)
	{
		int newThickness;
		switch (thickness){
			case THICKNESS_S:
				newThickness = 1;
				break;
			case THICKNESS_M:
				newThickness = 2;
				break;
			case THICKNESS_L:
				newThickness = 3;
				break;
			case THICKNESS_XL:
				newThickness = 4;
				break;
			case THICKNESS_XXL:
				newThickness = 6;
				break;
			default:
				newThickness = 2;
		}
		return newThickness;
	}

	/**
	 * Returns the unit factor divided by ppm for unit codes 1 to 6; any other unit returns 1.0
	 * regardless of ppm.
	 */
	private static double scaleTranFromPPM(double ppm, int unit) {
		double scaletrans = 1.0;

		switch(unit){
			case 1:
			{
				scaletrans = 1.0e9 / ppm;
			}
			break;

			case 2:
			{
				scaletrans = 1.0e6 / ppm;
				break;
			}

			case 3:
			{
				scaletrans = 1.0e3 / ppm;
				break;
			}

			case 4:
			{
				scaletrans = 1.0e2 / ppm;
				break;
			}
			case 5:
			{
				scaletrans = 1.0 / ppm;
				break;
			}
			case 6:
			{
				scaletrans = 39.37 / ppm;
				break;
			}

		}
		return (float) scaletrans;
	}

	/**
	 * Returns the unit factor divided by the argument for unit codes 1 to 6; an unknown unit
	 * returns 1.0 without dividing.
	 */
	private static double scaleTransToPPM(double ppm, int unit)
	{
		double scaletrans = 1.0;

		switch(unit){
			case 1:
			{
				scaletrans = 1.0e9;
			}
			break;

			case 2:
			{
				scaletrans = 1.0e6;
				break;
			}

			case 3:
			{
				scaletrans = 1.0e3;
				break;
			}

			case 4:
			{
				scaletrans = 1.0e2;
				break;
			}
			case 5:
			{
				scaletrans = 1.0;
				break;
			}
			case 6:
			{
				scaletrans = 39.37;
				break;
			}
			default:
				// unknown unit: no conversion
				return scaletrans;
		}
		return scaletrans/ ppm;
	}
}
