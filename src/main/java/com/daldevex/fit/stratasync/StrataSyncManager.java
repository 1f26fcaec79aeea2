/*
 * Finds devices that can be synced and runs a sync for one of them on a background thread.
 * GetSyncableDevices scans a folder under Downloads for subfolders whose name splits into two
 * parts on "_" and that hold a DeviceInfo.json. It builds one device from each such file.
 * SyncDevice stores the device and sync info in fields, then checks the tenant code and proxy
 * settings. It shows a toast for the first setting found missing; if all pass, it starts a thread
 * that hands the stored values to the sync client. The _syncInProgress flag lets only one worker
 * start at a time, and the worker clears it when the client's run returns.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.ICATEventHandlerT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupClosedEventArgs;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.settings.IStrataSyncInfo;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.application.settings.StrataSyncInfo;
import com.daldevex.fit.logging.ILoggerFactory;

import java.io.File;
import java.util.ArrayList;

public class StrataSyncManager implements IStrataSyncManager, INotifyPropertyChanged
{
    /**
     * Fixed at true; getIsStrataSyncEnabled reports it as is.
     */
    private static final boolean _isStrataSyncEnabled = true;

    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    private IFcmStrataSyncClient _fcmSyncClient;
    private IStrataSyncDevice _device;

    private IStrataSyncInfo _strataSyncInfo;
    private IUserInfo _userInfo;
    private IReporting _reportingSettings;
    private IEventScope _eventScope;
    private IToastService _toastSvc;

    /**
     * Starts true in the constructor, so getHadSuccessfulSync reports true before any sync has
     * run.
     */
    private boolean _hadSuccessfulSync;
    /**
     * Filled once in the constructor; later calls to GetSyncableDevices return new lists and leave
     * this field unchanged.
     */
    private Iterable<IStrataSyncDevice> _syncableDevices;
    /**
     * Volatile because the worker thread clears it outside the monitor that SyncDevice holds while
     * reading and setting it.
     */
    private volatile boolean _syncInProgress;

    public StrataSyncManager(
            IFcmStrataSyncClient fcmSyncClient,
            IStrataSyncInfo strataSyncInfo,
            IUserInfo userInfo,
            IReporting reportingSettings,
            IEventScope eventScope,
            IToastService toastSvc,
            ILoggerFactory loggerFactory)
    {
        _fcmSyncClient = fcmSyncClient;
        _strataSyncInfo = strataSyncInfo;
        _userInfo = userInfo;
        _reportingSettings = reportingSettings;
        _eventScope = eventScope;
        _toastSvc = toastSvc;

        // The handler passes the event payload to OnSetupClosed each time software setup closes.
        eventScope.getEvent(EventIDs.Window.SoftwareSetupClosed).AddHandler(new ICATEventHandlerT<SetupClosedEventArgs>()
        {
            @Override
            public void Invoke(CATEventArgsT<SetupClosedEventArgs> args)
            {
                OnSetupClosed(args.getPayload());
            }

        }, SetupClosedEventArgs.class);

        _hadSuccessfulSync = true;
        // The folder scan runs during construction, so devices added to disk afterwards are
        // missing from this snapshot.
        _syncableDevices = GetSyncableDevices();
        _syncInProgress = false;
    }

    @Override
    public PropertyChangedEvent PropertyChanged()
    {
        return _propertyChangedEvent;
    }

    /**
     * Raises PropertyChanged with this manager as sender and the given name as the changed
     * property.
     */
    public void NotifyPropertyChanged(String propertyName)
    {
        _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
    }

    @Override
    public boolean getHadSuccessfulSync()
    {
        return _hadSuccessfulSync;
    }

    private void setHadSuccessfulSync(boolean value)
    {
        _hadSuccessfulSync = value;
    }

    @Override
    public boolean getIsStrataSyncEnabled()
    {
        return _isStrataSyncEnabled;
    }

    private void OnSetupClosed(SetupClosedEventArgs args)
    {

    }

    /**
     * Returns bare file names, not paths, so files with the same name in different folders appear
     * twice. A missing root or one that is not a directory yields an empty list.
     */
    private ArrayList<String> ScanExistingFiles(String deviceRootDir)
    {
        ArrayList<String> existingImportedFiles = new ArrayList<String>();
        File devRootDir = new File(deviceRootDir);
        ScanExistingFiles(devRootDir, existingImportedFiles);
        return existingImportedFiles;
    }

    /**
     * Depth first: the contents of each subfolder are added before the folder's own files. For
     * example, a root holding a.txt and a subfolder s with b.txt gives [b.txt, a.txt]. Hidden
     * subfolders are skipped, but hidden files are still listed.
     */
    private static void ScanExistingFiles(File dir, ArrayList<String> files)
    {
        if (!dir.exists() || !dir.isDirectory())
            return;

        for (File subDir : dir.listFiles())
        {
            if (subDir.isDirectory() && !subDir.isHidden())
                ScanExistingFiles(subDir, files);
        }

        for (File file : dir.listFiles())
        {
            if (file.isFile())
                files.add(file.getName());
        }
    }

    @Override
    public Iterable<IStrataSyncDevice> GetSyncableDevices()
    {
        ArrayList<IStrataSyncDevice> syncableDevices = new ArrayList<IStrataSyncDevice>();

        File dir = new File(Folders.Downloads + "/JDSU/FiberChekMOBILE/.strataSync");
        if (!dir.exists())
            return syncableDevices;

        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, which leaves
        // the list empty.
        if (files == null)
            return syncableDevices;

        for (File file : files)
        {
            if (file.isDirectory())
            {
                String directoryName = file.getName();
                // String.split drops trailing empty parts. "ABC_123" and "_ABC" give two parts and
                // are kept; "ABC", "ABC_" (one part) and "A_B_C" (three) are skipped.
                String[] split = directoryName.split("_");
                if (split.length != 2)
                    continue;
                // A matching folder without DeviceInfo.json is skipped without any message.
                File strataSyncFile = new File(file + "/DeviceInfo.json");
                if (strataSyncFile.exists())
                {
                    StrataSyncDevice device = new StrataSyncDevice();
                    device.readFromFile(strataSyncFile.getPath());
                    syncableDevices.add(device);
                }
            }
        }

        return syncableDevices;
    }

    @Override
    public void SyncDevice(IStrataSyncDevice device)
    {
        // Reuses the sync info currently stored, which is the one passed to the latest
        // two-argument call, or the constructor's if there has been none.
        SyncDevice(device, _strataSyncInfo);
    }

    @Override
    public synchronized void SyncDevice(IStrataSyncDevice device, IStrataSyncInfo strataSyncInfo)
    {
        _device = device;
        _strataSyncInfo = strataSyncInfo;
        if (!_syncInProgress)
        {
            _syncInProgress = true;
            // The thread is created before validation but started only if every check passes.
            final Thread syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads the fields when the thread runs, and the stored info must be a
                    // StrataSyncInfo for the cast to succeed.
                    _fcmSyncClient.run((StrataSyncInfo) _strataSyncInfo, _device);

                    _syncInProgress = false;
                }
            });

            // Checks run in order and only the first failure shows a toast.
            boolean startThread = true;
            if (_strataSyncInfo.getTenantCode() == null || _strataSyncInfo.getTenantCode().isEmpty())
            {
                // A null or empty tenant code blocks the sync before any proxy setting is looked
                // at.
                _toastSvc.show(R.string.AccountIdRequired);
                startThread = false;
            }
            else if ((_strataSyncInfo.getProxyServer() != null && !_strataSyncInfo.getProxyServer().isEmpty()) &&
                    (_strataSyncInfo.getProxyPort() == null || _strataSyncInfo.getProxyPort().isEmpty()))
            {
                // Reached when a proxy server is set but the port is null or empty.
                _toastSvc.show(R.string.ProxyPortRequired);
                startThread = false;
            }
            else if ((_strataSyncInfo.getProxyPort() != null && !_strataSyncInfo.getProxyPort().isEmpty()) &&
                    (_strataSyncInfo.getProxyServer() == null || _strataSyncInfo.getProxyServer().isEmpty()))
            {
                // Reached when a port is set but the server is null or empty.
                _toastSvc.show(R.string.ProxyServerRequired);
                startThread = false;
            }
            // Proxy credentials are only checked when both proxy server and port are set
            else if ((_strataSyncInfo.getProxyServer() != null && !_strataSyncInfo.getProxyServer().isEmpty()) &&
                    (_strataSyncInfo.getProxyUsername() == null || _strataSyncInfo.getProxyUsername().isEmpty()) &&
                    (_strataSyncInfo.getProxyPassword() != null && !_strataSyncInfo.getProxyPassword().isEmpty()))
            {
                // A password without a username is rejected. If both are empty, no proxy
                // credentials are required and this check passes.
                _toastSvc.show(R.string.ProxyUsernameRequired);
                startThread = false;
            }
            else if ((_strataSyncInfo.getProxyServer() != null && !_strataSyncInfo.getProxyServer().isEmpty()) &&
                    (_strataSyncInfo.getProxyPassword() == null || _strataSyncInfo.getProxyPassword().isEmpty()) &&
                    (_strataSyncInfo.getProxyUsername() != null && !_strataSyncInfo.getProxyUsername().isEmpty()))
            {
                // A username without a password is rejected.
                _toastSvc.show(R.string.ProxyPasswordRequired);
                startThread = false;
            }
            else
            {
                startThread = true;
            }

            // On failure the flag is reset so a later call can try again, and the unstarted thread
            // is dropped.
            if (startThread)
                syncThread.start();
            else
                _syncInProgress = false;
        }
    }
}
