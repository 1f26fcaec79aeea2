/*
 * Concrete fragment that carries out the AndroidAnnotations annotations on
 * FragmentSettingsDeviceImport. It inflates the declared layout, looks up each annotated widget,
 * wires the two buttons to their click methods, and saves and restores _Hash. Lookup runs through
 * an OnViewChangedNotifier: onCreate registers this fragment as a listener, and onViewCreated
 * fires the notifier, which calls onViewChanged with this fragment as the view source.
 * onDestroyView nulls the content view and every widget field. Instances are built through
 * builder().
 */
package com.daldevex.fit.fcmobile.ui.devices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsDeviceImport_
    extends FragmentSettingsDeviceImport
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view from onCreateView; internalFindViewById searches it and returns null while it is
     * null.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance notifier becomes the static current notifier only while init_ runs, so
        // registerOnViewChangedListener adds this fragment to it; the previous notifier is then
        // put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Restoring state before super.onCreate makes _Hash available to the parent's onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes precedence; the declared layout is inflated only
        // when the parent returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_device_import, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the old view hierarchy be collected; the next
        // onViewCreated looks everything up again.
        contentView_ = null;
        this.reportsAvailable = null;
        this.groupsAvailable = null;
        this.imagesAvailable = null;
        this.opmAvailable = null;
        this.reportItems = null;
        this.groupedItems = null;
        this.imageItems = null;
        this.opmItems = null;
        this.totalItems = null;
        this.importAll = null;
        this.deleteAll = null;
        this.deleteAfterImport = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only now that contentView_ is set, so the lookups can find the
        // widgets.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentSettingsDeviceImport_.FragmentBuilder_ builder() {
        return new FragmentSettingsDeviceImport_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id yields null here; the click wiring below checks for null, but onStart binds
        // whatever these fields hold.
        reportsAvailable = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.reportsAvailable));
        groupsAvailable = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.groupsAvailable));
        imagesAvailable = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.imagesAvailable));
        opmAvailable = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.opmAvailable));
        reportItems = ((ObservableTextView) hasViews.internalFindViewById(R.id.reportItems));
        groupedItems = ((ObservableTextView) hasViews.internalFindViewById(R.id.groupedItems));
        imageItems = ((ObservableTextView) hasViews.internalFindViewById(R.id.imageItems));
        opmItems = ((ObservableTextView) hasViews.internalFindViewById(R.id.opmItems));
        totalItems = ((ObservableTextView) hasViews.internalFindViewById(R.id.totalItems));
        importAll = ((ObservableButton) hasViews.internalFindViewById(R.id.importAll));
        deleteAll = ((ObservableButton) hasViews.internalFindViewById(R.id.deleteAll));
        deleteAfterImport = ((ObservableCheckBox) hasViews.internalFindViewById(R.id.deleteAfterImport));
        {
            // Clicks are forwarded to the parent's importAll; no listener is set if the layout
            // lacks this id.
            View view = hasViews.internalFindViewById(R.id.importAll);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FragmentSettingsDeviceImport_.this.importAll();
                    }

                }
                );
            }
        }
        {
            // Same wiring as above, forwarding clicks to deleteAll.
            View view = hasViews.internalFindViewById(R.id.deleteAll);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FragmentSettingsDeviceImport_.this.deleteAll();
                    }

                }
                );
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Stored under the key "_Hash" and read back by restoreSavedInstanceState_ during the next
        // onCreate.
        bundle_.putString("_Hash", _Hash);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On first creation the bundle is null, and _Hash keeps its current value.
        if (savedInstanceState!= null) {
            _Hash = savedInstanceState.getString("_Hash");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentSettingsDeviceImport_.FragmentBuilder_, FragmentSettingsDeviceImport>
    {


        @Override
        public FragmentSettingsDeviceImport build() {
            FragmentSettingsDeviceImport_ fragment_ = new FragmentSettingsDeviceImport_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
