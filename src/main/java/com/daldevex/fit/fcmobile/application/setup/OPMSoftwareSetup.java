/*
 * Backs the optical power meter page of setup by exposing the OPM settings, an observable preview
 * of today's log file name, and a pending link-OPM-with-report flag. The preview is built once in
 * the constructor and rebuilt whenever the settings report a change to LogFileBaseName. The flag
 * is read from the report settings at construction and written back only in CommitChanges, which
 * also saves both settings objects where they are ISaveable.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.ISaveable;
import com.daldevex.fit.dotnetcommons.treesettings.ISettingChangedEventHandler;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.settings.IOPM;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.Calendar;
import java.util.Locale;

public class OPMSoftwareSetup extends SetupGroup implements INotifyPropertyChanged {
    private IOPM _settings;
    private ObservableProperty<String> _logFileNamePreview;
    private IReporting _reportSettings;
    private ObservableProperty<Boolean> _linkOPMWithReportProp;

    public OPMSoftwareSetup(IEventScope eventSvc, ILoggerFactory loggerFactory, IOPM settings, IReporting reportSettings) {

        super("Optical Power Meter", eventSvc, loggerFactory, EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);
        this._settings = settings;
        this._settings.SettingChanged().AddHandler(new ISettingChangedEventHandler() {
            @Override
            public void Invoke(ITreeSettingsNode sender, String pathToLeaf) {
                settings_SettingChanged(sender, pathToLeaf);
            }
        });
        // Routes change notifications from both observable properties through this group's own
        // NotifyPropertyChanged, so views bound to the group see updates to LogFileNamePreview and
        // LinkOPMWithReport.
        IActionT<String> _notifyPropertyChanged = new IActionT<String>() {
            @Override
            public void Invoke(String item) {
                NotifyPropertyChanged(item);
            }
        };

        this._logFileNamePreview = new ObservableProperty<String>(this, "LogFileNamePreview", String.class, _notifyPropertyChanged, null);

        Calendar now = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1. For example, base name "opm" with Calendar
        // month 0 gives month digits "01", and the name reads opm_YYYY01DD.csv. Locale.US keeps
        // the digits ASCII.
        this._logFileNamePreview.setValue(String.format(Locale.US, "%s_%04d%02d%02d.csv", _settings.getLogFileBaseName(), now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE)));

        this._reportSettings = reportSettings;
        this._linkOPMWithReportProp = new ObservableProperty<>(this, "LinkOPMWithReport", Boolean.class, _notifyPropertyChanged, null, this._reportSettings.getLinkOPMWithReport());

    }

    private void settings_SettingChanged(ITreeSettingsNode sender, String pathToLeaf) {

        // Only a change to the base name rebuilds the preview, and the date is read again at that
        // moment, so the preview reflects the day of the edit.
        if(pathToLeaf.equals("LogFileBaseName")){
            Calendar now = Calendar.getInstance();
            this._logFileNamePreview.setValue(String.format(Locale.US, "%s_%04d%02d%02d.csv", _settings.getLogFileBaseName(), now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE)));
        }
    }

    public IOPM getSettings(){
        return this._settings;
    }


    public boolean getLinkOPMWithReport(){
        return _linkOPMWithReportProp.getValue();
    }

    public void setLinkOPMWithReport(boolean value){
        _linkOPMWithReportProp.setValue(value);
    }

    public String getLogFileNamePreview(){
        return _logFileNamePreview.getValue();
    }

    @Override
    public void CommitChanges() {
        // Until now the flag lives only in _linkOPMWithReportProp. Copying it here, before the
        // report settings are saved, is what makes it persist.
        this._reportSettings.setLinkOPMWithReport(getLinkOPMWithReport());

        ISaveable save = Utils.as(this._settings,ISaveable.class);
        if(save!=null)
            save.Save();

        save = Utils.as(this._reportSettings,ISaveable.class);
        if(save!=null)
            save.Save();
    }
}
