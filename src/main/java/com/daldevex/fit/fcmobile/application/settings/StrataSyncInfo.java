/*
 * Keeps StrataSync settings as a node in a settings tree, with each value held in its own typed
 * leaf and all leaves sharing one storage provider. Each leaf is built with a storage key, a
 * default and a change handler. Getters and setters read and write those leaves, and the getters
 * unbox Boolean and Long leaves to primitives. The proxy server, port, username and password
 * setters each rebuild a derived proxy URL leaf from the current values, so that URL follows the
 * last change. Save writes the tree and then commits the provider, and New lets cloning build
 * copies that share the same provider.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This tree node contains StrataSync information.
 * @see TreeSettingsNode
 * @see IStrataSyncInfo
 */
public class StrataSyncInfo extends TreeSettingsNode implements IStrataSyncInfo
{
    // ********** Members **********

    /**
     * Storage provider for this tree.
     */
    private IStorageProvider _storageProvider;
    /** stratasync */
    private TreeSettingsLeaf<Boolean> _hadSuccessfulSync;
    /**
     * Each leaf below is created in the constructor, where the storage key string, not the field
     * name, identifies the stored value, so keep those keys if a field is renamed.
     */
    private TreeSettingsLeaf<String> _tenantCode;
    private TreeSettingsLeaf<Long> _autoSyncingInterval;
    private TreeSettingsLeaf<Boolean> _isAdvancedVisible;
    private TreeSettingsLeaf<String> _proxyServer;
    private TreeSettingsLeaf<String> _proxyPort;
    private TreeSettingsLeaf<Boolean> _isProxyLoginVisible;
    private TreeSettingsLeaf<String> _proxyUsername;
    private TreeSettingsLeaf<String> _proxyPassword;
    /**
     * Derived by updateProxyUrl from the server, port, username and password leaves; setProxyUrl
     * can also set it directly until the next proxy setter overwrites it.
     */
    private TreeSettingsLeaf<String> _proxyUrl;
    private TreeSettingsLeaf<String> _strataSyncServer;
    /**
     * Stored under the key LastSync, which differs from the field name, and holds a Long unlike
     * the deploy times, which are strings.
     */
    private TreeSettingsLeaf<Long> _lastSuccessfulSync;
    private TreeSettingsLeaf<String> _latestFirmwareDeployTime;
    private TreeSettingsLeaf<String> _bufeoFirmwareUrl;
    private TreeSettingsLeaf<String> _bufeoFirmwareDeployTime;
    private TreeSettingsLeaf<String> _bufeoFirmwareVersion;
    private TreeSettingsLeaf<Boolean> _bufeoFirmwareDeployed;
    private TreeSettingsLeaf<String> _dolphinFirmwareUrl;
    /**
     * Stored under DolphinDeployTime, without the word Firmware that the other dolphin keys carry.
     */
    private TreeSettingsLeaf<String> _dolphinFirmwareDeployTime;
    private TreeSettingsLeaf<String> _dolphinFirmwareVersion;
    private TreeSettingsLeaf<Boolean> _dolphinFirmwareDeployed;
    /**
     * The FC Mobile software leaves use the keys FirmwareUrl, FirmwareDeployTime, FirmwareVersion
     * and FirmwareDeployed rather than names matching their fields.
     */
    private TreeSettingsLeaf<String> _fcMobileSoftwareUrl;
    private TreeSettingsLeaf<String> _fcMobileSoftwareDeployTime;
    private TreeSettingsLeaf<String> _fcMobileSoftwareVersion;
    private TreeSettingsLeaf<Boolean> _fcMobileSoftwareDeployed;
    private TreeSettingsLeaf<String> _optionSecurityKey;
    private TreeSettingsLeaf<String> _optionDevice;
    private TreeSettingsLeaf<String> _optionSerialNo;
    private TreeSettingsLeaf<Boolean> _optionDeployed;


