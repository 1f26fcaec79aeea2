/*
 * Shows a Wi-Fi settings screen with two lists, devices found on the network and devices already
 * configured, and drives a WifiSetup model through data bindings and click handlers. onStart takes
 * the model, subscribes to network status updates, starts network setup, creates the bindings that
 * show, hide, check and enable widgets from model properties, and fills both lists. onStop undoes
 * those steps in the same guarded way: it removes the subscription, stops setup and disposes every
 * binding. The fragment also exposes its own WifiSwitchOn property with change notification, so
 * the Wi-Fi menu's visibility can bind to it. A click in one list drops the selection in the other
 * list.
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
import com.daldevex.fit.devices.network.NetworkDiscoveryInfo;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.setup.WifiSetup;
import com.daldevex.fit.fcmobile.ui.FCWindowManager;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.fcmobile.ui.adapter.IconListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_app_wifi)
public class FragmentSettingsAppWifi extends UserControl implements INotifyPropertyChanged {
	/**
	 * Set in onStart from getModel(); when it is null, onStart creates no bindings or list
	 * adapters and onStop skips the unsubscribe and stop steps.
	 */
	private WifiSetup _wifiModel;
	/**
	 * Filled only in onStart and emptied in onStop, so each start builds a fresh set and no
	 * binding outlives the visible screen.
	 */
	private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

	@ViewById
	ObservableButton searchForDevices, addDevice, removeDevice,
			connectToDevice;

	@ViewById
	ObservableLinearLayout wifiMenu, configuredDevicesLayout,
			availableDevicesLayout, availableDevicesContainer,
			searchingForDevices;

	@ViewById
	ListView availableDevices, configuredDevices;

	@ViewById
	ObservableSwitch wifiSwitch;

	@Override
	public void onStop() {
		// Matches the guard in onStart: the handler was added and setup started only when a model
		// was present.
		if (_wifiModel != null) {
			// Remove the network status update handler.
			NetworkDiscoveryInfo.NetworkStatusUpdate().RemoveHandler(
					_wifiStatusUpdateHandler);

			_wifiModel.stopNetworkSetup();
		}

		for (IBinding binding : _bindings) {
			binding.Dispose();
		}

		// Clearing after disposal keeps the next onStop from disposing the same bindings a second
		// time.
		_bindings.clear();

		super.onStop();
	}

	/**
	 * invalidateViews redraws the rows through the row transformers, so connection icons and
	 * colors follow status changes without replacing the adapters.
	 */
	private IEventHandler _wifiStatusUpdateHandler = new IEventHandler() {
		@Override
		public void Invoke(Object sender, EventArgs e) {
			// Refresh the lists on the UI thread.
			availableDevices.post(new Runnable() {
				@Override
				public void run() {
					availableDevices.invalidateViews();
				}
			});

			configuredDevices.post(new Runnable() {
				@Override
				public void run() {
					configuredDevices.invalidateViews();
				}
			});
		}
	};

	private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
	/**
	 * Given to the ObservableProperty so that each change of its value raises PropertyChanged on
	 * this fragment under the property's name.
	 */
	private IActionT<String> _updateProperty = new IActionT<String>() {
		public void Invoke(String prop) {
			NotifyPropertyChanged(prop);
		}
	};

	/**
	 * Field initializers run in declaration order, so _updateProperty must stay declared above
	 * this line or a null callback would be passed; the name matches the "WifiSwitchOn" path bound
	 * to wifiMenu in onStart.
	 */
	private ObservableProperty<Boolean> _wifiSwitchOn = new ObservableProperty<Boolean>(
			this, "WifiSwitchOn", Boolean.class, _updateProperty);

	public boolean getWifiSwitchOn() {
		return _wifiSwitchOn.getValue();
	}

	public void setWifiSwitchOn(boolean value) {
		_wifiSwitchOn.setValue(value);
	}

	/**
	 * Averages the theme's small and normal list row heights; with 48 and 64 pixels the result is
	 * 56, and odd sums truncate, so 48 and 63 give 55.
	 */
	private int _getListItemHeight() {
		int smallAttr = FCWindowManager.getAttribute(getActivity(),
				android.R.attr.listPreferredItemHeightSmall);
		int mediumAttr = FCWindowManager.getAttribute(getActivity(),
				android.R.attr.listPreferredItemHeight);

		return (smallAttr + mediumAttr) / 2;
	}

	/**
	 * Builds an IconListAdapter over the model's list and resizes the ListView once now and again
	 * on every change the adapter reports, so its height follows the item count. Single-choice
	 * mode is what lets _clearDeviceSelection drop the checked row later.
	 */
	private <T> void _initializeListView(ListView listView,
			List<T> dataSource, AdapterView.OnItemClickListener clickListener,
			IconListAdapter.IIconListTransformer<T> iconListTransformer) {
		IconListAdapter<T> devices = new IconListAdapter<T>(this.getActivity(),
				android.R.id.text1, dataSource, iconListTransformer);

		devices.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				FCWindowManager.resizeListView(listView, getActivity(),
						_getListItemHeight());
			}
		});
		listView.setAdapter(devices);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		FCWindowManager.resizeListView(listView, this.getActivity(),
				_getListItemHeight());
		listView.setOnItemClickListener(clickListener);
	}

	/**
	 * Tint for the icon and text of connected devices.
	 */
	private final int _darkBlue = Color.rgb(79, 111, 149);

	@Override
	public void onStart() {
		_wifiModel = (WifiSetup) this.getModel();

		if (_wifiModel != null) {
			// Add the network status update handler.
			NetworkDiscoveryInfo.NetworkStatusUpdate().AddHandler(
					_wifiStatusUpdateHandler);

			// Setup starts before the bindings and adapters are created, so they read the model as
			// it stands after setup.
			_wifiModel.startNetworkSetup();

			_bindings.add(new Binding(_wifiModel, "NetworkAvailable",
					wifiSwitch, "IsVisible", BindingMode.OneWay, null));
			_bindings.add(new Binding(_wifiModel, "NetworkEnabled", wifiSwitch,
					"IsChecked", BindingMode.OneWay, null));
			// The two-way link keeps the model's NetworkEnabled and this fragment's WifiSwitchOn
			// in step, so a switch toggle that calls setWifiSwitchOn reaches the model as well.
			_bindings.add(new Binding(_wifiModel, "NetworkEnabled", _wifiSwitchOn,
					"Value", BindingMode.TwoWay, null));
			_bindings.add(new Binding(this, "WifiSwitchOn", wifiMenu,
					"IsVisible", BindingMode.OneWay, null));
			_bindings.add(new Binding(_wifiModel, "SelectedAvailableDevice",
					addDevice, "IsEnabled", BindingMode.OneWay,
					new OneWayObjectNotNullConverter()));
			_bindings.add(new Binding(_wifiModel, "SelectedConfiguredDevice",
					removeDevice, "IsEnabled", BindingMode.OneWay,
					new OneWayObjectNotNullConverter()));
			_bindings.add(new Binding(_wifiModel, "SelectedConfiguredDevice",
					connectToDevice, "IsVisible", BindingMode.OneWay,
					new OneWayObjectNotNullConverter()));
			// The connect button is enabled only while the selected configured device reports that
			// it is not connected.
			_bindings.add(new Binding(_wifiModel,
					"SelectedConfiguredDevice.IsConnected", connectToDevice,
					"IsEnabled", BindingMode.OneWay,
					new InverseBooleanConverter()));
			// The configured-devices section shows only when the count is above zero; for example,
			// 0 hides it and 1 shows it.
			_bindings.add(new Binding(_wifiModel,
					"WifiSettings.NumberOfConfiguredDevices",
					configuredDevicesLayout, "IsVisible", BindingMode.OneWay,
					new OneWayIntGreaterThanZeroConverter()));
			_bindings.add(new Binding(_wifiModel, "AvailableDevices.Count",
					availableDevicesContainer, "IsVisible", BindingMode.OneWay,
					new OneWayIntGreaterThanZeroConverter()));
			_bindings.add(new Binding(_wifiModel, "AvailableDevices.Count",
					addDevice, "IsVisible", BindingMode.OneWay,
					new OneWayIntGreaterThanZeroConverter()));
			_bindings.add(new Binding(_wifiModel, "DiscoveryInProgress",
					searchForDevices, "IsEnabled", BindingMode.OneWay,
					new InverseBooleanConverter()));
			_bindings.add(new Binding(_wifiModel, "DiscoveryInProgress",
					searchingForDevices, "IsVisible", BindingMode.OneWay, null));

			// Connected devices get the connected icon tinted dark blue with bold blue text; the
			// others get a blank icon with gray, normal text. Rows are left unchanged when the
			// fragment has no activity.
			IconListAdapter.IIconListTransformer<NetworkDiscoveryInfo> configuredDevicesTransform = new IconListAdapter.IIconListTransformer<NetworkDiscoveryInfo>() {
				@Override
				public void MutateRow(IconListAdapter.Row row, NetworkDiscoveryInfo data) {
					Context context = getActivity();

					if (context != null) {
						boolean isConnected = data.getIsConnected();
						Drawable drawable = context.getResources().getDrawable(
								isConnected ? R.drawable.ic_bluetooth_connected
										: R.drawable.ic_blank);

						if (isConnected) {
							drawable = ObservableView.ApplyColorFilter(
									drawable, _darkBlue);

							row.text.setTextColor(_darkBlue);
							row.text.setTypeface(null, Typeface.BOLD);
						} else {
							row.text.setTextColor(Color.GRAY);
							row.text.setTypeface(null, Typeface.NORMAL);
						}

						row.text.setText(data.toString());
						row.icon.setImageDrawable(drawable);
					}
				}
			};

			IconListAdapter.IIconListTransformer<NetworkDiscoveryInfo> availableDevicesTransform = new IconListAdapter.IIconListTransformer<NetworkDiscoveryInfo>() {
				@Override
				public void MutateRow(IconListAdapter.Row row, NetworkDiscoveryInfo data) {
					Context context = getActivity();

					if (context != null) {
						Drawable drawable = context.getResources().getDrawable(
								R.drawable.ic_blank);
						row.text.setText(data.toString());
						row.text.setTextColor(Color.BLACK);
						row.icon.setImageDrawable(drawable);
					}
				}
			};

			// The clicked row's item is read from the adapter at that position and becomes the
			// selected available device; the configured list's selection is then cleared.
			_initializeListView(availableDevices,
					_wifiModel.getAvailableDevices(),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							ListView list = availableDevices;

							_wifiModel
									.setSelectedAvailableDevice((NetworkDiscoveryInfo) list
											.getAdapter().getItem(pos));

							_clearDeviceSelection(configuredDevices);
						}
					}, availableDevicesTransform);

			_initializeListView(configuredDevices, _wifiModel.getWifiSettings()
					.getConfiguredDevices(),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							ListView list = configuredDevices;

							_wifiModel
									.setSelectedConfiguredDevice((NetworkDiscoveryInfo) list
											.getAdapter().getItem(pos));

							_clearDeviceSelection(availableDevices);
						}
					}, configuredDevicesTransform);

			// Every toggle updates WifiSwitchOn; turning the switch on also asks for discovery,
			// and that request passes through the guard in beginDiscovery.
			wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					setWifiSwitchOn(isChecked);

					// If they are on, then start searching.
					if (isChecked) {
						beginDiscovery();
					}
				}
			});
		}

		super.onStart();
	}

	private void beginDiscovery() {
		// Starts a search only when the network is enabled and no search is already running, so
		// repeated taps do not start searches that overlap.
		if (_wifiModel.getNetworkEnabled() && !_wifiModel.getDiscoveryInProgress()) {
			_wifiModel.beginDiscovery();
		}
	}

	@Click
	void searchForDevices() {
		beginDiscovery();
	}

	@Click
	void addDevice() {
		// Clearing the selection after adding sets SelectedAvailableDevice to null, which disables
		// the add button through its binding.
		_wifiModel.addSelectedAvailableDevice();
		_clearDeviceSelection(availableDevices);
	}

	/**
	 * Unchecks the list's visible row, then nulls the model selection that belongs to that list;
	 * lists are matched by identity, and any other ListView only has its check cleared.
	 */
	void _clearDeviceSelection(ListView target) {
		target.setItemChecked(-1, true);

		if (target == availableDevices) {
			_wifiModel.setSelectedAvailableDevice(null);
		} else if (target == configuredDevices) {
			_wifiModel.setSelectedConfiguredDevice(null);
		}
	}

	@Click
	void removeDevice() {
		// After removal the configured selection is cleared and a new search is requested through
		// the same guard.
		_wifiModel.removeConfiguredDevice();
		_clearDeviceSelection(configuredDevices);

		beginDiscovery();
	}

	@Click
	void connectToDevice() {
		_wifiModel.connectToSelectedConfiguredDevice();
	}

	@Override
	public IPropertyChangedEvent PropertyChanged() {
		return _propertyChanged;
	}

	protected void NotifyPropertyChanged(String propertyName) {
		// Raises PropertyChanged with this fragment as sender, which is how bindings whose source
		// is the fragment learn of changes.
		if (_propertyChanged != null) {
			_propertyChanged
					.Invoke(this, new PropertyChangedEventArgs(propertyName));
		}
	}
}
