/*
 * Shows the model's right-hand calibration list in a single-choice ListView, with Add and Remove
 * buttons and a contextual action mode that offers Move Up and Move Down for the checked entry.
 * onStart gets the CalibrationsSetup model, attaches the adapter and click listener, and creates
 * the bindings; onStop disposes them and ends the action mode. Selection runs both ways: a user
 * tap goes through onItemClicked with _click set and writes the model's RightSelectedItem, while a
 * model-side change reaches setRightSelectedItem through a binding and posts a call to
 * onItemClicked with _click clear. _lastChecked and _actionMode are shared by these paths and are
 * reset by onDestroyActionMode.
 */
package com.daldevex.fit.fcmobile.ui.microscope;

import android.app.DialogFragment;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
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
import com.daldevex.fit.fcmobile.application.inspection.CalibrationsSetup;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.ui.FCWindowManager;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_microscope_calibrations)
@SuppressWarnings("StatementWithEmptyBody")
public class FragmentSettingsCalibrationsSetup extends UserControl implements ActionMode.Callback, INotifyPropertyChanged
{
    private final ILogger _logger = FCMLog.getLogger(this);
    /**
     * Filled in onStart and disposed and emptied in onStop, so a restart does not pile duplicate
     * bindings on the same widgets.
     */
    private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();
    private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, so it doubles as the
     * "contextual bar is open" flag.
     */
    private ActionMode _actionMode;
    private ActionMode.Callback _actionCallback = this;
    /**
     * Position of the row that owns the open action mode, or -1 when no row does.
     */
    private int _lastChecked = -1;
    @SuppressWarnings("FieldCanBeLocal")
    private CalibrationsSetup _calibrationsModel;
    @ViewById ListView activeCalibrations;
    @ViewById ObservableButton addCalibration;
    @ViewById ObservableButton removeCalibration;
    /**
     * True only while onItemClick runs, which lets onItemClicked tell a user tap from a selection
     * pushed by the model.
     */
    private boolean _click;
    private ObservableProperty<Calibration> _leftSelectedItem;
    private ObservableProperty<Calibration> _rightSelectedItem;

    public FragmentSettingsCalibrationsSetup()
    {
        super();

        // Both observable properties report changes through this callback, so a change to either
        // one is raised on this fragment's PropertyChanged event under that property's name.
        IActionT<String> _notifyPropertyChanged = new IActionT<String>() {
            @Override
            public void Invoke(String item) {
                NotifyPropertyChanged(item);
            }
        };
        _leftSelectedItem = new ObservableProperty<Calibration>(this, "LeftSelectedItem", Calibration.class, _notifyPropertyChanged, _logger);
        _rightSelectedItem = new ObservableProperty<Calibration>(this, "RightSelectedItem", Calibration.class, _notifyPropertyChanged, _logger);
    }

    @Override
    public IPropertyChangedEvent PropertyChanged() {
        return _propertyChanged;
    }

    protected void NotifyPropertyChanged(String propertyName)
    {
        if (_propertyChanged != null) {
            _propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
        }
    }


    @Override
    public void onStop() {
        for (IBinding binding : _bindings)
        {
            binding.Dispose();
        }
        _bindings.clear();
        // This clears only the fragment's own copy; the model's RightSelectedItem is not touched
        // here.
        _rightSelectedItem.setValue(null);

        getActivity().unregisterForContextMenu(activeCalibrations);

        // Finishing the mode calls onDestroyActionMode, which also clears the list's checks and
        // sets _lastChecked back to -1.
        if(_actionMode!=null)
            _actionMode.finish();

        super.onStop();
    }

