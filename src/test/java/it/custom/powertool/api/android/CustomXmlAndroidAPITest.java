/*
 * Exercises CustomXmlAndroidAPI end to end under Robolectric. Each test starts with a fresh
 * temporary folder holding four DejaVu fonts in fonts/ and a black dot.png, plus a new API object.
 * Templates are built as strings by canvas, item and rect, written into that folder and loaded
 * with SetXmlFileName. Tests then read tags back, ask for parsing errors, or preview and print the
 * label and sample the decoded PNG with dark and has. Failures are checked through the
 * CustomXmlException code that code() extracts; the API answers code 5 to template calls made
 * before SetXmlFileName or after Dispose.
 */
package it.custom.powertool.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import it.custom.powertool.api.android.printerio.CustomXmlParser;
import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomXmlAndroidAPITest {

    /**
     * Opaque light grey that the preview draws near its top-left corner; printed output must
     * contain none of it.
     */
    private static final int WATERMARK = 0xFFCCCCCC;

    /**
     * A new folder for each test, removed afterwards, so template, font and output files never
     * carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private CustomXmlAndroidAPI api;

    /**
     * Fonts are copied from the host's DejaVu folder, so the tests need those four files
     * installed; without REPLACE_EXISTING the copy relies on the folder being new. Sans gets Bold
     * and Oblique faces and Serif only its regular one, which the font property checks and the
     * bold-italic error checks depend on.
     */
    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        File fonts = new File(dir, "fonts");
        fonts.mkdir();
        for (String font : new String[] {"DejaVuSans.ttf", "DejaVuSans-Bold.ttf", "DejaVuSans-Oblique.ttf", "DejaVuSerif.ttf"}) {
            Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu", font), new File(fonts, font).toPath());
        }
        // A 10x10 black PNG that the image item dot loads through its relative filepath.
        Bitmap black = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "dot.png"))) {
            black.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        api = new CustomXmlAndroidAPI(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes UTF-8 text over any earlier file of that name and returns the absolute path, which
     * SetXmlFileName and the param calls take.
     */
    private String write(String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    /**
     * Wraps the canvas tags and item markup in the root and a canvas element with id label, fixing
     * dpi at 96.
     */
    private static String canvas(String canvasTags, String items) {
        return "<CustomRoot><CustomItems class=\"canvas\" id=\"label\"><dpi>96</dpi>" + canvasTags + items
                + "</CustomItems></CustomRoot>";
    }

    /**
     * cls is the class attribute that picks the item kind, such as rectangle, text, image or
     * barcode.
     */
    private static String item(String cls, String id, String tags) {
        return "<CustomItem class=\"" + cls + "\" id=\"" + id + "\">" + tags + "</CustomItem>";
    }

    /**
     * Returns the code of the CustomXmlException the call throws. Any other exception becomes an
     * AssertionError, and a call that returns normally fails the test, because fail throws before
     * the final return is reached.
     */
    private static long code(ThrowingCall call) {
        try {
            call.run();
        } catch (CustomXmlException e) {
            return e.getCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no CustomXmlException");
        return 0;
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable would not allow.
     */
    private interface ThrowingCall {
        void run() throws Exception;
    }

    // A 400x300 grid: rows 40 / Auto / 1*, columns 100 / Auto / 1*.
    private static final String GRID = "<width>400</width><height>300</height>"
            + "<RowDefinitions><RowDefinition><height>40</height></RowDefinition><RowDefinition><height>Auto</height></RowDefinition>"
            + "<RowDefinition><height>1*</height></RowDefinition></RowDefinitions>"
            + "<ColumnDefinitions><ColumnDefinition><width>100</width></ColumnDefinition><ColumnDefinition><width>Auto</width></ColumnDefinition>"
            + "<ColumnDefinition><width>1*</width></ColumnDefinition></ColumnDefinitions>";

    /**
     * Rectangle with outline thickness 2 at the given row and column; extra adds offsets, anchors
     * or hidden.
     */
    private static String rect(String id, int row, int col, int w, int h, String extra) {
        return item("rectangle", id, "<row>" + row + "</row><column>" + col + "</column><width>" + w + "</width><height>" + h
                + "</height><thickness>2</thickness>" + extra);
    }

    /**
     * The shared template: an item of each kind except barcode, spread over the GRID cells. It
     * includes a hidden 200x100 rectangle in the Auto row and column that must not widen them, and
     * a %name% tag in the title text.
     */
    private String gridTemplate() throws Exception {
        return write("label.xml", canvas(GRID,
                rect("top", 0, 2, 50, 30, "<x>10</x><y>5</y>")
                + rect("auto", 1, 1, 30, 20, "")
                + rect("ghost", 1, 1, 200, 100, "<hidden>1</hidden>")
                + rect("weighted", 2, 2, 40, 20, "<hanchor>center</hanchor><y>20</y>")
                + rect("bottom", 2, 0, 40, 10, "<hanchor>right</hanchor><vanchor>bottom</vanchor><xr>10</xr><yb>10</yb>")
                + item("image", "dot", "<row>1</row><column>0</column><x>10</x><filepath>dot.png</filepath>")
                + item("line", "line", "<row>2</row><column>0</column><x>10</x><y>100</y><length>60</length><thickness>2</thickness>")
                + item("ellipse", "ring", "<row>2</row><column>1</column><y>140</y><width>30</width><height>30</height><thickness>2</thickness>")
                + item("text", "title", "<row>2</row><column>2</column><x>10</x><y>50</y><width>200</width><height>30</height>"
                        + "<fontname>DejaVu Sans</fontname><fontsize>12</fontsize><text>Hello %name%</text>")));
    }

    /**
     * Dark means a red channel below 100, not exact black.
     */
    private static boolean dark(Bitmap b, int x, int y) {
        return Color.red(b.getPixel(x, y)) < 100;
    }

    /**
     * Searches the half-open box x0..x1, y0..y1 for a pixel of exactly that ARGB colour.
     */
    private static boolean has(Bitmap b, int color, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (b.getPixel(x, y) == color) return true;
        return false;
    }

    /**
     * Used by both the preview and the print tests. With the hidden rectangle ignored, the Auto
     * row takes the auto rectangle's 20 px and the Auto column its 30 px, so rows start at 0, 40
     * and 60 and columns start at 0, 100 and 130.
     */
    private static void assertGridItems(Bitmap b) {
        // No margins are set, so the image has exactly the template's width and height.
        assertEquals(400, b.getWidth());
        assertEquals(300, b.getHeight());
        // fixed row 0, weighted column 2 (starts at 100 + Auto 30)
        assertTrue(dark(b, 140, 20) && !dark(b, 165, 20) && dark(b, 190, 20));
        // Auto row 1 and Auto column 1 fit the visible 30x20 rectangle, not the hidden one
        assertTrue(dark(b, 100, 50) && !dark(b, 115, 50) && dark(b, 130, 50));
        // The dot image at x 10 of row 1 covers 10..20 by 40..50 at its natural 10 px size.
        assertTrue(dark(b, 15, 45));
        // weighted row 2 starts at 60 and is 240 high; column 2 is 270 wide, centred item at 130 + 115
        assertTrue(dark(b, 245, 90) && !dark(b, 265, 90) && dark(b, 285, 90));
        // right and bottom anchors with their margins: x 50..90, y 280..290
        assertTrue(dark(b, 50, 285) && dark(b, 90, 285) && !dark(b, 95, 285));
        // The line at y 100 of row 2 lies at y 160, 2 px thick, running from x 10 to x 70.
        assertTrue(dark(b, 40, 161));
        // The ellipse in the Auto column starts at x 100 and y 60 + 140 = 200; its middle row,
        // 215, crosses the left outline but not the inside.
        assertTrue(dark(b, 100, 215) && !dark(b, 115, 215));
        // The title box is 140..340 by 110..140 (column 130 + 10, row 60 + 50); at least one glyph
        // pixel must be pure black.
        assertTrue(has(b, Color.BLACK, 140, 110, 340, 140));
    }

    @Test
    public void versionFileNameAndDispose() throws Exception {
        assertEquals("1.21", api.GetAPIVersion());
        // Before any template is loaded, tag reads throw code 5.
        assertEquals(5L, code(() -> api.GetXmlObjectTag("title.text")));
        // A path that does not exist throws code 2 rather than returning a status.
        assertEquals(2L, code(() -> api.SetXmlFileName(new File(dir, "none.xml").getPath())));
        // A successful load returns 0, and the tags can be read at once.
        assertEquals(0, api.SetXmlFileName(gridTemplate()));
        assertEquals("DejaVu Sans", api.GetXmlObjectTag("title.fontname"));
        // Dispose drops the loaded template, so reads and previews throw code 5 again, as they did
        // before loading.
        api.Dispose();
        assertEquals(5L, code(() -> api.GetXmlObjectTag("title.fontname")));
        assertEquals(5L, code(() -> api.PreviewXml(new File(dir, "p.png").getPath())));
    }

    @Test
    public void setAndGetTags() throws Exception {
        api.SetXmlFileName(gridTemplate());
        // SetXmlObjectTag takes an id.tag key and returns 0 on success; values come back as the
        // strings given.
        assertEquals(0, api.SetXmlObjectTag("title.fontsize", "20"));
        assertEquals("20", api.GetXmlObjectTag("title.fontsize"));
        // a tag the item lacks is added to it
        assertEquals(0, api.SetXmlObjectTag("title.bold", "1"));
        assertEquals("1", api.GetXmlObjectTag("title.bold"));
        // A key without a dot sets the %name% replacement; the text tag is then read back with it
        // already substituted.
        assertEquals(0, api.SetXmlObjectTag("name", "World"));
        assertEquals("Hello World", api.GetXmlObjectTag("title.text"));
        // An unknown item id gives null, not an exception.
        assertNull(api.GetXmlObjectTag("nosuch.text"));
    }

    @Test
    public void paramFile() throws Exception {
        api.SetXmlFileName(gridTemplate());
        String params = write("params.xml", "<CustomParams><CustomParam id=\"title\"><text>From params</text>"
                + "<fontsize>14</fontsize></CustomParam><CustomParam id=\"dot\"><x/></CustomParam></CustomParams>");
        // Listing reads one entry per tag of each CustomParam, in file order, keyed id.tag:
        // title.text, title.fontsize, dot.x.
        List<CustomXmlDictionaryItem> list = api.GetXmlTagValListFromParamFile(params);
        assertEquals(3, list.size());
        assertEquals("title.text", list.get(0).getKey());
        assertEquals("From params", list.get(0).getValue());
        assertEquals("dot.x", list.get(2).getKey());
        // An empty element yields an empty string, not null.
        assertEquals("", list.get(2).getValue());
        // Listing alone changes nothing in the loaded template.
        assertEquals("Hello %name%", api.GetXmlObjectTag("title.text"));

        // Applying the file updates the listed tags and returns 0.
        assertEquals(0, api.SetXmlObjectFromParamFile(params));
        assertEquals("From params", api.GetXmlObjectTag("title.text"));
        assertEquals("14", api.GetXmlObjectTag("title.fontsize"));

        // A root other than CustomParams gives a null list.
        assertNull(api.GetXmlTagValListFromParamFile(write("other.xml", "<Other/>")));
        // A CustomParams root with no entries makes the apply call return -1 instead of throwing.
        assertEquals(-1, api.SetXmlObjectFromParamFile(write("empty.xml", "<CustomParams/>")));
        // A missing param file throws code 2, as a missing template does.
        assertEquals(2L, code(() -> api.SetXmlObjectFromParamFile(new File(dir, "none.xml").getPath())));
    }

    @Test
    public void parsingErrors() throws Exception {
        api.SetXmlFileName(gridTemplate());
        // A template with no faults reports an empty string, not null.
        assertEquals("", api.GetXmlParsingErrors());

        api.SetXmlFileName(write("bad.xml", canvas("<width>200</width>",
                item("image", "img", "<filepath>missing.png</filepath>")
                + item("text", "txt", "<text>x</text><fontname>NoSuchFont</fontname>")
                + item("text", "nofont", "<text>x</text>")
                + item("text", "bi", "<text>x</text><fontname>DejaVu Serif</fontname><bold>1</bold><italic>1</italic>")
                + item("barcode", "bc", "<type>999</type><text>1</text>")
                + item("barcode", "hex", "<type>20</type><inputmode>0</inputmode><text>41,4G</text>")
                + item("rectangle", "rc", "<thickness>0</thickness><style>2</style>")
                + item("line", "ln", "<thickness>1</thickness>"))));
        // All faults of the bad template come in one string, each prefixed with the item kind and
        // id; they are checked by substring, so their order and separators don't matter.
        String errors = api.GetXmlParsingErrors();
        // The missing filepath is reported resolved against the template's folder.
        assertTrue(errors, errors.contains("Image item id=img: invalid filepath(" + new File(dir, "missing.png").getPath() + ")"));
        assertTrue(errors, errors.contains("Text item id=txt: font not available(NoSuchFont)"));
        assertTrue(errors, errors.contains("Text item id=nofont: null font"));
        // DejaVu Serif has only its regular face in the fonts folder, so asking for bold and
        // italic gives two entries.
        assertTrue(errors, errors.contains("Text item id=bi: in bold-italic bold is faked(DejaVu Serif)"));
        assertTrue(errors, errors.contains("Text item id=bi: italic not available(DejaVu Serif)"));
        assertTrue(errors, errors.contains("Barcode item id=bc: invalid type(999)"));
        // The 4G value is not a hex byte, so the whole text falls back to unicode;
        // previewAndPrintDrawBarcodesInTheirBoxes draws the same case.
        assertTrue(errors, errors.contains("Barcode item id=hex: invalid hexadecimal value, render as unicode string"));
        // Thickness 0 and style 2 are both rejected for the rectangle, and the line with no length
        // tag is reported with length 0.
        assertTrue(errors, errors.contains("Rectangle item id=rc: invalid thickness(0)"));
        assertTrue(errors, errors.contains("Rectangle item id=rc: invalid style(2)"));
        assertTrue(errors, errors.contains("Line item id=ln: invalid length(0)"));

        // Loading truncated XML must not throw here; the parse failure shows up as code 6 when the
        // errors are requested.
        api.SetXmlFileName(write("broken.xml", "<CustomRoot><CustomItems class=\"canvas\">"));
        assertEquals(6L, code(() -> api.GetXmlParsingErrors()));
    }

    @Test
    public void fontProperties() throws Exception {
        // a link to a font that is gone is skipped
        Files.createSymbolicLink(new File(dir, "fonts/gone.ttf").toPath(), new File(dir, "gone.ttf").toPath());
        // The dangling link is in place before loading, and the load must still succeed past it.
        api.SetXmlFileName(gridTemplate());
        // Bold comes from the DejaVuSans-Bold face and italic from the Oblique face, which counts
        // as italic.
        assertTrue(api.GetXmlFontPropertyBold("DejaVu Sans"));
        assertTrue(api.GetXmlFontPropertyItalic("DejaVu Sans"));
        // Only the regular Serif face was copied.
        assertFalse(api.GetXmlFontPropertyBold("DejaVu Serif"));
        assertFalse(api.GetXmlFontPropertyItalic("DejaVu Serif"));
        // A family that no font file provides throws code 10.
        assertEquals(10L, code(() -> api.GetXmlFontPropertyBold("NoSuchFont")));
    }

    @Test
    public void previewPlacesItemsOnTheGrid() throws Exception {
        api.SetXmlFileName(gridTemplate());
        File png = new File(dir, "preview.png");
        // The result of PreviewXml is not checked; only the decoded image is.
        api.PreviewXml(png.getPath());
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        assertGridItems(b);
        // Unlike printed output, the preview must show watermark pixels within x 0..90, y 0..40.
        assertTrue(has(b, WATERMARK, 0, 0, 90, 40));
    }

    @Test
    public void previewWithAutoHeightCropsToContent() throws Exception {
        // Margin 5,6,7,8 is read as left, top, right and bottom, as the size asserts show; no
        // canvas height is given.
        api.SetXmlFileName(write("auto.xml", canvas("<width>400</width><margin>5,6,7,8</margin>"
                + "<RowDefinitions><RowDefinition><height>Auto</height></RowDefinition><RowDefinition><height>1*</height></RowDefinition></RowDefinitions>",
                rect("a", 0, 0, 50, 30, "<x>100</x><y>10</y>") + rect("b", 1, 0, 50, 20, "<x>100</x>"))));
        File png = new File(dir, "auto.png");
        api.PreviewXml(png.getPath());
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        // the weighted row becomes Auto: content ends at 40 + 20, plus 2 mm (8 px at 96 dpi), plus the margins
        assertEquals(5 + 400 + 7, b.getWidth());
        // Row 0 fits a, ending at 10 + 30 = 40, and row 1 fits b's 20 px, ending at 60; adding 8
        // px and the 6 and 8 px margins gives 82.
        assertEquals(6 + 60 + 8 + 8, b.getHeight());
        // a's left edge at x 105 spans rows 16..46 and b's spans rows 46..66, so rows 31 and 56
        // hit one each.
        assertTrue(dark(b, 5 + 100, 6 + 25) && dark(b, 5 + 100, 6 + 50));
    }

    @Test
    public void printOnTheStandIn() throws Exception {
        File out = new File(dir, "printed");
        // CustomPrinter writes each printed image into out as print-1.png, print-2.png and so on.
        CustomPrinter printer = new CustomPrinter("stand-in", out);
        // With no template loaded, printing throws code 5.
        assertEquals(5L, code(() -> api.PrintXml(printer)));
        api.SetXmlFileName(gridTemplate());
        // With a template loaded but a null printer, both overloads throw code 3.
        assertEquals(3L, code(() -> api.PrintXml(null)));
        assertEquals(3L, code(() -> api.PrintXml(null, 0, 0, 0)));

        api.PrintXml(printer);
        // The overload with alignment and width must give the same image for these options.
        api.PrintXml(printer, 1, 0, 400);
        Bitmap first = BitmapFactory.decodeFile(new File(out, "print-1.png").getPath());
        Bitmap second = BitmapFactory.decodeFile(new File(out, "print-2.png").getPath());
        assertGridItems(first);
        // The printed label is the grid without any watermark pixel.
        assertFalse(has(first, WATERMARK, 0, 0, 400, 300));
        assertTrue(first.sameAs(second));
    }

    /**
     * Compares width pixels of one row in two bitmaps, each starting from its own point.
     */
    private static boolean sameRow(Bitmap a, int ax, int ay, Bitmap b, int bx, int by, int width) {
        for (int x = 0; x < width; x++)
            if (a.getPixel(ax + x, ay) != b.getPixel(bx + x, by)) return false;
        return true;
    }

    @Test
    public void previewAndPrintDrawBarcodesInTheirBoxes() throws Exception {
        // Each Code 128 item shares a 150 by 40 box at (20, 40) of its cell and hides its text, so
        // their bars differ only by data.
        String code128 = "<type>20</type><hrt>0</hrt><x>20</x><y>40</y><width>150</width><height>40</height>";
        // A 2 by 2 grid of 200 by 150 cells: unicode at (0, 0), hex at (200, 0), bad hex at (0,
        // 150) and QR at (200, 150).
        api.SetXmlFileName(write("barcodes.xml", canvas("<width>400</width><height>300</height>"
                + "<RowDefinitions><RowDefinition><height>150</height></RowDefinition><RowDefinition><height>150</height></RowDefinition></RowDefinitions>"
                + "<ColumnDefinitions><ColumnDefinition><width>200</width></ColumnDefinition><ColumnDefinition><width>200</width></ColumnDefinition></ColumnDefinitions>",
                item("barcode", "unicode", code128 + "<text>ABC</text>")
                + item("barcode", "hex", code128 + "<column>1</column><inputmode>0</inputmode><text>41,42,43</text>")
                + item("barcode", "badhex", code128 + "<row>1</row><inputmode>0</inputmode><text>4G,42</text>")
                + item("barcode", "qr", "<row>1</row><column>1</column><x>60</x><y>20</y><type>58</type><option2>3</option2>"
                        + "<width>87</width><height>87</height><text>HELLO</text>"))));
        File png = new File(dir, "barcodes.png");
        api.PreviewXml(png.getPath());
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        // Code 128 starts and ends with a bar: the 150 px box at (20, 40) of its cell
        assertTrue(!dark(b, 19, 60) && dark(b, 20, 60) && dark(b, 169, 60) && !dark(b, 170, 60));
        // The box is 40 high: rows 40 to 79 hold bar, row 80 does not.
        assertTrue(dark(b, 20, 40) && dark(b, 20, 79) && !dark(b, 20, 80));
        // the hex bytes 41,42,43 are "ABC"
        assertTrue(sameRow(b, 20, 60, b, 220, 60, 150));
        // bad hex falls back to its text, "4G,42"
        assertTrue(dark(b, 20, 210) && !sameRow(b, 20, 60, b, 20, 210, 150));
        // option2 3 makes a version 3 QR code: 29 modules of 3 px, its finder 21 px wide
        assertTrue(dark(b, 260, 170) && dark(b, 280, 170) && !dark(b, 282, 170) && dark(b, 346, 170) && dark(b, 260, 256));
        // Cell (200, 150) plus offset (60, 20) puts the QR code at 260..346 by 170..256; nothing
        // may reach past that box.
        assertFalse(dark(b, 259, 170) || dark(b, 347, 170) || dark(b, 260, 257));

        // Print must draw the same bars: rows 60 and 210 across the whole width, and every QR row,
        // must match the preview.
        CustomPrinter printer = new CustomPrinter("stand-in", new File(dir, "printed"));
        api.PrintXml(printer);
        Bitmap printed = BitmapFactory.decodeFile(new File(dir, "printed/print-1.png").getPath());
        for (int y : new int[] {60, 210})
            assertTrue(sameRow(b, 0, y, printed, 0, y, 400));
        for (int y = 170; y < 257; y++)
            assertTrue(sameRow(b, 260, y, printed, 260, y, 87));
    }

    /**
     * Counts the rows of the box that hold at least one pure black pixel, a measure of drawn text
     * height.
     */
    private static int darkRows(Bitmap b, int x0, int y0, int x1, int y1) {
        int rows = 0;
        for (int y = y0; y < y1; y++)
            if (has(b, Color.BLACK, x0, y, x1, y + 1)) rows++;
        return rows;
    }

    @Test
    public void textWithoutWidthFollowsItsHeight() throws Exception {
        String font = "<fontname>DejaVu Sans</fontname><text>HELLO</text>";
        // 24 pt at 96 dpi is 24 × 96 / 72 = 32 px, and 12 pt is 16 px; with no canvas height, the
        // label's height follows its content.
        api.SetXmlFileName(write("line.xml", canvas("<width>400</width>",
                item("text", "low", "<x>10</x><y>10</y><height>10</height><fontsize>24</fontsize>" + font)
                + item("text", "free", "<x>10</x><y>100</y><fontsize>12</fontsize>" + font))));
        File png = new File(dir, "line.png");
        api.PreviewXml(png.getPath());
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        // 10 px high: its 32 px glyphs shrink to the box (11 rows: they need not start on a pixel edge)
        int low = darkRows(b, 0, 0, 400, 90);
        assertTrue(low + " rows", low > 0 && low <= 11);
        // no size: drawn at its 16 px font size, and the auto height keeps all of it
        int free = darkRows(b, 0, 90, 400, b.getHeight());
        assertTrue(free + " rows", free >= 10);
    }

    @Test
    public void previewSkipsWhatItCannotRead() throws Exception {
        // The image's file is missing and the anchor holds a comment beside its text; the preview
        // must still be written.
        api.SetXmlFileName(write("faulty.xml", canvas("<width>400</width><height>300</height>",
                item("image", "gone", "<x>50</x><filepath>missing.png</filepath>")
                + rect("box", 0, 0, 40, 20, "<x>200</x><y>80</y><hanchor><!-- left -->right</hanchor>"))));
        File png = new File(dir, "faulty.png");
        api.PreviewXml(png.getPath());
        // Had the right anchor been applied, the 40 px box would sit at 360..400; at 200..240 it
        // kept its unanchored place.
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        // the image that cannot be read draws nothing; the anchor that holds more than its text stays unset
        assertTrue(dark(b, 200, 90) && dark(b, 240, 90) && !dark(b, 220, 90));
    }

    @Test
    public void labelsThatCannotBeMadeFail() throws Exception {
        api.SetXmlFileName(gridTemplate());
        // A folder that does not exist makes writing the preview fail with code 7.
        assertEquals(7L, code(() -> api.PreviewXml(new File(dir, "no/such/dir/p.png").getPath())));

        // EAN-13 takes digits only
        api.SetXmlFileName(write("ean.xml", canvas("<width>200</width><height>100</height>",
                item("barcode", "ean", "<type>13</type><text>ABC</text>"))));
        File png = new File(dir, "ean.png");
        // zint rejects the letters, so rendering fails with code 7 and no PNG is left at the path.
        assertEquals(7L, code(() -> api.PreviewXml(png.getPath())));
        assertFalse(png.exists());
        File out = new File(dir, "printed");
        // Printing the same label throws CustomException from the renderer rather than
        // CustomXmlException, and nothing reaches the output folder.
        try {
            api.PrintXml(new CustomPrinter("stand-in", out));
            fail("printed");
        } catch (CustomException e) {
            assertFalse(new File(out, "print-1.png").exists());
        }
    }

    @Test
    public void storageDirs() {
        // Both paths are static: the root is CustomXml under external storage, with Media below
        // it.
        File root = new File(CustomXmlParser.getRootDirPath());
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "CustomXml"), root);
        assertEquals(new File(root, "Media").getPath(), CustomXmlParser.getMediaDirPath());
        // ensureStorageDirs returns true here, and the Media folder must then exist.
        assertTrue(CustomXmlParser.ensureStorageDirs());
        assertTrue(new File(CustomXmlParser.getMediaDirPath()).isDirectory());
    }
}
