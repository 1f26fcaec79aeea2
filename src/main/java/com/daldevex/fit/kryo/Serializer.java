/*
 * Writes objects to files and reads them back through one shared Kryo instance. Both serialize and
 * deserialize first run a one-time setup that registers the app's types under fixed numeric IDs,
 * then wrap a RandomAccessFile's descriptor in a Kryo Output or Input stream. The File overloads
 * pass the absolute path to the String versions. Failures are logged and turned into a false or
 * null result instead of being thrown.
 */
package com.daldevex.fit.kryo;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.daldevex.fit.dotnet.IPropertyBag;
import com.daldevex.fit.dotnet.PropertyBag;
import com.daldevex.fit.dotnet.ReferenceCollection;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.graphix.CircleOverlay;
import com.daldevex.fit.fcmobile.graphix.Color;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.graphix.FeatureInfoMap;
import com.daldevex.fit.fcmobile.graphix.FiberCircle;
import com.daldevex.fit.fcmobile.graphix.GraphicOverlay;
import com.daldevex.fit.fcmobile.graphix.ImageMetadata;
import com.daldevex.fit.fcmobile.graphix.LineOverlay;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.Defect;
import com.daldevex.fit.fcmobile.inspection.EvaluationResult;
import com.daldevex.fit.fcmobile.inspection.Feature;
import com.daldevex.fit.fcmobile.inspection.InspectionErrorCode;
import com.daldevex.fit.fcmobile.inspection.RawInspectionResult;
import com.daldevex.fit.fcmobile.inspection.Scratch;
import com.daldevex.fit.fcmobile.inspection.SingleInspectionResult;
import com.daldevex.fit.fcmobile.inspection.ZoneEvaluationResult;
import com.daldevex.fit.fcmobile.microscopes.FiberInfo;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;
import com.daldevex.fit.fcmobile.profiles.FiberType;
import com.daldevex.fit.fcmobile.profiles.IProfileMetadata;
import com.daldevex.fit.fcmobile.profiles.InspectionCriteria;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.profiles.InspectionZone;
import com.daldevex.fit.fcmobile.profiles.ProfileMetadataImpl;
import com.daldevex.fit.fcmobile.profiles.UnitType;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.NullLogger;
import com.daldevex.fit.usbpowermeter.OPMRecord;
import com.daldevex.fit.usbpowermeter.ReadingValueType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;

/**
 * File serialization/deserialization built on the Kryo framework
 */
public class Serializer
{
    /**
     * Info and Warn messages go to this NullLogger instance; no code here assigns another logger.
     */
    private static ILogger Logger = new NullLogger();
    private static Kryo _kryo = new Kryo();
    /**
     * Size of the Output buffer in bytes; Kryo flushes to the file stream when it fills, so it
     * does not cap the object size.
     */
    private static int MAX_BUFFER_SIZE = 4096; // 4 KB
    /**
     * Set only at the end of _initialize, so registration runs once per process.
     */
    private static boolean _initialized = false;
    /**
     * IDs are pre-incremented before use, so the first registered type gets 257 rather than 256.
     */
    private static int STARTING_ID = 256;
    private static int _curID = STARTING_ID;