    @Override
    public void onStart() {
        // When the fragment is not attached, even super.onStart is skipped.
        if(getActivity()==null)
            return;

        _calibrationsModel = (CalibrationsSetup) getModel();
        // Without a model the base start still runs, but no adapter, listener or binding is set
        // up.
        if (_calibrationsModel == null)
        {
            super.onStart();
            return;
        }

        ObservableArrayAdapter<Calibration> calibrationsAdapter = new ObservableArrayAdapter<Calibration>(
            getActivity(), R.layout.simple_list_item_activated_checked,
            _calibrationsModel.getRightItems()
        );
        // Resizes the list again each time the adapter reports a change, so its height follows the
        // number of items.
        calibrationsAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                FCWindowManager.resizeListView(activeCalibrations, getActivity());
            }
        });

        activeCalibrations.setAdapter(calibrationsAdapter);

        FCWindowManager.resizeListView(activeCalibrations, getActivity());
        getActivity().registerForContextMenu(activeCalibrations);

        // Single choice makes isItemChecked in onItemClicked report the tapped row; tapping a row
        // that is already checked leaves it checked.
        activeCalibrations.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        activeCalibrations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _click = true;
                onItemClicked(position);
                _click = false;
            }
        });

        // Add is enabled only when LeftItems.Count arrives as an Integer above zero: a count of 0
        // gives false, 3 gives true, and null or any other type gives false.
        _bindings.add(new Binding(_calibrationsModel, "LeftItems.Count", addCalibration, "IsEnabled",
                BindingMode.OneWay, new IConverter() {
            @Override
            public Object Convert(Object source) {
                if (source == null)
                    return false;
                else if (source instanceof Integer)
                    return ((Integer)source)>0;
                else
                    return false;
            }

            @Override
            public Object ConvertBack(Object dest) {
                return null;
            }
        }));

        _bindings.add(new Binding(_calibrationsModel, "MoveLeft.CanExecute", removeCalibration, "IsEnabled",
                BindingMode.OneWay, null));

        // These two bindings feed model selection changes into the setters below, which is the
        // only way model-side changes reach the list.
        _bindings.add(new Binding(_calibrationsModel, "LeftSelectedItem", this, "LeftSelectedItem",
                BindingMode.OneWay, null));
        _bindings.add(new Binding(_calibrationsModel, "RightSelectedItem", this, "RightSelectedItem",
                BindingMode.OneWay, null));

        super.onStart();
    }

    /**
     * Rebuilds the action-mode menu from scratch, since whether Move Up or Move Down can run
     * depends on the selected position. The menu is left empty when no row is checked or nothing
     * is selected.
     */
    protected void updateSelection()
    {
        if(_actionMode==null)
            return;

        // Clearing first keeps repeated calls from adding duplicate items.
        _actionMode.getMenu().clear();

        if(_lastChecked==-1 || _rightSelectedItem.getValue()==null)
            return;

        MenuItem moveUp = _actionMode.getMenu().add("Move Up").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                _calibrationsModel.getMoveUp().Execute();
                return true;
            }
        });

        MenuItem moveDown = _actionMode.getMenu().add("Move Down").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                _calibrationsModel.getMoveDown().Execute();
                return true;
            }
        });

        // Items whose model command cannot run are still shown, but disabled; at the top of the
        // list, for example, Move Up would be greyed out.
        if(!_calibrationsModel.getMoveUp().getCanExecute())
            moveUp.setEnabled(false);
        if(!_calibrationsModel.getMoveDown().getCanExecute())
            moveDown.setEnabled(false);
    }

    /**
     * On a user tap of a checked row, this selects the model item and opens the action mode. A
     * second tap on the same row turns the selection off instead: tapping row 2 sets _lastChecked
     * to 2, and tapping row 2 again finishes the mode, unchecks the row and clears the model
     * selection. Without _click, the row is checked and only the local property is set.
     */
    private void onItemClicked(int position)
    {
        if(getActivity()==null)
            return;

        if(_click)
        {
            if(activeCalibrations.isItemChecked(position))
            {
                // The RightSelectedItem binding from onStart carries this model change back into
                // setRightSelectedItem.
                _calibrationsModel.setRightSelectedItem(_calibrationsModel.getRightItems().get(position));

                if(_actionMode==null)
                    getActivity().startActionMode(_actionCallback);
                else if(_lastChecked==position)
                {
                    _actionMode.finish();
                    activeCalibrations.setItemChecked(position, false);

                    _calibrationsModel.setRightSelectedItem(null);

                    _lastChecked = -1;
                    return;
                }

                _lastChecked = position;
                updateSelection();
            }
            else
            {
                if(_actionMode!=null)
                    _actionMode.finish();
            }
        } else
        {
            activeCalibrations.setItemChecked(position, true);
            // Sets the local property only, not the model, because this path is already answering
            // a model change.
            _rightSelectedItem.setValue(_calibrationsModel.getRightItems().get(position));

            if(_actionMode==null)
                getActivity().startActionMode(_actionCallback);

            _lastChecked = position;
        }
    }

    public Calibration getLeftSelectedItem() { return _leftSelectedItem.getValue(); }
    public void setLeftSelectedItem(final Calibration value)
    {
        _leftSelectedItem.setValue(value);
    }

    public Calibration getRightSelectedItem() { return _rightSelectedItem.getValue(); }
    /**
     * Does nothing when the value equals the current non-null selection. The row index is taken at
     * once, but the list work is posted to run later on the list's queue. A non-null value at a
     * row other than _lastChecked is checked through onItemClicked; null clears the checks and
     * finishes the action mode. Both cases then rebuild the menu.
     */
    public void setRightSelectedItem(final Calibration value)
    {
        if(_rightSelectedItem.getValue()==null || !_rightSelectedItem.getValue().equals(value))
        {
            final int position = _calibrationsModel.getRightItems().indexOf(value);
            _rightSelectedItem.setValue(value);
            activeCalibrations.post(new Runnable() {
                @Override
                public void run() {
                    if(value!=null)
                    {
                        if(position!= _lastChecked)
                        {
                            onItemClicked(position);
                        }
                    } else
                    {
                        _rightSelectedItem.setValue(null);
                        activeCalibrations.clearChoices();
                        _lastChecked = -1;
                        if(_actionMode!=null)
                            _actionMode.finish();
                    }

                    updateSelection();
                }
            });
        }
    }

    /**
     * Opens the add dialog, passing the model to it as a serialized Dependencies object under the
     * "DEPENDENCIES" argument key.
     */
    @Click
    void addCalibration()
    {
        DialogSettingsAddCalibration dialog = new DialogSettingsAddCalibration();
        Bundle args = new Bundle();
        DialogSettingsAddCalibration.Dependencies dependencies = new DialogSettingsAddCalibration.Dependencies(_calibrationsModel);
        args.putSerializable("DEPENDENCIES", dependencies);
        dialog.setArguments(args);
        dialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        dialog.show(getActivity().getFragmentManager(), "ADDCALIBRATION_DIALOG");
    }

    @Click
    void removeCalibration()
    {
        // Runs the model's MoveLeft command; the button's enabled state follows that command's
        // CanExecute through the binding made in onStart.
        _calibrationsModel.getMoveLeft().Execute();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets the mode start; its menu is filled later by updateSelection.
        _actionMode = mode;
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        activeCalibrations.clearChoices();
        _lastChecked = -1;
        _actionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }
}
