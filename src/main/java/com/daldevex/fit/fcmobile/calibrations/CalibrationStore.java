package com.daldevex.fit.fcmobile.calibrations;

import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.io.File;
import java.util.ArrayList;

/**
 * This class abstracts the calibration storage so it's easier for the rest
 * of the system to deal with the stored calibrations
 */
public class CalibrationStore implements ICalibrationStore
{
    private static ILogger Logger = FCMLog.getLogger(CalibrationStore.class);
    private ArrayList<Calibration> _calibrations = null;
    private String _microscopeCalsDir;

    public CalibrationStore(String microscopeCalsDir)
    {
        _microscopeCalsDir = microscopeCalsDir;
    }


    /**
     * Return an iterable object that contains calibrations from the calibration store
     *
     * @return all the calibrations from the calibration directory
     */
    @Override
    public Iterable<Calibration> GetCalibrations()
    {
        // The directory is read on the first call after construction or a commit. Later calls
        // return the cached list.
        if (_calibrations == null)
        {
            _calibrations = new ArrayList<Calibration>();

            File microscopeCalsDir = new File(_microscopeCalsDir);
            // list() returns null when the directory is missing or cannot be read, and this gives
            // an empty store. The order of the entries is not specified.
            String[] fileList = microscopeCalsDir.list();

            if (fileList != null)
            {
                for (String fileName : fileList)
                {
                    // Case-sensitive suffix match. Backups named ".xml.bak" are skipped.
                    if (fileName.endsWith(".xml"))
                    {
                        // Open file and parse XML
                        String filePath = _microscopeCalsDir + "/" + fileName;
                        Calibration calibration = new DomCalibrationParser(filePath).parse();
                        _calibrations.add(calibration);
                    }
                }

            }
        }

        return new ArrayList<>(_calibrations);
    }

    /**
     * Event for committed calibration changes; not provided by this store
     *
     * @return always null
     */
    @Override
    public IEventHandlerEvent ChangesCommitted()
    {
        return null;
    }

    /**
     * Commit changes to the storage medium of this store, for the provided calibrations
     *
     * @param savedCals    calibrations to save
     * @param deletedCals  calibrations to delete
     */
    @Override
    public void CommitChanges(Iterable<Calibration> savedCals, Iterable<Calibration> deletedCals)
    {
        // Deletions are handled before saves. The file name is the calibration name with "/"
        // replaced, so "A/B" maps to "A_B.xml".
        for (Calibration c : deletedCals)
        {
            // The file is not deleted but renamed to a backup
            File file = new File(_microscopeCalsDir, c.getName().replace("/", "_") + ".xml");
            File backup = new File(file.getAbsolutePath().replaceAll("\\.xml$", ".xml.bak"));

            // A failed rename is only logged, and the remaining calibrations are still processed.
            if (!file.renameTo(backup))
                Logger.Warn("Failed to renamed \"%s\" to \"%s\"", file.getAbsolutePath(), backup.getAbsolutePath());
        }

        for (Calibration c : savedCals)
        {
            // Overwrite the existing calibration file
            File file = new File(_microscopeCalsDir, c.getName().replace("/", "_") + ".xml");
            // Writes over any file that already has the same name.
            new DomCalibrationParser(file.getAbsolutePath()).writeCalibration(c);
        }
        _calibrations = null;
    }
}
