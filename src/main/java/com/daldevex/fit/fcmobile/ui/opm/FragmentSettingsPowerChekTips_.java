/*
 * Subclass of FragmentSettingsPowerChekTips that fills its list and button fields from the view,
 * sends button clicks to addTip, editTip and removeTip, and keeps _Hash across recreation.
 * onCreate installs its own notifier around init_, which registers this fragment as a listener and
 * restores _Hash. onViewCreated fires the notifier so onViewChanged can look up the views, and
 * onDestroyView nulls them again.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsPowerChekTips_
    extends FragmentSettingsPowerChekTips
    implements HasViews, OnViewChangedListener
{

    /**
     * Null outside the span from onCreateView to onDestroyView; lookups return null during that
     * time.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is put back at the end of onCreate, so only this fragment's
        // registration goes to onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) (contentView_ == null ? null : contentView_.findViewById(id)));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used when it returns one; otherwise fragment_settings_opm_tips is
        // inflated without being attached to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_opm_tips, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        // Once these fields are null, the parent's onStop still passes activeTips to
        // unregisterForContextMenu, which holds because onStop comes before onDestroyView.
        super.onDestroyView();
        contentView_ = null;
        activeTips = null;
        addTip = null;
        editTip = null;
        removeTip = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, so the field lookups happen once the layout is complete.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentSettingsPowerChekTips_.FragmentBuilder_ builder() {
        return new FragmentSettingsPowerChekTips_.FragmentBuilder_();
    }

    /**
     * The casts fail with ClassCastException if an id refers to a view of another type; a missing
     * id gives null and skips that listener.
     */
    public void onViewChanged(HasViews hasViews) {
        activeTips = ((ListView) hasViews.internalFindViewById(R.id.activeTips));
        addTip = ((ObservableButton) hasViews.internalFindViewById(R.id.addTip));
        editTip = ((ObservableButton) hasViews.internalFindViewById(R.id.editTip));
        removeTip = ((ObservableButton) hasViews.internalFindViewById(R.id.removeTip));
        if (addTip!= null) {
            addTip.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    addTip();
                }

            }
            );
        }
        if (editTip!= null) {
            editTip.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    editTip();
                }

            }
            );
        }
        if (removeTip!= null) {
            removeTip.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    removeTip();
                }

            }
            );
        }
    }

    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // _Hash is written under "_Hash" and read back in restoreSavedInstanceState_ only when a
        // bundle exists.
        bundle_.putString("_Hash", _Hash);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            _Hash = savedInstanceState.getString("_Hash");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentSettingsPowerChekTips_.FragmentBuilder_, FragmentSettingsPowerChekTips>
    {


        /**
         * Creates this subclass so the view wiring applies, and gives it the builder's arguments.
         */
        public FragmentSettingsPowerChekTips build() {
            FragmentSettingsPowerChekTips_ fragment_ = new FragmentSettingsPowerChekTips_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
