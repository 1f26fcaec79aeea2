/*
 * Builds and serializes a fiber-end inspection picture: a bitmap plus its metadata and a graphic
 * overlay of circles, scratch lines, a defect-colour bitmap and per-pixel tooltip text.
 * Construction starts from a camera frame, which createGrayscaleBitmap turns into an opaque grey
 * ARGB bitmap, or from a ready bitmap. createGraphicOverlay then reads one or two inspection
 * results and fills a new GraphicOverlay through the private Get* helpers, which place overlay
 * geometry as fractions of the image width and height. Flatten and GetHighMagBitmapOverlay later
 * draw those fractions onto bitmaps of any target size. Kryo serialization writes and reads the
 * bitmap, overlay and metadata in one fixed order.
 */
package com.daldevex.fit.fcmobile.graphix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.inspection.Defect;
import com.daldevex.fit.fcmobile.inspection.DefectType;
import com.daldevex.fit.fcmobile.inspection.Feature;
import com.daldevex.fit.fcmobile.inspection.Scratch;
import com.daldevex.fit.fcmobile.inspection.ScratchType;
import com.daldevex.fit.fcmobile.inspection.SingleInspectionResult;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;
import com.daldevex.fit.fcmobile.profiles.FiberType;
import com.daldevex.fit.fcmobile.profiles.InspectionZone;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.smartclassfiber.VideoImage;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds one picture with its metadata and overlay; the static methods build and render overlays
 * from inspection results and share no mutable state.
 */
public class FCProImage implements IDisposable, Serializable, KryoSerializable {

    /**
     * Fixed stream version for Java serialization, so a layout change needs a new value to keep
     * old streams from being read into the new fields.
     */
    private static final long serialVersionUID = -5386423038886859056L;

    /**
     * Gets the image bitmap.
     */
    public Bitmap Image;

    /**
     * The Image meta data.
     */
    public ImageMetadata Metadata = new ImageMetadata();

    /**
     * The graphic overlay.
     */
    public GraphicOverlay Overlay;

    /**
     * Pen colours for the overlay; the colour chosen for a passing item is replaced by FailColor
     * whenever that item fails.
     */
    private static final Color CoreColor = new Color(255, 255, 255);
    private static final Color CladdingColor = new Color(255, 255, 0);
    private static final Color HoleRingColor = new Color(0, 255, 0);
    private static final Color ScratchColor = new Color(0, 255, 0);
    private static final Color FailColor = new Color(255, 0, 0);
    private static final Color DirtColor = new Color(0, 0, 255);
    private static final Color ChipColor = new Color(255, 255, 0);

    /**
     * Must consume exactly what write produced, in the same order: varint length, PNG bytes,
     * overlay, then metadata.
     */
    @Override
    public void read(Kryo kryo, Input input)
    {
        // The true flag reads a variable-length positive int, matching writeInt(b.length, true) in
        // write.
        int len = input.readInt(true);
        byte[] bytes = new byte[len];
        input.readBytes(bytes, 0, len);
        // Decodes the PNG bytes back into a new bitmap.
        this.Image = BitmapFactory.decodeByteArray(bytes, 0, len);
        this.Overlay = kryo.readObject(input, GraphicOverlay.class);
        this.Metadata = kryo.readObject(input, ImageMetadata.class);
    }
    /**
     * Stores the bitmap as PNG, which is lossless, so the quality argument of 0 does not lower
     * pixel fidelity.
     */
    @Override
    public void write(Kryo kryo, Output output)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        this.Image.compress(Bitmap.CompressFormat.PNG, 0, baos);
        byte[] b = baos.toByteArray();
        // The length goes first so read knows how many bytes to take before the Kryo objects that
        // follow.
        output.writeInt(b.length, true);
        output.write(b, 0, b.length);

