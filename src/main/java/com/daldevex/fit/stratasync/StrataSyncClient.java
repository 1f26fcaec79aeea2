/*
 * Bridges a native sync library ("ssc") and the Android file system for a device-sync client.
 * sync() builds a per-device folder tree under the client folder, points the native temp directory
 * at it and resets the per-sync fields. It then runs the native sync, during which the
 * IStrataSyncClient callbacks below write, delete and log files beneath the client folder. Every
 * file and directory callback resolves the server-supplied name against a root and refuses any
 * path that resolves outside it. After tscSync returns, sync() reads _numOptionsReceived and
 * _updateFirmware to decide how to persist options and whether to call updateFirmware(), so
 * subclasses change those fields from callbacks that run during the sync.
 */
package com.daldevex.fit.stratasync;

import android.content.Context;
import android.util.Log;

import com.daldevex.fit.dotnet.Ref;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Abstract base: subclasses can supply firmware update and sync result handling, and override the
 * upgrade and model callbacks, which throw here.
 */
abstract public class StrataSyncClient implements IStrataSyncClient
{
    /**
     * Root that all file and directory callbacks resolve names against; created by sync() if it
     * does not exist.
     */
    protected String _baseClientFolder;
    /**
     * Per-device folder, base + "/.strataSync/" + the device's unique ID; it stays null until
     * sync() sets it, so callbacks that build paths from it expect sync() to have run first.
     */
    protected String _strataSyncFolder;
    /**
     * Set by markAllFilesForSendCallback and reset to false at the start of each sync().
     */
    protected boolean _sendAllFiles;
    protected String _fileTypeToSend;
    protected SendFileList _sendFileList;
    protected boolean _updateFirmware = false;
    protected OptionDataList _optionDataList;
    protected int _numOptionsReceived;
    /**
     * The three Ref fields start as placeholders and are replaced in sync() by the caller's own
     * Ref objects, so values written by the operator.cfg parser reach the caller directly.
     */
    protected Ref<String> _techName;
    protected Ref<String> _techId;
    protected Ref<Calendar> _lastSuccessfulSync;
    protected SyncResult _syncResult;
    /**
     * Wall-clock milliseconds taken just before the native sync starts.
     */
    protected long _startOfSync;
    protected TscResult _tscResult;

    /**
     * appContext is not kept; only the base folder and fresh Ref holders are set up, so the Refs
     * are non-null even before the first sync().
     */
    public StrataSyncClient(Context appContext, String baseClientFolder)
    {
        _baseClientFolder = baseClientFolder;

        _techName = new Ref<String>();
        _techId = new Ref<String>();
        _lastSuccessfulSync = new Ref<Calendar>();
    }

    static {
        // Runs once at class initialisation, so the native library is loaded before any native
        // method below can be called.
        System.loadLibrary("ssc");
    }

