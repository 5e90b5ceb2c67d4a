package it.custom.powertool.api.android.printerio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * LabelCanvas — renders label layouts (bitmaps, text, barcodes, rectangles,
 * ellipses and lines) onto an ARGB bitmap and saves the result as PNG.
 *
 * Rendering first draws every item once to record its bounding box, then
 * sizes the fit-content rows and columns, repositions the items and draws
 * them again into the output canvas.
 */
public class LabelCanvas {

    public static final int UNSET = -1;

    public static final int ALIGN_RIGHT         = 2;
    public static final int ALIGN_LEFT          = 1;
    public static final int DIRECTION_VERTICAL  = 2;
    public static final int ALIGN_CENTER_FLAG   = 4;
    public static final int ALIGN_BOTTOM_FLAG   = 8;
    public static final int VALIGN_TOP          = (1 << 5);   // 32
    public static final int VALIGN_BOTTOM       = (1 << 6);   // 64
    public static final int VALIGN_MIDDLE       = (1 << 7);   // 128
    public static final int ALIGN_CENTER_MIDDLE = VALIGN_MIDDLE | ALIGN_CENTER_FLAG; // 132
    public static final int FLAG_MULTILINE      = (1 << 8);   // 256
    public static final int FLAG_ROTATE         = (1 << 9);   // 512
    public static final int FLAG_AUTO_SHRINK    = (1 << 10);  // 1024
    public static final int FLAG_SHRINK_WIDTH   = (1 << 11);  // 2048
    public static final int FLAG_WRAP_TEXT      = (1 << 12);  // 4096 - enable text wrapping
    public static final int FLAG_MEASURE_ONLY   = (1 << 27);  // 134217728
    public static final int NO_FLAGS            = 0;
    public static final String TAG              = "CustomImage";
    public static final int MILLI_FACTOR        = 1000;

    Bitmap canvasBitmap;   // ARGB drawing buffer (null once recycled)
    Context context;       // Android context
    android.graphics.Paint textPaint; // text drawing paint (null if no text yet)
    android.graphics.RectF lastBounds; // bounding box of last drawn element
    int contentBottom; // bottom edge (pixels) of the last drawn element
    boolean cropToContent; // if true, crop canvas to contentBottom height
    boolean antiAlias = false; // Anti-aliasing mode of the current text style
    

    /**
     * Initialize the canvas for drawing.
     * @param context Android context
     * @param widthPx width of the target canvas in pixels
     * @param heightPx height of the canvas in pixels
     */
    LabelCanvas(Context context, int widthPx, int heightPx) {
        this.createCanvas(widthPx, heightPx);
        
        this.contentBottom = 0;
        this.cropToContent = false;
        
        // Store context
        this.context = context;
    }

    /** Control whether canvas should be cropped to content height. */
    public void setCropToContent(boolean crop) {
        this.cropToContent = crop;
    }

    /** Get the current content bottom in pixels. */
    public int getContentBottom() {
        return this.contentBottom;
    }
    
    /** Set the content bottom (for multi-page rendering). */
    public void setContentBottom(int pixelsHeight) {
        this.contentBottom = pixelsHeight;
    }
    
    /** Create the canvas bitmap with specified dimensions. */
    private int createCanvas(int widthPx, int heightPx) {
        this.canvasBitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        this.canvasBitmap.eraseColor(Color.WHITE);
        return 0;
    }

    /** Build a rotation matrix around the given point, with percent scale factors. */
    private Matrix buildRotationMatrix(int x, int y, int width, int height, int rotationDegrees) {
        // Sizes are percentages: 100 gives a scale of 1.0, 50 gives 0.5, and 0 or below gives 1.0.
        float sx = (width > 0) ? (width / 100f) : 1f;
        float sy = (height > 0) ? (height / 100f) : 1f;
        return buildTransformMatrix(x, y, sx, sy, rotationDegrees);
    }
    
    /** Build a transformation matrix for rotation and scaling around the given point. */
    private Matrix buildTransformMatrix(int x, int y, float scaleX, float scaleY, int rotationDegrees) {
        // Rotation outside -360..360 degrees is ignored
        if (rotationDegrees < -360 || rotationDegrees > 360) rotationDegrees = 0;
        // Create transformation matrix: translate to origin, scale, rotate, translate back
        Matrix matrix = new Matrix();
        // Translating by (-x, -y) first makes the later scale and rotation pivot on (x, y) instead
        // of the canvas origin. Reordering these calls moves the pivot.
        matrix.setTranslate(-x, -y);
        // Apply scaling if different from 1.0
        if (scaleX != 1.0f || scaleY != 1.0f) {
            matrix.postScale(scaleX, scaleY);
        }
        matrix.postRotate(rotationDegrees);
        matrix.postTranslate(x, y);
        return matrix;
    }

    // No-op; always returns 0.
    public int reserve(int headerHeightMm, int footerHeightMm) {
        return 0;
    }

    /**
     * Compute scale factors for bitmaps[0] into the out params.
     * Without target sizes the percent scales are used; with a single target size the
     * aspect ratio is kept. With both target sizes, mode 1 fits inside the target keeping
     * the aspect ratio, mode 2 fills it keeping the aspect ratio and crops the bitmap in bitmaps[0].
     */
    void scaleBitmaps(Bitmap[] bitmaps, int scaleXPercent, int scaleYPercent, int targetWidth, int targetHeight, float[] outScaleX, float[] outScaleY, int mode) {
        int origW = bitmaps[0].getWidth();
        int origH = bitmaps[0].getHeight();
        float sx;
        float sy;

        if (targetWidth <= 0 && targetHeight <= 0) {
            // no explicit target sizes: use percent scale factors
            sx = (scaleXPercent > 0) ? (scaleXPercent / 100f) : 1f;
            sy = (scaleYPercent > 0) ? (scaleYPercent / 100f) : 1f;
        } else if (targetWidth > 0) {
            // A single target width keeps the aspect ratio by using the same scale for height.
            // Mode is only consulted when both targets are set.
            sx = (float) targetWidth / origW;
            if (targetHeight > 0) {
                sy = (float) targetHeight / origH;
                // Fit uses the smaller ratio so the whole bitmap stays inside the target. For a
                // 400x200 source and a 100x100 target the scale is 0.25, giving 100x50.
                if (mode == 1) {
                    // fit: use the smaller scale for both axes
                    float uniformScale = (sx < sy) ? sx : sy;
                    sx = uniformScale;
                    sy = uniformScale;
                } else if (mode == 2) {
                    // fill: use the larger scale and crop the source to the target proportions
                    float uniformScale;
                    Bitmap original = bitmaps[0];
                    Bitmap cropped;
                    if (sx < sy) {
                        uniformScale = sy;
                        // Fill mode with a wider target aspect ratio scales by sy and keeps only
                        // the left part of the source, (targetWidth / sy) wide. For a 400x200
                        // source and a 100x100 target, sx = 0.25 and sy = 0.5, so the scale is 0.5
                        // and the crop is 200x200.
                        cropped = Bitmap.createBitmap(original, 0, 0, (int) (targetWidth / sy), origH);
                    } else {
                        uniformScale = sx;
                        // Here the target is taller in proportion: the scale is sx, and the top
                        // rows of height (targetHeight / sx) are kept.
                        cropped = Bitmap.createBitmap(original, 0, 0, origW, (int) (targetHeight / sx));
                    }
                    // The caller receives the cropped bitmap through bitmaps[0]. The original is
                    // recycled only when createBitmap returned a new object, so the caller must
                    // not reuse its old reference.
                    bitmaps[0] = cropped;
                    if (cropped != original) {
                        original.recycle();
                    }
                    sx = uniformScale;
                    sy = uniformScale;
                }
            } else {
                sy = sx;
            }
        } else {
            // Only the target height is set, so both axes use targetHeight / origH.
            sx = sy = (float) targetHeight / origH;
        }

        // Publish computed scales to caller's out parameters.
        outScaleX[0] = sx;
        outScaleY[0] = sy;
    }

