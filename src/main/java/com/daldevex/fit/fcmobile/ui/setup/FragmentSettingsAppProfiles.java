/*
 * Shows the profiles model's right-hand item list in a single-choice ListView and lets the user
 * add a profile through a dialog, remove the selected one, and move it up or down from a
 * contextual action mode menu. onStart takes the ProfilesSetup model, attaches an adapter over
 * getRightItems, and binds the add and remove buttons' enabled state and the model's two selection
 * properties into this fragment's own observable properties; onStop disposes those bindings.
 * Selection flows both ways: a user tap runs onItemClicked with _click set and pushes the choice
 * into the model, while a model change arriving through setRightSelectedItem posts a replay of
 * onItemClicked with _click false. _lastChecked and _actionMode are shared by both paths and by
 * the ActionMode callbacks.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.setup.ProfilesSetup;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.ui.FCWindowManager;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment (part of Profiles-Settings)
 */
@EFragment(R.layout.fragment_settings_app_profiles)
public class FragmentSettingsAppProfiles extends UserControl implements ActionMode.Callback, INotifyPropertyChanged
{
    private ILogger _logger = FCMLog.getLogger(this);

    /**
     * Filled in onStart; each binding is disposed and the list cleared in onStop, so a later
     * restart does not stack duplicate bindings.
     */
    private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

    /**
     * Raised by NotifyPropertyChanged; both observable selection properties report their changes
     * through it.
     */
    private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();

    /**
     * True only while a real list tap runs onItemClicked; a replay posted by setRightSelectedItem
     * runs with it false and takes the other branch.
     */
    private boolean _click;

    @ViewById
    ObservableButton addProfile;

    @ViewById
    ObservableButton removeProfile;

    @ViewById
    ListView activeProfiles;

    /**
     * Assigned in onStart; the click handlers and setRightSelectedItem dereference it directly, so
     * they rely on onStart having run with a model.
     */
    private ProfilesSetup _profilesModel;

    /**
     * Assigned in onCreateActionMode and set back to null in onDestroyActionMode, so it is
     * non-null while the action mode is open.
     */
    private ActionMode _actionMode;

    /**
     * Handed to startActionMode so this fragment receives the action mode callbacks below.
     */
    private ActionMode.Callback _actionCallback = this;
    /**
     * Position of the row that owns the open action mode, or -1 for none; a second tap on that
     * same position closes the mode.
     */
    private int _lastChecked = -1;
    private ObservableProperty<InspectionProfile> _leftSelectedItem;
    private ObservableProperty<InspectionProfile> _rightSelectedItem;

    public FragmentSettingsAppProfiles()
    {
        super();
        // The name passed here matches the target property name used by the binding in onStart;
        // the callback forwards each change to NotifyPropertyChanged.
        _leftSelectedItem = new ObservableProperty<InspectionProfile>(this,
                "LeftSelectedItem",
                InspectionProfile.class,
                new IActionT<String>()
                {
                    @Override
                    public void Invoke(String item)
                    {
                        NotifyPropertyChanged(item);
                    }
                },
                _logger);

        _rightSelectedItem = new ObservableProperty<InspectionProfile>(this,
                "RightSelectedItem",
                InspectionProfile.class,
                new IActionT<String>()
                {
                    @Override
                    public void Invoke(String item)
                    {
                        NotifyPropertyChanged(item);
                    }
                },
                _logger);
    }

    @Override
    public IPropertyChangedEvent PropertyChanged()
    {
        return _propertyChanged;
    }

    /**
     * The null check keeps a notification from failing if the event object is missing.
     */
    protected void NotifyPropertyChanged(String propertyName)
    {
        if (_propertyChanged != null)
        {
            _propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
        }
    }

