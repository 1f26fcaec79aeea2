/*
 * Shows the tips of a PowerChekTipSetup model in a single-choice list with add, edit and remove
 * buttons, and keeps the checked row, the model's selected tip and a contextual action bar in
 * step. onStart fetches the model, fills the list and checks the model's selected tip. It also
 * creates one-way bindings from the model's SelectedTip to the edit and remove buttons' IsEnabled
 * and to this control's own SelectedTip property. Taps reach onItemClicked, and changes from the
 * model arrive through setSelectedTip. Both share _lastChecked, _actionMode and _selectedTip with
 * the ActionMode callbacks, and onStop undoes what onStart set up.
 */
package com.daldevex.fit.fcmobile.ui.opm;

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
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.converters.OneWayObjectNotNullConverter;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.opm.PowerChekTipSetup;
import com.daldevex.fit.fcmobile.ui.FCWindowManager;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.usbpowermeter.PowerChekTip;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Acts as its own ActionMode.Callback for the list's action bar, and as an INotifyPropertyChanged
 * source so a binding can target its SelectedTip property.
 */
@EFragment(R.layout.fragment_settings_opm_tips)
public class FragmentSettingsPowerChekTips
	extends UserControl	
	implements ActionMode.Callback, INotifyPropertyChanged
{
	private ILogger _logger = FCMLog.getLogger(this);
	private PowerChekTipSetup _tipsModel;
	private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();
	/**
	 * Its change callback, passed in the constructor, forwards the given property name to
	 * NotifyPropertyChanged.
	 */
	private ObservableProperty<PowerChekTip> _selectedTip;
	private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
	private ActionMode.Callback _actionCallback = this;
	/**
	 * Set by onCreateActionMode and cleared by onDestroyActionMode; null means no action bar is
	 * showing.
	 */
	private ActionMode _actionMode;
	/**
	 * True only while a user tap is being handled, which lets onItemClicked tell taps apart from
	 * calls made by setSelectedTip.
	 */
	private boolean _click;
	
	@ViewById	
	ListView activeTips;
	@ViewById	
	ObservableButton addTip;
	@ViewById	
	ObservableButton editTip;
	@ViewById	
	ObservableButton removeTip;
	/**
	 * Position of the checked row, or -1 when no row is checked.
	 */
	private int _lastChecked = -1;


	public FragmentSettingsPowerChekTips()
	{	
		_selectedTip = new ObservableProperty<PowerChekTip>(
				this, "SelectedTip", PowerChekTip.class, 				
				new IActionT<String>() { public void Invoke(String item) { NotifyPropertyChanged(item); } },
				_logger);
	}
	@Override
	public IPropertyChangedEvent PropertyChanged()
	{
		return _propertyChanged;
	}
	
	
	protected void NotifyPropertyChanged(String propertyName)
	{
		if(_propertyChanged != null)
			_propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
	}
	
	
	@Override
	public void onStop()
	{
		// onStart creates three bindings on every start, so without disposing and clearing here
		// they would pile up and keep the model driving these views.
		for(IBinding binding : _bindings)
			binding.Dispose();
		_bindings.clear();
		
		getActivity().unregisterForContextMenu(activeTips);
		
		// finish() triggers onDestroyActionMode, which clears the list choices and _lastChecked.
		if(_actionMode != null)
			_actionMode.finish();
		
		super.onStop();
	}
	
	@Override
	public void onStart()
	{
		if(getActivity() == null)
			return;
		
		// A model of any other type throws ClassCastException; a null model leaves the list unset
		// but still lets super.onStart run.
		_tipsModel = (PowerChekTipSetup) getModel();
		
		if(_tipsModel != null) 
		{
			ObservableArrayAdapter<PowerChekTip> tipsAdapter = new ObservableArrayAdapter<PowerChekTip>(getActivity(), R.layout.simple_list_item_activated_checked, _tipsModel.getTips());
			// Resizes the list whenever the adapter reports a data change, so adding or removing a
			// tip changes its height.
			tipsAdapter.registerDataSetObserver(new DataSetObserver()
			{
				@Override
				public void onChanged()
				{
					super.onChanged();
					FCWindowManager.resizeListView(activeTips, getActivity());
				}
			});
						
			activeTips.setAdapter(tipsAdapter);
			FCWindowManager.resizeListView(activeTips, getActivity());
					
			getActivity().registerForContextMenu(activeTips);
			activeTips.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			// indexOf gives -1 when the model has no selected tip or the tip is not in the list.
			int position = _tipsModel.getTips().indexOf(_tipsModel.getSelectedTip());
			activeTips.setItemChecked(position, true);
			activeTips.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{					
					// The flag is set only for the length of the call, so later calls from
					// setSelectedTip take the other branch.
					_click = true;
					onItemClicked(position);
					_click = false;
				}
			});
			
			// The first two bindings drive the edit and remove buttons' IsEnabled through the
			// converter; the third pushes the model's SelectedTip into this control's SelectedTip
			// property.
			_bindings.add(new com.daldevex.fit.applications.binding.Binding(_tipsModel, "SelectedTip", editTip, "IsEnabled", BindingMode.OneWay, new OneWayObjectNotNullConverter()));
			_bindings.add(new com.daldevex.fit.applications.binding.Binding(_tipsModel, "SelectedTip", removeTip, "IsEnabled", BindingMode.OneWay, new OneWayObjectNotNullConverter()));
			_bindings.add(new com.daldevex.fit.applications.binding.Binding(_tipsModel, "SelectedTip", this, "SelectedTip", BindingMode.OneWay, null));
		}
		
		super.onStart();
	}
	
	/**
	 * Rebuilds the action bar menu. It is skipped without an action bar, left empty when no row or
	 * tip is selected, and otherwise gets Move Up and Move Down, each disabled when the model's
	 * command cannot execute.
	 */
	protected void updateSelection()
	{
		if(_actionMode == null) 
			return;
		
		_actionMode.getMenu().clear();
		
		if(_lastChecked == -1 || _selectedTip.getValue() == null)
			return;
		
		MenuItem moveUp = _actionMode.getMenu().add("Move Up").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				_tipsModel.getMoveUp().Execute();
				// Returning true consumes the click, so onActionItemClicked is not consulted.
				return true;
			}
		});
		MenuItem moveDown = _actionMode.getMenu().add("Move Down").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				_tipsModel.getMoveDown().Execute();
				return true;
			}
		});
		 
		if(!_tipsModel.getMoveUp().getCanExecute()) moveUp.setEnabled(false);
		if(!_tipsModel.getMoveDown().getCanExecute()) moveDown.setEnabled(false);
	}
	
	/**
	 * Example tap on row 2 with no action bar: the model's tip becomes tip 2, the bar starts and
	 * _lastChecked becomes 2. A second tap on row 2 takes the branch that finishes the bar,
	 * unchecks the row, clears the model's tip and sets _lastChecked back to -1.
	 */
	private void onItemClicked(int position)
	{
		if(getActivity() == null)
			return;
		
		if(_click)
		{
			if(activeTips.isItemChecked(position))
			{
				_tipsModel.setSelectedTip(_tipsModel.getTips().get(position));
				
				// Start the CAB using the ActionMode.Callback defined above
				if (_actionMode == null) {
					// onCreateActionMode stores the new mode in _actionMode.
					getActivity().startActionMode(_actionCallback);
				}
				else if(_lastChecked == position)
				{
					_actionMode.finish();
					activeTips.setItemChecked(position, false);
					_tipsModel.setSelectedTip(null);
					_lastChecked = -1;
					return;
				}
				
				_lastChecked = position;
				updateSelection();
			}
			else if(_actionMode != null)
			{
				// A tap that left the row unchecked closes the bar, which in turn clears the
				// choices.
				_actionMode.finish();
			}
		}
		else
		{
			// This path is taken only from setSelectedTip, which calls updateSelection itself
			// afterwards.
			activeTips.setItemChecked(position, true);
			_selectedTip.setValue(_tipsModel.getTips().get(position));
			if (_actionMode == null) {
				getActivity().startActionMode(_actionCallback);
			}					
			_lastChecked = position;
		}
	}			
	
	public PowerChekTip getSelectedTip()
	{
		return _selectedTip.getValue();
	}
	
	public void setSelectedTip(final PowerChekTip value)
	{
		// Works even when both the current value and value are null, and then posts the clearing
		// branch.
		if(_selectedTip.getValue() == null || !_selectedTip.getValue().equals(value))
		{
			final int position = _tipsModel.getTips().indexOf(value);
			
			_selectedTip.setValue(value);
			// The list work is posted to the list's queue, so it runs after the current event or
			// binding update has finished.
			activeTips.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(value != null)
					{
						// When a tap has already checked this row, position equals _lastChecked,
						// so the row is not handled twice.
						if(position != _lastChecked)
							onItemClicked(position);
					}
					else
					{
						_selectedTip.setValue(null);
						activeTips.clearChoices();
						_lastChecked = -1;
						if(_actionMode != null)
							_actionMode.finish();
					}
					updateSelection();
				}				
			});
		}
	}
	
	@Click
	void addTip () {
		DialogSettingsAddTip dialog = new DialogSettingsAddTip();
		
		//Pass the model of the using control as a dependency to the Dialog
		Bundle args = new Bundle();
		DialogSettingsAddTip.Dependencies dependencies = new DialogSettingsAddTip.Dependencies(_tipsModel);
		// The model reaches the dialog as a Serializable Dependencies object under the key
		// "DEPENDENCIES".
		args.putSerializable("DEPENDENCIES", dependencies);
		dialog.setArguments(args);
		
		dialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		dialog.show(getActivity().getFragmentManager(), "ADD_TIP_DIALOG");
	}
	
	@Click
	void editTip () {
		DialogSettingsEditTip dialog = new DialogSettingsEditTip();
		
		//Pass the model of the using control as a dependency to the Dialog
		Bundle args = new Bundle();
		// Needs a non-null selected tip on the model; the button's IsEnabled is bound to the
		// model's SelectedTip in onStart.
		DialogSettingsEditTip.Dependencies dependencies = new DialogSettingsEditTip.Dependencies(_tipsModel, _tipsModel.getSelectedTip().getName(), _tipsModel.getSelectedTip().getOffset());
		args.putSerializable("DEPENDENCIES", dependencies);
		dialog.setArguments(args);		
		
		dialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		dialog.show(getActivity().getFragmentManager(), "EDIT_TIP_DIALOG");
	}
	
	@Click
	void removeTip () {
		// Uses this control's copy of the selection, and does nothing when either it or the model
		// is null.
		PowerChekTip tip = _selectedTip.getValue();
		if(tip != null && _tipsModel != null)
			_tipsModel.getDeleteTip().Execute(tip);
	}
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		// Menu items get their own click listeners in updateSelection.
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		// Returning true lets the action bar appear.
		_actionMode = mode;
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// Runs however the bar closes, by the user or through finish(), so the list and
		// _lastChecked are reset in either case.
		activeTips.clearChoices();
		_lastChecked = -1;
		_actionMode = null;	
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// False because the menu is edited directly in updateSelection instead of here.
		return false;
	}
}