    /** Map a rect through a matrix and return the resulting bounding rect. */
    android.graphics.RectF mapBounds(android.graphics.RectF rect, Matrix matrix) {
        android.graphics.RectF result = new android.graphics.RectF();
        matrix.mapRect(result, rect);
        return result;
    }

    // Draw a bitmap from file into the canvas bitmap, applying transformations.
    // Tracks the bounding box for contentBottom calculation.
    int drawBitmapFile(String path, int x, int y, int scaleXPercent, int scaleYPercent, int targetWidth, int targetHeight, int rotationDegrees, int mode) {
        if (this.canvasBitmap == null) return UNSET;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeFile(path, options);
        // A file that cannot be decoded returns -1 and records an empty box at (x, y).
        if (b == null) {
            this.lastBounds = new android.graphics.RectF(x, y, x, y);
            this.contentBottom = y;
            return -1;
        }
        
        android.graphics.Canvas canvas = new android.graphics.Canvas(this.canvasBitmap);
        
        // Save original matrix before applying transformations
        Matrix savedMatrix = canvas.getMatrix();
        
        Matrix rotationMatrix = savedMatrix; // Default to identity
        
        // Apply transformations via setMatrix if any transformations needed
        if (rotationDegrees != 0 || scaleXPercent != 100 || scaleYPercent != 100 || targetWidth != UNSET || targetHeight != UNSET) {
            Bitmap[] bitmapHolder = new Bitmap[1];
            bitmapHolder[0] = b;
            float[] scaleXHolder = new float[1];
            scaleXHolder[0] = 0.0f;
            float[] scaleYHolder = new float[1];
            scaleYHolder[0] = 0.0f;
            scaleBitmaps(bitmapHolder, scaleXPercent, scaleYPercent, targetWidth, targetHeight, scaleXHolder, scaleYHolder, mode);
            b = bitmapHolder[0];
            // Scaling and rotation pivot on (x, y), the bitmap's top-left corner, so that corner
            // stays put while the rest moves.
            rotationMatrix = buildTransformMatrix(x, y, scaleXHolder[0], scaleYHolder[0], rotationDegrees);
        }
        
        // Apply combined transformation matrix
        canvas.setMatrix(rotationMatrix);
        
        // Draw scaled (and optionally rotated) bitmap at target position
        canvas.drawBitmap(b, x, y, null);
        
        // Restore original matrix
        canvas.setMatrix(savedMatrix);
        
        // Track bounding box: compute the on-canvas bounds of the drawn bitmap using rotationMatrix
        android.graphics.RectF srcBounds = new android.graphics.RectF(x, y, x + b.getWidth(), y + b.getHeight());
        this.lastBounds = mapBounds(srcBounds, rotationMatrix);
        int currentBottom = Math.round(this.lastBounds.bottom);
        this.contentBottom = currentBottom;
        
        // The decoded bitmap, or its cropped replacement, is owned here and always recycled after
        // drawing.
        b.recycle();
        return 0;
    }
    
    /** Draw a rectangle with solid or dashed lines, optionally rotated. */
    int drawRectangle(int x, int y, int width, int height, int rotationDegrees, int lineStyle, int dashSegment, int cornerRadius, boolean antiAlias) {
        if (this.canvasBitmap == null) return UNSET;
        
        android.graphics.Canvas canvas = new android.graphics.Canvas(this.canvasBitmap);
        
        // Save original matrix before applying transformations
        Matrix savedMatrix = canvas.getMatrix();
        
        // Apply transformations via setMatrix if rotation needed
        Matrix rotationMatrix = savedMatrix; // Default to identity
        if (rotationDegrees != 0) {
            rotationMatrix = buildRotationMatrix(x, y, 100, 100, rotationDegrees);
        }
        canvas.setMatrix(rotationMatrix);
        
        // Create paint for drawing
        android.graphics.Paint paint = new android.graphics.Paint();
        int paintFlags = paint.getFlags();
        if (antiAlias) {
            paintFlags |= android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.DITHER_FLAG;
        } else {
            paintFlags |= android.graphics.Paint.DITHER_FLAG;
        }
        
        if (dashSegment == 0) {
            // Line drawing mode
            paint.setFlags(paintFlags);
            paint.setColor(Color.BLACK);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeJoin(android.graphics.Paint.Join.MITER);
            paint.setStrokeCap(android.graphics.Paint.Cap.BUTT);
            paint.setStrokeWidth(lineStyle);
        } else {
            // Dashed line drawing mode
            paint.setFlags(paintFlags);
            paint.setColor(Color.BLACK);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeJoin(android.graphics.Paint.Join.MITER);
            paint.setStrokeCap(android.graphics.Paint.Cap.BUTT);
            paint.setStrokeWidth(lineStyle);
            // Create dash pattern: [dash, space] in multiples of strokeWidth
            float[] dashes = new float[2];
            // Dashes are twice the stroke width and gaps equal it. A stroke of 3 gives 6 px dashes
            // and 3 px gaps. A stroke of 0 yields a zero pattern.
            dashes[0] = lineStyle * 2;  // Dash length
            dashes[1] = lineStyle;  // Space length
            paint.setPathEffect(new android.graphics.DashPathEffect(dashes, 0f));
        }
        
        // Draw rectangle with optional rounded corners
        android.graphics.RectF bounds = new android.graphics.RectF(x, y, x + width, y + height);
        // A radius of 0 or below draws square corners.
        if (cornerRadius <= 0) {
            canvas.drawRect(bounds, paint);
        } else {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        }
        
        // Restore original matrix
        canvas.setMatrix(savedMatrix);
        
        // Track bounding box
        this.lastBounds = mapBounds(bounds, rotationMatrix);
        this.contentBottom = Math.round(this.lastBounds.bottom);
        
        return 0;
    }
    
