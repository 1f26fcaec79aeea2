/*
 * Adds view lookup, lifecycle cleanup and state saving to the test info fragment. onCreate
 * registers the fragment as a listener on its private OnViewChangedNotifier and restores _Hash.
 * onCreateView produces the content view, and onViewCreated then fires the notifier so
 * onViewChanged fills the edit and label fields the base class uses in onStart. onDestroyView
 * clears those fields together with the content view. builder() returns a FragmentBuilder_ whose
 * build() makes this subclass with the collected arguments.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsAppTestInfo_ extends FragmentSettingsAppTestInfo implements HasViews, OnViewChangedListener {
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the registration in init_ target it.
        // Restoring the old notifier afterwards leaves the static slot as it was for whatever was
        // creating this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever no content view is held, so lookups made outside the window from
        // onCreateView to onDestroyView yield null widgets.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The test info layout is inflated only when the superclass produced no view.
            contentView_ = inflater.inflate(R.layout.fragment_settings_app_test_info, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, the widget fields read as null until onViewCreated runs again for a new
        // view.
        contentView_ = null;
        cableID = null;
        connectorID = null;
        traySlot = null;
        fiberID = null;
        fiberIndex = null;
        fiberStep = null;
        testComments = null;
        lblCableID = null;
        lblConnectorID = null;
        lblFiberID = null;
        lblTraySlot = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must follow super.onViewCreated and the assignment of contentView_ in onCreateView,
        // since onViewChanged reads widgets through internalFindViewById.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        cableID = ((ObservableEditText) hasViews.internalFindViewById(R.id.cableID));
        connectorID = ((ObservableEditText) hasViews.internalFindViewById(R.id.connectorID));
        traySlot = ((ObservableEditText) hasViews.internalFindViewById(R.id.traySlot));
        fiberID = ((ObservableEditText) hasViews.internalFindViewById(R.id.fiberID));
        fiberIndex = ((ObservableEditText) hasViews.internalFindViewById(R.id.fiberIndex));
        fiberStep = ((ObservableEditText) hasViews.internalFindViewById(R.id.fiberStep));
        testComments = ((ObservableEditText) hasViews.internalFindViewById(R.id.testComments));
        lblCableID = ((TextView) hasViews.internalFindViewById(R.id.lblCableID));
        lblConnectorID = ((TextView) hasViews.internalFindViewById(R.id.lblConnectorID));
        lblFiberID = ((TextView) hasViews.internalFindViewById(R.id.lblFiberID));
        // lblTraySlot and traySlot are both needed by the edition check in onStart, which hides
        // them together.
        lblTraySlot = ((TextView) hasViews.internalFindViewById(R.id.lblTraySlot));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Written under the key that restoreSavedInstanceState_ reads, so _Hash survives the
        // fragment being recreated.
        bundle_.putString("_Hash", _Hash);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // A first creation has no bundle, so nothing is restored.
            return ;
        }
        _Hash = savedInstanceState.getString("_Hash");
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FragmentSettingsAppTestInfo>
    {


        @Override
        public FragmentSettingsAppTestInfo build() {
            FragmentSettingsAppTestInfo_ fragment_ = new FragmentSettingsAppTestInfo_();
            // args holds whatever was set on the builder, and attaching it here makes it available
            // through getArguments() on the new fragment.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
