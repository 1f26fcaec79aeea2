/*
 * Subclass that connects the layout of FragmentSettingsAppWifi to its widget fields and click
 * methods, and saves one field across recreation. onCreate installs this instance's notifier while
 * init_ registers the fragment as a view-change listener and restores saved state. onCreateView
 * inflates the layout when the parent returns no view. onViewCreated then fires the notifier, and
 * onViewChanged looks up each widget by id and attaches click listeners that call the four click
 * methods. onDestroyView drops every view reference, and the nested builder creates instances with
 * arguments.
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

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsAppWifi_
    extends FragmentSettingsAppWifi
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so the listener
        // registration lands on this instance's notifier; the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so any lookup made then yields
        // null widgets.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    /**
     * The Android fragments lifecycle requires that you dont use
     * a custom constructor for fragment subclasses. So, if you
     * need to pass arguments to the fragment,
     * use FragmentBuilder and 'builder.build()' to get the fragment
     * instance
     */
    public static FragmentSettingsAppWifi_ .FragmentBuilder_ builder() {
        return new FragmentSettingsAppWifi_ .FragmentBuilder_();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_settings_app_wifi, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the destroyed view hierarchy; the fields are filled again by onViewChanged the
        // next time a view is created.
        contentView_ = null;
        searchForDevices = null;
        addDevice = null;
        removeDevice = null;
        connectToDevice = null;
        wifiMenu = null;
        configuredDevicesLayout = null;
        availableDevicesLayout = null;
        availableDevicesContainer = null;
        availableDevices = null;
        configuredDevices = null;
        searchingForDevices = null;
        wifiSwitch = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super.onViewCreated, so the widget fields are set once the view exists and
        // before onStart uses them.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the layout's widget for that id has this type; a widget of another
        // type would throw ClassCastException here.
        searchForDevices = ((ObservableButton) hasViews.internalFindViewById(R.id.searchForDevices));
        addDevice = ((ObservableButton) hasViews.internalFindViewById(R.id.addDevice));
        removeDevice = ((ObservableButton) hasViews.internalFindViewById(R.id.removeDevice));
        connectToDevice = ((ObservableButton) hasViews.internalFindViewById(R.id.connectToDevice));
        wifiMenu = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.wifiMenu));
        configuredDevicesLayout = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.configuredDevicesLayout));
        availableDevicesLayout = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.availableDevicesLayout));
        availableDevicesContainer = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.availableDevicesContainer));
        availableDevices = ((ListView) hasViews.internalFindViewById(R.id.availableDevices));
        configuredDevices = ((ListView) hasViews.internalFindViewById(R.id.configuredDevices));
        searchingForDevices = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.searchingForDevices));
        wifiSwitch = ((ObservableSwitch) hasViews.internalFindViewById(R.id.wifiSwitch));
        {
            View view = hasViews.internalFindViewById(R.id.searchForDevices);
            // A listener is attached only when the layout contains that id, so a missing button is
            // skipped instead of failing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FragmentSettingsAppWifi_.this.searchForDevices();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.addDevice);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FragmentSettingsAppWifi_.this.addDevice();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.removeDevice);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FragmentSettingsAppWifi_.this.removeDevice();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.connectToDevice);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FragmentSettingsAppWifi_.this.connectToDevice();
                    }

                }
                );
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Stored under the key "_Hash" so that restoreSavedInstanceState_ can read it back when
        // the fragment is recreated.
        bundle_.putString("_Hash", _Hash);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // The bundle is null on first creation, and _Hash then keeps its current value.
        if (savedInstanceState!= null) {
            _Hash = savedInstanceState.getString("_Hash");
        }
    }

    /**
     * Fragments are recreated through their no-argument constructor, so values travel in the
     * arguments bundle; build creates this subclass so that the view wiring above is in place.
     */
    public static class FragmentBuilder_
        extends org.androidannotations.api.builder.FragmentBuilder<FragmentSettingsAppWifi_ .FragmentBuilder_, FragmentSettingsAppWifi>
    {


        @Override
        public FragmentSettingsAppWifi build() {
            FragmentSettingsAppWifi_ fragment_ = new FragmentSettingsAppWifi_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
