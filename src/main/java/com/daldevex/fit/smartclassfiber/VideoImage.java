/*
 * Holds one frame from video mode with its focus and fiber-center values, and moves it between
 * processes, files and Android bitmaps. The sized constructor allocates the pixel buffer, while
 * the Parcel constructor and writeToParcel must read and write the same fields in the same order.
 * WriteToFile and ReadFromFile use Java object serialization of the whole object, and both
 * CreateBitmap methods expand one byte per pixel into opaque gray ARGB pixels. Dispose drops the
 * buffer, after which writeToParcel throws NullPointerException.
 */
package com.daldevex.fit.smartclassfiber;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.daldevex.fit.dotnet.IDisposable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * <summary>
 * Holds an image from videographic mode
 * </summary>
 */
public class VideoImage implements IDisposable, Parcelable, Serializable {

    public int SequenceID;
    public int BytesPerPixel;
    public byte[] Image;
    public int GoodPixels;
    public int Width;
    public int Height;
    public int FocusQuality;
    public int FocusHighWaterMark;
    public long NMPerPixel;
    public long FiberCenterX;
    public long FiberCenterY;
    public long StillImageRawFocus;

    public VideoImage(int width, int height, int bytesPerPixel) {
        SequenceID = 0;
        // These defaults are overwritten below by the arguments; FiberCenterX, FiberCenterY and
        // StillImageRawFocus keep 0xffff until the caller sets them.
        BytesPerPixel = 1;
        GoodPixels = 0;
        Width = 0;
        Height = 0;
        FocusQuality = 0;
        FocusHighWaterMark = 0;
        NMPerPixel = 0;
        FiberCenterX = 0xffff;
        FiberCenterY = 0xffff;
        StillImageRawFocus = 0xffff;

        this.Width = width;
        this.Height = height;
        this.BytesPerPixel = bytesPerPixel;
        int adjustedWidth = width;

        // The buffer has room for rows padded to a multiple of 4 bytes; frames fill it row after
        // row without padding
        if (width % 4 != 0) {
            adjustedWidth = width + (4 - width % 4);
        }

        // Example: width 10, height 3 and 1 byte per pixel give 10 % 4 = 2, adjustedWidth 12 and a
        // 36-byte buffer; width 8 needs no padding and gives 24 bytes.
        Image = new byte[Height * adjustedWidth * BytesPerPixel];
        GoodPixels = 0;

    }

    public VideoImage(Parcel in) {
        StillImageRawFocus = 0xffff;
        // The length is read first because readByteArray needs an array of exactly the written
        // size; StillImageRawFocus is not parcelled and is reset to 0xffff instead.
        int length = in.readInt();
        Image = new byte[length];
        in.readByteArray(Image);
        SequenceID = in.readInt();
        BytesPerPixel = in.readInt();
        GoodPixels = in.readInt();
        Width = in.readInt();
        Height = in.readInt();
        FocusQuality = in.readInt();
        FocusHighWaterMark = in.readInt();
        NMPerPixel = in.readInt();
        FiberCenterX = in.readInt();
        FiberCenterY = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Image.length);
        dest.writeByteArray(Image);
        dest.writeInt(SequenceID);
        dest.writeInt(BytesPerPixel);
        dest.writeInt(GoodPixels);
        dest.writeInt(Width);
        dest.writeInt(Height);
        dest.writeInt(FocusQuality);
        dest.writeInt(FocusHighWaterMark);
        // The long fields are cast to int, so values beyond 32 bits lose their high bits across a
        // parcel.
        dest.writeInt((int) NMPerPixel);
        dest.writeInt((int) FiberCenterX);
        dest.writeInt((int) FiberCenterY);
    }

    /**
     * Android requires this static CREATOR to rebuild VideoImage objects from a Parcel.
     */
    public static final Parcelable.Creator<VideoImage> CREATOR = new Parcelable.Creator<VideoImage>() {
        public VideoImage createFromParcel(Parcel in) {
            return new VideoImage(in);
        }

        public VideoImage[] newArray(int size) {
            return new VideoImage[size];
        }
    };

    @Override
    public void Dispose() {
        Image = null;
    }

    /**
     * Write the object to file
     *
     * @param image,    image data
     * @param fileName, file name
     * @return true if successful
     */
    public static boolean WriteToFile(VideoImage image, String fileName) {
        boolean result = false;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            // Serializes every non-transient field, including the pixel buffer; any failure is
            // printed and leaves the result false.
            oos.writeObject(image);
            oos.flush();
            oos.close();

            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Read from file
     *
     * @param fileName, file name
     * @return VideoImage object, or null if unable to read
     */
    public static VideoImage ReadFromFile(String fileName) {
        VideoImage image = null;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);

            // A missing file, an unreadable stream or an object of another class all return null,
            // and the exception is discarded.
            image = (VideoImage) ois.readObject();

            ois.close();
        } catch (Exception ex) {
            image = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }

        return image;
    }

    /**
     * Create a Bitmap from VideoImage data
     *
     * @param image, image data
     * @return the Bitmap, null if the pixel data cannot be read
     */
    public static Bitmap CreateBitmap(VideoImage image) {
        int[] pixels = new int[image.Width * image.Height];
        Bitmap bm = null;

        try {
            for (int j = 0; j < image.Height; ++j) {
                for (int i = 0; i < image.Width; ++i) {
                    int R, G, B;

                    // Reads one byte per pixel at row j times Width plus column i, without using
                    // BytesPerPixel or row padding; & 0xFF turns the signed byte into 0 to 255, so
                    // byte 0x80 becomes pixel 0xff808080.
                    R = G = B = image.Image[j * image.Width + i] & 0xFF;
                    pixels[j * image.Width + i] = 0xff000000 | R << 16 | G << 8 | B;
                }
            }
        } catch (Exception ex) {
            // A buffer shorter than Width times Height, or a null buffer, throws inside the loop,
            // and null is returned instead of a bitmap.
            return null;
        }

        bm = Bitmap.createBitmap(pixels, 0, image.Width, image.Width, image.Height, Bitmap.Config.ARGB_8888);

        return bm;
    }

    /**
     * Create a Bitmap from a byte array
     *
     * @param image, image buffer
     * @return the Bitmap, null if the pixel data cannot be read
     */
    public static Bitmap CreateBitmap(int width, int height, byte[] image) {
        int[] pixels = new int[width * height];
        Bitmap bm = null;

        try {
            for (int j = 0; j < height; ++j) {
                for (int i = 0; i < width; ++i) {
                    int R, G, B;

                    // Same conversion for a bare buffer, which must hold at least width times
                    // height bytes, otherwise the method returns null.
                    R = G = B = image[j * width + i] & 0xFF;
                    pixels[j * width + i] = 0xff000000 | R << 16 | G << 8 | B;
                }
            }
        } catch (Exception ex) {
            return null;
        }

        bm = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);

        return bm;
    }
}
