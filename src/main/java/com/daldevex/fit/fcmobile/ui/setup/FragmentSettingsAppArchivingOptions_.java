/*
 * Subclass of FragmentSettingsAppArchivingOptions that does its view wiring. onCreate registers
 * this object as a view-changed listener on its own notifier and restores the _Hash string.
 * onCreateView inflates fragment_settings_app_archiving when the superclass gives no view.
 * onViewCreated then fires the notifier, and onViewChanged looks up each widget by id and hooks
 * the add and remove buttons to the inherited addField and removeField methods. onDestroyView
 * drops the root view and every widget reference, and builder() creates this subclass with an
 * arguments bundle.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsAppArchivingOptions_ extends FragmentSettingsAppArchivingOptions implements HasViews, OnViewChangedListener {

    /**
     * Root view from onCreateView that internalFindViewById searches; null before the view exists
     * and again after onDestroyView.
     */
    private View contentView_;
    /**
     * Per-instance notifier: listeners registered during onCreate go into it, and onViewCreated
     * fires them.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so _Hash already holds its restored value when the
        // superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null while no view exists, so every lookup in onViewChanged yields null and the
        // button null checks skip the listeners.
        return ((contentView_ == null) ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass wins; the layout is inflated only when it returns null, with
        // attachToRoot false so the container isn't changed here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_app_archiving, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after super lets the widgets be collected with the view; the next onViewCreated
        // binds them again.
        contentView_ = null;
        activeFields = null;
        addField = null;
        removeField = null;
        enableScratchView = null;
        reportLayout = null;
        reportFormat = null;
        archivingOptions = null;
        fieldSeparator = null;
        exampleFileName = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Fires after super.onViewCreated, so the widget fields are set only once the superclass's
        // own onViewCreated has finished.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout gives a null field; only the two buttons are checked
        // because only they are dereferenced here.
        activeFields = ((ListView) hasViews.internalFindViewById(R.id.activeFields));
        addField = ((ObservableButton) hasViews.internalFindViewById(R.id.addField));
        removeField = ((ObservableButton) hasViews.internalFindViewById(R.id.removeField));
        enableScratchView = ((ObservableCheckBox) hasViews.internalFindViewById(R.id.enableScratchView));
        reportLayout = ((RadioGroup) hasViews.internalFindViewById(R.id.reportLayout));
        reportFormat = ((RadioGroup) hasViews.internalFindViewById(R.id.reportFormat));
        archivingOptions = ((RadioGroup) hasViews.internalFindViewById(R.id.archivingOptions));
        fieldSeparator = ((Spinner) hasViews.internalFindViewById(R.id.fieldSeparator));
        exampleFileName = ((ObservableTextView) hasViews.internalFindViewById(R.id.exampleFileName));
        if (addField != null) {
            addField.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentSettingsAppArchivingOptions_.this.addField();
                }
            });
        }
        if (removeField != null) {
            removeField.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentSettingsAppArchivingOptions_.this.removeField();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Saved under the same key that restoreSavedInstanceState_ reads back.
        bundle_.putString("_Hash", _Hash);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // No bundle on a first creation, in which case _Hash keeps its current value.
        if (savedInstanceState!= null) {
            _Hash = savedInstanceState.getString("_Hash");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FragmentSettingsAppArchivingOptions>
    {


        @Override
        public FragmentSettingsAppArchivingOptions build() {
            // Builds this subclass rather than the base class, so the view wiring above takes
            // part, and attaches the builder's args.
            FragmentSettingsAppArchivingOptions_ fragment_ = new FragmentSettingsAppArchivingOptions_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
