/*
 * Adds view lookup and click wiring to FragmentSettingsOPMGeneral. During onCreate this instance's
 * notifier is made current, so init_ registers the fragment as a listener and restores _Hash.
 * onCreateView keeps the root view, onViewCreated fires the notifier, and onViewChanged assigns
 * the six widget fields by id and routes the three button clicks to deleteWavelength,
 * addWavelength and editWavelength. The parent's onStart uses these fields, and the fragment
 * lifecycle runs onViewCreated before onStart, so they are set by then. onDestroyView clears every
 * field again.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsOPMGeneral_
    extends FragmentSettingsOPMGeneral
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view searched by internalFindViewById. It is null outside the span between onCreateView
     * and onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier makes the registerOnViewChangedListener call in
        // init_ target it. The old notifier is restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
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
        // When the parent supplies no view, fragment_settings_opm_general is inflated without
        // attaching it to the container, which the fragment manager does itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_opm_general, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Fields are cleared after super.onDestroyView, leaving the parent's widget references
        // null until onViewChanged runs for a new view.
        super.onDestroyView();
        contentView_ = null;
        lblThreshold = null;
        threshold = null;
        wavelengths = null;
        addWavelength = null;
        editWavelength = null;
        deleteWavelength = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        lblThreshold = ((ObservableTextView) hasViews.internalFindViewById(R.id.lblThreshold));
        threshold = ((ObservableEditText) hasViews.internalFindViewById(R.id.threshold));
        // A missing id gives null. Only the three buttons are null-checked below before a listener
        // is set.
        wavelengths = ((ListView) hasViews.internalFindViewById(R.id.wavelengths));
        addWavelength = ((ObservableButton) hasViews.internalFindViewById(R.id.addWavelength));
        editWavelength = ((ObservableButton) hasViews.internalFindViewById(R.id.editWavelength));
        deleteWavelength = ((ObservableButton) hasViews.internalFindViewById(R.id.deleteWavelength));
        // Each listener calls the parent method of the same name and ignores the clicked view.
        if (deleteWavelength!= null) {
            deleteWavelength.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentSettingsOPMGeneral_ .this.deleteWavelength();
                }

            }
            );
        }
        if (addWavelength!= null) {
            addWavelength.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentSettingsOPMGeneral_ .this.addWavelength();
                }

            }
            );
        }
        if (editWavelength!= null) {
            editWavelength.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentSettingsOPMGeneral_ .this.editWavelength();
                }

            }
            );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // _Hash is the only extra value saved. restoreSavedInstanceState_ reads it back under the
        // same key.
        bundle_.putString("_Hash", _Hash);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle, as on first creation, leaves _Hash unchanged.
        if (savedInstanceState!= null) {
            _Hash = savedInstanceState.getString("_Hash");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FragmentSettingsOPMGeneral>
    {


        @Override
        public FragmentSettingsOPMGeneral build() {
            // Returns the subclass so the lookups and listeners above take effect, with the
            // builder's arguments set on it.
            FragmentSettingsOPMGeneral_ fragment_ = new FragmentSettingsOPMGeneral_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