    /** Draw an ellipse with solid or dashed lines, optionally rotated. */
    int drawEllipse(int x, int y, int width, int height, int rotationDegrees, int lineStyle, int dashSegment, boolean antiAlias) {
        if (this.canvasBitmap == null) return UNSET;
        
        android.graphics.Canvas canvas = new android.graphics.Canvas(this.canvasBitmap);
        
        // Save original matrix before applying transformations
        Matrix savedMatrix = canvas.getMatrix();
        
        // Apply transformations via setMatrix if rotation needed
        Matrix rotationMatrix = savedMatrix; // Default to identity
        if (rotationDegrees != 0) {
            rotationMatrix = buildRotationMatrix(x, y, 100, 100, rotationDegrees);
        }
        canvas.setMatrix(rotationMatrix);
        
        // Create paint for drawing
        android.graphics.Paint paint = new android.graphics.Paint();
        int paintFlags = paint.getFlags();
        if (antiAlias) {
            paintFlags |= android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.DITHER_FLAG;
        } else {
            paintFlags |= android.graphics.Paint.DITHER_FLAG;
        }
        
        if (dashSegment == 0) {
            // Line drawing mode
            paint.setFlags(paintFlags);
            paint.setColor(Color.BLACK);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeJoin(android.graphics.Paint.Join.MITER);
            paint.setStrokeCap(android.graphics.Paint.Cap.BUTT);
            paint.setStrokeWidth(lineStyle);
        } else {
            // Dashed line drawing mode
            paint.setFlags(paintFlags);
            paint.setColor(Color.BLACK);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeJoin(android.graphics.Paint.Join.MITER);
            paint.setStrokeCap(android.graphics.Paint.Cap.BUTT);
            paint.setStrokeWidth(lineStyle);
            // Create dash pattern: [dash, space] in multiples of strokeWidth
            float[] dashes = new float[2];
            dashes[0] = lineStyle * 2;  // Dash length
            dashes[1] = lineStyle;  // Space length
            paint.setPathEffect(new android.graphics.DashPathEffect(dashes, 0f));
        }
        
        // Draw ellipse (oval) - bounding box defined by x, y, width, height
        android.graphics.RectF bounds = new android.graphics.RectF(x, y, x + width, y + height);
        canvas.drawOval(bounds, paint);
        
        // Restore original matrix
        canvas.setMatrix(savedMatrix);
        
        // Track bounding box
        this.lastBounds = mapBounds(bounds, rotationMatrix);
        this.contentBottom = Math.round(this.lastBounds.bottom);
        
        return 0;
    }
    
    /** Draw a horizontal line of the given length, vertically centered in the item box. */
    int drawLineSegment(int x, int y, int width, int height, int rotationDegrees, int lineStyle, int dashSegment, int length, boolean antiAlias) {
        // A positive length replaces width and a positive stroke replaces height. The line's
        // centre and recorded box follow these values.
        if (length > 0 && length != width) width = length;
        if (lineStyle > 0 && lineStyle != height) height = lineStyle;

        if (this.canvasBitmap == null) return UNSET;
        
        android.graphics.Canvas canvas = new android.graphics.Canvas(this.canvasBitmap);
        
        // Save original matrix before applying transformations
        Matrix savedMatrix = canvas.getMatrix();
        
        // Apply transformations via setMatrix if rotation needed
        Matrix rotationMatrix = savedMatrix; // Default to identity
        if (rotationDegrees != 0) {
            rotationMatrix = buildRotationMatrix(x, y, 100, 100, rotationDegrees);
        }
        canvas.setMatrix(rotationMatrix);
        
        // Create paint for drawing
        android.graphics.Paint paint = new android.graphics.Paint();
        int paintFlags = paint.getFlags();
        if (antiAlias) {
            paintFlags |= android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.DITHER_FLAG;
        } else {
            paintFlags |= android.graphics.Paint.DITHER_FLAG;
        }
        
        if (dashSegment == 0) {
            // Solid line drawing mode
            paint.setFlags(paintFlags);
            paint.setColor(Color.BLACK);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeJoin(android.graphics.Paint.Join.MITER);
            paint.setStrokeCap(android.graphics.Paint.Cap.BUTT);
            paint.setStrokeWidth(lineStyle);
        } else {
            // Dashed line drawing mode
            paint.setFlags(paintFlags);
            paint.setColor(Color.BLACK);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeJoin(android.graphics.Paint.Join.MITER);
            paint.setStrokeCap(android.graphics.Paint.Cap.BUTT);
            paint.setStrokeWidth(lineStyle);
            // Create dash pattern: [dash, space] in multiples of strokeWidth
            float[] dashes = new float[2];
            dashes[0] = lineStyle * 2;  // Dash length
            dashes[1] = lineStyle;  // Space length
            paint.setPathEffect(new android.graphics.DashPathEffect(dashes, 0f));
        }
        
        // Draw horizontal line from (x, lineY) to (x+length, lineY)
        float lineY = y + height / 2f;  // Center vertically in the item box
        android.graphics.RectF bounds = new android.graphics.RectF(x, y, x + width, y + height);
        // The line runs from x to x + length. With length 0 or below nothing is drawn, although
        // bounds still use width.
        canvas.drawLine(x, lineY, x + length, lineY, paint);
        
        // Restore original matrix
        canvas.setMatrix(savedMatrix);
        
        // Track bounding box
        this.lastBounds = mapBounds(bounds, rotationMatrix);
        this.contentBottom = Math.round(this.lastBounds.bottom);
        
        return 0;
    }
    
    /** Return a copy of the bitmap surrounded by white margins. */
    private Bitmap padBitmap(Bitmap src, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // Create a new bitmap with extra space for the margins
        Bitmap result = Bitmap.createBitmap(src.getWidth() + rightMargin + leftMargin, src.getHeight() + topMargin + bottomMargin, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.WHITE);  // Fill margins with white
        
        // Draw the source bitmap inside the margins
        android.graphics.Canvas canvas = new android.graphics.Canvas(result);
        canvas.drawBitmap(src, leftMargin, topMargin, null);
        return result;
    }

    /** Add a 2 mm margin, converted to pixels for the given DPI, to a pixel value. */
    private int addBottomMargin(int basePixels, int dpi) {
        // 2 mm in pixels is 2 * dpi / 25.4, rounded. At 300 dpi that is 23.62, so 24 px is added.
        return Math.round(2 * dpi / 25.4f) + basePixels;
    }

