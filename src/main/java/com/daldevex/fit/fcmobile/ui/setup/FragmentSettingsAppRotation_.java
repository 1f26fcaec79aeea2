/*
 * Wires a settings layout's rotation widgets into the base fragment's fields and routes two
 * buttons' clicks to base methods. onCreate registers this fragment on its own notifier and
 * restores _Hash before the base onCreate runs. onCreateView keeps the root view in contentView_.
 * onViewCreated then fires the notifier, whose onViewChanged call looks up four ids in that root
 * and attaches click listeners. onDestroyView clears those fields and onSaveInstanceState writes
 * _Hash back. The nested builder is the way to create instances that carry this wiring.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsAppRotation_
    extends FragmentSettingsAppRotation
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view searched by internalFindViewById; it is null outside the span from onCreateView to
     * onDestroyView.
     */
    private View contentView_;
    /**
     * Per-instance notifier whose only listener is this fragment, added in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener registered by init_ goes to this fragment's own notifier; the previous
        // notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs while this fragment's notifier is the current one, so its registration lands
        // there rather than in a notifier shared with other code.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the notifier that was current before, since replaceNotifier swaps a single
        // static slot.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when there is no view, so onViewChanged would then leave every field null
        // and attach no listeners.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the base wins and the rotation layout is skipped, so its ids must
        // exist in that view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only when the base returns no view; not attached, the framework adds it
            // to the container.
            contentView_ = inflater.inflate(R.layout.fragment_settings_app_rotation, container, false);
        }
        // The same object is later handed to onViewCreated and searched by onViewChanged.
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The fragment can outlive its view, so the references are cleared here; onViewChanged
        // sets them again.
        super.onDestroyView();
        // Nulling contentView_ also makes any later internalFindViewById call return null.
        contentView_ = null;
        useSystemRotation = null;
        currentRotation = null;
        unlockOrientation = null;
        lockOrientation = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // A null bundle means first creation, and _Hash is then left unchanged.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fields are filled here, before the base onStart binds them.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Callers set arguments on this builder and call build.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A widget of another type under one of these ids makes the cast throw ClassCastException.
        useSystemRotation = ((ObservableCheckBox) hasViews.internalFindViewById(R.id.useSystemRotation));
        currentRotation = ((ObservableTextView) hasViews.internalFindViewById(R.id.currentRotation));
        unlockOrientation = ((ObservableButton) hasViews.internalFindViewById(R.id.unlockOrientation));
        lockOrientation = ((ObservableButton) hasViews.internalFindViewById(R.id.lockOrientation));
        // A missing id leaves its field null; only buttons that were found get click listeners.
        if (lockOrientation!= null) {
            // Each new view gets new listeners, because onViewChanged runs again after every
            // onViewCreated.
            lockOrientation.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The click is forwarded to the base class's lockOrientation; the clicked view
                    // is ignored.
                    FragmentSettingsAppRotation_ .this.lockOrientation();
                }

            }
            );
        }
        if (unlockOrientation!= null) {
            unlockOrientation.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Forwards to the base class's unlockOrientation, just as the lock button
                    // forwards to lockOrientation.
                    FragmentSettingsAppRotation_ .this.unlockOrientation();
                }

            }
            );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // The key must match the one read in restoreSavedInstanceState_.
        bundle_.putString("_Hash", _Hash);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // If the bundle lacks the key, getString returns null and _Hash becomes null.
            _Hash = savedInstanceState.getString("_Hash");
        }
    }

    /**
     * Inherits the argument bundle, args, from FragmentBuilder; only build is overridden.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FragmentSettingsAppRotation>
    {


        @Override
        public FragmentSettingsAppRotation build() {
            // Builds this subclass so the view wiring is active, with the builder's arguments.
            FragmentSettingsAppRotation_ fragment_ = new FragmentSettingsAppRotation_();
            // The arguments are set on the new fragment before it is returned, so they are in
            // place before any transaction adds it.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
