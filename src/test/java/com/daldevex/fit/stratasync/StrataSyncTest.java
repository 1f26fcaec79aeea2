package com.daldevex.fit.stratasync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.events.EventScope;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.treesettings.NullStorageProvider;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.application.settings.StrataSyncInfo;
import com.daldevex.fit.fcmobile.application.settings.UserInfo;
import com.daldevex.fit.logging.FCMLog;

import hosts.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Job 15: StrataSyncManager.SyncDevice, as the Start Sync button calls it, against the sync server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StrataSyncTest
{
    @Rule public TemporaryFolder _tmp = new TemporaryFolder();

    private File _serverRoot;
    private SyncServer _server;
    private final LinkedBlockingQueue<String> _toasts = new LinkedBlockingQueue<String>();
    private final StrataSyncInfo _info = new StrataSyncInfo(null, "StrataSyncInfo", new NullStorageProvider());
    private final UserInfo _userInfo = new UserInfo(null, "UserInfo", new NullStorageProvider());
    private final Status _status = new Status();
    private FcmStrataSyncClient _client;
    private StrataSyncDevice _device;

    @Before
    public void setUp() throws Exception
    {
        _server = new SyncServer(_serverRoot = _tmp.newFolder("server"), 0);
        _client = new FcmStrataSyncClient(_info, _userInfo, null, new EventScope(), null, new Toasts(), _status, FCMLog.getLoggerFactory());
        _device = new StrataSyncDevice();
        _device.setModel("FBP");
        _device.setSerialNo("SN1");
        _device.setUniqueID("FBP_SN1");
        _device.setFirmwareVersion(new Version("1.0.0.0"));
        _device.writeToFile();
        _info.setTenantCode("T1");
    }

    @After
    public void tearDown()
    {
        _server.close();
    }

    @Test
    public void syncUploadsFilesAndAppliesOperatorSettings() throws Exception
    {
        _server.queueFile("T1", "FBP_SN1", "operator.cfg", "<Config Operator=\"Ann Lee\" OperatorID=\"A42\"/>");
        File report = new File(Folders.Downloads + "/JDSU/FiberChekMOBILE/Archives/r1.html");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), ("<html>\n<script id=\"JSONData\" type=\"application/json\">{\"DeviceUniqueID\":\"FBP_SN1\",\"FileType\":\"Report\"}</script>\n</html>\n").getBytes(StandardCharsets.UTF_8));
        report.setLastModified(System.currentTimeMillis() - 60000);
        _info.setStrataSyncServer(_server.getUrl());

        sync();

        assertEquals(SyncResult.Success, _client.getSyncResult());
        File uploaded = new File(_server.getDeviceFolder("T1", "FBP_SN1"), "uploads/Archives/r1.html");
        assertEquals(new String(Files.readAllBytes(report.toPath())), new String(Files.readAllBytes(uploaded.toPath())));
        assertEquals("Ann Lee", _userInfo.getOperator());
        assertEquals("A42", _userInfo.getOperatorID());
        assertEquals("Sync Successful", _status.getStatus());
    }

    @Test
    public void serverThatDoesNotAnswerFailsTheSync() throws Exception
    {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        _info.setStrataSyncServer("127.0.0.1:" + closed.getLocalPort());

        sync();

        assertEquals(SyncResult.Error_NetworkError, _client.getSyncResult());
        assertEquals("Network Error", _status.getStatus());
    }

    @Test
    public void emptyTenantCodeShowsItsMessageAndSyncsNothing() throws Exception
    {
        _info.setTenantCode("");
        _info.setStrataSyncServer(_server.getUrl());

        new StrataSyncManager(_client, _info, _userInfo, null, new EventScope(), new Toasts(), FCMLog.getLoggerFactory()).SyncDevice(_device, _info);

        assertEquals(String.valueOf(R.string.AccountIdRequired), _toasts.poll(10, TimeUnit.SECONDS));
        // No session starts: no result toast follows and the server keeps no device folder.
        assertNull(_toasts.poll(2, TimeUnit.SECONDS));
        assertArrayEquals(new String[0], _serverRoot.list());
    }

    /** Starts the sync as the settings page does and waits for its final toast, the result. */
    private void sync() throws Exception
    {
        new StrataSyncManager(_client, _info, _userInfo, null, new EventScope(), new Toasts(), FCMLog.getLoggerFactory()).SyncDevice(_device, _info);
        String toast;
        do
        {
            toast = _toasts.poll(60, TimeUnit.SECONDS);
        }
        while (toast != null && !toast.equals(String.valueOf(_client.getSyncResult())));
        assertTrue("sync finished", toast != null);
    }

    private class Toasts implements IToastService
    {
        @Override public void show(String message) { _toasts.add(message); }
        @Override public void show(String message, boolean display) { _toasts.add(message); }
        @Override public void show(int id) { _toasts.add(String.valueOf(id)); }
    }

    private static class Status implements IApplicationStatus
    {
        private final PropertyChangedEvent _changed = new PropertyChangedEvent();
        private String _status = "";
        private int _busy;
        @Override public PropertyChangedEvent PropertyChanged() { return _changed; }
        @Override public synchronized void pushIsBusy() { _busy++; }
        @Override public synchronized void popIsBusy() { _busy--; }
        @Override public void clearStatus() { _status = ""; }
        @Override public void setStatus(String status) { _status = status; }
        @Override public String getStatus() { return _status; }
        @Override public void ResetBusy() { _busy = 0; }
        @Override public synchronized boolean getIsBusy() { return _busy > 0; }
    }
}
