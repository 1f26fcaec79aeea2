/*
 * Adds view lookup, click wiring and saved-state handling on top of FragmentOPM. onCreate makes
 * this instance's OnViewChangedNotifier current while init_ registers the fragment as its own
 * listener, and onCreateView keeps the root view. onViewCreated then fires the notifier, and
 * onViewChanged looks up each widget by id in that root and attaches click listeners that forward
 * to FragmentOPM's methods of the same name. onDestroyView drops the root and every widget
 * reference, so they are looked up again on the next view creation. The _Hash field is written to
 * the state bundle and read back from it under the "_Hash" key.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentOPM_ extends FragmentOPM
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view returned from onCreateView. internalFindViewById searches only inside it, and it
     * is null before the view exists and after onDestroyView.
     */
    private View contentView_;
    /**
     * Notifier owned by this fragment. It gathers the listeners registered during onCreate and
     * calls them once onViewCreated runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this instance's one so the registration in
        // init_ lands here. The previous notifier is put back afterwards so registrations made
        // elsewhere are not affected. init_ runs before super.onCreate, so the listener is in
        // place before the later view callbacks.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view has been created, which is why onViewChanged null-checks each
        // widget before attaching a listener.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from FragmentOPM's onCreateView wins. Only when it returns null is fragment_opm
        // inflated, with attachToRoot false because the fragment manager adds the view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_opm, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing the widget fields after the view is destroyed stops this fragment from holding
        // the old view hierarchy. onViewChanged assigns them again when a new view is created.
        super.onDestroyView();
        contentView_ = null;
        refButton = null;
        storeButton = null;
        wavelengthsButton = null;
        unitsButton = null;
        stopButton = null;
        startButton = null;
        lblReading = null;
        lblWavelength = null;
        lblUnits = null;
        lblFreq = null;
        lblRef = null;
        enterCommentsField = null;
        layoutReading = null;
        wavelengthsFrame = null;
        unitsFrame = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after super.onViewCreated, so contentView_ is already set and the lookups in
        // onViewChanged find the widgets.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id not present in the inflated layout gives null here, and the matching field stays
        // null.
        refButton = ((ObservableButton) hasViews.internalFindViewById(R.id.refButton));
        storeButton = ((ObservableButton) hasViews.internalFindViewById(R.id.storeButton));
        wavelengthsButton = ((ObservableButton) hasViews.internalFindViewById(R.id.wavelengthsButton));
        unitsButton = ((ObservableButton) hasViews.internalFindViewById(R.id.unitsButton));
        stopButton = ((ObservableButton) hasViews.internalFindViewById(R.id.stopButton));
        startButton = ((ObservableButton) hasViews.internalFindViewById(R.id.startButton));
        lblReading = ((ObservableTextView) hasViews.internalFindViewById(R.id.lblReading));
        lblWavelength = ((ObservableTextView) hasViews.internalFindViewById(R.id.lblWavelength));
        lblUnits = ((ObservableTextView) hasViews.internalFindViewById(R.id.lblUnits));
        lblFreq = ((ObservableTextView) hasViews.internalFindViewById(R.id.lblFreq));
        lblRef = ((ObservableTextView) hasViews.internalFindViewById(R.id.lblRef));
        enterCommentsField = ((ObservableEditText) hasViews.internalFindViewById(R.id.enterCommentsField));
        layoutReading = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.layoutReading));
        wavelengthsFrame = ((FrameLayout) hasViews.internalFindViewById(R.id.wavelengthsFrame));
        unitsFrame = ((FrameLayout) hasViews.internalFindViewById(R.id.unitsFrame));
        // Each listener only forwards to the FragmentOPM method of the same name and ignores the
        // clicked view. The two frames get listeners as well as the buttons.
        if (storeButton!= null) {
            storeButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentOPM_ .this.storeButton();
                }

            }
            );
        }
        if (stopButton!= null) {
            stopButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentOPM_ .this.stopButton();
                }

            }
            );
        }
        if (startButton!= null) {
            startButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentOPM_ .this.startButton();
                }

            }
            );
        }
        if (refButton!= null) {
            refButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentOPM_ .this.refButton();
                }

            }
            );
        }
        if (wavelengthsButton!= null) {
            wavelengthsButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentOPM_ .this.wavelengthsButton();
                }

            }
            );
        }
        if (unitsButton!= null) {
            unitsButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentOPM_ .this.unitsButton();
                }

            }
            );
        }
        if (unitsFrame!= null) {
            unitsFrame.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentOPM_ .this.unitsFrame();
                }

            }
            );
        }
        if (wavelengthsFrame!= null) {
            wavelengthsFrame.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentOPM_ .this.wavelengthsFrame();
                }

            }
            );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Only _Hash is added to the bundle. restoreSavedInstanceState_ reads it back under the
        // same key during onCreate.
        bundle_.putString("_Hash", _Hash);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a first creation the bundle is null and _Hash keeps whatever value it already has.
        if (savedInstanceState!= null) {
            _Hash = savedInstanceState.getString("_Hash");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FragmentOPM>
    {


        @Override
        public FragmentOPM build() {
            // Builds this subclass rather than FragmentOPM so the view wiring above applies, and
            // hands over the arguments collected by the builder.
            FragmentOPM_ fragment_ = new FragmentOPM_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
