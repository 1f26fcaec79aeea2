/*
 * Imports the readings stored on a connected optical power meter into a CSV file and keeps the
 * count of those readings observable. The constructor and Refresh ask the device for its stored
 * readings and copy their number into the OPM measurement count and the inherited item total.
 * ImportAllImpl records the device info as JSON, writes one CSV row per stored reading, shows a
 * toast and a breadcrumb, and can then call DeleteAllImpl. DeleteAllImpl clears the device and
 * refreshes, so the counts follow what the device still holds.
 */
package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.application.devices.DeviceImportSetup;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.googleanalytics.Breadknife;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.stratasync.StrataSyncDevice;
import com.daldevex.fit.usbpowermeter.DeviceType;
import com.daldevex.fit.usbpowermeter.IReadingValues;
import com.daldevex.fit.usbpowermeter.ReadingsWrapper;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class OPMImportSetup extends DeviceImportSetup{

    /**
     * These are the same three device types whose CSV rows get "--" for date and time.
     */
    public static List<DeviceType> OPMSupportsImport = Arrays.asList(DeviceType.VP_60, DeviceType.VP_80, DeviceType.PowerChek);

    /**
     * Kept as IOPMDevice, beside the superclass copy, to reach OPM commands such as requesting,
     * reading and clearing stored readings.
     */
    IOPMDevice _device;
    
    // User info written into the device info on import
    IUserInfo _userInfo;

    private ObservableProperty<Integer> _numberOfReadings;

    /**
     * Always true for this setup, whether or not any readings are stored.
     */
    @Override
    public boolean getHasOPMMeasurements(){
        return true;
    }

    @Override
    public int getOPMMeasurementCount() {
        // Gives the value last set by Refresh, not a live count from the device.
        return _numberOfReadings.getValue();
    }
    
    public OPMImportSetup(IOPMDevice device, IEventScope eventScope, IMessageBoxService  msgBoxSvc, IToastService toastSvc, IApplicationStatus appStatus, ILoggerFactory loggerFactory, IUserInfo userInfo)
    {
      // The superclass provides _appStatus, _numberOfItems, _toastSvc, _deleteAllAfterImport and
      // _notifyPropertyChanged, which this class uses.
      super(device, eventScope, msgBoxSvc, loggerFactory, toastSvc, appStatus);

      _device = device;
      _userInfo = userInfo;

      _numberOfReadings = new ObservableProperty<Integer>(this, "OPMMeasurementCount", Integer.class, _notifyPropertyChanged, null, 0);

      // Count the stored readings while the application is marked busy
      try
      {
        // The pop sits in finally, so busy pushes and pops stay balanced even if Refresh throws.
        _appStatus.pushIsBusy();
        this.Refresh();
      }
      finally
      {
        _appStatus.popIsBusy();
      }
    }

    @Override
    public void Refresh(){
        // Only OPM readings add to the total, so the item count equals the reading count, for
        // example 12 stored readings give 12 and 12.
        int total = 0;

        /// Request the stored readings
        _device.getRequestStoredReadings().ExecuteNow();

        /// Put in the stored readings total
        _numberOfReadings.setValue(_device.getStoredReadings().size());
        total += _numberOfReadings.getValue();

        /// Set the total amount of items
        _numberOfItems.setValue(total);

    }
    
    @Override
    protected void ImportAllImpl() {
       try
       {
         // Nothing is imported while the device is disconnected, and every exception below is
         // logged here instead of reaching the caller.
         if (_device.getIsConnected())
         {

           ///Inform of the importing of OPM Measurements
           _appStatus.setStatus("Importing OPM Measurements...");

           //Store the Device Info
           StrataSyncDevice device = new StrataSyncDevice(_device);
           // Device info is kept in a folder named after the device's unique ID, one
           // DeviceInfo.json per device.
           String deviceInfoPath = Folders.Downloads+"/JDSU/FiberChekMOBILE/.strataSync/"+device.getUniqueID()+"/DeviceInfo.json";
           
           File deviceInfoFile = new File(deviceInfoPath);
           // Existing info is read back from the file; if there is no file, its parent folders are
           // created.
           if(deviceInfoFile.exists()){
              device.readFromFile(deviceInfoPath);
            } else
              deviceInfoFile.getParentFile().mkdirs();
              device.fillInUserInfo(_userInfo);
              device.writeToFile();

           // create the file
           Calendar now = Calendar.getInstance();
           // Calendar.MONTH counts from zero, so one is added; values below ten get a leading
           // zero, so March gives "03".
           int monthNum = now.get(Calendar.MONTH)+1;
           String month;
           if(monthNum>=10){
             month = String.valueOf(monthNum);
           } else
             month = "0" + String.valueOf(monthNum);
           
              
           // Day of month starts at one and is padded the same way, so the fifth gives "05".
           int dayNum = now.get(Calendar.DAY_OF_MONTH);
           String day;
           if(dayNum>=10){
             day = String.valueOf(dayNum);
           } else
             day = "0" + String.valueOf(dayNum);
           
           // Underscores in the device type become hyphens, so VP_60 starts the name as "VP-60",
           // followed by "_", the year and the padded month and day.
           String baseName = 
               _device.getDeviceType().toString().replace('_','-')+
               "_"+now.get(Calendar.YEAR)+
               month+
               day;
           
           // The final name is asked for from baseName, the archives folder and the ".csv"
           // extension.
           String fileName = Utils.getNextAvailableFileName(baseName, FCMConfig.ArchivesFolder, ".csv");

            // Create the file in the archives foder, check to see if it exists and if not then it will be the first entry
            File file = new File(FCMConfig.ArchivesFolder, fileName);
            boolean newFile;
            // Readings are written only when the chosen file does not yet exist; if it does, no
            // data is written and nothing is shown.
            if(!file.exists()){
              newFile = true;
            } else
              newFile = false;
  
            if (newFile)
            {
                  // Create the writer
                  file.getParentFile().mkdirs();
                  FileWriter writer = new FileWriter(file);
                  try
                  {

                  // Write the header if its a new file
                  if (newFile)
                  {
                    // The header has seven columns; each data row fills six and ends with a
                    // trailing comma, so Notes stays empty.
                    String header = "Date,Time,Power Reading,Units,Wavelength (nm),Frequency (Hz),Notes\r\n";
                    writer.write(header);
                  }
  
                  // Get the stored readings
                   ReadOnlyObservableCollection<IReadingValues> values = _device.getStoredReadings();
  
                  // Go through each reading
                  for (IReadingValues source : values)
                  {
                     // The wrapper supplies the numeric reading, and FormattedReadingValue
                     // supplies the unit, wavelength and frequency text.
                     ReadingsWrapper value = new ReadingsWrapper(source, _device.getDeviceType());
                     FormattedReadingValue reading = new FormattedReadingValue(value);
  
                     // These device types store no date or time with a reading
                     String date = "";
                     String time = "";
                     DeviceType deviceType = _device.getDeviceType();
                     if (deviceType == DeviceType.VP_60 || deviceType == DeviceType.VP_80 || deviceType == DeviceType.PowerChek)
                     {
                       date = "--";
                       time = "--";
                     }
  
                     // The reading uses Locale.US with two decimals, so -7.5 is written as "-7.50"
                     // with a period even on comma-decimal locales.
                     String line =
                         new StringBuilder()
                       .append(date)
                       .append(",")
                        .append(time)
                        .append(",")
                          .append(String.format(Locale.US, "%.2f", value.getReading()))
                          .append(",")
                          .append(reading.getUnits())
                          .append(",")
                          .append(reading.getWavelength())
                          .append(",")
                          .append(reading.getFrequency())
                        .append(",\r\n")
                       .toString();
  
                     writer.append(line);
                  }

                   // Assign the number of imported items
                   int numReadingsImported = values.size();
                    
                    // Flush and close out all of the writers
                    writer.flush();
                    writer.close();
  
      
                  // Show a "saved to" toast
                  _toastSvc.show(RStringResolver.getLocalized("OPM measurements imported:") + " " + file.getAbsolutePath());
      
                  // The breadcrumb reports the number of readings written, with zero for the other
                  // three counts.
                  Breadknife.makeImportBreadcrumb(_device, numReadingsImported, 0, 0, 0);
  
                  // If we are cleaning up, wipe'em
                  if (_deleteAllAfterImport.getValue())
                  {
                      // Runs only after the file is written, so the device is not cleared if an
                      // earlier step threw.
                      DeleteAllImpl();
                  }
                  }
                  finally
                  {
                    writer.close();
                  }
            }
            
         }
      }
       catch (Exception e)
      {
        // Make sure that we log the error to the system
        Logger.Error("Error importing power meter data", e);
      } 
    }// End of Import All Impl

    /**
     * Clears the readings on the device, then refreshes so both counts match the now-empty store.
     */
    @Override
    protected void DeleteAllImpl() {

         ///Clear Stored Readings
          _device.getClearStoredReadings().ExecuteNow();
          Refresh();
        
    }
   

}