        // Overlay before metadata; read depends on this order.
        kryo.writeObject(output, this.Overlay);
        kryo.writeObject(output, this.Metadata);
    }

    public FCProImage()
    {
    }

    /**
     * Copies the frame into a grey bitmap and records its scale, fiber center, focus values,
     * capture time and magnification.
     */
    public FCProImage(VideoImage videoImage, MagnificationType magnification)
    {
        super();

        Image = createGrayscaleBitmap(videoImage);

        // The frame gives nanometres per pixel; dividing by 1000 gives microns, so 500 nm per
        // pixel is stored as 0.5.
        Metadata.MicronsPerPixel = videoImage.NMPerPixel / 1000.0f;

        Metadata.FiberCircle = new FiberCircle();
        Metadata.FiberCircle.XCenter = videoImage.FiberCenterX;
        Metadata.FiberCircle.YCenter = videoImage.FiberCenterY;
        Metadata.FocusQuality = videoImage.FocusQuality;

        // Capture time in milliseconds since the epoch, taken when this object is built.
        Metadata.TimeStamp = new Date().getTime();
        Metadata.Magnification = magnification;
        Metadata.FocusQuality = videoImage.FocusQuality;
        Metadata.RawFocusQuality = videoImage.StillImageRawFocus;
    }

    public FCProImage(Bitmap bitmap)
    {
        super();
        this.Image = bitmap;
    }

    /**
     * Returns 0 instead of failing when no bitmap is set; getHeight follows the same rule.
     */
    public int getWidth()
    {
        int rc = 0;
        if (Image != null)
        {
            rc = Image.getWidth();
        }
        return rc;
    }
    public int getHeight()
    {
        int rc = 0;
        if (Image != null)
        {
            rc = Image.getHeight();
        }
        return rc;
    }

    @Override
    public void Dispose() {
    }

    /**
     * Creates a Bitmap from the greyscale video image.
     * 
     */
    public static Bitmap createGrayscaleBitmap(VideoImage videoImage) {
        // One ARGB int per frame sample, in row-major order with stride Width.
        int[] pixels = new int[videoImage.Width * videoImage.Height];

        int pix; // pixel data
        for (int y = 0; y < videoImage.Height; y++) {
            for (int x = 0; x < videoImage.Width; x++) {
                // Masking with 0xFF keeps only the low eight bits, so a signed byte of -1 becomes
                // 255 (white) rather than a negative grey.
                pix = ((int) videoImage.Image[y * videoImage.Width + x]) & 0xFF;
                // Copies the grey level into red, green and blue with full alpha, so a sample of
                // 128 becomes 0xFF808080.
                pixels[videoImage.Width * y + x] = 0xff000000 | (pix << 16)
                        | (pix << 8) | pix;
            }
        }
        return Bitmap.createBitmap(pixels, 0, videoImage.Width,
                videoImage.Width, videoImage.Height, Bitmap.Config.ARGB_8888);
    }

    ///<summary>
    /// Creates a graphics overlay.  Circles and the defect bitmap come from the primary result;
    /// scratch lines and the feature info map also take the secondary result into account.
    ///</summary>
    public static GraphicOverlay createGraphicOverlay(SingleInspectionResult primaryResult, SingleInspectionResult secondaryResult) {

        // Helpers append to the overlay's lists in order: circles, then lines, then the defect
        // bitmap and the tooltip map.
        GraphicOverlay overlay = new GraphicOverlay();

        GetCircleOverlays(primaryResult, overlay.Circles);

        GetLineOverlays(primaryResult, secondaryResult, overlay.Lines);

        overlay.Bitmap = GetBitmapOverlay(primaryResult);

        overlay.FeatureInfoMap = GetFeatureInfoMap(primaryResult, secondaryResult);

        return overlay;

    }

    /**
     * Turns every Scratch feature of the primary result, followed by those of the secondary
     * result, into a normalized line with a tooltip label, all placed in the primary image's pixel
     * frame.
     */
    private static void GetLineOverlays(SingleInspectionResult primaryResult, SingleInspectionResult secondaryResult, List<LineOverlay> lines)
        {
            // Without a primary raw result no lines are added, even if a secondary result exists.
            if (primaryResult.RawResult != null)
            {
                List<Scratch> scratches = new ArrayList<Scratch>();
                for (Feature feature:primaryResult.RawResult.Features)
                {
                    if (feature instanceof Scratch)
                    {
                        scratches.add((Scratch) feature);
                    }
                }
                if (secondaryResult != null && secondaryResult.RawResult != null)
                {
                    for (Feature feature : secondaryResult.RawResult.Features)
                    {
                        if (feature instanceof Scratch)
                        {
                            scratches.add((Scratch) feature);
                        }
                    }
                }

                // Scratch endpoints are in microns from the glass center; this scale and the
                // primary glass center place secondary scratches too.
                double microns_per_pixel = primaryResult.Image.Metadata.MicronsPerPixel;

                double width = primaryResult.Image.Image.getWidth();
                double height = primaryResult.Image.Image.getHeight();

                double Ox = primaryResult.RawResult.XGlassCenterPix;
                double Oy = primaryResult.RawResult.YGlassCenterPix;

                //foreach scratch, draw a line
                for (Scratch scratch : scratches)
                {
                    LineOverlay overlay = new LineOverlay();
                    // Microns to pixels, shifted by the glass center, then divided by width: X1 =
                    // 10 µm, 0.5 µm per pixel, Ox = 320 and width 640 give (20 + 320) / 640 =
                    // 0.53125.
                    overlay.X1 = (scratch.X1 / microns_per_pixel + Ox) / width;
                    overlay.X2 = (scratch.X2 / microns_per_pixel + Ox) / width;
                    // Y is subtracted from Oy because scratch Y grows upward while bitmap rows
                    // grow downward: Y1 = 10 µm with Oy = 240 and height 480 gives (240 - 20) /
                    // 480 ≈ 0.458.
                    overlay.Y1 = (Oy - scratch.Y1 / microns_per_pixel) / height;
                    overlay.Y2 = (Oy - scratch.Y2 / microns_per_pixel) / height;
                    overlay.PenColor = (scratch.Passes ? ScratchColor : FailColor);
                    overlay.PenWidthPx = 1;

                    StringBuilder label = new StringBuilder();
                    // Each label line ends in a newline, except the last before the index marker.
                    if (scratch.ScratchType == ScratchType.Dark)
                    {
                        label.append(Localize("Dark Scratch") + "\n");
                    }
                    else
                    {
                        label.append(Localize("Scratch") + "\n");
                    }

                    // Length uses one decimal place and width three; widths under 2 get a fixed
                    // text instead of a number.
                    label.append(Localize("Length:", format(scratch.Length, 1)) + "\n");
                    if (scratch.Width < 2)
                    {
                        label.append(Localize("Width: lt 2") + "\n");
                    }
                    else
                    {
                        label.append(Localize("Width:", format(scratch.Width, 3)) + "\n");
                    }

                    if (scratch.IntersectsCore)
                    {
                        label.append(Localize("Intersects Core: yes") + "\n");
                    }
                    else
                    {
                        label.append(Localize("Intersects Core: no") + "\n");
                    }

                    label.append(Localize("Strength:", format(scratch.Quality, 4)));

                    // track defect #.  In low mag we use negative numbers
                    if (primaryResult.Image.Metadata.Magnification == MagnificationType.High)
                    {
                        label.append("$" + lines.size());
                    }
                    else
                    {
                        label.append("$" + "-" + lines.size());
                    }

                    overlay.Description = label.toString();

                    lines.add(overlay);
                }

            }
        }

        /**
         * Adds zone circles from the profile, then core, hole and cladding rings for profiles that
         * are not ball or flat lenses; radii are divided by image width and centres are fractions
         * of width and height.
         */
        private static void GetCircleOverlays(SingleInspectionResult singleInspectionResult, List<CircleOverlay> circles)
        {
            if (singleInspectionResult != null && singleInspectionResult.RawResult != null)
            {
                double microns_per_pixel = singleInspectionResult.Image.Metadata.MicronsPerPixel;

                double width = singleInspectionResult.Image.Image.getWidth();
                double height = singleInspectionResult.Image.Image.getHeight();

                // The stored fiber center is divided by ten and by the image size: XCenter 3200 in
                // a 640-wide image gives Cx = 0.5.
                double Cx = singleInspectionResult.Image.Metadata.FiberCircle.XCenter / (10 * width);
                double Cy = singleInspectionResult.Image.Metadata.FiberCircle.YCenter / (10 * height);

                //zone circles
                for (InspectionZone zone : singleInspectionResult.Profile.InspectionCriteria.Zones)
                {
                    CircleOverlay zoneCircle = new CircleOverlay();
                    zoneCircle.PenColor = zone.OuterDiameterColor;
                    // Diameter in microns is halved, turned into pixels, then divided by width:
                    // 125 µm at 0.5 µm per pixel is a 125-pixel radius, or about 0.195 of a
                    // 640-pixel width.
                    zoneCircle.Radius = 0.5 * zone.OuterDiameter / microns_per_pixel / width;
                    zoneCircle.XCenter = Cx;
                    zoneCircle.YCenter = Cy;
                    // Zone circles are added even with a zero diameter; the core, hole and
                    // cladding rings below are kept only when their radius is positive.
                    zoneCircle.Description = zone.Name + "\n" + Localize("OuterDiameter", format(zone.OuterDiameter, 1));
                    circles.add(zoneCircle);
                }

                if (singleInspectionResult.Profile.FiberType != FiberType.BallLens && singleInspectionResult.Profile.FiberType != FiberType.FlatLens)
                {

                    //////////////////////////////////
                    ///// core circle
                    //////////////////////////////////
                    CircleOverlay coreCircle = new CircleOverlay();
                    coreCircle.PenColor = CoreColor;
                    coreCircle.Radius = 0.5 * singleInspectionResult.Profile.CoreDiameter / microns_per_pixel / width;
                    coreCircle.XCenter = Cx;
                    coreCircle.YCenter = Cy;
                    coreCircle.Description = Localize("Core Ring") + "\n" + Localize("Diameter:", format(singleInspectionResult.Profile.CoreDiameter, 1));

                    if (coreCircle.Radius > 0)
                    {
                        circles.add(coreCircle);
                    }

                    //////////////////////////////////////
                    ///// hole circle
                    //////////////////////////////////////
                    if (singleInspectionResult.Image!=null && singleInspectionResult.Image.Metadata!=null && (singleInspectionResult.Image.Metadata.MicroscopeType == MicroscopeType.FBP
                        || singleInspectionResult.Image.Metadata.MicroscopeType == MicroscopeType.FV || singleInspectionResult.Image.Metadata.MicroscopeType == MicroscopeType.FV200X
                        || singleInspectionResult.Image.Metadata.MicroscopeType == MicroscopeType.FV400XL || singleInspectionResult.Image.Metadata.MicroscopeType == MicroscopeType.FV80X))
                    {

                        CircleOverlay holeCircle = new CircleOverlay();
                        holeCircle.PenColor = HoleRingColor;
                        holeCircle.Radius = 0.5 * singleInspectionResult.RawResult.HoleDiameter / microns_per_pixel / width;
                        // The hole center is an offset in microns from the fiber center with Y
                        // pointing up, so X is added to Cx and Y subtracted from Cy.
                        holeCircle.XCenter = singleInspectionResult.RawResult.XHoleCenter / microns_per_pixel / width + Cx;
                        holeCircle.YCenter = Cy - singleInspectionResult.RawResult.YHoleCenter / microns_per_pixel / height;
                        holeCircle.Description = Localize("Hole Ring") + "\n" + Localize("Diameter:", format(singleInspectionResult.RawResult.HoleDiameter, 1));

                        if (holeCircle.Radius > 0)
                        {
                            circles.add(holeCircle);
                        }
                    }

                    //////////////////////////////////////
                    //// cladding circle
                    //////////////////////////////////////
                    CircleOverlay claddingCircle = new CircleOverlay();
                    claddingCircle.PenColor = CladdingColor;
                    claddingCircle.Radius = 0.5 * singleInspectionResult.Profile.CladdingDiameter / microns_per_pixel / width;
                    claddingCircle.XCenter = Cx;
                    claddingCircle.YCenter = Cy;
                    claddingCircle.Description = Localize("Cladding Ring") + "\n" + Localize("Diameter:", format(singleInspectionResult.Profile.CladdingDiameter, 1));

                    if (claddingCircle.Radius > 0)
                    {
                        circles.add(claddingCircle);
                    }

                }
            }
        }

    /**
     * Visualize the physical fiber in overlay image.
     * 
     * @return a bitmap that highlights the dirt and pit/chip regions of the fiber end
     */
        private static Bitmap GetBitmapOverlay(SingleInspectionResult singleInspectionResult)
        {
            // Returns a bitmap the same size as the result image; it stays fully transparent when
            // there is no feature map.
            int width = singleInspectionResult.Image.Image.getWidth();
            int height = singleInspectionResult.Image.Image.getHeight();

            int pixels[] = new int[width * height];

            if (singleInspectionResult != null && singleInspectionResult.RawResult != null && singleInspectionResult.RawResult.FeatureMap != null)
            {
                short[][] feature_map = singleInspectionResult.RawResult.FeatureMap;

                for (int row = 0; row < height; ++row)
                {
                    for (int col = 0; col < width; ++col)
                    {
                        // The feature map is indexed column first; a value of 0 means no feature,
                        // and a value n refers to Features[n - 1].
                        short id = feature_map[col][row];
                        Color color = Color.Transparent;
                        // Ids outside the feature list and features that are not Defects keep the
                        // transparent colour.
                        if (id > 0 && (id - 1) < singleInspectionResult.RawResult.Features.size())
                        {
                            Defect defect = Utils.as(singleInspectionResult.RawResult.Features.get(id - 1), Defect.class);
                            if (defect != null)
                            {
                                // Dirt is blue and any other defect kind uses the chip colour; a
                                // failing defect of either kind is red.
                                if (defect.DefectKind == DefectType.Dirt)
                                {
                                    if (defect.Passes)
                                    {
                                        color = DirtColor;
                                    }
                                    else
                                    {
                                        color = FailColor;
                                    }
                                }
                                else
                                {
                                    if (defect.Passes)
                                    {
                                        color = ChipColor;
                                    }
                                    else
                                    {
                                        color = FailColor;
                                    }
                                }
                            }
                        }
                        // Same row-major layout that setPixels reads below with stride width.
                        pixels[row*width+col] =  color.toARGBInt();
                    }
                }
            }

            Bitmap bm = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
            bm.setPixels(pixels, 0, width, 0, 0, width, height);
            return bm;
        }

        ///<summary>
        /// Builds the feature information map that holds the tooltip text for the image pixels,
        /// plus the scale and shift transforms to the secondary result when one is present.
        ///</summary>
        private static FeatureInfoMap GetFeatureInfoMap(SingleInspectionResult primaryResult, SingleInspectionResult secondaryResult)
        {
            // The tooltip text maps come from the overload that takes one result; the transform is
            // set only when both results have raw data.
            FeatureInfoMap rc = new FeatureInfoMap();

            FeatureInfoMap infoMap = new FeatureInfoMap();
            infoMap.setPrimaryMap(GetFeatureInfoMap(primaryResult));

            //transforms if needed 
            if (secondaryResult != null && secondaryResult.RawResult != null && primaryResult != null && primaryResult.RawResult != null)
            {
                infoMap.setSecondaryMap(GetFeatureInfoMap(secondaryResult));
                // Scale is primary microns per pixel over secondary: 0.5 over 1.0 gives 0.5, so a
                // primary pixel covers half a secondary pixel.
                infoMap.setScaleTransform( primaryResult.Image.Metadata.MicronsPerPixel / secondaryResult.Image.Metadata.MicronsPerPixel);

                // The shift satisfies primaryCenter * scale + shift = secondaryCenter, so p *
                // scale + shift sends the primary glass center onto the secondary one: centers 320
                // and 300 with scale 0.5 give shift 140.
                infoMap.setShiftTransformX(  (secondaryResult.RawResult.XGlassCenterPix - primaryResult.RawResult.XGlassCenterPix * infoMap.getScaleTransform()));
                infoMap.setShiftTransformY(  (secondaryResult.RawResult.YGlassCenterPix - primaryResult.RawResult.YGlassCenterPix * infoMap.getScaleTransform()));
            }

            return infoMap;
        }

        /**
         * For each pixel location, return the tooltip text [locale specific] for the associated defects
         */
        private static String[][] GetFeatureInfoMap(SingleInspectionResult singleInspectionResult)
        {
            // The array is [column][row], matching the feature map's indexing, and cells with no
            // feature stay null.
            int w = singleInspectionResult.Image.getWidth();
            int h = singleInspectionResult.Image.getHeight();
            String[][] rc = new String[w][h];

            StringBuilder label = new StringBuilder();

            // Caches built text by feature id so each feature's label is built once, however many
            // pixels it covers.
            HashMap<Integer,String> map = new HashMap<Integer,String>();

            if (singleInspectionResult != null && singleInspectionResult.RawResult != null && singleInspectionResult.RawResult.FeatureMap != null)
            {
                short[][] feature_map = singleInspectionResult.RawResult.FeatureMap;
                for (int row = 0; row < h; ++row)
                {
                    for (int col = 0; col < w; ++col)
                    {
                        int id = feature_map[col][row];
                        String text = map.get(id);
                        // build and cache the text the first time a feature label is seen
                        if (text == null && id > 0 && (id - 1) < singleInspectionResult.RawResult.Features.size())
                        {
                            Defect defect = Utils.as(singleInspectionResult.RawResult.Features.get(id - 1), Defect.class);
                            // One builder is reused for every feature, so it is cleared before
                            // each new label.
                            label.setLength(0); 

                            if (defect != null)
                            {
                                if (defect.DefectKind == DefectType.Dirt)
                                {
                                    label.append(Localize("ImageToolTips/Contamination") + "\n");
                                    label.append(Localize("Diameter:", format(defect.Diameter, 1)) + "\n");
                                    label.append(Localize("Area:", format(defect.Area, 1)));
                                }
                                else
                                {
                                    label.append(Localize("Pit/Chip") + "\n");
                                    label.append(Localize("Diameter:", format(defect.Diameter, 1)) + "\n");
                                    label.append(Localize("Radial Extent:", format(defect.MaxRadialExtent, 1)) + "\n");
                                    label.append(Localize("Area:", format(defect.Area, 1)));
                                }

                                // Unlike the scratch lines, the text after "$" is the 1-based
                                // feature id, negated at low magnification, for example $3 or $-3.
                                if (singleInspectionResult.Image.Metadata.Magnification == MagnificationType.High)
                                {
                                    label.append("$" + id);
                                }
                                else
                                {
                                    label.append("$" + "-" + id);
                                }
                            }

                            text = label.toString();
                            map.put(id, text);
                        }
                        rc[col][row] = text;
                    }
                }

            }

            return rc;
        }

        /**
         * The second argument sets the digits after the decimal point, so format(12.345, 1) gives
         * "12.3"; Locale.US always uses a dot as the decimal mark.
         */
        private static String format(double x, int sigfigs)
        {
            return String.format(Locale.US,"%." + sigfigs + "f", x);
        }

        /**
         * The key is looked up as a format pattern, and any args fill its placeholders; keys used
         * without args must contain no format specifiers.
         */
        private static String Localize(String key, Object... args )
        {
            return String.format(RStringResolver.getLocalized(key), args);
        }

        /**
         * Crops the low mag overlay around the fiber center and scales it to the size of the high mag image.
         */
        public static Bitmap GetHighMagBitmapOverlay(
                SingleInspectionResult highMagResult,
                SingleInspectionResult lowMagResult,
                Bitmap lowMagOverlay)
        {
            // The result has the high magnification image size and stays transparent if any input
            // is missing.
            Bitmap rc = Bitmap.createBitmap(highMagResult.Image.getWidth(),highMagResult.Image.getHeight(),Bitmap.Config.ARGB_8888);

            //quit if missing anything
            if (highMagResult == null || lowMagResult==null || lowMagOverlay==null)
            {
                return rc;
            }

            Canvas canvas = new Canvas(rc);

            // Takes a window half the width and height of the low magnification image, centered on
            // its fiber center, then stretches it over the whole high magnification bitmap.
            int w = lowMagResult.Image.getWidth(); 
            int h = lowMagResult.Image.getHeight();
            double Cx = (lowMagResult.Image.Metadata.FiberCircle.XCenter / ((float)w*10.0f));
            double Cy = (lowMagResult.Image.Metadata.FiberCircle.YCenter/ ((float)h * 10.0f));

            // get x,y top left points
            int Vx = (int)Math.max(0, w * Cx - (w / 4));
            int Vy = (int)Math.max(0, h * Cy - (h / 4));

            // keep the crop window inside the image
            Vx = Math.min(Vx, w - (w / 2));
            Vy = Math.min(Vy, h - (h / 2));

            Rect srcRect = new Rect(Vx,Vy,Vx+(w/2),Vy+(h/2));
            RectF dstRect = new RectF(0,0,highMagResult.Image.getWidth(),highMagResult.Image.getHeight());
            // With equal image sizes the half-size window is drawn at twice its size.
            canvas.drawBitmap(lowMagOverlay,srcRect,dstRect,null);

            return rc;
        }

        /**
         * Create a bitmap merging the raw video image, the bitmap overlay, the circles and the lines.
         */
        public static Bitmap Flatten(FCProImage fcProImage,
                int targetBitmapWidth, int targetBitmapHeight)
        {
            // The picture and the overlay bitmap are both stretched to the target size; circle
            // centres and line ends are scaled by target width and height.
            Bitmap rc = Bitmap.createBitmap(targetBitmapWidth,targetBitmapHeight,Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rc);
            canvas.drawBitmap(fcProImage.Image, new Rect(0, 0, fcProImage.getWidth(), fcProImage.getHeight()), new Rect(0, 0, targetBitmapWidth, targetBitmapHeight), null);
            canvas.drawBitmap(fcProImage.Overlay.Bitmap, new Rect(0, 0, fcProImage.Overlay.Bitmap.getWidth(), fcProImage.Overlay.Bitmap.getHeight()), new Rect(0, 0, targetBitmapWidth, targetBitmapHeight), null);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            // A stroke width of 0 draws hairlines one pixel wide whatever the target size.
            paint.setStrokeWidth(0);
            paint.setAntiAlias(true);
            for (CircleOverlay circle :fcProImage.Overlay.Circles)
            {
                paint.setColor(circle.PenColor.toARGBInt());
                // The radius is stored relative to the image width, so it is scaled by target
                // width alone; circles stay round when the target aspect ratio differs.
                canvas.drawCircle((float)circle.XCenter*(float)targetBitmapWidth, (float)circle.YCenter*(float)targetBitmapHeight, (float)circle.Radius*(float)targetBitmapWidth, paint);
            }
            for (LineOverlay line :fcProImage.Overlay.Lines)
            {
                paint.setColor(line.PenColor.toARGBInt());

                // Y is already relative to the glass center, flipped and normalized in the overlay
                double new_y1 = line.Y1;
                double new_y2 = line.Y2;

                // Line ends are already fractions of the image size, so multiplying by the target
                // size places them directly.
                canvas.drawLine((float)line.X1*(float)targetBitmapWidth, (float)new_y1*(float)targetBitmapHeight, (float)line.X2*(float)targetBitmapWidth, (float)new_y2*(float)targetBitmapHeight, paint);
            }
            return rc;
        }
    }
