/*
 * Bluetooth settings screen that ties a BluetoothSetup model to its widgets. onStart takes the
 * model from getModel(), subscribes to the shared Bluetooth status event and starts the setup. It
 * then creates bindings for visibility and enabled states, fills the available and paired device
 * lists through IconListAdapter and hooks the on/off switch. onStop undoes the subscription, stops
 * the setup and disposes every binding, so each start and stop pair leaves no bindings behind. A
 * click in one device list clears the selection in the other, and the BluetoothSwitchOn property
 * raises PropertyChanged so the menu's visibility can be bound to it.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableSwitch;
import com.daldevex.fit.applications.binding.android.widgets.ObservableView;
import com.daldevex.fit.applications.binding.converters.InverseBooleanConverter;
import com.daldevex.fit.applications.binding.converters.OneWayIntGreaterThanZeroConverter;
import com.daldevex.fit.applications.binding.converters.OneWayObjectNotNullConverter;
import com.daldevex.fit.devices.bluetooth.BluetoothDiscoveryInfo;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.setup.BluetoothSetup;
import com.daldevex.fit.fcmobile.ui.FCWindowManager;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.fcmobile.ui.adapter.IconListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_app_bluetooth)
public class FragmentSettingsAppBluetooth extends UserControl implements INotifyPropertyChanged {

    /**
     * Set in onStart from getModel(); both onStart and onStop skip all model work while it is
     * null.
     */
    private BluetoothSetup _bluetoothModel = null;

    @ViewById
    ObservableButton searchForDevices;

    @ViewById
    ObservableButton connectDevice;

    @ViewById
    ObservableButton removeDevice;

    @ViewById
    ObservableLinearLayout bluetoothMenu;

    @ViewById
    ObservableLinearLayout pairedDevicesLayout;

    @ViewById
    ObservableLinearLayout availableDevicesLayout;

    @ViewById
    ObservableLinearLayout availableDevicesContainer;

    @ViewById
    ListView availableDevices;

    @ViewById
    ListView pairedDevices;

    @ViewById
    ObservableLinearLayout searchingForDevices;

    @ViewById
    ObservableSwitch bluetoothSwitch;

    /**
     * Filled in onStart and emptied in onStop after each binding is disposed, so a restart doesn't
     * stack duplicate bindings.
     */
    private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

    /**
     * post queues invalidateViews on each list's own UI message queue whichever thread raises the
     * event; redrawing lets the transformers repaint rows with the new status, such as the
     * connected icon.
     */
    private IEventHandler _bluetoothStatusUpdateHandler = new IEventHandler() {
        @Override
        public void Invoke(Object sender, EventArgs e) {
            availableDevices.post(new Runnable() {
                @Override
                public void run() {
                    availableDevices.invalidateViews();
                }
            });

            pairedDevices.post(new Runnable() {
                @Override
                public void run() {
                    pairedDevices.invalidateViews();
                }
            });
        }
    };

    @Override
    public void onStop() {
        if (_bluetoothModel != null) {
            // Removes the same handler instance added in onStart; the event is reached through a
            // static accessor, so without this it would keep calling into this fragment.
            BluetoothDiscoveryInfo.BluetoothStatusUpdate().RemoveHandler(_bluetoothStatusUpdateHandler);
            _bluetoothModel.stopBluetoothSetup();
        }
        // Disposing before clear stops the bindings from reacting to later changes.
        for (IBinding binding : _bindings) {
            binding.Dispose();
        }
        _bindings.clear();
        super.onStop();
    }

    private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();

    @Override
    public IPropertyChangedEvent PropertyChanged() {
        return _propertyChanged;
    }

    protected void NotifyPropertyChanged(String propertyName) {
        if (_propertyChanged != null) {
            _propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
        }
    }

    /**
     * Forwards the property name to NotifyPropertyChanged; it is declared before
     * _bluetoothSwitchOn, which receives it during field initialization and would otherwise get
     * null.
     */
    private IActionT<String> _updateProperty = new IActionT<String>() {
        @Override
        public void Invoke(String propertyName) {
            NotifyPropertyChanged(propertyName);
        }
    };
    /**
     * Raises BluetoothSwitchOn on this fragment through _updateProperty whenever its value
     * changes, which drives the menu binding in onStart.
     */
    private ObservableProperty<Boolean> _bluetoothSwitchOn = new ObservableProperty<Boolean>(this, "BluetoothSwitchOn", Boolean.class, _updateProperty);

    public boolean getBluetoothSwitchOn() {
        return _bluetoothSwitchOn.getValue();
    }

    public void setBluetoothSwitchOn(boolean value) {
        _bluetoothSwitchOn.setValue(value);
    }

    /**
     * Average of the theme's small and normal list item heights, truncated by integer division:
     * for example 48 and 65 give 56.
     */
    private int _getListItemHeight() {
        int listItemHeightSmall = FCWindowManager.getAttribute(getActivity(), android.R.attr.listPreferredItemHeightSmall);
        int listItemHeight = FCWindowManager.getAttribute(getActivity(), android.R.attr.listPreferredItemHeight);
        return (listItemHeightSmall + listItemHeight) / 2;
    }

    private <T> void _initializeListView(final ListView view, List<T> source, AdapterView.OnItemClickListener itemSelectHandler, IconListAdapter.IIconListTransformer<T> transformer) {
        IconListAdapter<T> discoveryAdapter = new IconListAdapter<T>(getActivity(), android.R.id.text1, source, transformer);
        discoveryAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                FCWindowManager.resizeListView(view, getActivity(), _getListItemHeight());
            }
        });
        view.setAdapter(discoveryAdapter);

        // Single choice lets _clearDeviceSelection drop the checked row through setItemChecked.
        view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        FCWindowManager.resizeListView(view, getActivity(), _getListItemHeight());
        view.setOnItemClickListener(itemSelectHandler);
    }

    @Override
    public void onStart() {
        // Cast without a check; a model of another type throws ClassCastException here.
        _bluetoothModel = (BluetoothSetup) getModel();

        if (_bluetoothModel != null) {
            BluetoothDiscoveryInfo.BluetoothStatusUpdate().AddHandler(_bluetoothStatusUpdateHandler);
            _bluetoothModel.startBluetoothSetup();

            _bindings.add(new Binding(_bluetoothModel, "BluetoothAvailable", bluetoothSwitch, "IsVisible", BindingMode.OneWay, null));
            _bindings.add(new Binding(_bluetoothModel, "BluetoothEnabled", bluetoothSwitch, "IsChecked", BindingMode.OneWay, null));
            // Two-way link: model changes reach BluetoothSwitchOn, and through the next binding
            // the menu's visibility, while setBluetoothSwitchOn writes back into the model's
            // BluetoothEnabled.
            _bindings.add(new Binding(_bluetoothModel, "BluetoothEnabled", _bluetoothSwitchOn, "Value", BindingMode.TwoWay, null));
            _bindings.add(new Binding(this, "BluetoothSwitchOn", bluetoothMenu, "IsVisible", BindingMode.OneWay, null));
            // The connect and remove buttons' enabled state follows the selected available and
            // selected paired device through OneWayObjectNotNullConverter.
            _bindings.add(new Binding(_bluetoothModel, "SelectedAvailableDevice", connectDevice, "IsEnabled", BindingMode.OneWay, new OneWayObjectNotNullConverter()));
            _bindings.add(new Binding(_bluetoothModel, "SelectedPairedDevice", removeDevice, "IsEnabled", BindingMode.OneWay, new OneWayObjectNotNullConverter()));

            // Dotted source paths reach properties of nested objects, the paired device count on
            // the settings and the available list's Count.
            _bindings.add(new Binding(_bluetoothModel, "BluetoothSettings.NumberOfPairedDevices", pairedDevicesLayout, "IsVisible", BindingMode.OneWay, new OneWayIntGreaterThanZeroConverter()));
            _bindings.add(new Binding(_bluetoothModel, "AvailableDevices.Count", availableDevicesContainer, "IsVisible", BindingMode.OneWay, new OneWayIntGreaterThanZeroConverter()));
            _bindings.add(new Binding(_bluetoothModel, "AvailableDevices.Count", connectDevice, "IsVisible", BindingMode.OneWay, new OneWayIntGreaterThanZeroConverter()));
            // The search button's enabled state follows DiscoveryInProgress through
            // InverseBooleanConverter, while the searching indicator's visibility follows it
            // unconverted.
            _bindings.add(new Binding(_bluetoothModel, "DiscoveryInProgress", searchForDevices, "IsEnabled", BindingMode.OneWay, new InverseBooleanConverter()));
            _bindings.add(new Binding(_bluetoothModel, "DiscoveryInProgress", searchingForDevices, "IsVisible", BindingMode.OneWay, null));

            final int _darkBlue = Color.rgb(0x4f, 0x6f, 0x95);
            IconListAdapter.IIconListTransformer<BluetoothDiscoveryInfo> pairedTransformer = new IconListAdapter.IIconListTransformer<BluetoothDiscoveryInfo>() {
                @Override
                public void MutateRow(IconListAdapter.Row row, BluetoothDiscoveryInfo item) {
                    Context activity = getActivity();
                    // getActivity() is null once the fragment is detached; the row is then left as
                    // it is.
                    if (activity != null) {
                        // Connected devices get the tinted Bluetooth icon with dark blue bold
                        // text; all others get the blank icon with gray normal text.
                        boolean isConnected = item.getStatus() == BluetoothDiscoveryInfo.BluetoothStatus.Connected;
                        int iconDrawable = isConnected ? R.drawable.ic_bluetooth_connected : R.drawable.ic_blank;
                        Drawable icon = activity.getResources().getDrawable(iconDrawable);
                        if (isConnected) {
                            icon = ObservableView.ApplyColorFilter(icon, _darkBlue);
                            row.text.setTextColor(_darkBlue);
                            row.text.setTypeface(null, Typeface.BOLD);
                        } else {
                            row.text.setTextColor(Color.GRAY);
                            row.text.setTypeface(null, Typeface.NORMAL);
                        }
                        row.text.setText(item.toString());
                        row.icon.setImageDrawable(icon);
                    }
                }
            };

            IconListAdapter.IIconListTransformer<BluetoothDiscoveryInfo> availableTransformer = new IconListAdapter.IIconListTransformer<BluetoothDiscoveryInfo>() {
                @Override
                public void MutateRow(IconListAdapter.Row row, BluetoothDiscoveryInfo item) {
                    Context activity = getActivity();
                    if (activity != null) {
                        int iconDrawable = R.drawable.ic_blank;
                        Drawable icon = activity.getResources().getDrawable(iconDrawable);
                        row.text.setText(item.toString());
                        row.text.setTextColor(Color.BLACK);
                        row.icon.setImageDrawable(icon);
                    }
                }
            };

            _initializeListView(availableDevices, _bluetoothModel.getAvailableDevices(), new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The row's item is fetched from the adapter by position and cast, then stored
                    // as the model's selection.
                    Object item = availableDevices.getAdapter().getItem(position);
                    _bluetoothModel.setSelectedAvailableDevice((BluetoothDiscoveryInfo) item);
                    // Clearing the paired list keeps one selection at a time across the two lists.
                    _clearDeviceSelection(pairedDevices);
                }
            }, availableTransformer);

            _initializeListView(pairedDevices, _bluetoothModel.getBluetoothSettings().getPairedDevices(), new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Object item = pairedDevices.getAdapter().getItem(position);
                    _bluetoothModel.setSelectedPairedDevice((BluetoothDiscoveryInfo) item);
                    _clearDeviceSelection(availableDevices);
                }
            }, pairedTransformer);

            bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Runs before beginDiscovery because it feeds the model's BluetoothEnabled
                    // through the two-way binding, and beginDiscovery checks that flag.
                    setBluetoothSwitchOn(isChecked);
                    if (isChecked) {
                        beginDiscovery();
                    }
                }
            });
        }

        // The base onStart runs after all bindings and listeners are in place.
        super.onStart();
    }

    private void beginDiscovery() {
        // Starts nothing while Bluetooth is off or a discovery is already running, so repeated
        // presses don't restart a search.
        if (_bluetoothModel.getBluetoothEnabled() && !_bluetoothModel.getDiscoveryInProgress()) {
            _bluetoothModel.beginDiscovery();
        }
    }

    @Click
    void searchForDevices() {
        beginDiscovery();
    }

    @Click
    void connectDevice() {
        _bluetoothModel.connectSelectedDevice();
        // Clearing the available list also sets SelectedAvailableDevice to null, which the binding
        // turns into the connect button's enabled state.
        _clearDeviceSelection(availableDevices);
    }

    void _clearDeviceSelection(ListView target) {
        // In single-choice mode, checking INVALID_POSITION drops the previously checked row
        // without checking a real one.
        target.setItemChecked(ListView.INVALID_POSITION, true);
        // Identity comparison picks which model selection to reset; any other list changes no
        // model state.
        if (target == availableDevices) {
            _bluetoothModel.setSelectedAvailableDevice(null);
        } else if (target == pairedDevices) {
            _bluetoothModel.setSelectedPairedDevice(null);
        }
    }

    @Click
    void removeDevice() {
        _bluetoothModel.removePairedDevice();
        _clearDeviceSelection(pairedDevices);
        // After removal the selection is cleared and discovery restarted, subject to
        // beginDiscovery's guard.
        beginDiscovery();
    }

}
