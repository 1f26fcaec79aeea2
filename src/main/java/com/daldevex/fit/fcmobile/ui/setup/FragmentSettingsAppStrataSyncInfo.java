/*
 * Edits StrataSync connection settings and lets the user pick a syncable device and start a sync
 * with it. onStart subscribes to the static sync-status event, binds each text field and checkbox
 * to a StrataSyncInfo sub-property of the model, and fills the device list; onStop unsubscribes
 * and disposes the bindings. Tapping a device stores it as the model's SelectedDevice, which
 * enables the sync button. Pressing that button sends the device and StrataSyncInfo to the model's
 * sync manager. Successful status events redraw the list so each row's last-sync time is read
 * again.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.fcmobile.application.setup.StrataSyncInfoSetup;
import com.daldevex.fit.fcmobile.ui.FCWindowManager;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.fcmobile.ui.adapter.StrataSyncDeviceListAdapter;
import com.daldevex.fit.fcmobile.ui.adapter.StrataSyncDeviceListAdapter.IListTransformer;
import com.daldevex.fit.fcmobile.ui.adapter.StrataSyncDeviceListAdapter.Row;
import com.daldevex.fit.stratasync.FcmStrataSyncClient;
import com.daldevex.fit.stratasync.IStrataSyncDevice;
import com.daldevex.fit.stratasync.IStrataSyncManager;
import com.daldevex.fit.stratasync.SyncResult;
import com.daldevex.fit.stratasync.SyncStatusEventArgs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_app_stratasync_info)
public class FragmentSettingsAppStrataSyncInfo extends UserControl
{
    private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

    private IStrataSyncManager _ssManager;

    @ViewById
    ObservableEditText tenantCode;

    @ViewById
    ObservableCheckBox advancedSettings;

    @ViewById
    ObservableLinearLayout isAdvancedVisible;

    @ViewById
    ObservableEditText proxyServer;

    @ViewById
    ObservableEditText proxyPort;

    @ViewById
    ObservableCheckBox proxyLoginSettings;

    @ViewById
    ObservableLinearLayout isProxyLoginVisible;

    @ViewById
    ObservableEditText proxyUsername;

    @ViewById
    ObservableEditText proxyPassword;

    @ViewById
    ObservableEditText strataSyncServer;

    @ViewById
    ListView syncableDeviceList;

    @ViewById
    ObservableButton startSync;

    private StrataSyncInfoSetup _strataSyncInfoModel;

    private int _lastChecked = -1;

    /**
     * Redraws only for a Success result. The redraw is posted to the list so it runs on the UI
     * thread whatever thread raised the event, and each visible row is rebuilt through the
     * transformer.
     */
    private IEventHandlerT<SyncStatusEventArgs> _syncStatusUpdateHandler =
            new IEventHandlerT<SyncStatusEventArgs>()
            {
                @Override
                public void Invoke(Object sender, SyncStatusEventArgs e)
                {
                    if (e.getResult() != null && e.getResult().item == SyncResult.Success)
                    {
                        syncableDeviceList.post(new Runnable() {
                            @Override
                            public void run() {
                                syncableDeviceList.invalidateViews();
                            }
                        });
                    }
                }
            };

    @Override
    public void onStop()
    {
        // The handler was added only when a model existed, so it is removed under the same test.
        // The event is static, so a handler left registered would keep this fragment reachable.
        if (_strataSyncInfoModel != null)
        {
            FcmStrataSyncClient.SyncStatusUpdate().RemoveHandler(_syncStatusUpdateHandler);
        }

        for (IBinding binding : _bindings)
        {
            binding.Dispose();
        }
        _bindings.clear();
        super.onStop();
    }

    /**
     * Row height used for sizing the list is the mean of the theme's small and normal list item
     * heights, with integer division: 40 and 65 give 52.
     */
    private int _getListItemHeight()
    {
        int smallHeight = FCWindowManager.getAttribute(getActivity(),
                android.R.attr.listPreferredItemHeightSmall);
        int normHeight = FCWindowManager.getAttribute(getActivity(),
                android.R.attr.listPreferredItemHeight);
        return (smallHeight + normHeight) / 2;
    }

    /**
     * Wires an adapter that builds rows through the transformer, sizes the list now and again on
     * every data change, allows a single choice, and installs the click listener.
     */
    private <T> void _initializeListView(final ListView view,
                                         List<IStrataSyncDevice> source,
                                         AdapterView.OnItemClickListener listener,
                                         IListTransformer<IStrataSyncDevice> transformer)
    {
        StrataSyncDeviceListAdapter strataSyncDeviceAdapter =
                new StrataSyncDeviceListAdapter(getActivity(),
                                                android.R.id.text1,
                                                source,
                                                transformer);

        strataSyncDeviceAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                // resize the list to fit its contents
                FCWindowManager.resizeListView(view, getActivity(), _getListItemHeight());
            }
        });

        view.setAdapter(strataSyncDeviceAdapter);
        view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        FCWindowManager.resizeListView(view, getActivity(), _getListItemHeight());
        view.setOnItemClickListener(listener);
    }

    @Override
    public void onStart()
    {
        _strataSyncInfoModel = (StrataSyncInfoSetup)getModel();

        if (_strataSyncInfoModel != null)
        {
            FcmStrataSyncClient.SyncStatusUpdate().AddHandler(_syncStatusUpdateHandler);

            // These bindings pass no BindingMode argument, unlike the last two, which are
            // explicitly OneWay.
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "StrataSyncInfo.TenantCode",
                    tenantCode,
                    "TextString",
                    null));
            // One model flag drives both the checkbox and the advanced panel's visibility; the
            // proxy-login flag below does the same for its own panel.
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "StrataSyncInfo.IsAdvancedVisible",
                    advancedSettings,
                    "IsChecked",
                    null));
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "StrataSyncInfo.IsAdvancedVisible",
                    isAdvancedVisible,
                    "IsVisible",
                    null));
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "StrataSyncInfo.ProxyServer",
                    proxyServer,
                    "TextString",
                    null));
            // The port is bound through the text property, like the other fields.
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "StrataSyncInfo.ProxyPort",
                    proxyPort,
                    "TextString",
                    null));
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "StrataSyncInfo.IsProxyLoginVisible",
                    proxyLoginSettings,
                    "IsChecked",
                    null));
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "StrataSyncInfo.IsProxyLoginVisible",
                    isProxyLoginVisible,
                    "IsVisible",
                    null));
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "StrataSyncInfo.ProxyUsername",
                    proxyUsername,
                    "TextString",
                    null));
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "StrataSyncInfo.ProxyPassword",
                    proxyPassword,
                    "TextString",
                    null));
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "StrataSyncInfo.StrataSyncServer",
                    strataSyncServer,
                    "TextString",
                    null));
            // The sync button is shown only while the model reports IsSyncEnabled.
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "IsSyncEnabled",
                    startSync,
                    "IsVisible",
                    BindingMode.OneWay,
                    null));
            // Enabled only once a device is selected: null gives false, any other value gives
            // true.
            _bindings.add(new Binding(_strataSyncInfoModel,
                    "SelectedDevice",
                    startSync,
                    "IsEnabled",
                    BindingMode.OneWay,
                    new IConverter()
                    {
                        @Override
                        public Object Convert(Object source)
                        {
                            if (source == null) return false;
                            return true;
                        }

                        @Override
                        public Object ConvertBack(Object dest)
                        {
                            return null;
                        }
                    }));

            // Fills a row with model, serial number and last successful sync time, formatted with
            // the default locale's date and time format; it does nothing when no activity is
            // attached.
            IListTransformer<IStrataSyncDevice> syncableDeviceListTransformer =
                    new IListTransformer<IStrataSyncDevice>()
            {
                @Override
                public void MutateRow(Row row, IStrataSyncDevice item)
                {
                    Context activity = getActivity();
                    if (activity != null)
                    {
                        row.model.setText(item.getModel());
                        row.serialNumber.setText(item.getSerialNo());
                        DateFormat dateFormatter = SimpleDateFormat.getDateTimeInstance();
                        row.lastSuccessfulSync.setText(dateFormatter.format(item.getLastSuccessfulSync().getTime()));
                    }
                }
            };
            // The device list is backed directly by the model's syncable-device list.
            _initializeListView(syncableDeviceList,
                                _strataSyncInfoModel.getSyncableDevices(),
                                new AdapterView.OnItemClickListener()
                                {
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                    {
                                        onItemClicked(position);
                                    }
                                 }, syncableDeviceListTransformer);
        }

        super.onStart();
    }

    /**
     * The tapped position indexes the model's device list; the model selection is set first, then
     * the row is marked checked.
     */
    private void onItemClicked(final int position)
    {
        if (getActivity() != null)
        {
            _strataSyncInfoModel.setSelectedDevice(_strataSyncInfoModel.getSyncableDevices().get(position));
            syncableDeviceList.setItemChecked(position, true);
        }
    }

    @Click
    void startSync()
    {
        // Reached only when the button is enabled, which the SelectedDevice binding ties to a
        // non-null selection.
        _strataSyncInfoModel.getStrataSyncManager()
                            .SyncDevice(_strataSyncInfoModel.getSelectedDevice(),
                                        _strataSyncInfoModel.getStrataSyncInfo());
    }
}