    @Override
    public void onStop()
    {
        for (IBinding binding : _bindings)
        {
            binding.Dispose();
        }
        _bindings.clear();
        // Resetting the local selection after the bindings are gone makes the next onStart's
        // RightSelectedItem binding pass the changed-value test in setRightSelectedItem, even when
        // the model still holds the same item.
        _rightSelectedItem.setValue(null);

        // Pairs with registerForContextMenu in onStart.
        getActivity().unregisterForContextMenu(activeProfiles);
        if (_actionMode != null)
            _actionMode.finish();
        super.onStop();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Fragment#onStart()
     * 
     * Gives UI-controls contents
     */
    @Override
    public void onStart()
    {
        // Without an attached activity the whole setup is skipped, super.onStart included.
        if (getActivity() != null)
        {
            _profilesModel = (ProfilesSetup)getModel();

            if (_profilesModel != null)
            {
                // The adapter wraps the model's right-item list; the observer resizes the ListView
                // every time the adapter reports a data change, such as after an add, remove or
                // move.
                ObservableArrayAdapter<InspectionProfile> profilesAdapter =
                        new ObservableArrayAdapter<InspectionProfile>(getActivity(),
                                R.layout.simple_list_item_activated_checked,
                                _profilesModel.getRightItems());
                profilesAdapter.registerDataSetObserver(new DataSetObserver()
                {
                    @Override
                    public void onChanged()
                    {
                        super.onChanged();
                        // resize the list to fit its contents
                        FCWindowManager.resizeListView(activeProfiles, getActivity());
                    }
                });

                activeProfiles.setAdapter(profilesAdapter);
                // Initial resize, since the observer only fires on later changes.
                FCWindowManager.resizeListView(activeProfiles, getActivity());

                getActivity().registerForContextMenu(activeProfiles);
                activeProfiles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                activeProfiles.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // The flag is raised only around this call, so onItemClicked can tell a
                        // tap from a replay.
                        _click = true;
                        onItemClicked(position);
                        _click = false;
                    }
                });

                // The add button is enabled only when LeftItems.Count is an Integer above zero: 3
                // gives true, while 0, null or a non-Integer give false.
                _bindings.add(new Binding(_profilesModel,
                        "LeftItems.Count",
                        addProfile,
                        "IsEnabled",
                        BindingMode.OneWay,
                        new IConverter()
                        {
                            @Override
                            public Object Convert(Object source)
                            {
                                if (source == null)
                                    return false;
                                if (source instanceof Integer && (Integer)source > 0)
                                    return true;
                                return false;
                            }

                            @Override
                            public Object ConvertBack(Object dest)
                            {
                                return null;
                            }
                        }));

                // Remove is enabled by the same MoveLeft command that removeProfile executes.
                _bindings.add(new Binding(_profilesModel,
                        "MoveLeft.CanExecute",
                        removeProfile,
                        "IsEnabled",
                        BindingMode.OneWay,
                        null));

                // These two bindings feed the model's selections into this fragment's
                // LeftSelectedItem and RightSelectedItem properties.
                _bindings.add(new Binding(_profilesModel,
                        "LeftSelectedItem",
                        this,
                        "LeftSelectedItem",
                        BindingMode.OneWay,
                        null));
                _bindings.add(new Binding(_profilesModel,
                        "RightSelectedItem",
                        this,
                        "RightSelectedItem",
                        BindingMode.OneWay,
                        null));
            }

