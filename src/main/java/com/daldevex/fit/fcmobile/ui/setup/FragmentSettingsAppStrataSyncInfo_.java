/*
 * Extends the StrataSync settings fragment with the view wiring and state handling it relies on.
 * During onCreate the fragment registers itself with its own OnViewChangedNotifier and restores
 * _Hash from the saved Bundle. Once the view exists, onViewCreated fires that notifier, and
 * onViewChanged looks up each widget by id and hooks the startSync button to startSync().
 * onDestroyView drops the content view and all widget references, so lookups return null until a
 * new view is created. Instances are made through builder(), which passes the builder's arguments
 * to the new fragment.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsAppStrataSyncInfo_ extends FragmentSettingsAppStrataSyncInfo implements HasViews, OnViewChangedListener {
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this fragment's own one so that the registration in
        // init_ lands here rather than on another notifier. The previous one is put back after
        // super.onCreate, which keeps nested creations from leaking listeners into each other.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run or after onDestroyView, so onViewChanged would
        // leave every widget field null in those states.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass gets the first chance to supply a view. The StrataSync layout is inflated
        // only when it returns null, and it is not attached to the container, because the
        // framework adds the returned view itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_app_stratasync_info, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references lets the destroyed view hierarchy be released while the
        // fragment instance itself lives on, for example on the back stack.
        contentView_ = null;
        tenantCode = null;
        advancedSettings = null;
        isAdvancedVisible = null;
        proxyServer = null;
        proxyPort = null;
        proxyLoginSettings = null;
        isProxyLoginVisible = null;
        proxyUsername = null;
        proxyPassword = null;
        strataSyncServer = null;
        startSync = null;
        syncableDeviceList = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs onViewChanged now that contentView_ is set, so the id lookups there can find
        // the widgets.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tenantCode = ((ObservableEditText) hasViews.internalFindViewById(R.id.tenantCode));
        advancedSettings = ((ObservableCheckBox) hasViews.internalFindViewById(R.id.advancedSettings));
        isAdvancedVisible = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.isAdvancedVisible));
        proxyServer = ((ObservableEditText) hasViews.internalFindViewById(R.id.proxyServer));
        proxyPort = ((ObservableEditText) hasViews.internalFindViewById(R.id.proxyPort));
        proxyLoginSettings = ((ObservableCheckBox) hasViews.internalFindViewById(R.id.proxyLoginSettings));
        isProxyLoginVisible = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.isProxyLoginVisible));
        proxyUsername = ((ObservableEditText) hasViews.internalFindViewById(R.id.proxyUsername));
        proxyPassword = ((ObservableEditText) hasViews.internalFindViewById(R.id.proxyPassword));
        strataSyncServer = ((ObservableEditText) hasViews.internalFindViewById(R.id.strataSyncServer));
        startSync = ((ObservableButton) hasViews.internalFindViewById(R.id.startSync));
        syncableDeviceList = ((ListView) hasViews.internalFindViewById(R.id.syncableDeviceList));
        // The button may be absent from the layout, and without this check setting the listener
        // would throw a NullPointerException.
        if (startSync != null) {
            startSync.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentSettingsAppStrataSyncInfo_.this.startSync();
                }

            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Only _Hash is carried across recreation, and restoreSavedInstanceState_ reads it back
        // under the same key.
        bundle_.putString("_Hash", _Hash);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // A first creation has no saved state, so _Hash keeps whatever value it already had.
            return ;
        }
        _Hash = savedInstanceState.getString("_Hash");
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FragmentSettingsAppStrataSyncInfo>
    {


        @Override
        public FragmentSettingsAppStrataSyncInfo build() {
            // Builds this subclass, not the base fragment, so the view wiring and state saving
            // above are in place.
            FragmentSettingsAppStrataSyncInfo_ fragment_ = new FragmentSettingsAppStrataSyncInfo_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