    /** Save the canvas as a PNG file to disk. */
    public int saveAsPng(String outputPath, int dpi, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {

        if (this.canvasBitmap == null) return UNSET;

        Bitmap toSave;
        
        // Apply cropping if enabled
        if (this.cropToContent) {
            // The saved height is the content bottom plus a 2 mm margin. At 300 dpi and
            // contentBottom 500 that is 500 + 24 = 524 px. The result must not exceed the bitmap
            // height, or createBitmap throws.
            int pixelHeight = addBottomMargin(this.contentBottom, dpi);                            
            int width = this.canvasBitmap.getWidth();
            toSave = Bitmap.createBitmap(this.canvasBitmap, 0, 0, width, pixelHeight);
        } else {
            // A copy is made so the intermediate can be recycled without touching canvasBitmap.
            toSave = Bitmap.createBitmap(this.canvasBitmap);
        }
        
        // Apply padding
        Bitmap padded = padBitmap(toSave, leftMargin, topMargin, rightMargin, bottomMargin);
        // Recycle the intermediate bitmap
        toSave.recycle();
        
        // Set DPI in the bitmap if provided
        if (dpi != UNSET) {
            padded.setDensity(dpi);
        }
        
        // Save to PNG file
        boolean success = false;
        try (FileOutputStream fos = new FileOutputStream(outputPath)) {
            // Quality 100 is ignored for PNG, which is lossless. A false return or any exception
            // gives -1.
            success = padded.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            success = false;
        }
        
        // The padded bitmap is recycled whether or not the write succeeded.
        padded.recycle();
        return success ? 0 : -1;
    }

    /** Convert points to pixels for the given DPI. */
    private float pointsToPixels(float points, int dpi) {
        return (points * dpi) / 72f;
    }

    /**
     * Set the text style for subsequent text drawing.
     * Uses a registered font when one matches, otherwise a system typeface.
     * @param fontFamily font family name
     * @param sizePoints font size in points
     * @param dpi device DPI for point-to-pixel conversion
     * @param bold whether to apply bold style
     * @param italic whether to apply italic style
     * @param antiAlias whether to anti-alias the text
     */
    int setTextStyle(String fontFamily, int sizePoints, int dpi, boolean bold, boolean italic, boolean antiAlias) {
        Typeface tf;
        boolean needsFakeBold = false;
        // A registered font match is used first. A system typeface by name is the fallback.
        FontEntry fontEntry = CustomXmlParser.findFont(fontFamily, bold, italic);
        if (fontEntry == null) {
            int style = android.graphics.Typeface.NORMAL;
            if (bold && italic) style = android.graphics.Typeface.BOLD_ITALIC;
            else if (bold) style = android.graphics.Typeface.BOLD;
            else if (italic) style = android.graphics.Typeface.ITALIC;
            tf = Typeface.create(fontFamily, style);
        } else {
            tf = fontEntry.typeface;
            // Bold italic requested but the font has no embedded bold: apply fake bold
            if (bold && italic && !fontEntry.bold) needsFakeBold = true;
        }
        this.antiAlias=antiAlias;
        
        this.textPaint = new android.graphics.Paint();
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setStyle(android.graphics.Paint.Style.FILL);
        // Points become pixels at size * dpi / 72. 10 pt at 300 dpi is 41.67 px.
        this.textPaint.setTextSize(pointsToPixels(sizePoints, dpi));
        this.textPaint.setTypeface(tf);
        this.textPaint.setAntiAlias(antiAlias);
        if (needsFakeBold) {
            this.textPaint.setFakeBoldText(true);
        }        
        return 0;
    }

    // Measure text as wrapped StaticLayout and store the result in innerBounds
    // (relative coordinates: left/top 0, right = wrapWidth, bottom = layout height).
    private void measureWrappedText(String text, int wrapWidth,int flags, RectF innerBounds) {
        // map alignment flags to layout alignment
        android.text.Layout.Alignment alignment = android.text.Layout.Alignment.ALIGN_NORMAL;
        // Left is checked before right and center, so a left flag overrides the others.
        if ((flags & ALIGN_LEFT) != 0) {
            alignment = android.text.Layout.Alignment.ALIGN_NORMAL;
        } else if ((flags & ALIGN_RIGHT) != 0) {
            alignment = android.text.Layout.Alignment.ALIGN_OPPOSITE;
        } else if ((flags & ALIGN_CENTER_FLAG) != 0) {
            alignment = android.text.Layout.Alignment.ALIGN_CENTER;
        }
        android.text.TextPaint tp = new android.text.TextPaint(this.textPaint);
        android.text.StaticLayout sl = new android.text.StaticLayout(
            text, tp, wrapWidth, alignment,
            1.0f, 0.0f, false
        );
        // set measured layout height into innerBounds.bottom (relative coordinates start at top=0)
        innerBounds.bottom = sl.getHeight();
        // set right/top/left for measured layout
        innerBounds.right = wrapWidth;
        innerBounds.left = 0f;
        innerBounds.top = 0f;
    }

    // Shrink the text size until the wrapped text fits the height of innerBounds.
    private void fitTextHeight(int flags, RectF innerBounds, String text) {
        int wrapWidth = Math.round(innerBounds.right);
        android.graphics.RectF measured = new android.graphics.RectF();
        measureWrappedText(text,wrapWidth,flags, measured);
        // Each pass lowers the size by 0.2 px and re-measures. It stops once the height fits or
        // the size falls below 1.0, so very long text may still overflow.
        while (innerBounds.bottom < measured.bottom) {
            float textSize = this.textPaint.getTextSize();
            if (textSize < 1.0f) {
                break;
            }
            textPaint.setTextSize(textSize - 0.2f);
            measureWrappedText(text,wrapWidth,flags, measured);
        }
    }

    private void shrinkToHeight(String text, int maxHeight) {
        // shrink text
        android.graphics.Rect tBounds = new android.graphics.Rect();
        textPaint.getTextBounds(text, 0, text.length(), tBounds);
        // Checks the full glyph height. The same 0.2 px step and 1.0 floor apply.
        while (tBounds.height() > maxHeight) {
            float textSize = this.textPaint.getTextSize();
            if (textSize < 1.0f) {
                break;
            }
            textPaint.setTextSize(textSize - 0.2f);
            textPaint.getTextBounds(text, 0, text.length(), tBounds);
        }
    }

    private void shrinkToWidth(String text, int maxWidth) {
        // shrink text
        android.graphics.Rect tBounds = new android.graphics.Rect();
        textPaint.getTextBounds(text, 0, text.length(), tBounds);
        // Compares the right edge of the ink bounds with maxWidth. It shrinks the shared
        // textPaint, so later text keeps the smaller size.
        while (tBounds.right > maxWidth) {
            float textSize = this.textPaint.getTextSize();
            if (textSize < 1.0f) {
                break;
            }
            textPaint.setTextSize(textSize - 0.2f);
            textPaint.getTextBounds(text, 0, text.length(), tBounds);
        }
    }

    private float offsetForAlign(int alignTo, float boxHeight, float txtHeight) {
        // no vertical offset when the text is taller than the box
        float offset = 0.0f;
        if (txtHeight > boxHeight) return offset;
        float diff = boxHeight - txtHeight;
        // The top bit wins over bottom and middle. With none set, the offset stays 0.
        if ((alignTo & VALIGN_TOP) == 0) {
            if ((alignTo & VALIGN_BOTTOM) != 0) {
                offset = diff;
            } else if ((alignTo & VALIGN_MIDDLE) != 0) {
                // Middle splits the spare space evenly. A 100 px box with 40 px of text gets an
                // offset of 30.
                offset = diff / 2f;
            }
        }
        return offset;
    }

    /**
     * Draw text into the canvas. If width is -1 the box width follows the text, shrunk to the given height.
     * If height is -1 the box height follows the measured text. Otherwise the text is shrunk to fit the box.
     */
    int drawText(String text, int x, int y, int rotationDegrees, int width, int height, int flags) {
        // Text draws need setTextStyle called first. Without a paint they return UNSET.
        if ((this.canvasBitmap == null) || (this.textPaint == null)) {
            return UNSET;
        }
        
        android.graphics.Canvas canvas = new android.graphics.Canvas(this.canvasBitmap);
        
        // Save original matrix before applying transformations
        Matrix savedMatrix = canvas.getMatrix();
        
        // Apply rotation transformation matrix if rotation needed
        Matrix rotationMatrix = savedMatrix; // Default to identity
        if (rotationDegrees != 0) {
            rotationMatrix = buildRotationMatrix(x, y, 100, 100, rotationDegrees);
        }
        canvas.setMatrix(rotationMatrix);
        android.graphics.RectF innerBounds;
        if (width == UNSET) {
            // box width follows the text, height limits the text size
            // clear horizontal alignment bits and force left alignment
            flags&=~0xf;
            flags|=ALIGN_LEFT;
            // shrink text, unless the height follows the text
            if (height != UNSET) shrinkToHeight(text,height);
            android.graphics.Rect tBounds = new android.graphics.Rect();
            textPaint.getTextBounds(text, 0, text.length(), tBounds);
            // layout as wide as the measured text
            android.text.TextPaint tp = new android.text.TextPaint(this.textPaint);
            // The layout width is tBounds.right, the measured ink extent, so the layout wraps no
            // earlier than the text itself.
            android.text.StaticLayout sl = new android.text.StaticLayout(
                text, tp,tBounds.right,
                android.text.Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, false
            );
            innerBounds = new android.graphics.RectF(tBounds);
            int layoutHeight = sl.getHeight();
            float offsetY = offsetForAlign(flags, height, layoutHeight);
            // translate the drawing coordinates (canvas matrix already set by rotation)
            canvas.save();
            canvas.translate(x, y + offsetY);
            sl.draw(canvas);
            canvas.restore();
            // set final box according to align to parameters
            innerBounds.left=x;
            innerBounds.top=y;
            innerBounds.right=x+tBounds.right;
            // The recorded box takes the requested height, or the text height when none is given,
            // so vertical alignment inside it stays in the bounds.
            innerBounds.bottom=y+(height == UNSET ? layoutHeight : height);
        } else {
            // text wraps at the box width and on new lines
            // map alignment flags to layout alignment
            android.text.Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            if ((flags & ALIGN_LEFT) != 0) {
                alignment = android.text.Layout.Alignment.ALIGN_NORMAL;
            } else if ((flags & ALIGN_RIGHT) != 0) {
                alignment = android.text.Layout.Alignment.ALIGN_OPPOSITE;
            } else if ((flags & ALIGN_CENTER_FLAG) != 0) {
                alignment = android.text.Layout.Alignment.ALIGN_CENTER;
            }
            if (height == UNSET) {
                // Auto-height mode: force top alignment, box height follows the measured text
                flags&=~(VALIGN_TOP | VALIGN_BOTTOM | VALIGN_MIDDLE);
                flags|=VALIGN_TOP;
                android.graphics.RectF measured = new android.graphics.RectF();
                if ((flags & FLAG_WRAP_TEXT) != 0) {
                    // wrapping allowed: measure only
                    measureWrappedText(text,width,flags,measured);
                } else {
                    // shrink each line to the box width first
                    String[] lines = text.split("\r\n|\r|\n");                
                    for (int i = 0; i < lines.length; i++) {
                        shrinkToWidth(lines[i],width);
                    }
                    // Measuring the whole text wraps at width, so measured.bottom is the wrapped
                    // height that the box takes.
                    measureWrappedText(text,width,flags,measured);                    
                }
                innerBounds = new android.graphics.RectF(measured);
                innerBounds.left=x;
                innerBounds.top=y;
                innerBounds.right=innerBounds.left+width;
                innerBounds.bottom+=y;
                float offsetY = 0f;
                android.text.TextPaint tp = new android.text.TextPaint(this.textPaint);
                android.text.StaticLayout sl = new android.text.StaticLayout(
                    text, tp,width,
                    alignment,
                    1.0f, 0.0f, false
                );
                // translate the drawing coordinates (canvas matrix already set by rotation)
                canvas.save();
                canvas.translate(x, y + offsetY);
                sl.draw(canvas);
                canvas.restore();
            } else {
                // Fixed-size mode: shrink to fit, align within bounds
                // innerBounds (relative coordinates) is used for measurement, then translated to absolute after alignment
                innerBounds = new android.graphics.RectF();
                innerBounds.bottom = height;
                innerBounds.right = width;
                innerBounds.left = 0f;
                innerBounds.top = 0f;
                if ((flags & FLAG_WRAP_TEXT) != 0) {
                    // shrink height and measure
                    fitTextHeight(flags,innerBounds,text);
                    // measure text from new fitted size
                    measureWrappedText(text,width,flags,innerBounds);
                } else {
                    // shrink to width (split on newline first)
                    String[] lines = text.split("\r\n|\r|\n");                
                    for (int i = 0; i < lines.length; i++) {
                        shrinkToWidth(lines[i],width);
                    }
                    // shrink height and measure
                    fitTextHeight(flags,innerBounds,text);
                    // measure text from new fitted size
                    measureWrappedText(text,width,flags,innerBounds);
                }
                float measuredHeight = innerBounds.bottom;
                innerBounds.left=x;
                innerBounds.top=y;
                innerBounds.right=innerBounds.left+width;
                // The recorded box is always the requested width and height, even when the text
                // overflows it.
                innerBounds.bottom=innerBounds.top+height;
                // Text taller than the box gets no offset and is drawn from the top.
                float offsetY = offsetForAlign(flags, height, measuredHeight);
                // draw with translation to handle alignment (canvas matrix already set by rotation)
                android.text.TextPaint tp = new android.text.TextPaint(this.textPaint);
                android.text.StaticLayout sl = new android.text.StaticLayout(
                    text, tp,width,
                    alignment,
                    1.0f, 0.0f, false
                );
                canvas.save();
                canvas.translate(x, y + offsetY);
                sl.draw(canvas);
                canvas.restore();
            }
        }

        // Track bounding box
        this.lastBounds = mapBounds(innerBounds, rotationMatrix);
        this.contentBottom = Math.round(this.lastBounds.bottom);

        return 0;
    }

    /** Draw single-line text at (x,y) with optional rotation. */
    int drawTextLine(String text, int x, int y, int rotationDegrees) {
        return drawText(text, x, y, rotationDegrees, UNSET, UNSET, NO_FLAGS);
    }

    /** Draw word-wrapped text block within (x, y, width) with automatic height. */
    int drawTextBlock(String text, int x, int y, int width, int flags, int rotationDegrees) {
        return drawText(text, x, y, rotationDegrees, width, UNSET, flags);
    }

    /** Draw text within fixed bounds (x, y, width, height) with alignment and rotation. */
    int drawTextBlockAligned(String text, int x, int y, int width, int height, int flags, int rotationDegrees) {
        return drawText(text, x, y, rotationDegrees, width, height, flags);
    }

    /** Not implemented; always returns 0. */
    int drawPlaceholder(String name, int x, int y, int width, int height, int flags) {
        return 0;
    }

    // Return pref + sz when bit ALIGN_LEFT is set in overrideFlags, else the fallback.
    int resolveAxis(int overrideFlags, int pref, int sz, int fallback) {
        int result = fallback;
        // Only the ALIGN_LEFT bit is tested, and pref + sz is returned only when it is set.
        if ((overrideFlags & ALIGN_LEFT) != 0) {
            result = pref + sz;
        } else {
            result = fallback;
        }
        return result;
    }


    // Compute primary axis offset used by layout engine.
    // alignment: flags describing alignment
    // minV/maxV: primary axis min/max
    // reservedStart/reservedEnd: reservations from start/end
    // internalSizes: [0]=preferred item thickness (in/out)
    // capacityFallback: value returned when no offset applies
    int layoutOffset(int alignment, int minV, int maxV, int reservedStart, int reservedEnd, int[] internalSizes, int capacityFallback) {
        int out = capacityFallback;
        // With both the center and bottom bits set, the item stretches. Given no preferred size,
        // it fills the span between the reservations, and internalSizes[0] receives that size.
        if ((alignment & (ALIGN_CENTER_FLAG | ALIGN_BOTTOM_FLAG)) == (ALIGN_CENTER_FLAG | ALIGN_BOTTOM_FLAG)) {
            // stretch mode: use preferred thickness if provided, otherwise compute
            if (internalSizes[0] <= 0) {
                int avail = maxV - minV - reservedStart - reservedEnd;
                if (avail > 0) {
                    int start = minV + reservedStart;
                    if (start >= minV && start < maxV) {
                        internalSizes[0] = avail;
                        out = start;
                    }
                }
            } else {
                // A preferred size is centred in min..max. With a range of 0..100 and a size of 40
                // the offset is 30.
                int centered = minV + (maxV - minV - internalSizes[0]) / 2;
                if (centered >= minV && centered < maxV) {
                    out = centered;
                }
            }
        } else {
            if ((alignment & ALIGN_CENTER_FLAG) != 0) {
                int s = minV + reservedStart;
                if (s >= minV && s < maxV) out = s;
            } else if ((alignment & ALIGN_BOTTOM_FLAG) != 0) {
                if (internalSizes[0] > 0) {
                    // The bottom end is placed at maxV, less its size and the end reservation.
                    // Offsets outside min..max keep the fallback.
                    int e = maxV - internalSizes[0] - reservedEnd;
                    if (e >= minV && e < maxV) out = e;
                }
            }
        }
        return out;
    }

    // Small helper: find a canvas item by id. Returns null when the id is
    // empty or not found.
    CanvasItem findItem(XmlCanvas canvas, String placeholderId) {
        // An empty id returns null. A null id throws.
        if (placeholderId.length() == 0) return null;
        CanvasItem result = null;
        for (int i = 0; i < canvas.items.size(); ++i) {
            CanvasItem boundItem = canvas.items.get(i);
            if (placeholderId.equals(boundItem.id)) {
                result = boundItem;
                break;
            }
        }
        return result;
    }

    // Mode 0 forces false, mode 1 forces true, any other mode keeps the default.
    private static boolean resolveFlag(boolean defaultValue, int mode) {
        if (mode == 0) return false;
        if (mode == 1) return true;
        return defaultValue;
    }

    // Draw all items once to record their bounding boxes.
    public static int renderLayout(Context context, XmlCanvas canvas, String outPath) {
        int pxW = canvas.width;
        int pxH = canvas.height;
        LabelCanvas mainCanvas = new LabelCanvas(context, pxW, pxH);
        for (int i = 0; i < canvas.items.size(); ++i) {
            CanvasItem boundItem = canvas.items.get(i);
            int bx = boundItem.x;
            int by = boundItem.y;
            
            if (boundItem.hidden == 1) continue;
            if (boundItem.kind == 1) {
                BitmapItem bmpItem = (BitmapItem) boundItem;
                mainCanvas.drawBitmapFile(bmpItem.filePath, bx, by, bmpItem.scaleX, bmpItem.scaleY, bmpItem.width, bmpItem.height, bmpItem.rotation, bmpItem.fitMode);
            } else if (boundItem.kind == 2) {
                // text item
                TextItem t = (TextItem) boundItem;
                // Mode 0 forces anti-aliasing off and mode 1 forces it on. Any other value keeps
                // the item default.
                boolean aa = resolveFlag(t.defaultAntiAlias, canvas.textAntiAliasMode);
                mainCanvas.setTextStyle(t.fontName, t.fontSize, canvas.dpi, t.bold, t.italic, aa);
                mainCanvas.drawTextBlockAligned(t.text, bx, by, t.width, t.height, t.flags, t.rotation);
            } else if (boundItem.kind == 3) {
                BarcodeItem b = (BarcodeItem) boundItem;
                // generate barcode into a temp file and draw it
                File cacheDir = context.getCacheDir();
                // One fixed temp name is shared by every barcode and both passes. It is deleted
                // before encoding and after drawing.
                File tempFile = new File(cacheDir, "tmpbarcode.png");
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                String tmp = tempFile.getAbsolutePath();
                String[] codeError = new String[1];
                BarcodeEncoder.encode(b.type, b.text, b.hrt, b.inputMode, b.primary, b.option1, b.option2, b.option3, tmp, b.width, b.height, codeError);
                // Barcodes are drawn at natural size, scaled only by rotation. Size comes from the
                // encoder's width and height.
                mainCanvas.drawBitmapFile(tmp, bx, by, 100, 100, UNSET, UNSET, b.rotation, 0);
                File del = new File(tmp); if (del.exists()) del.delete();
            } else if (boundItem.kind == 4) {
                // rectangle item
                RectItem r = (RectItem) boundItem;
                // Shapes are anti-aliased only when shapeAntiAliasMode is 1.
                boolean aa = resolveFlag(false, canvas.shapeAntiAliasMode);
                mainCanvas.drawRectangle(bx, by, r.width, r.height, r.rotation, r.thickness, r.style, r.radius, aa);
            } else if (boundItem.kind == 5) {
                // ellipse item
                EllipseItem e = (EllipseItem) boundItem;
                boolean aa = resolveFlag(false, canvas.shapeAntiAliasMode);
                mainCanvas.drawEllipse(bx, by, e.width, e.height, e.rotation, e.thickness, e.style, aa);
            } else if (boundItem.kind == 6) {
                // line segment item
                LineItem l = (LineItem) boundItem;
                boolean aa = resolveFlag(false, canvas.shapeAntiAliasMode);
                mainCanvas.drawLineSegment(bx, by, l.width, l.height, l.rotation, l.thickness, l.style, l.length, aa);
            } else {
                // unknown item kind
                mainCanvas.recycle();
                return -1;
            }
            // The bounds object is the one the draw call created, so later draws do not change it.
            boundItem.bounds = mainCanvas.lastBounds;
            Log.d("LayoutDebug", String.format("drwItem coulmn=%d row=%d x=%d y=%d BOUNDING RECT x=%d y=%d w=%d h=%d\n", boundItem.column, boundItem.row, boundItem.x, boundItem.y,
            Math.round(boundItem.bounds.left), Math.round(boundItem.bounds.top), Math.round(boundItem.bounds.width()), Math.round(boundItem.bounds.height())));
        }

        mainCanvas.recycle();
        return 0;
    }

    private static int distributeColumns(XmlCanvas canvas) {
        int i;
        int total = 0;
        int flex = 0;
        for (i = 0; i < canvas.colCount; ++i) {
            if (canvas.colDefs[i].sizeType != 2) {
                total += canvas.colDefs[i].size;
            } else {
                // sizeType 2 columns are flexible: their size acts as a weight for sharing the
                // free width.
                flex += canvas.colDefs[i].size;
            }
        }
        if (flex > 0) {
            // When fixed columns already fill the width, flexible columns collapse to 0.
            if (total >= canvas.width) {
                for (i = 0; i < canvas.colCount; ++i) {
                    if (canvas.colDefs[i].sizeType == 2) {
                        canvas.colDefs[i].size = 0;
                    }
                }
            } else {
                int free = canvas.width - total;
                for (i = 0; i < canvas.colCount; ++i) {
                if (canvas.colDefs[i].sizeType == 2) {
                    // The free width is shared by weight. With width 600, 200 px fixed and weights
                    // 1 and 3, the flexible columns get 100 and 300. Rounding each share can leave
                    // the total a pixel off.
                    canvas.colDefs[i].size = Math.round((float)canvas.colDefs[i].size / (float)flex * free);
                } 
            }}
        }
        int pos = 0;
        // Starts are running sums, so column i begins where column i-1 ends.
        for (i = 0; i < canvas.colCount; ++i) {
            canvas.colDefs[i].start = pos;
            pos += canvas.colDefs[i].size;
        }
        return 0;
    }

    private static int distributeRows(XmlCanvas canvas) {
        int i;
        int total = 0;
        int flex = 0;
        for (i = 0; i < canvas.rowCount; ++i) {
            if (canvas.rowDefs[i].sizeType != 2) {
                total += canvas.rowDefs[i].size;
            } else {
                flex += canvas.rowDefs[i].size;
            }
        }
        if (flex > 0) {
            if (total >= canvas.height) {
                for (i = 0; i < canvas.rowCount; ++i) {
                    if (canvas.rowDefs[i].sizeType == 2) {
                        canvas.rowDefs[i].size = 0;
                    }
                }
            } else {
                int free = canvas.height - total;
                for (i = 0; i < canvas.rowCount; ++i) {
                    if (canvas.rowDefs[i].sizeType == 2) {
                        // Same weighted sharing as for columns, using the canvas height.
                        canvas.rowDefs[i].size = Math.round((float)canvas.rowDefs[i].size / (float)flex * free);
                    }
                }
            }
        }
        int pos = 0;
        for (i = 0; i < canvas.rowCount; ++i) {
            canvas.rowDefs[i].start = pos;
            pos += canvas.rowDefs[i].size;
        }
        return 0;
    }

    private static int layoutRowHeights(XmlCanvas canvas) {
        // first pass: single-row items
            for (int r = 0; r < canvas.rowCount; ++r) {
                if (canvas.rowDefs[r].sizeType == 1) { // SIZE_MODE_FIT_CONTENT
                    float maxVal = 0f;
                    for (int j = 0; j < canvas.items.size(); ++j) {
                        CanvasItem item = canvas.items.get(j);
                        int alignType = (item.anchor & 3);
                        if (alignType == 0) alignType = 1; //ALIGN_TOP
                        if (item.row == r && item.rowSpan==1 && item.hidden != 1) {
                            android.graphics.RectF bounds = item.bounds;
                            // anchor & 3 gives 1 for top, 2 for bottom and 3 for middle, and 0
                            // defaults to top. Bottom adds the bottom margin, top adds the y
                            // offset, and middle adds both.
                            float contribution = (alignType == 3 ? bounds.height() + item.y + item.bottomMargin : (alignType == 2 ? bounds.height() + item.bottomMargin : bounds.height()+item.y));
                            maxVal = maxVal > contribution ? maxVal : contribution;
                        }
                    }
                    // Only fit-content rows (sizeType 1) are resized here. Items spanning several
                    // rows do not contribute.
                    canvas.rowDefs[r].size = Math.round(maxVal);
                }
            }
            // Flexible rows are sized and every row start recomputed before items are placed,
            // because the placement reads row sizes and starts.
            distributeRows(canvas);
            for (int k = 0; k < canvas.items.size(); ++k) {
                CanvasItem item2 = canvas.items.get(k);
                if (item2.hidden == 1) continue; // never drawn, so no bounds to place
                int alignType2 = (item2.anchor & 3);
                if (alignType2 == 0) alignType2 = 1; //ALIGN_TOP
                android.graphics.RectF bounds = item2.bounds;
                int span = 0;
                // The span height is the sum of the spanned rows. row + rowSpan must stay within
                // rowCount.
                for (int si = 0; si < item2.rowSpan; ++si) span += canvas.rowDefs[item2.row + si].size;
                // delta keeps the gap between the item's y and the drawn top, for example after
                // rotation, so the drawn box lands where computed rather than the anchor.
                int delta=item2.y-Math.round(bounds.top);
                // Middle centres the box in the span, after the y offset and bottom margin. With
                // span 100, y 10, margin 0 and a height of 40, the result is (100 - 10 - 0 - 40) /
                // 2 + 10 = 35.
                int computed = (alignType2 == 3 ? ((span - item2.y - item2.bottomMargin - Math.round(bounds.height())) / 2) + item2.y 
                                                : (alignType2 == 2 ? span - Math.round(bounds.height()) - item2.bottomMargin : item2.y));
                // y becomes absolute by adding the start of the item's first row.
                item2.y = canvas.rowDefs[item2.row].start + (computed+delta);
            }
        return 0;
    }

    private static int layoutColumnWidths(XmlCanvas canvas) {
        // first pass: single-column items
        for (int c = 0; c < canvas.colCount; ++c) {
            if (canvas.colDefs[c].sizeType == 1) {
                float maxVal = 0f;
                for (int j = 0; j < canvas.items.size(); ++j) {
                    CanvasItem item = canvas.items.get(j);
                    // anchor & 12 gives 4 for left, 8 for right and 12 for center, and 0
                    // defaults to left.
                    int alignType = (item.anchor & 12);
                    if (alignType == 0) alignType = 4; // ALIGN_LEFT
                    if (item.column == c && item.columnSpan==1 && item.hidden != 1) {
                        android.graphics.RectF bounds = item.bounds;
                        // the column width always takes the item's x offset, whatever the alignment
                        float contribution = bounds.width() + item.x;
                        maxVal = maxVal > contribution ? maxVal : contribution;
                    }
                }
                canvas.colDefs[c].size = Math.round(maxVal);
            }
        }
        distributeColumns(canvas);
        for (int k = 0; k < canvas.items.size(); ++k) {
            CanvasItem item2 = canvas.items.get(k);
            if (item2.hidden == 1) continue;
            int alignType2 = (item2.anchor & 12);
            if (alignType2 == 0) alignType2 = 4; // ALIGN_LEFT
            android.graphics.RectF bounds = item2.bounds;
            int colSpan = 0;
            for (int ci = 0; ci < item2.columnSpan; ++ci) {
                colSpan += canvas.colDefs[item2.column + ci].size;
            }
            int delta=item2.x-Math.round(bounds.left);
            // Center places the box in the middle of the span, after the x offset and right
            // margin. Right places it flush with the span end, less the margin.
            int computed = (alignType2 == 12 ? ((colSpan - item2.x - item2.rightMargin - Math.round(bounds.width())) / 2) + item2.x 
                                            : (alignType2 == 8 ? colSpan - Math.round(bounds.width()) - item2.rightMargin : item2.x));
            // x becomes absolute by adding the start of the item's first column. delta keeps the
            // left gap, as for rows.
            item2.x = canvas.colDefs[item2.column].start + (computed+delta);
        }
        return 0;
    }

    // Draw the " PREVIEW" watermark text near the top-left corner and, when the
    // bitmap is wider than the 90 px layout, in the middle and near the bottom-right.
    private void drawPreviewWatermark() {
        
        Typeface tf = android.graphics.Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        
        android.graphics.Paint hp = new android.graphics.Paint();
        hp.setColor(0xFFCCCCCC);
        hp.setStyle(android.graphics.Paint.Style.FILL);
        // The watermark has a fixed 16 px size and a 90 px layout width, not scaled by DPI.
        hp.setTextSize(16);
        hp.setTypeface(tf);
    
        Bitmap b = this.canvasBitmap;
        Canvas canvas = new android.graphics.Canvas(b);
        TextPaint tp = new android.text.TextPaint(hp);
        String toDraw = " PREVIEW";
        StaticLayout sl = new android.text.StaticLayout(
            toDraw, tp,90,
            android.text.Layout.Alignment.ALIGN_NORMAL,
            1.0f, 0.0f, false
        );    
    
        // Top-left watermark
        canvas.save();
        canvas.translate(0f, 10);
        sl.draw(canvas);
        canvas.restore();
        
        // Determine width and height limits
        int width = b.getWidth();
        int height;
        // With cropping on, the watermark uses the content bottom so it stays inside the saved
        // area.
        if (this.cropToContent) {
            height = this.contentBottom;
        } else {
            height = b.getHeight();
        }
        
        // Middle watermark: horizontally centered at half the height
        if (width > 90) {
            int centerX = (width - 90) / 2;
            int centerY = height / 2;
            canvas.save();
            canvas.translate(centerX, centerY + 10);
            sl.draw(canvas);
            canvas.restore();
            
            // Bottom watermark: at the right edge, 40 px above the bottom
            int bottomX = width - 90; // layout width
            // The bottom copy starts 40 px above the height and 10 px lower than that, matching
            // the other copies.
            int bottomY = height - 40;
            canvas.save();
            canvas.translate(bottomX, bottomY + 10);
            sl.draw(canvas);
            canvas.restore();
        }
    }

    // Render the layout to a PNG with the preview watermark
    public static int renderWithPreview(Context context, XmlCanvas canvas, String outPath) {
        return renderInternal(context, canvas, outPath, true);
    }
    public static int renderWithoutPreview(Context context, XmlCanvas canvas, String outPath) {
        return renderInternal(context, canvas, outPath, false);
    }

    private static int renderInternal(Context context, XmlCanvas canvas, String outPath, boolean preview) {
        if (canvas == null) return -1;

        // Auto height: allocate 1000 mm at the configured DPI, cropped to the content later
        boolean autoH = false; // Track if height was auto-set
        if (canvas.height == UNSET) {
            // Auto height allocates 1000 mm at the configured DPI, then crops to the content. At
            // 300 dpi this is 1000 * 300 / 25.4 = 11811 px. A fixed height keeps cropping off, so
            // the full bitmap is saved.
            canvas.height = Math.round(MILLI_FACTOR * canvas.dpi / 25.4f);
            autoH = true; // Enable automatic cropping for auto-height layouts
        }

        // First pass: draws every item on a throwaway canvas only to record each item's bounds.
        // Row and column sizing below read those bounds, so this call must come first.
        renderLayout(context, canvas, outPath);
        // Rows are sized and items moved vertically before columns. Each pass reads item.bounds
        // from the first pass, not the moved positions.
        layoutRowHeights(canvas);
        layoutColumnWidths(canvas);

        int pxW = canvas.width;
        int pxH = canvas.height;
        LabelCanvas mainCanvas = new LabelCanvas(context, pxW, pxH);
        // Re-render all items into the label canvas, tracking contentBottom
        int maxContentBottom = 0;
        for (int i = 0; i < canvas.items.size(); ++i) {
            CanvasItem boundItem = canvas.items.get(i);
            int bx = boundItem.x;
            int by = boundItem.y;
            
            // Items with hidden 1 are skipped in both passes and in the layout, so they get no
            // bounds and no bottom.
            if (boundItem.hidden == 1) continue;
            if (boundItem.kind == 1) {
                BitmapItem bmpItem = (BitmapItem) boundItem;
                mainCanvas.drawBitmapFile(bmpItem.filePath, bx, by, bmpItem.scaleX, bmpItem.scaleY, bmpItem.width, bmpItem.height, bmpItem.rotation, bmpItem.fitMode);
            } else if (boundItem.kind == 2) {
                // text item
                TextItem t = (TextItem) boundItem;
                boolean aa = resolveFlag(t.defaultAntiAlias, canvas.textAntiAliasMode);
                mainCanvas.setTextStyle(t.fontName, t.fontSize, canvas.dpi, t.bold, t.italic, aa);
                mainCanvas.drawTextBlockAligned(t.text, bx, by, t.width, t.height, t.flags, t.rotation);
            } else if (boundItem.kind == 3) {
                BarcodeItem b = (BarcodeItem) boundItem;
                // generate barcode into a temp file and draw it
                File cacheDir = context.getCacheDir();
                File tempFile = new File(cacheDir, "tmpbarcode.png");
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                String tmp = tempFile.getAbsolutePath();
                String[] codeError = new String[1];
                if (BarcodeEncoder.encode(b.type, b.text, b.hrt, b.inputMode, b.primary, b.option1, b.option2, b.option3, tmp, b.width, b.height, codeError) != 0) {
                    Log.e(TAG, String.format("barcode id=%s: %s", b.id, codeError[0]));
                    mainCanvas.recycle();
                    return -1;
                }
                mainCanvas.drawBitmapFile(tmp, bx, by, 100, 100, UNSET, UNSET, b.rotation, 0);
                File del = new File(tmp); if (del.exists()) del.delete();
            } else if (boundItem.kind == 4) {
                // rectangle item
                RectItem r = (RectItem) boundItem;
                boolean aa = resolveFlag(false, canvas.shapeAntiAliasMode);
                mainCanvas.drawRectangle(bx, by, r.width, r.height, r.rotation, r.thickness, r.style, r.radius, aa);
            } else if (boundItem.kind == 5) {
                // ellipse item
                EllipseItem e = (EllipseItem) boundItem;
                boolean aa = resolveFlag(false, canvas.shapeAntiAliasMode);
                mainCanvas.drawEllipse(bx, by, e.width, e.height, e.rotation, e.thickness, e.style, aa);
            } else if (boundItem.kind == 6) {
                // line segment item
                LineItem l = (LineItem) boundItem;
                boolean aa = resolveFlag(false, canvas.shapeAntiAliasMode);
                mainCanvas.drawLineSegment(bx, by, l.width, l.height, l.rotation, l.thickness, l.style, l.length, aa);
            } else {
                // unknown item kind
                mainCanvas.recycle();
                return -1;
            }
            // The bottom is read straight after each draw because the next draw overwrites it.
            boundItem.bottom = mainCanvas.getContentBottom();
            maxContentBottom = boundItem.bottom > maxContentBottom ? boundItem.bottom : maxContentBottom;
        }

        // Update mainCanvas content bottom with max from all items
        mainCanvas.setContentBottom(maxContentBottom);

        // Crop to content when the height was computed automatically
        if (autoH) {
            // Cropping happens only in saveAsPng, so it is enabled here rather than when the
            // height was chosen.
            mainCanvas.setCropToContent(true);
        }
        
        // Draw preview watermark only if preview mode is enabled
        // (drawn before saving so it appears in the PNG)
        if (preview) {
            // The watermark is drawn into the canvas bitmap before saving, so it is part of the
            // PNG.
            mainCanvas.drawPreviewWatermark();
        }
        
        int saved = mainCanvas.saveAsPng(outPath, canvas.dpi, canvas.x, canvas.y, canvas.rightMargin, canvas.bottomMargin); 

        // cleanup
        mainCanvas.recycle();
        return saved;
    }

    // Return an empty string constant
    public static String blankText() { return ""; }

    public void recycle() {
        // Later draw and save calls see a null bitmap and return UNSET.
        if (this.canvasBitmap != null) this.canvasBitmap.recycle();
        this.canvasBitmap = null;
    }
}