            super.onStart();
        }
    }

    /**
     * Rebuilds the action mode menu from scratch, clearing it first so repeated calls don't stack
     * items. Move Up and Move Down are added only when a row is recorded and a right selection
     * exists, and each is disabled when its model command cannot execute. Nothing happens while no
     * action mode is open.
     */
    protected void updateSelection()
    {
        if (_actionMode != null)
        {
            _actionMode.getMenu().clear();

            if (_lastChecked != -1 && _rightSelectedItem.getValue() != null)
            {
                MenuItem moveUp =
                        _actionMode.getMenu().add("Move Up").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                // Each menu item runs the matching model command straight from its
                                // own click listener.
                                _profilesModel.getMoveUp().Execute();
                                return true;
                            }
                        });
                MenuItem moveDown = _actionMode.getMenu()
                        .add("Move Down")
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                _profilesModel.getMoveDown().Execute();
                                return true;
                            }
                        });
                // Enabled state is read only at build time; it changes only when updateSelection
                // runs again.
                if (!_profilesModel.getMoveUp().getCanExecute())
                    moveUp.setEnabled(false);
                if (!_profilesModel.getMoveDown().getCanExecute())
                    moveDown.setEnabled(false);
            }
        }
    }

    /**
     * Tap path: if the ListView now shows the row checked, the model selection is set and the
     * action mode opened if needed; tapping the row that already owns an open mode closes it
     * instead. E.g. tap row 2 with no mode: selection becomes item 2 and _lastChecked 2; tap row 2
     * again: mode finished, row unchecked, selection null, _lastChecked -1. Replay path: the row
     * is checked here and only the local property is set.
     */
    private void onItemClicked(final int position)
    {
        if (getActivity() != null)
        {
            if (_click)
            {
                if (activeProfiles.isItemChecked(position))
                {
                    _profilesModel.setRightSelectedItem(_profilesModel.getRightItems()
                            .get(position));

                    if (_actionMode == null)
                    {
                        getActivity().startActionMode(_actionCallback);
                    }
                    else if (_lastChecked == position)
                    {
                        _actionMode.finish();
                        activeProfiles.setItemChecked(position, false);
                        _profilesModel.setRightSelectedItem(null);
                        _lastChecked = -1;
                        return;
                    }

                    _lastChecked = position;
                    updateSelection();
                }
                else
                {
                    // The tap left the row unchecked, so the open mode is closed.
                    if (_actionMode != null)
                        _actionMode.finish();
                }
            }
            else
            {
                // Replay from setRightSelectedItem: the ListView has not checked the row itself,
                // so it is checked here.
                activeProfiles.setItemChecked(position, true);
                _rightSelectedItem.setValue(_profilesModel.getRightItems()
                        .get(position));

                if (_actionMode == null)
                    getActivity().startActionMode(_actionCallback);
                _lastChecked = position;
            }
        }
    }

    public InspectionProfile getLeftSelectedItem()
    {
        return _leftSelectedItem.getValue();
    }

    public void setLeftSelectedItem(InspectionProfile value)
    {
        _leftSelectedItem.setValue(value);
    }

    public InspectionProfile getRightSelectedItem()
    {
        return _rightSelectedItem.getValue();
    }

    /**
     * Acts only when the value differs from the current local one; a null current value always
     * counts as a change. The list index is read now, and the list work is posted to run later on
     * the ListView's queue. A non-null value on a row other than _lastChecked replays
     * onItemClicked; null clears the choices and closes the mode. Either way updateSelection then
     * rebuilds the menu.
     */
    public void setRightSelectedItem(final InspectionProfile value)
    {
        if (_rightSelectedItem.getValue() == null || !_rightSelectedItem.getValue()
                .equals(value))
        {
            final int position = _profilesModel.getRightItems().indexOf(value);
            _rightSelectedItem.setValue(value);

            activeProfiles.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (value != null)
                    {
                        if (position != _lastChecked)
                        {
                            FragmentSettingsAppProfiles.this.onItemClicked(position);
                        }
                    }
                    else
                    {
                        _rightSelectedItem.setValue(null);
                        activeProfiles.clearChoices();
                        _lastChecked = -1;
                        if (_actionMode != null)
                            _actionMode.finish();
                    }
                    updateSelection();
                }
            });
        }
    }

    /**
     * Opens the add-profile dialog, passing the model inside a Serializable Dependencies object
     * under the "DEPENDENCIES" argument key.
     */
    @Click
    void addProfile()
    {
        DialogSettingsAppAddProfile dialog = new DialogSettingsAppAddProfile();
        Bundle args = new Bundle();

        DialogSettingsAppAddProfile.Dependencies dependencies =
                new DialogSettingsAppAddProfile.Dependencies(_profilesModel);

        args.putSerializable("DEPENDENCIES", dependencies);

        dialog.setArguments(args);
        dialog.setStyle(0, android.R.style.Theme_Holo_Dialog);
        dialog.show(getActivity().getFragmentManager(), "ADDPROFILE_DIALOG");
    }

    @Click
    void removeProfile()
    {
        // Runs the same command whose CanExecute drives this button's enabled state.
        _profilesModel.getMoveLeft().Execute();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        // Menu items built in updateSelection carry their own click listeners; this callback
        // handles nothing.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // The menu starts empty here; updateSelection fills it.
        _actionMode = mode;
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Runs whether the mode was finished by code or closed by the user; it resets the list and
        // _lastChecked but leaves the model's selection as it is.
        activeProfiles.clearChoices();
        _lastChecked = -1;
        _actionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // Returns false because this callback never changes the menu; updateSelection changes it
        // instead.
        return false;
    }
}