    // ********** Lifecycle **********
    /**
     * C'tor
     * @param parent
     * @param name
     * @param storageProvider
     */
    public  StrataSyncInfo(TreeSettingsNode parent, String name, IStorageProvider storageProvider)
    {
        // Places this node in the tree under its parent and name before any leaf is attached with
        // this as its parent.
        super(parent,name);
        // Kept so Save can commit it and New can hand the same provider to clones.
        _storageProvider = storageProvider;
        // Each leaf gets its value type, this node as parent, its storage key, the shared change
        // handler, the provider and a default value.
        _hadSuccessfulSync      = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "HadSuccessfulSync", leaf_PropertyChangedHandler, storageProvider, Boolean.valueOf(false));
        _tenantCode             = new TreeSettingsLeaf<String>(String.class, this, "TenantCode", leaf_PropertyChangedHandler, storageProvider, "1234567890");
        _autoSyncingInterval    = new TreeSettingsLeaf<Long>(Long.class, this, "AutoSyncingInterval", leaf_PropertyChangedHandler, storageProvider, Long.valueOf(0));
        _isAdvancedVisible      = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "IsAdvancedVisible", leaf_PropertyChangedHandler, storageProvider, Boolean.valueOf(false));
        _proxyServer            = new TreeSettingsLeaf<String>(String.class, this, "ProxyServer", leaf_PropertyChangedHandler, storageProvider, "");
        _proxyPort              = new TreeSettingsLeaf<String>(String.class, this, "ProxyPort", leaf_PropertyChangedHandler, storageProvider, "");
        _isProxyLoginVisible    = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "IsProxyLoginVisible", leaf_PropertyChangedHandler, storageProvider, Boolean.valueOf(false));
        _proxyUsername          = new TreeSettingsLeaf<String>(String.class, this, "ProxyUsername", leaf_PropertyChangedHandler, storageProvider, "");
        _proxyPassword          = new TreeSettingsLeaf<String>(String.class, this, "ProxyPassword", leaf_PropertyChangedHandler, storageProvider, "");
        _proxyUrl               = new TreeSettingsLeaf<String>(String.class, this, "ProxyUrl", leaf_PropertyChangedHandler, storageProvider, "");
        _strataSyncServer       = new TreeSettingsLeaf<String>(String.class, this, "StrataSyncServer", leaf_PropertyChangedHandler, storageProvider, "sync-server.example");
        _lastSuccessfulSync     = new TreeSettingsLeaf<Long>(Long.class, this, "LastSync", leaf_PropertyChangedHandler, storageProvider, Long.valueOf(0));
        _latestFirmwareDeployTime           = new TreeSettingsLeaf<String>(String.class, this, "LatestFirmwareDeployTime", leaf_PropertyChangedHandler, storageProvider, "0");
        _bufeoFirmwareUrl           = new TreeSettingsLeaf<String>(String.class, this, "BufeoFirmwareUrl", leaf_PropertyChangedHandler, storageProvider, "");
        _bufeoFirmwareDeployTime              = new TreeSettingsLeaf<String>(String.class, this, "BufeoFirmwareDeployTime", leaf_PropertyChangedHandler, storageProvider, "0");
        // Version strings default to the text -1.-1.-1.-1 and deploy times to the text 0; neither
        // is parsed here.
        _bufeoFirmwareVersion       = new TreeSettingsLeaf<String>(String.class, this, "BufeoFirmwareVersion", leaf_PropertyChangedHandler, storageProvider, "-1.-1.-1.-1");
        _bufeoFirmwareDeployed      = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "BufeoFirmwareDeployed", leaf_PropertyChangedHandler, storageProvider, Boolean.valueOf(false));
        _dolphinFirmwareUrl           = new TreeSettingsLeaf<String>(String.class, this, "DolphinFirmwareUrl", leaf_PropertyChangedHandler, storageProvider, "");
        _dolphinFirmwareDeployTime              = new TreeSettingsLeaf<String>(String.class, this, "DolphinDeployTime", leaf_PropertyChangedHandler, storageProvider, "0");
        _dolphinFirmwareVersion       = new TreeSettingsLeaf<String>(String.class, this, "DolphinFirmwareVersion", leaf_PropertyChangedHandler, storageProvider, "-1.-1.-1.-1");
        _dolphinFirmwareDeployed      = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "DolphinFirmwareDeployed", leaf_PropertyChangedHandler, storageProvider, Boolean.valueOf(false));
        _fcMobileSoftwareUrl           = new TreeSettingsLeaf<String>(String.class, this, "FirmwareUrl", leaf_PropertyChangedHandler, storageProvider, "");
        _fcMobileSoftwareDeployTime              = new TreeSettingsLeaf<String>(String.class, this, "FirmwareDeployTime", leaf_PropertyChangedHandler, storageProvider, "0");
        _fcMobileSoftwareVersion       = new TreeSettingsLeaf<String>(String.class, this, "FirmwareVersion", leaf_PropertyChangedHandler, storageProvider, "-1.-1.-1.-1");
        _fcMobileSoftwareDeployed      = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "FirmwareDeployed", leaf_PropertyChangedHandler, storageProvider, Boolean.valueOf(false));
        // The option leaves default to empty strings and false, like the proxy leaves above.
        _optionSecurityKey      = new TreeSettingsLeaf<String>(String.class, this, "OptionSecurityKey", leaf_PropertyChangedHandler, storageProvider, "");
        _optionDevice           = new TreeSettingsLeaf<String>(String.class, this, "OptionDevice", leaf_PropertyChangedHandler, storageProvider, "");
        _optionSerialNo         = new TreeSettingsLeaf<String>(String.class, this, "OptionSerialNo", leaf_PropertyChangedHandler, storageProvider, "");
        _optionDeployed         = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "OptionDeployed", leaf_PropertyChangedHandler, storageProvider, Boolean.valueOf(false));

        // Runs last, after every leaf field has been created with this node as parent.
        super.putAllChildren();
    }

    /** stratasync */
    @Override
    public boolean getHadSuccessfulSync()
    {
        // Unboxing throws NullPointerException if the leaf ever holds null; the constructor
        // default is false.
        return _hadSuccessfulSync.getValue().booleanValue();
    }
    @Override
    public void setHadSuccessfulSync(boolean value)
    {
        _hadSuccessfulSync.setValue(value);
    }
    @Override
    public String getTenantCode()
    {
        return _tenantCode.getValue();
    }
    @Override
    public void setTenantCode(String value)
    {
        _tenantCode.setValue(value);
    }
    @Override
    public long getAutoSyncingInterval()
    {
        // Defaults to 0 from the constructor; no unit or range is enforced by the getter or
        // setter.
        return _autoSyncingInterval.getValue().longValue();
    }
    @Override
    public void setAutoSyncingInterval(long value)
    {
        _autoSyncingInterval.setValue(value);
    }
    @Override
    public boolean getIsAdvancedVisible()
    {
        return _isAdvancedVisible.getValue().booleanValue();
    }
    @Override
    public void setIsAdvancedVisible(boolean value)
    {
        _isAdvancedVisible.setValue(value);
    }
    @Override
    public String getProxyServer()
    {
        return _proxyServer.getValue();
    }
    @Override
    public void setProxyServer(String value)
    {
        _proxyServer.setValue(value);
        // Rebuilds the proxy URL after the new server is stored, so the URL reflects it.
        updateProxyUrl();
    }
    @Override
    public String getProxyPort()
    {
        return _proxyPort.getValue();
    }
    @Override
    public void setProxyPort(String value)
    {
        _proxyPort.setValue(value);
        // Same rebuild for the port; the port is kept as text and not checked to be numeric.
        updateProxyUrl();
    }
    @Override
    public boolean getIsProxyLoginVisible()
    {
        return _isProxyLoginVisible.getValue().booleanValue();
    }
    @Override
    public void setIsProxyLoginVisible(boolean value)
    {
        // Unlike the proxy credential setters, this one leaves the proxy URL untouched.
        _isProxyLoginVisible.setValue(value);
    }
    @Override
    public String getProxyUsername()
    {
        return _proxyUsername.getValue();
    }
    @Override
    public void setProxyUsername(String value)
    {
        _proxyUsername.setValue(value);
        // Rebuilds the URL so the new username appears in its user-info part.
        updateProxyUrl();
    }
    @Override
    public String getProxyPassword()
    {
        return _proxyPassword.getValue();
    }
    @Override
    public void setProxyPassword(String value)
    {
        _proxyPassword.setValue(value);
        // Rebuilds the URL so the new password appears, encoded, in its user-info part.
        updateProxyUrl();
    }
    // will be used for http communications
    public void updateProxyUrl()
    {
        // Stays empty, and is stored as the URL, when no proxy server is set.
        String url = new String();
        if(!_proxyServer.getValue().isEmpty() || !_proxyServer.getValue().isEmpty())
        {
            url = "http://";
            if (!_proxyUsername.getValue().isEmpty() || !_proxyPassword.getValue().isEmpty())
            {
                // Both parts are percent-encoded so characters such as a colon or an at sign
                // inside them cannot split the authority section.
                url += encodeUserInfo(_proxyUsername.getValue()) + ":" + encodeUserInfo(_proxyPassword.getValue()) + "@";
            }
            url += _proxyServer.getValue() + ":" + _proxyPort.getValue();
        }
        // Goes through setProxyUrl, so the derived value is written to its leaf like any other
        // setting.
        setProxyUrl(url);
    }
    /**
     * Percent-encodes one credential part for the URL user-info section, for example a b@c becomes
     * a%20b%40c.
     */
    private static String encodeUserInfo(String value)
    {
        try
        {
            // URLEncoder applies form encoding, which turns spaces into +, so each + is replaced
            // with %20; a literal + was already turned into %2B and is not affected.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            // Falls back to the raw text; UTF-8 is a charset every Java platform must support.
            return value;
        }
    }
    @Override
    public String getProxyUrl()
    {
        return _proxyUrl.getValue();
    }
    @Override
    public void setProxyUrl(String value)
    {
        // Overwritten by updateProxyUrl on the next change to server, port, username or password.
        _proxyUrl.setValue(value);
    }
    @Override
    public String getStrataSyncServer()
    {
        return _strataSyncServer.getValue();
    }
    @Override
    public void setStrataSyncServer(String value)
    {
        _strataSyncServer.setValue(value);
    }

    @Override
    public long getLastSync()
    {
        // Reads the leaf stored under LastSync, which defaults to 0.
        return _lastSuccessfulSync.getValue().longValue();
    }
    @Override
    public void setLastSync(long value)
    {
        _lastSuccessfulSync.setValue(value);
    }

    @Override
    public String getLatestFirmwareDeployTime()
    {
        return _latestFirmwareDeployTime.getValue();
    }

    @Override
    public void setLatestFirmwareDeployTime(String value) {
        // Stores the text as given; no time format is checked.
        _latestFirmwareDeployTime.setValue(value);
    }

    @Override
    public String getBufeoFirmwareUrl()
    {
        return _bufeoFirmwareUrl.getValue();
    }

    @Override
    public void setBufeoFirmwareUrl(String value){
        _bufeoFirmwareUrl.setValue(value);
    }

    @Override
    public String getBufeoFirmwareDeployTime()
    {
        return _bufeoFirmwareDeployTime.getValue();
    }

    @Override
    public void setBufeoFirmwareDeployTime(String value) {
        _bufeoFirmwareDeployTime.setValue(value);
    }

    @Override
    public String getBufeoFirmwareVersion()
    {
        return _bufeoFirmwareVersion.getValue();
    }

    @Override
    public void setBufeoFirmwareVersion(String value) {
        _bufeoFirmwareVersion.setValue(value);
    }

    @Override
    public boolean getBufeoFirmwareDeployed()
    {
        // Each deployed flag defaults to false and unboxes like the other Boolean getters, so a
        // null leaf value would throw.
        return _bufeoFirmwareDeployed.getValue().booleanValue();
    }
    @Override
    public void setBufeoFirmwareDeployed(boolean value)
    {
        _bufeoFirmwareDeployed.setValue(value);
    }

    @Override
    public String getDolphinFirmwareUrl()
    {
        return _dolphinFirmwareUrl.getValue();
    }

    @Override
    public void setDolphinFirmwareUrl(String value) {
        _dolphinFirmwareUrl.setValue(value);
    }

    @Override
    public String getDolphinFirmwareDeployTime()
    {
        return _dolphinFirmwareDeployTime.getValue();
    }

    @Override
    public void setDolphinFirmwareDeployTime(String value) {
        _dolphinFirmwareDeployTime.setValue(value);
    }

    @Override
    public String getDolphinFirmwareVersion()
    {
        return _dolphinFirmwareVersion.getValue();
    }

    @Override
    public void setDolphinFirmwareVersion(String value) {
        _dolphinFirmwareVersion.setValue(value);
    }

    @Override
    public boolean getDolphinFirmwareDeployed()
    {
        return _dolphinFirmwareDeployed.getValue().booleanValue();
    }
    @Override
    public void setDolphinFirmwareDeployed(boolean value)
    {
        _dolphinFirmwareDeployed.setValue(value);
    }

    @Override
    public String getFCMobileSoftwareUrl()
    {
        return _fcMobileSoftwareUrl.getValue();
    }

    @Override
    public void setFCMobileSoftwareUrl(String value) {
        _fcMobileSoftwareUrl.setValue(value);
    }

    @Override
    public String getFCMobileSoftwareDeployTime()
    {
        return _fcMobileSoftwareDeployTime.getValue();
    }

    @Override
    public void setFCMobileSoftwareDeployTime(String value) {
        _fcMobileSoftwareDeployTime.setValue(value);
    }

    @Override
    public String getFCMobileSoftwareVersion()
    {
        return _fcMobileSoftwareVersion.getValue();
    }

    @Override
    public void setFCMobileSoftwareVersion(String value) {
        _fcMobileSoftwareVersion.setValue(value);
    }

    @Override
    public boolean getFCMobileSoftwareDeployed()
    {
        return _fcMobileSoftwareDeployed.getValue().booleanValue();
    }
    @Override
    public void setFCMobileSoftwareDeployed(boolean value)
    {
        _fcMobileSoftwareDeployed.setValue(value);
    }

    @Override
    public String getOptionSecurityKey()
    {
        return _optionSecurityKey.getValue();
    }

    @Override
    public void setOptionSecurityKey(String value) {
     // Stored as plain text in its leaf like every other string setting.
     _optionSecurityKey.setValue(value);
    }

    @Override
    public String getOptionDevice()
    {
        return _optionDevice.getValue();
    }

    @Override
    public void setOptionDevice(String value) {
        _optionDevice.setValue(value);
    }

    @Override
    public String getOptionSerialNo()
    {
        return _optionSerialNo.getValue();
    }

    @Override
    public void setOptionSerialNo(String value) {
       _optionSerialNo.setValue(value);
    }

    @Override
    public boolean getOptionDeployed()
    {
        // Defaults to false from the constructor.
        return _optionDeployed.getValue().booleanValue();
    }
    @Override
    public void setOptionDeployed(boolean value)
    {
        _optionDeployed.setValue(value);
    }

    public void CopyBranchFrom(StrataSyncInfo other)
    {
        // Takes another node of the same type; what is copied is decided by CopyFrom in the base
        // node.
        CopyFrom(other);
    }

    public StrataSyncInfo CloneBranch()
    {
        // The cast holds when Clone builds its copy through New, which returns a StrataSyncInfo.
        return (StrataSyncInfo)Clone();
    }

    /**
     * Returns a new instance of this class. Used for Clone.
     */
    @Override
    protected TreeSettingsNode New(TreeSettingsNode parent, String name)
    {
        // The copy shares this node's storage provider rather than getting a new one.
        return new StrataSyncInfo(parent, name, _storageProvider);
    }

    @Override
    public void Save()
    {
        // The base save runs first and the provider commits afterwards, so the commit covers what
        // the save wrote.
        super.Save();
        _storageProvider.commit();
    }
}
