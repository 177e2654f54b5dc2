/*
 * Checks that a picture's measurement layer written by TpExifManager.SaveWithLayer comes back from
 * ExtractShapeListFromFile with the same shapes, unit and scale. Each test starts from a fresh
 * blank 800 x 600 JPEG in the app's default directory. Shapes are built through a GraphicLayer
 * sized to that picture, so the saved coordinates are the layer's own. One test reads the raw
 * MakerNote bytes through TpLib and decodes the first object header at a fixed offset, which pins
 * down the layout TpExifDef describes.
 */
package com.melmelor.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.melmelor.MainActivity;
import com.melmelor.graphics.BaseShape;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpConst.SHAPE_TYPE;
import com.melmelor.toupview.TpLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The measurement layer a picture carries in its MakerNote: what is written is read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TpExifManagerTest {
    /**
     * Ten shape types, drawn in this order; the indexes used below (8 for the text shape) depend
     * on it.
     */
    private static final SHAPE_TYPE[] TYPES = {SHAPE_TYPE.TYPE_DOT, SHAPE_TYPE.TYPE_LINE, SHAPE_TYPE.TYPE_DOUBLELINE,
            SHAPE_TYPE.TYPE_ARROWLINE, SHAPE_TYPE.TYPE_CORNER, SHAPE_TYPE.TYPE_CIRCLE, SHAPE_TYPE.TYPE_RECTANGLE,
            SHAPE_TYPE.TYPE_POLYGON, SHAPE_TYPE.TYPE_TEXT, SHAPE_TYPE.TYPE_SCALEBAR};
    /**
     * Robolectric's application context, needed for the external files directory and for building
     * GraphicLayer views.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private String jpeg;

    @Before
    public void setUp() throws Exception {
        // What MainActivity sets on a landscape screen; the 800x600 picture is pillarboxed in it.
        MainActivity.ScreenWidth = 1280;
        MainActivity.ScreenHeight = 800;
        // Points the app's default directory at the test's external files directory, so the
        // picture and anything saved beside it stay in the sandbox.
        MainActivity.mStrDefaultDir = context.getExternalFilesDir(null).getPath();
        jpeg = new File(MainActivity.mStrDefaultDir, "layer.jpg").getPath();
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A freshly created bitmap, compressed once; the file carries no MakerNote until a
            // test saves a layer into it.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private List<BaseShape> readBack(TpExifManager.LayerInfo info) {
        // Reads with the same 800 x 600 size the file was saved with, and fills info with the unit
        // and scale it finds.
        return TpExifManager.ExtractShapeListFromFile(jpeg, 800, 600, info);
    }

    @Test
    public void eachShapeTypeKeepsItsPointsColourThicknessAndLabel() {
        GraphicLayer layer = new GraphicLayer(context);
        layer.setZoom(800, 600, 800);
        layer.setupImageRect(800, 600);
        // Each added shape takes the current colour, thickness and info setting; they cycle
        // through 7 colours and 5 thicknesses. For i = 3 (arrow line), colour values()[3] and
        // thickness values()[3] are used and info visibility is toggled.
        for (int i = 0; i < TYPES.length; i++) {
            layer.add(TYPES[i]);
            layer.onChangeLineColor(TpConst.GRAPHIC_LINECOLOR.values()[i % 7]);
            layer.onChangeLineThickness(TpConst.GRAPHIC_THICKNESS.values()[i % 5]);
            if (i % 2 == 1)
                layer.onChangeInfoVisible();
        }
        List<BaseShape> drawn = layer.getGraphicList();
        // Index 8 is the text shape in TYPES.
        drawn.get(8).setText("cell 7");
        TpExifManager.SaveWithLayer(800, 600, 800, 600, jpeg, drawn, 2.5, 2);

        TpExifManager.LayerInfo info = new TpExifManager.LayerInfo();
        List<BaseShape> read = readBack(info);
        assertEquals(TYPES.length, read.size());
        for (int i = 0; i < TYPES.length; i++) {
            BaseShape a = drawn.get(i), b = read.get(i);
            String what = TYPES[i].toString();
            assertEquals(what, TYPES[i], b.getType());
            assertEquals(what, a.getLineColor(), b.getLineColor());
            assertEquals(what, a.getThickness(), b.getThickness());
            assertEquals(what, a.getKeyPointSize(), b.getKeyPointSize());
            for (int k = 0; k < a.getKeyPointSize(); k++) {
                PointF p = a.getKeyPoint().get(k).getPt(), q = b.getKeyPoint().get(k).getPt();
                assertEquals(what, p.x, q.x, 0.01);
                assertEquals(what, p.y, q.y, 0.01);
            }
            // Text and scale bar are left out of the info-visibility check; every other type must
            // keep it.
            if (TYPES[i] != SHAPE_TYPE.TYPE_TEXT && TYPES[i] != SHAPE_TYPE.TYPE_SCALEBAR)
                assertEquals(what, a.isInfoVisible(), b.isInfoVisible());
        }
        assertEquals("cell 7", read.get(8).getText());
        assertEquals(2, info.getUnit());
        assertEquals(2.5, info.getScale(), 1e-5);
    }

    @Test
    public void lineHeaderCarriesTheLengthLabelType() {
        GraphicLayer layer = new GraphicLayer(context);
        layer.setZoom(800, 600, 800);
        layer.setupImageRect(800, 600);
        layer.add(SHAPE_TYPE.TYPE_LINE);
        TpExifManager.SaveWithLayer(800, 600, 800, 600, jpeg, layer.getGraphicList(), 1.0, 0);

        byte[] note = TpLib.getInstance().ExtractExifFromFile(jpeg);
        // The first object header sits right after the GUID, file header, container and layer
        // header, in that order.
        int at = TpExifDef.GUID.getSize() + TpExifDef.FileHeader.getSize() + TpExifDef.Container.getSize()
                + TpExifDef.LayerHeader.getSize();
        assertEquals(TpExifDef.LabelType.LabelTypeLength.getCode(), new TpExifDef.ObjHeader(note, at).markType);
    }

    @Test
    public void unitAndScaleRoundTripAndPixelsHaveScaleOne() {
        TpExifManager.LayerInfo info = new TpExifManager.LayerInfo();
        // A blank picture without a mark yields no shapes and leaves the unit at 0.
        assertTrue("no mark, no layer", readBack(info).isEmpty());
        assertEquals(0, info.getUnit());

        for (int unit = 1; unit < GraphicLayer.mUnit.length; unit++) {
            TpExifManager.SaveWithLayer(800, 600, 800, 600, jpeg, new ArrayList<>(), 0.75 * unit, unit);
            readBack(info);
            assertEquals(unit, info.getUnit());
            // Scale is 0.75 times the unit index, so the tolerance grows with it; the unit name is
            // the failure message.
            assertEquals(GraphicLayer.mUnit[unit], 0.75 * unit, info.getScale(), 1e-5 * unit);
        }
        // With unit 0 (pixels), a saved scale of 3.0 is read back as 1.0.
        TpExifManager.SaveWithLayer(800, 600, 800, 600, jpeg, new ArrayList<>(), 3.0, 0);
        readBack(info);
        assertEquals(0, info.getUnit());
        assertEquals(1.0, info.getScale(), 0);
    }
}
