package com.daldevex.fit.fcmobile.ui.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsAppProfiles_
    extends FragmentSettingsAppProfiles
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener registered by init_ goes to this fragment's own notifier; the previous
        // notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs first so _Hash is restored before the base onCreate.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only when the base returns no view; not attached, the framework adds it
            // to the container.
            contentView_ = inflater.inflate(R.layout.fragment_settings_app_profiles, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The fragment can outlive its view, so the references are cleared here; onViewChanged
        // sets them again.
        super.onDestroyView();
        contentView_ = null;
        addProfile = null;
        removeProfile = null;
        activeProfiles = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fields are filled here, before the base onStart binds them.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        addProfile = ((ObservableButton) hasViews.internalFindViewById(R.id.addProfile));
        removeProfile = ((ObservableButton) hasViews.internalFindViewById(R.id.removeProfile));
        activeProfiles = ((ListView) hasViews.internalFindViewById(R.id.activeProfiles));
        // A missing id leaves its field null; only buttons that were found get click listeners.
        if (addProfile!= null) {
            addProfile.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentSettingsAppProfiles_ .this.addProfile();
                }

            }
            );
        }
        if (removeProfile!= null) {
            removeProfile.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentSettingsAppProfiles_ .this.removeProfile();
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
            _Hash = savedInstanceState.getString("_Hash");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FragmentSettingsAppProfiles>
    {


        @Override
        public FragmentSettingsAppProfiles build() {
            // Builds this subclass so the view wiring is active, with the builder's arguments.
            FragmentSettingsAppProfiles_ fragment_ = new FragmentSettingsAppProfiles_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