    /**
     * Initializes the Serializer and registers all types
     */
    private static void _initialize()
    {
        // Both public entry points check this flag too, so the setup runs on whichever call comes
        // first.
        if(!_initialized)
        {
            _kryo.setAsmEnabled(true);
            // With registration not required, types missing from this list can still be written;
            // Kryo records their class name instead of a numeric ID.
            _kryo.setRegistrationRequired(false);
            // IDs come from position: these 36 registrations take 257 through 292 in order.
            // Inserting or reordering a line shifts the ID of every type after it, so files
            // written under one order would not map IDs to the same classes under another.
            _kryo.register(CombinedInspectionResult.class, ++_curID);
            _kryo.register(SingleInspectionResult.class, ++_curID);
            _kryo.register(InspectionProfile.class, ++_curID);
            _kryo.register(ProfileMetadataImpl.class, ++_curID);
            _kryo.register(IProfileMetadata.class, ++_curID);
            _kryo.register(FiberInfo.class, ++_curID);
            _kryo.register(FiberType.class, ++_curID);
            _kryo.register(InspectionCriteria.class, ++_curID);
            _kryo.register(InspectionZone.class, ++_curID);
            _kryo.register(UnitType.class, ++_curID);
            _kryo.register(Color.class, ++_curID);
            _kryo.register(FCProImage.class, ++_curID);
            _kryo.register(Bitmap.class, ++_curID);
            _kryo.register(GraphicOverlay.class, ++_curID);
            _kryo.register(CircleOverlay.class, ++_curID);
            _kryo.register(LineOverlay.class, ++_curID);
            _kryo.register(FeatureInfoMap.class, ++_curID);
            _kryo.register(Version.class, ++_curID);
            _kryo.register(ImageMetadata.class, ++_curID);
            _kryo.register(MicroscopeType.class, ++_curID);
            _kryo.register(MagnificationType.class, ++_curID);
            _kryo.register(Camera.Size.class, ++_curID);
            _kryo.register(FiberCircle.class, ++_curID);
            _kryo.register(RawInspectionResult.class, ++_curID);
            _kryo.register(ReferenceCollection.class, ++_curID);
            _kryo.register(Feature.class, ++_curID);
            _kryo.register(Scratch.class, ++_curID);
            _kryo.register(Defect.class, ++_curID);
            _kryo.register(EvaluationResult.class, ++_curID);
            _kryo.register(ZoneEvaluationResult.class, ++_curID);
            _kryo.register(InspectionErrorCode.class, ++_curID);
            _kryo.register(OPMRecord.class, ++_curID);
            _kryo.register(ReadingValueType.class, ++_curID);
            _kryo.register(IPropertyBag.class, ++_curID);
            _kryo.register(PropertyBag.class, ++_curID);
            _kryo.register(Calendar.class, ++_curID);
            _initialized = true;
        }
    }
    /**
     * Serializes an object to a file at the provided path
     * @param object -- the object to serialize
     * @param filePath -- the path to serialize the file to
     * @return true once the object is written, false if writing failed
     */
    public static <T> boolean serialize(String filePath, T object)
    {
        // Registration must happen before the first write so IDs match those used when reading.
        if(!_initialized) { _initialize(); }

        Logger.Info("ATTEMPTING TO SERIALIZE " + filePath);

        RandomAccessFile randomAccessFile = null;
        Output output = null;

        try
        {
            // Mode "rw" creates the file if it does not exist.
            randomAccessFile = new RandomAccessFile(filePath, "rw");
            // The Output shares the RandomAccessFile's descriptor, so closing either one affects
            // the same open file.
            output = new Output(new FileOutputStream(randomAccessFile.getFD()), MAX_BUFFER_SIZE);
            // writeObject does not record the root object's class; the reader has to pass the same
            // class to readObject.
            _kryo.writeObject(output, object);

            Logger.Info("SERIALIZED " + filePath);
            // The finally block still runs after this return, and any bytes left in the buffer
            // reach the file when output is closed there.
            return true;
        }
        catch (Exception ex)
        {
            // Any exception, including a path that cannot be opened, ends here and makes the
            // method return false.
            Logger.Warn("Could not serialize object at " + filePath, ex);
            ex.printStackTrace();
            return false;
        }
        finally
        {
            // The Output is closed first so its buffered bytes are flushed before the descriptor
            // is released; errors from closing the RandomAccessFile are ignored.
            if(output != null) { output.close(); }
            if(randomAccessFile != null) { try { randomAccessFile.close(); } catch (Exception ignore) { } }
        }
    }

    /**
     * Serializes an object to the provided file
     * @param object -- the object to serialize
     * @param toFile -- the file to serialize the object to
     * @return true once the object is written, false if writing failed
     */
    public static <T> boolean serialize(File toFile, T object)
    {
        // A null File throws NullPointerException here, before the try block that turns other
        // errors into false.
        return serialize(toFile.getAbsolutePath(), object);
    }

    /**
     * Deserializes an object from the provided file
     * @param file -- the file to deserialize the object from
     * @param objectClass -- the deserialized object Class
     * @return The deserialized object's new instance or NULL
     */
    public static <T> T deserialize(File file, Class<T> objectClass)
    {
        // As with serialize, a null File throws here instead of giving null.
        return deserialize(file.getAbsolutePath(), objectClass);
    }

    /**
     * Deserializes an object from a file at the provided path
     * @param filePath -- the path to deserialize the file from
     * @param objectClass -- the deserialized object Class
     * @return The deserialized object's new instance or NULL
     */
    public static <T> T deserialize(String filePath, Class<T> objectClass)
    {
        if(!_initialized) { _initialize(); }

        Logger.Info("ATTEMPTING TO DESERIALIZE " + filePath);

        T ret = null;
        RandomAccessFile randomAccessFile = null;
        Input input = null;
        try
        {
            // Mode "r" throws FileNotFoundException for a missing file, which the catch below
            // turns into a null result.
            randomAccessFile = new RandomAccessFile(filePath, "r");
            input = new Input(new FileInputStream(randomAccessFile.getFD()));
            // objectClass must be the class that was passed to writeObject, because the root class
            // is not stored in the file.
            ret = _kryo.readObject(input, objectClass);

            Logger.Info("DESERIALIZED " + filePath);
        }
        catch (Exception ex)
        {
            // On any failure ret stays null, so callers cannot tell a missing file from corrupt
            // data by the return value alone.
            Logger.Warn("Could not deserialize object at " + filePath, ex);
            ex.printStackTrace();
        }
        finally
        {
            // Input is closed before the RandomAccessFile, mirroring serialize.
            if(input != null) { input.close(); }
            if(randomAccessFile != null) { try { randomAccessFile.close(); } catch (Exception ignore) { } }
        }

        return ret;
    }
}
