/*
 * Subclass of FragmentSettingsAppBluetooth that finds its widgets and forwards button clicks.
 * onCreate registers this object on a private notifier and restores the _Hash string. onCreateView
 * inflates fragment_settings_app_bluetooth unless the superclass gives a view. onViewCreated fires
 * the notifier, so onViewChanged assigns all eleven widget fields and routes clicks on the search,
 * connect and remove buttons to the inherited handlers. onDestroyView nulls the root view and
 * every widget, and builder() creates this subclass with an arguments bundle.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableSwitch;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsAppBluetooth_ extends FragmentSettingsAppBluetooth implements HasViews, OnViewChangedListener {

    /**
     * Root view searched by internalFindViewById; null before creation and after onDestroyView.
     */
    private View contentView_;
    /**
     * Collects the listener registered in init_ and is fired only by onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier makes the registration in init_ target it;
        // restoring the previous notifier afterwards keeps the swap local to this call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // With no view every lookup returns null, and the button checks in onViewChanged then skip
        // the listeners.
        return ((contentView_ == null) ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout only when the superclass returns no view, without attaching it to
        // the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_app_bluetooth, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Widgets are dropped after super.onDestroyView; they are set again by the next
        // onViewChanged, while onStart in the superclass uses them directly.
        super.onDestroyView();
        contentView_ = null;
        searchForDevices = null;
        connectDevice = null;
        removeDevice = null;
        bluetoothMenu = null;
        pairedDevicesLayout = null;
        availableDevicesLayout = null;
        availableDevicesContainer = null;
        availableDevices = null;
        pairedDevices = null;
        searchingForDevices = null;
        bluetoothSwitch = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // The widget fields are set only after the superclass's onViewCreated has returned, and
        // before onStart reads them.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves that field null; the list views and switch are not checked here,
        // only the three buttons that get listeners.
        searchForDevices = ((ObservableButton) hasViews.internalFindViewById(R.id.searchForDevices));
        connectDevice = ((ObservableButton) hasViews.internalFindViewById(R.id.connectDevice));
        removeDevice = ((ObservableButton) hasViews.internalFindViewById(R.id.removeDevice));
        bluetoothMenu = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.bluetoothMenu));
        pairedDevicesLayout = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.pairedDevicesLayout));
        availableDevicesLayout = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.availableDevicesLayout));
        availableDevicesContainer = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.availableDevicesContainer));
        availableDevices = ((ListView) hasViews.internalFindViewById(R.id.availableDevices));
        pairedDevices = ((ListView) hasViews.internalFindViewById(R.id.pairedDevices));
        searchingForDevices = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.searchingForDevices));
        bluetoothSwitch = ((ObservableSwitch) hasViews.internalFindViewById(R.id.bluetoothSwitch));
        // Each listener calls the superclass's @Click method on this fragment and ignores the
        // clicked view.
        if (searchForDevices != null) {
            searchForDevices.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentSettingsAppBluetooth_.this.searchForDevices();
                }
            });
        }
        if (connectDevice != null) {
            connectDevice.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentSettingsAppBluetooth_.this.connectDevice();
                }
            });
        }
        if (removeDevice != null) {
            removeDevice.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentSettingsAppBluetooth_.this.removeDevice();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Written after the superclass state under the key that restoreSavedInstanceState_ reads.
        bundle_.putString("_Hash", _Hash);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // First creation passes no bundle, so _Hash keeps its current value.
        if (savedInstanceState!= null) {
            _Hash = savedInstanceState.getString("_Hash");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FragmentSettingsAppBluetooth>
    {


        @Override
        public FragmentSettingsAppBluetooth build() {
            // Returns this subclass, not the base class, with the builder's args attached, so the
            // view wiring here is in effect.
            FragmentSettingsAppBluetooth_ fragment_ = new FragmentSettingsAppBluetooth_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
