/*
 * Subclass of FragmentSettingsPowerChekDebug that finds its six buttons, routes their clicks to
 * the parent's handler methods and keeps the inherited _Hash string across recreation. During
 * onCreate it swaps in its own OnViewChangedNotifier so that init_ registers this fragment as a
 * listener and restores _Hash. onCreateView keeps the parent's view, or inflates
 * fragment_settings_pck_debug when the parent returns none. onViewCreated then fires the notifier,
 * which calls onViewChanged to bind the buttons, and onDestroyView drops every view reference
 * again.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableToggleButton;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentSettingsPowerChekDebug_
    extends FragmentSettingsPowerChekDebug
    implements HasViews, OnViewChangedListener
{

    /**
     * Root of this fragment's view tree, null before onCreateView and after onDestroyView;
     * internalFindViewById searches only this tree.
     */
    private View contentView_;
    /**
     * Listeners registered while onCreate runs attach here, and they fire once from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this notifier the current one and returns the one it replaced, so
        // the registration in init_ lands here; restoring the previous notifier afterwards keeps
        // other components from registering on it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so _Hash is already restored when the parent's onCreate
        // runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Returns null while no view exists. The cast is unchecked, so an id whose view has
        // another type fails with ClassCastException at the caller's assignment.
        return ((T) (contentView_ == null ? null : contentView_.findViewById(id)));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view takes priority; attachToRoot is false because the fragment manager
        // adds the returned view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_pck_debug, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these after super lets the old view tree be released; the next onCreateView and
        // onViewCreated pair fills them in again.
        contentView_ = null;
        autoPowerOffButton = null;
        bluetoothButton = null;
        enableAutoPowerOff3 = null;
        disableAutoPowerOff3 = null;
        enableBluetooth3 = null;
        disableBluetooth3 = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's setup, so onViewChanged sees a finished view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentSettingsPowerChekDebug_.FragmentBuilder_ builder() {
        return new FragmentSettingsPowerChekDebug_.FragmentBuilder_();
    }

    /**
     * hasViews is this fragment. Each lookup gives null when the layout lacks that id, and that
     * button then gets no click listener.
     */
    public void onViewChanged(HasViews hasViews) {
        autoPowerOffButton = hasViews.internalFindViewById(R.id.autoPowerOffButton);
        bluetoothButton = hasViews.internalFindViewById(R.id.bluetoothButton);
        enableAutoPowerOff3 = hasViews.internalFindViewById(R.id.enableAutoPowerOff3);
        disableAutoPowerOff3 = hasViews.internalFindViewById(R.id.disableAutoPowerOff3);
        enableBluetooth3 = hasViews.internalFindViewById(R.id.enableBluetooth3);
        disableBluetooth3 = hasViews.internalFindViewById(R.id.disableBluetooth3);
        if (autoPowerOffButton!= null) {
            autoPowerOffButton.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    autoPowerOffButton();
                }

            }
            );
        }
        if (bluetoothButton!= null) {
            bluetoothButton.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    bluetoothButton();
                }

            }
            );
        }
        if (enableAutoPowerOff3 != null) {
            enableAutoPowerOff3 .setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    enableAutoPowerOff3();
                }

            }
            );
        }
        if (disableAutoPowerOff3 != null) {
            disableAutoPowerOff3 .setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    disableAutoPowerOff3();
                }

            }
            );
        }
        if (enableBluetooth3 != null) {
            enableBluetooth3 .setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    enableBluetooth3();
                }

            }
            );
        }
        if (disableBluetooth3 != null) {
            disableBluetooth3 .setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    disableBluetooth3();
                }

            }
            );
        }
    }

    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Stored under the key "_Hash", which restoreSavedInstanceState_ reads back.
        bundle_.putString("_Hash", _Hash);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On first creation there is no bundle, and _Hash keeps whatever value the parent gave it.
        if (savedInstanceState!= null) {
            _Hash = savedInstanceState.getString("_Hash");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentSettingsPowerChekDebug_.FragmentBuilder_, FragmentSettingsPowerChekDebug>
    {


        /**
         * Returns this subclass typed as the parent, so the wiring above applies, with the
         * arguments collected by the builder.
         */
        public FragmentSettingsPowerChekDebug build() {
            FragmentSettingsPowerChekDebug_ fragment_ = new FragmentSettingsPowerChekDebug_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
