/*
 * Adds view lookup, field wiring, click handling, state saving and a builder on top of
 * FragmentSettingsMicLicensing, the microscope licensing settings screen. onCreate points the
 * shared OnViewChangedNotifier at this instance's notifier while init_ registers the listener and
 * restores _Hash. onCreateView keeps the root view in contentView_, and onViewCreated fires the
 * notifier so onViewChanged can look up the view fields by id and attach the activate-license
 * click. onDestroyView clears every one of those references so they don't outlive the view.
 */
package com.daldevex.fit.fcmobile.ui.microscope;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsMicLicensing_
    extends FragmentSettingsMicLicensing
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view returned by onCreateView; internalFindViewById searches only this view, so it is
     * null before the view exists and after onDestroyView.
     */
    private View contentView_;
    /**
     * Per-instance notifier; onViewCreated uses it to call back every listener registered during
     * onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public void onCreate(Bundle savedInstanceState) {
        // The static swap makes registerOnViewChangedListener in init_ attach to this fragment's
        // notifier; the previous notifier is put back afterwards so other components keep their
        // own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so _Hash is already restored when the superclass's
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        // Gives null whenever there is no content view, so lookups made outside the view's
        // lifetime yield null fields rather than throwing.
        return ((T)((contentView_ == null)?null:contentView_.findViewById(id)));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass gets the first chance to build the view; only if it returns null is the
        // licensing layout inflated, with attachToRoot false so the fragment framework adds it to
        // the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_microscope_licensing, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view and widget references lets the destroyed hierarchy be reclaimed;
        // onViewChanged assigns them again when a new view is created.
        contentView_ = null;
        activateLicense = null;
        serialNumber = null;
        deviceModel = null;
        passfail_license_enabled = null;
        passfail_license_disabled = null;
        PassFailSupportSetup = null;
        fcmobile_license_enabled = null;
        fcmobile_license_disabled = null;
        FCMobileSupportSetup = null;
        digitalvideo_license_enabled = null;
        digitalvideo_license_disabled = null;
        DigitalVideoSupportSetup = null;
        activateLicenseBG = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this fragment so onViewChanged runs once onViewCreated notifies.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged with this fragment as the HasViews source, so the lookups there
        // search contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentSettingsMicLicensing_.FragmentBuilder_ builder() {
        return new FragmentSettingsMicLicensing_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null if the id is not in the inflated layout; only activateLicense is
        // null-checked before use.
        activateLicense = ((ObservableButton) hasViews.internalFindViewById(R.id.activateLicense));
        serialNumber = ((ObservableTextView) hasViews.internalFindViewById(R.id.serialNumber));
        deviceModel = ((ObservableTextView) hasViews.internalFindViewById(R.id.deviceModel));
        passfail_license_enabled = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.passfail_license_enabled));
        passfail_license_disabled = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.passfail_license_disabled));
        PassFailSupportSetup = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.PassFailSupportSetup));
        fcmobile_license_enabled = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.fcmobile_license_enabled));
        fcmobile_license_disabled = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.fcmobile_license_disabled));
        FCMobileSupportSetup = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.FCMobileSupportSetup));
        digitalvideo_license_enabled = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.digitalvideo_license_enabled));
        digitalvideo_license_disabled = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.digitalvideo_license_disabled));
        DigitalVideoSupportSetup = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.DigitalVideoSupportSetup));
        activateLicenseBG = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.activateLicenseBG));
        // The click listener is attached only when the button exists, and it forwards to the
        // superclass's activateLicense method.
        if (activateLicense!= null) {
            activateLicense.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    activateLicense();
                }

            }
            );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // _Hash is the one extra field carried across recreation; restoreSavedInstanceState_ reads
        // it back under the same "_Hash" key.
        bundle_.putString("_Hash", (_Hash));
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // The bundle is null on first creation, and in that case _Hash keeps its initial value.
        if (savedInstanceState!= null) {
            _Hash = savedInstanceState.getString("_Hash");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentSettingsMicLicensing_.FragmentBuilder_, FragmentSettingsMicLicensing>
    {


        @Override
        public FragmentSettingsMicLicensing build() {
            // Returns the subclass so the wiring above is active, with the arguments gathered by
            // the builder attached.
            FragmentSettingsMicLicensing_ fragment_ = new FragmentSettingsMicLicensing_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