    public static final String LOG_TAG = StrataSyncClient.class.getSimpleName();
    /**
     * Returns true for a null path and for a path that already exists; otherwise it returns the
     * result of mkdirs() (recursive) or mkdir(), which needs the parent to exist. Creation is
     * attempted only once and failures are logged, not thrown.
     */
    private static boolean createFolderIfNeeded(String desc, String path, boolean recursive)
    {
        boolean success = true;

        if (path != null)
        {
            File clientFolder = new File(path);

            if (!clientFolder.exists())
            {
                Log.w(LOG_TAG, "===> " + desc + " dir being created:" + path);

                if (recursive)
                {
                    success = clientFolder.mkdirs();
                }
                else
                {
                    success = clientFolder.mkdir();
                }

                if (!success)
                {
                    Log.e(LOG_TAG, "===> " + desc + " dir could not be created:" + path);
                }
            }

            if (success)
            {
                Log.i(LOG_TAG, "===> " + desc + ":" + path);
            }
        }

        return success;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     */
    private static boolean isInsideFolder(String baseFolder, File file)
    {
        try
        {
            String base = new File(String.valueOf(baseFolder)).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/data/app2" from passing as inside
            // "/data/app"; the equals test still accepts the root itself.
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            // A null baseFolder becomes the relative path "null" through String.valueOf, and an
            // IOException from canonicalisation counts as outside.
            return target.equals(base) || target.startsWith(basePrefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public native int tscInit(String clientFolder, String serverUrl, String proxyUrl, String techName, String techId);
    public native int tscLookup(String serverUrl, String proxyUrl, String userName, String password);
    public native int tscSync(String clientFolder, String strataSyncServer, String proxyServer, String attribsFile);
    public native int tscDestroy();
    public native int tscAbortSync(int when, String sessionId);
    public native String tscGetClientVersion();
    public native int tscSkipUpgrade(String name);
    public native int tscSkipOption(String name, int when);
    public native int tscUpgradeComplete();
    public native int tscGetState();
    public native String tscGetResultDesc(int result);
    public native String tscGetStateDesc(int state);
    public native String tscGetServerTypeDesc(int type);
    public native String tscGetSyncTypeDesc(int type);
    public native int tscDiagnostics(int level);
    public native int tscWriteErrorToLogFile(int facility, int severity, String message);
    public native int fsSetPreferedTmpDir(String tmpDirName);
    public native void fsGetSendFileSegmentDataCallbackCleanup();
    public native void fsFileSegmentReceivedCallbackCleanup();

    @Override
    public void stateChangedCallback(int state, int previousState)
    {
        // State 0: release any pending file segment buffers
        if (state == 0)
        {
            fsGetSendFileSegmentDataCallbackCleanup();
            fsFileSegmentReceivedCallbackCleanup();
        }

        // State and previous state are logged as the native library's text descriptions rather
        // than as raw integers.
        Log.i(LOG_TAG, "StrataSyncClient.stateChangedCallback: " + "state = " + tscGetStateDesc(state) + ", " + "previousState = " + tscGetStateDesc(previousState));
    }

    @Override
    public int fileReceivedCallback(int cmdId, String name, byte[] contents, int len, int protect, String type, String format, String timestamp, long latitude, long longitude, String info, String desc, String tempFilePath)
    {
        Log.i(LOG_TAG, "StrataSyncClient.fileReceivedCallback: " +
                "cmdId = " + cmdId + ", " +
                "name = " + name + ", " +
                "len = " + len + ", " +
                "protect = " + protect + ", " +
                "type = " + type + ", " +
                "format = " + format + ", " +
                "timestamp = " + timestamp + ", " +
                "latitude = " + latitude + ", " +
                "longitude = " + longitude + ", " +
                "info = " + info + ", " +
                "desc = " + desc + ", " +
                "tempFilePath = " + tempFilePath);

        // An empty or null name is skipped entirely and the callback still reports 1.
        if (name != null && !name.isEmpty())
        {
            String filePath;
            String baseFolder;

            // Only names ending in "operator.cfg" are stored under the per-device folder;
            // everything else is stored under the base client folder.
            if (name.endsWith("operator.cfg"))
            {
                filePath = _strataSyncFolder;
            }
            else
            {
                filePath =_baseClientFolder;
            }
            // The root is captured before the name is appended, so the containment check below
            // compares against the root and not against the finished path.
            baseFolder = filePath;

            if (!name.startsWith("/"))
            {
            }
            filePath += File.separator;

            filePath += name;

            File file = new File(filePath);

            // A name such as "../x" resolves above the root and is rejected with 0 before anything
            // is created on disk.
            if (!isInsideFolder(baseFolder, file))
            {
                Log.e(LOG_TAG, "StrataSyncClient.fileReceivedCallback: path outside client folder: " + name);
                return 0;
            }

            File parent = file.getParentFile();

            // An empty target file, and its parent directories, are created first so that the
            // rename or write below always has an existing destination.
            if(!file.exists()) {
                if(!parent.exists())
                    parent.mkdirs();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A native temp file takes precedence: when tempFilePath is given, contents is ignored
            // and the temp file is moved over the target.
            if (tempFilePath != null && !tempFilePath.isEmpty())
            {
                File tempFile = new File(tempFilePath);

                if(tempFile.exists()) {
                    tempFile.renameTo(file);
                }
            }
            else if (contents != null)
            {
                // Writes the first len bytes of contents, so len must lie between 0 and
                // contents.length; FileOutputStream truncates any earlier content.
                try {
                    FileOutputStream fOut = new FileOutputStream(file);
                    try {
                        fOut.write(contents, 0, len);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        fOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Parsing runs only after the new content is in place, so operator name and ID come
            // from the file just received.
            if (filePath.endsWith("operator.cfg"))
            {
                parseOperatorCfg(filePath);
            }
        }

        return 1;
    }

    @Override
    public int fileDeleteCallback(int cmdId, String name)
    {
        Log.i(LOG_TAG, "StrataSyncClient.fileDeleteCallback: " + "cmdId = " + cmdId + ", " + "name = " + name);
        if (name != null && !name.equals(""))
        {
            // A "/" is inserted only when the name lacks one, so "a.txt" and "/a.txt" both map to
            // base + "/a.txt".
            String absPath = _baseClientFolder;

            if (!name.startsWith("/"))
            {
                absPath += "/";
            }

            absPath += name;

            File file = new File(absPath);

            if (!isInsideFolder(_baseClientFolder, file))
            {
                Log.e(LOG_TAG, "StrataSyncClient.fileDeleteCallback: path outside client folder: " + name);
                return 0;
            }

            // Returns 1 whether or not the file existed; 0 only when the path resolves outside the
            // client folder.
            if (file.exists())
            {
                file.delete();
            }
        }
        return 1;
    }

    @Override
    public int directoryCreateCallback(int cmdId, String name)
    {
        int retVal = 0;

        Log.i(LOG_TAG, "StrataSyncClient.directoryCreateCallback: " + "cmdId = " + cmdId + ", " + "path = " + name);

        if (name != null && !name.equals(""))
        {
            String absPath = _baseClientFolder;

            if (!name.startsWith("/"))
            {
                absPath += "/";
            }

            absPath += name;

            File dir = new File(absPath);

            if (!isInsideFolder(_baseClientFolder, dir))
            {
                Log.e(LOG_TAG, "StrataSyncClient.directoryCreateCallback: path outside client folder: " + name);
                return 0;
            }

            // Returns 1 only when the directory did not exist and now does; for a directory that
            // already exists the result stays 0. A null or empty name returns 1.
            if (!dir.exists())
            {
                dir.mkdirs();
                if (dir.isDirectory())
                    retVal = 1;
            }
        }
        else
            retVal = 1;

        return retVal;
    }

    @Override
    public int directoryDeleteCallback(int cmdId, String name)
    {
        int retVal = 0;

        Log.i(LOG_TAG, "StrataSyncClient.directoryDeleteCallback: " + "cmdId = " + cmdId + ", " + "path = " + name);

        if (name != null && !name.equals(""))
        {
            String absPath = _baseClientFolder;

            if (!name.startsWith("/"))
            {
                absPath += "/";
            }

            absPath += name;

            File dir = new File(absPath);

            if (!isInsideFolder(_baseClientFolder, dir))
            {
                Log.e(LOG_TAG, "StrataSyncClient.directoryDeleteCallback: path outside client folder: " + name);
                return 0;
            }

            // File.delete() removes only an empty directory, so a missing or non-empty directory
            // leaves the result at 0.
            if (dir.exists())
            {
                boolean success = dir.delete();

                if (success)
                    retVal = 1;
            }
        }
        else
            retVal = 1;

        return retVal;
    }

    @Override
    public Object getSendFileOnlyCallback(int cmdId)
    {
        return getSendFileOrDataCallback(cmdId, "getSendFileOnlyCallback", false);
    }

    /**
     * Logs the chosen FileData's details under callbackName. When no FileData is available it logs
     * that and clears _sendFileList.
     */
    public FileData getSendFileOrDataCallback(int cmdId, String callbackName, boolean getFileContents)
    {
        FileData fileData = null;

        if (fileData == null)
        {
            Log.d(LOG_TAG, callbackName + ": fileData = null");
            _sendFileList = null;
        }
        else
        {
            Log.i(LOG_TAG, callbackName + ": " +
                    "cmdId = " + cmdId + ", " +
                    "name = " + fileData.getName() + ", " +
                    "length = " + fileData.getLength() + ", " +
                    "tag = " + fileData.getTag() + ", " +
                    "type = " + fileData.getType() + ", " +
                    "format = " + fileData.getFormat() + ", " +
                    "timestamp = " + fileData.getTimestamp() + ", " +
                    "techId = " + fileData.getTechId() + ", " +
                    "latitude = " + fileData.getLatitude() + ", " +
                    "longitude = " + fileData.getLongitude() + ", " +
                    "info = " + fileData.getInfo() + ", " +
                    "fullPath = " + fileData.getFullPath());
        }

        return null;
    }

    @Override
    public Object getSendFileDataCallback(int cmdId)
    {
        FileData fileData = getSendFileOrDataCallback(cmdId, "getSendFileDataCallback", true);

        // A FileData without contents is treated the same as none, so the caller only ever
        // receives null or an object that carries data.
        if (fileData == null || fileData.getContents() == null)
        {
            fileData = null;
        }

        return fileData;
    }

    public int fileSentCallback(int tag)
    {
        Log.i(LOG_TAG, "StrataSyncClient.fileSentCallback: tag = " + tag);
        return 1;
    }

    public void diagnosticCallback(int level, String message)
    {
        Log.i(LOG_TAG, level + ": " + message);
    }

    public int redirectionCallback(String protocol, String host, String port, String uri)
    {
        Log.i(LOG_TAG, "StrataSyncClient.redirectionCallback: " + "protocol = " + protocol + ", " + "host = " + host + ", " + "port = " + port + ", " + "uri = " + uri);
        return 1;
    }

    public int upgradeVersionAvailableCallback(String version, String securityKey)
    {
        // The security key is masked in the log; this base implementation then throws, so a
        // subclass that can receive this callback overrides it.
        Log.e(LOG_TAG, "StrataSyncClient.upgradeVersionAvailableCallback: " + "version = " + version + ", " + "securityKey = " + (securityKey == null ? "null" : "<hidden>"));
        throw new UnsupportedOperationException();
    }

    public int modelCheckCallback(String family, String model, String hardware)
    {
        Log.e(LOG_TAG, "StrataSyncClient.modelCheckCallback: " + "family = " + family + ", " + "model = " + model + ", " + "hardware = " + hardware);
        throw new UnsupportedOperationException();
    }

    public int upgradeAvailableCallback(int cmdId, String name, int length, String securityKey, String cData, String deployTime, int externalServer)
    {
        Log.e(LOG_TAG, "StrataSyncClient.upgradeAvailableCallback: " + "cmdId = " + cmdId + ", " + "name = " + name + ", " + "length = " + length + ", " + "securityKey = " + (securityKey == null ? "null" : "<hidden>") + ", " + "cData = " + cData + ", " + "deployTime = " + deployTime + ", " + "externalServer = " + externalServer);
        throw new UnsupportedOperationException();
    }

    public int optionReceivedCallback(int cmdId, String securityKey, String cData, String type, String encryption, String expiryDate, String action, String name)
    {
        Log.i(LOG_TAG, "StrataSyncClient.optionReceivedCallback: " + "cmdId = " + cmdId + ", " + "securityKey = " + (securityKey == null ? "null" : "<hidden>") + ",  " + "cData = " + cData + ", " + "type = " + type + ", " + "encryption = " + encryption + ", " + "expiryDate = " + expiryDate + ", " + "action = " + action + ", " + "name = " + name);
        return 1;
    }

    public int ssOptionReceivedCallback(int cmdId, String uniqueId, String model, String clearAll, String type, String encryption, String expiryDate, String action, String name)
    {
        Log.i(LOG_TAG, "StrataSyncClient.ssOptionReceivedCallback: " + "cmdId = " + cmdId + ", " + "uniqueId = " + uniqueId + ", " + "model = " + model + ", " + "clearAll = " + clearAll + ", " + "type = " + type + ", " + "encryption = " + encryption + ", " + "expiryDate = " + expiryDate + ", " + "action = " + action + ", " + "name = " + name);
        return 1;
    }

    public int markAllFilesForSendCallback(int cmdId, String fileType)
    {
        Log.i(LOG_TAG, "StrataSyncClient.markAllFilesForSendCallback: " + "cmdId = " + cmdId + ", " + "type = " + fileType);

        // Both values stay in place until the next sync() resets them.
        _sendAllFiles = true;
        _fileTypeToSend = fileType;
        return 1;
    }

    public int timeCallback(String serverTime)
    {
        Calendar cal = Calendar.getInstance();
        // The Z pattern prints the zone as "+hhmm", so the formatted string is 10 date characters,
        // "T", 8 time characters and 5 zone characters, 24 in all.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String systemTime = sdf.format(cal.getTime());

        // Turn the "+hhmm" zone offset into "+hh:mm"
        if (systemTime.length() == 24)
        {
            // Example: a string ending "T10:15:30+0200" keeps its first 22 characters, up to
            // "+02", then adds ":" and "00", giving "+02:00"; any other length is left unchanged.
            String desc = systemTime.substring(0, 22) + ":" + systemTime.substring(22, 24);
            systemTime = desc;
        }
        Log.i(LOG_TAG, "StrataSyncClient.timeCallback: " + "time = " + serverTime + ", " + "System time = " + systemTime);
        return 1;
    }

    public int tppVersionCallback(String tppVersion)
    {
        Log.i(LOG_TAG, "StrataSyncClient.tppVersionCallback: " + "tppVersion = " + tppVersion);
        return 1;
    }

    public void syncTypeCallback(int syncType, int firstSync)
    {
        // firstSync is treated as a flag: 0 logs "false", any other value "true".
        Log.i(LOG_TAG, "StrataSyncClient.syncTypeCallback: " + "type = " + tscGetSyncTypeDesc(syncType) + ", " + "attempting = " + (firstSync == 0 ? "false" : "true"));
    }

    public int syncCmdFileCallback(String strSyncCmdFile)
    {
        Log.i(LOG_TAG, "StrataSyncClient.syncCmdFileCallback: " + "strSyncCmdFile = " + strSyncCmdFile);

        try {
            // The path is built from _strataSyncFolder, so a call before sync() has set it would
            // target "null/sync.cmd.xml".
            String filePath =_strataSyncFolder + "/sync.cmd.xml";
            File file = new File(filePath);
            if(!file.exists()) {
                File parent = file.getParentFile();
                if(!parent.exists())
                    parent.mkdirs();
                file.createNewFile();
            }
            // FileOutputStream truncates the file, so each callback replaces the previous command
            // file rather than appending; the writer uses the platform default charset.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

            try {
                outputStreamWriter.write(strSyncCmdFile);
            }catch (IOException ioe) {
                ioe.printStackTrace();
            }
            finally {
                // Closing the writer also closes the underlying stream; the second close() is then
                // a no-op.
                outputStreamWriter.close();
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Same write-and-replace steps as syncCmdFileCallback, but the text goes to sync.log.xml in
     * the per-device folder.
     */
    public int syncLogFileCallback(String strSyncLogFile)
    {
        Log.i(LOG_TAG, "StrataSyncClient.syncLogFileCallback: " + "strSyncLogFile = " + strSyncLogFile);

        try {
            String filePath = _strataSyncFolder + "/sync.log.xml";
            File file = new File(filePath);
            if(!file.exists()) {
                File parent = file.getParentFile();
                if(!parent.exists())
                    parent.mkdirs();
                file.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

            try {
                outputStreamWriter.write(strSyncLogFile);
            }catch (IOException ioe) {
                ioe.printStackTrace();
            }
            finally {
                outputStreamWriter.close();
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * XML errors and a missing file are caught and printed, so a malformed operator.cfg leaves
     * whatever values were read before the error in the Ref fields.
     */
    private void parseOperatorCfg(String filePath) {
        if(!filePath.isEmpty()) {
            try {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();

                // Namespace processing is off, so attribute names are matched as written, prefixes
                // included.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                FileInputStream fis = new FileInputStream(filePath);
                try {
                    // A null encoding lets the parser detect the file's encoding itself.
                    parser.setInput(fis, null);

                    _parseOperatorXml(parser);
                } finally {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks every parser event until END_DOCUMENT. On each start tag, an "Operator" or
     * "OperatorID" attribute (case-insensitive) on any element is stored in _techName or _techId,
     * and a later match overwrites an earlier one.
     */
    private void _parseOperatorXml(XmlPullParser parser) throws XmlPullParserException {
        String tag = null;
        int eventType = parser.getEventType();
        while(eventType != XmlPullParser.END_DOCUMENT) {
            switch(eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    int count = parser.getAttributeCount();
                    for(int i = 0; i < count; i++){
                        String attribName = parser.getAttributeName(i);
                        String attribValue = parser.getAttributeValue(i);
                        if(attribName.equalsIgnoreCase("Operator"))
                            _techName.item = attribValue;
                        else if(attribName.equalsIgnoreCase("OperatorID"))
                            _techId.item = attribValue;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text is logged only while the last opened element is "Config".
                    if(tag != null) {
                        if (tag.equals("Config")) {
                            String text = parser.getText();
                            Log.d("PARSER", text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Resetting the tag on each end tag keeps text that follows a closing element
                    // from being attributed to the element before it.
                    tag = "";
                    break;
                default:
                    break;
            }
            try {
                eventType = parser.next();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public TscResult sync(String strataSyncServer,
                          String proxyServer,
                          String attribsFile,
                          Ref<String> techName,
                          Ref<String> techId,
                          Ref<Calendar> lastSuccessfulSync,
                          IStrataSyncDevice device
    )
    {
        TscResult result = TscResult.UNKNOWN_RESULT;
        String tmpFolder;
        boolean success = true;

        // Folders are created in order base, per-device and tmp, and each step runs only when the
        // previous one succeeded, because each later folder is created from the earlier ones.
        success = createFolderIfNeeded("_baseClientFolder", _baseClientFolder, true);

        _strataSyncFolder = _baseClientFolder + "/.strataSync/" + device.getUniqueID();
        tmpFolder = _strataSyncFolder + "/tmp";

        if (success) {
            success = createFolderIfNeeded("_strataSyncFolder", _strataSyncFolder, true);
        }

        if (success)
        {
            success = createFolderIfNeeded("tmpFolder", tmpFolder, true);
        }

        if (success)
        {
            // The native call signals success with 1; any other value is logged as a failure.
            if (fsSetPreferedTmpDir(tmpFolder) == 1)
            {
                success = true;
            }
            else
            {
                success = false;
            }

            if (!success)
            {
                Log.e(LOG_TAG, "===> fsSetPreferedTmpDir call failure");
            }
        }

        // From here on, callbacks write into the caller's Ref objects, so the operator name and ID
        // read from operator.cfg reach the caller.
        _techName = techName;
        _techId = techId;
        _lastSuccessfulSync = lastSuccessfulSync;
        _startOfSync = Calendar.getInstance().getTimeInMillis();

        // Per-sync state is reset before the native sync so values from an earlier run cannot leak
        // into this one.
        _updateFirmware = false;
        _sendAllFiles = false;
        _fileTypeToSend = new String();
        _sendFileList = null;
        _numOptionsReceived = 0;
        // Existing option data is loaded from the per-device folder before the sync, so callbacks
        // during the sync work on the stored list.
        _optionDataList = new OptionDataList(_strataSyncFolder);
        _optionDataList.readFromFile();

        // tscSync blocks until the sync finishes; the callbacks above run before this call
        // returns.
        TscResult retVal = TscResult.fromInteger(tscSync(_baseClientFolder, strataSyncServer, proxyServer, attribsFile));

        // Three codes count as success; only for these is the last-sync time set and the option
        // list saved.
        if (retVal == TscResult.TSC_STATUS_SUCCESS ||
                retVal == TscResult.TSC_STATUS_SUCCESS_UPGRADE_SKIPPED ||
                retVal == TscResult.TSC_STATUS_SUCCESS_HOLDING_BIN)
        {
            lastSuccessfulSync.item = Calendar.getInstance();

            // A successful sync that received no options clears the stored list, so the saved file
            // then holds no options.
            if(_numOptionsReceived == 0) {
                _optionDataList.clear();
            }

            // The list is saved before any firmware update, so option data is persisted even if
            // the update fails.
            _optionDataList.writeToFile();

            if (_updateFirmware)
            {
                updateFirmware();
            }
        }

        return retVal;
    }

    /** Update firmware version if necessary */
    protected void updateFirmware()
    {
    }

    /**
     * Downloads one URL into a file placed beside the per-device folders.
     */
    class OneShotTask implements Runnable {
        String _uriString;
        String _filename;

        OneShotTask(String uriString, String filename){
            _uriString = uriString;
            _filename = filename;
        }

        public void run(){
            try {
                // Firmware goes beside the devices' folders, where FirmwareResources reads it.
                String folder = new File(_strataSyncFolder).getParent();
                // The containment check runs before any network connection, so a filename that
                // leaves the folder is rejected without a download.
                if (!isInsideFolder(folder, new File(folder + "/"+ _filename))) {
                    Log.e(LOG_TAG, "Download path outside client folder: " + _filename);
                    return;
                }
                URL urlObj = new URL(_uriString);
                HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
                InputStream inputStream = urlConnection.getInputStream();


                int status = urlConnection.getResponseCode();
                if(status != HttpURLConnection.HTTP_OK){
                    //we have a response, but the response is not a success
                    Log.d(LOG_TAG, "HTTP error, invalid server status code: "+status);
                }
                // The destination is built the same way as the checked path, so the file that is
                // written is the one that was checked.
                String filePath = folder + "/"+ _filename;
                File file = new File(filePath);
                File parent = new File(file.getParent());
                if(!file.exists()) {
                    parent.mkdirs();
                    file.createNewFile();
                }
                // Opening the stream truncates an existing file, so a repeated download replaces
                // the earlier one.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[256];
                try{
                    int len;
                    // Copies in 256-byte chunks until read() returns -1 at end of stream; both
                    // streams are closed in finally even if a write fails.
                    while((len = inputStream.read(buffer)) != -1){
                        fileOutputStream.write(buffer, 0, len);
                    }
                } catch (IOException ioe){
                    ioe.printStackTrace();
                } finally {
                    inputStream.close();
                    fileOutputStream.close();
                }
            } catch (MalformedURLException mue) {
                mue.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Runs the task directly rather than on a new thread, so this call returns only after the
     * download has finished or failed.
     */
    protected void downloadFirmware(String uriString, String filename) {
        // Runs on the sync's thread, so the file is in place when updateFirmware() runs after the sync.
        new OneShotTask(uriString, filename).run();
    }

    public void CancelSync()
    {
    }

    /**
     * Returns null until setSyncResult has been called, since sync() itself never sets this field.
     */
    public SyncResult getSyncResult()
    {
        return _syncResult;
    }

    protected void setSyncResult(SyncResult value)
    {
        _syncResult = value;
    }
}
