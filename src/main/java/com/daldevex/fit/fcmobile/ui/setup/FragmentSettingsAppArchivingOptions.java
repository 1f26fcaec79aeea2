/*
 * Edits report archiving settings on a ReportOptionsSetup model that onStart takes from
 * getModel(). Radio groups and a spinner are set from the model's settings, then listeners write
 * user changes back. The active-field list shows the field chooser's right items; taps go through
 * onItemClicked, which records the checked row in _lastChecked and opens a contextual action mode
 * whose Move Up/Move Down items updateSelection rebuilds. One-way bindings created in onStart push
 * model state into the buttons, the example file name and this fragment's
 * LeftSelectedItem/RightSelectedItem properties, and onStop disposes them, so each onStart needs a
 * matching onStop.
 */
package com.daldevex.fit.fcmobile.ui.setup;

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
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.settings.FieldSeparator;
import com.daldevex.fit.fcmobile.application.settings.ReportingMethod;
import com.daldevex.fit.fcmobile.application.setup.NamingPatternField;
import com.daldevex.fit.fcmobile.application.setup.ReportOptionsSetup;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.ui.FCWindowManager;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_app_archiving)
public class FragmentSettingsAppArchivingOptions extends UserControl implements ActionMode.Callback, INotifyPropertyChanged {
    @ViewById()
    RadioGroup reportFormat;
	@ViewById()
	ObservableCheckBox enableScratchView;
	/**
	 * Handed out by PropertyChanged(); NotifyPropertyChanged raises it with this fragment as
	 * sender and the changed property's name.
	 */
	private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
	
	/// <summary>		
	/// Raises a PropertyChanged event about this object using the given propertyName.
	/// </summary>		
	/// <param name="propertyName">		
	/// The name of the property that has changed.
	/// </param>		
	protected void NotifyPropertyChanged(String propertyName)		
	{		
	if (_propertyChanged != null)		
	{		
	_propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));		
	}		
	}		

	@Override
	public IPropertyChangedEvent PropertyChanged()		
	{		
		return _propertyChanged;		
	}
	
	@ViewById()
	RadioGroup archivingOptions;
	@ViewById()
	ObservableTextView exampleFileName;
	@ViewById()
	RadioGroup reportLayout;
	@ViewById()
	Spinner fieldSeparator;
	@ViewById()
	ListView activeFields;
	@ViewById()
	ObservableButton addField;
	@ViewById()
	ObservableButton removeField;
	
	/**
	 * Set in onCreateActionMode and cleared in onDestroyActionMode; null means no contextual
	 * action bar is showing.
	 */
	private ActionMode _actionMode;
	private ActionMode.Callback _actionCallback = this;
	/**
	 * True only while onItemClick runs onItemClicked, so that method can tell a user tap from the
	 * programmatic selection posted by setRightSelectedItem.
	 */
	private boolean _click;
	private ReportOptionsSetup _archivingModel;
	/**
	 * List position treated as the checked row, or -1 when none; compared against new positions to
	 * detect a repeat tap.
	 */
	private int _lastChecked = -1;
	private ILogger _logger = FCMLog.getLogger(this);	
	/**
	 * Bindings made in onStart; onStop disposes and clears them so a restart does not stack
	 * duplicates.
	 */
	private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();	
	
	 /**
	  * Back the LeftSelectedItem and RightSelectedItem properties; their callbacks pass the
	  * property name to NotifyPropertyChanged.
	  */
	 private ObservableProperty<NamingPatternField> _leftSelectedItem;
	    private ObservableProperty<NamingPatternField> _rightSelectedItem;
	    /**
	     * Built in the constructor rather than as field initializers because field initializers,
	     * including _logger, have already run by the time the body executes.
	     */
	    public FragmentSettingsAppArchivingOptions()
	    {
	    	Class<NamingPatternField> fieldClass = NamingPatternField.class;
	        _leftSelectedItem = new ObservableProperty<NamingPatternField>(this, "LeftSelectedItem", fieldClass, new IActionT<String>()
	        		{
						@Override
						public void Invoke(String item) {
							NotifyPropertyChanged(item);
						}
	        		}, _logger);
	        _rightSelectedItem = new ObservableProperty<NamingPatternField>(this, "RightSelectedItem", NamingPatternField.class, new IActionT<String>()
	        {
				@Override
				public void Invoke(String item) {
					NotifyPropertyChanged(item);
				}
	        }, _logger);
	    	
	    }
	/**
	 * Disposes the bindings first so that later model changes no longer reach views being stopped.
	 */
	@Override
	public void onStop()
	{
		for(IBinding b : _bindings) 
    	{
    		b.Dispose();
    	}
		_bindings.clear();
		// Set directly, not through setRightSelectedItem, so no list update is posted while
		// stopping.
		_rightSelectedItem.setValue(null);
		getActivity().unregisterForContextMenu(activeFields);
		
		if (_actionMode != null) {
			// Finishing the mode runs onDestroyActionMode, which clears the list's checks and
			// _lastChecked.
			_actionMode.finish();
		}
		
		super.onStop();
	}
	
	@Override
	public void onStart()
	{
		// When getModel() returns null, all wiring is skipped and only super.onStart runs.
		_archivingModel = (ReportOptionsSetup)getModel();
		
		if(_archivingModel != null)
		{
			ReportFormat rpt = _archivingModel.getSettings().getFormat();
			
			// Any format other than PDF, including unexpected values, checks the HTML button. The
			// listener is attached after this, so seeding the button does not write back to the
			// model.
			switch(rpt)
			{
			case HTML:
				reportFormat.check(R.id.htmlReport);
				break;
			case PDF:
				reportFormat.check(R.id.pdfReport);
				break;
				default:
					reportFormat.check(R.id.htmlReport);
					break;
			}
			
			reportFormat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// An ID matching neither button leaves the model's format unchanged.
					if(checkedId == R.id.htmlReport)
					{
						_archivingModel.getSettings().setFormat(ReportFormat.HTML);
						
					}
					else if(checkedId == R.id.pdfReport)
					{
						_archivingModel.getSettings().setFormat(ReportFormat.PDF);
					}
					
				}
			});
			
			ReportingMethod method = _archivingModel.getSettings().getMethod();
			
			// Unknown methods fall back to the Auto button; as above, the listener is attached
			// only after seeding.
			switch(method)
			{			
			case Manual:
				archivingOptions.check(R.id.manual);
				break;
			case Auto:
				archivingOptions.check(R.id.auto);
				break;
			case AutoIfPass:
				archivingOptions.check(R.id.autoIfPass);
				break;
				default:
					archivingOptions.check(R.id.auto);
					break;
			}
			
			archivingOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(checkedId == R.id.manual)
					{
						_archivingModel.getSettings().setMethod(ReportingMethod.Manual);
						
					}
					else if(checkedId == R.id.auto)
					{
						_archivingModel.getSettings().setMethod(ReportingMethod.Auto);
					}
					else if(checkedId == R.id.autoIfPass)
					{
						_archivingModel.getSettings().setMethod(ReportingMethod.AutoIfPass);
					}
					
				}
			});
			
			FieldSeparator sep = _archivingModel.getSettings().getFieldSeparator();
			
			// Spinner positions are taken to equal FieldSeparator ids both ways: getId() picks the
			// row here, and findById(position) maps a chosen row back.
			fieldSeparator.setSelection(sep.getId());
					
			fieldSeparator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
							_archivingModel.getSettings().setFieldSeparator(FieldSeparator.findById(position));							
						
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					
					
				});
			
			// The adapter wraps the chooser's right items directly. The observer re-runs
			// resizeListView after every data change, and it is also run once after setAdapter.
			ObservableArrayAdapter<NamingPatternField> _fieldsAdapter = new ObservableArrayAdapter<NamingPatternField>(getActivity(), R.layout.simple_list_item_activated_checked, _archivingModel.getFieldChooser().getRightItems());
		    _fieldsAdapter.registerDataSetObserver(new DataSetObserver() {
		        @Override
		        public void onChanged() {
		            super.onChanged();
		            FCWindowManager.resizeListView(activeFields, getActivity());
		        }
		    });
		    activeFields.setAdapter(_fieldsAdapter);
		    FCWindowManager.resizeListView(activeFields, getActivity());
		    getActivity().registerForContextMenu(activeFields);
		    // Single choice mode lets isItemChecked in onItemClicked report whether the tapped row
		    // ended up checked.
		    activeFields.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		    activeFields.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					
					// The flag is set only around this call, so any other call to onItemClicked
					// takes the programmatic branch.
					_click = true;
					onItemClicked(position);
					_click = false;
				}
		    	
		    });
		    
		    _bindings.add(new Binding(_archivingModel, "FieldChooser.LeftItems.Count",  addField, "IsEnabled", BindingMode.OneWay, new IConverter()
		    {

				@Override
				public Object Convert(Object source) {
					// Enables the add button only when Count is an Integer above zero; for example
					// 0 gives false, 3 gives true, and null or a non-Integer gives false.
					return source == null ? false : source instanceof Integer && (Integer)source > 0 ? true : false;
				}

				@Override
				public Object ConvertBack(Object dest) {
					return null;
				}
		    }));

		    // The remove button follows MoveLeft's CanExecute directly, with no converter.
		    _bindings.add(new Binding(_archivingModel, "FieldChooser.MoveLeft.CanExecute",  removeField, "IsEnabled", BindingMode.OneWay, null));
		    // Model selections flow one way into this fragment's setters; setRightSelectedItem
		    // then syncs the list's check and the action mode.
		    _bindings.add(new Binding(_archivingModel, "FieldChooser.LeftSelectedItem",  this, "LeftSelectedItem", BindingMode.OneWay, null));
		    _bindings.add(new Binding(_archivingModel, "FieldChooser.RightSelectedItem",  this, "RightSelectedItem", BindingMode.OneWay, null));
		    _bindings.add(new Binding(_archivingModel, "FileNameExample", exampleFileName, "Text", BindingMode.OneWay, new IConverter()
		    {
		    	
		    	
				@Override
				public Object Convert(Object source) {
					// Yields the localized Examplecn label, a space, then the value's text; a null
					// value still yields the label and a trailing space.
					return source == null ? String.format("%s %s", RStringResolver.getLocalized(R.string.Examplecn), "") : String.format("%s %s", RStringResolver.getLocalized(R.string.Examplecn), source.toString());
				}

				@Override
				public Object ConvertBack(Object dest) {
					return null;
				}
			
		    }));
    	
	    	
	    	// Seeds the view once from getFileName(), which does not pass through the converter's
	    	// label.
	    	exampleFileName.setText(_archivingModel.getFileName());
		}
		
		super.onStart();
	}
	
	/**
	 * Rebuilds the action menu from scratch on each call. Move Up/Move Down are added only when a
	 * row is checked and a right item is selected, and each is disabled when its command cannot
	 * execute. Clicks run the commands through these per-item listeners, since onActionItemClicked
	 * returns false.
	 */
	protected void updateSelection()
	{
	    if (_actionMode != null)
	    {
	        _actionMode.getMenu().clear();
	        if (_lastChecked != -1 && _rightSelectedItem.getValue() != null)
	        {
	            final MenuItem moveUp = _actionMode.getMenu().add("Move Up").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						_archivingModel.getFieldChooser().getMoveUp().Execute();
						return true;
					}
				});
	            
	            final MenuItem moveDown = _actionMode.getMenu().add("Move Down").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						_archivingModel.getFieldChooser().getMoveDown().Execute();
						return true;
					}
				});
       
		            if (!_archivingModel.getFieldChooser().getMoveUp().getCanExecute())
		            {
		                moveUp.setEnabled(false);
		            }
		            if (!_archivingModel.getFieldChooser().getMoveDown().getCanExecute())
		            {
		                moveDown.setEnabled(false);
		            }
		        }
	        }
	    }

	/**
	 * With no activity attached, the call does nothing. A user tap on a newly checked row makes it
	 * the chooser's right selection and opens the action mode if needed. Tapping the row already
	 * recorded in _lastChecked while the mode is open finishes the mode, unchecks the row and
	 * clears the selection: tapping row 2 twice leaves _lastChecked at -1. Tapping a row that ends
	 * unchecked only finishes the mode. The programmatic branch forces the row checked and sets
	 * only the fragment's property, leaving the menu refresh to the caller's posted
	 * updateSelection.
	 */
	private void onItemClicked(int position) {
    	if (getActivity() != null) {
            if (_click) {
                if (activeFields.isItemChecked(position)) {
                	// If this change comes back through the RightSelectedItem binding, the posted
                	// runnable finds its position equal to _lastChecked set below, and skips a
                	// second click.
                	_archivingModel.getFieldChooser().setRightSelectedItem(_archivingModel.getFieldChooser().getRightItems().get(position));
                    
                    if (_actionMode == null) {
                    	getActivity().startActionMode(_actionCallback);
                    }
                    else if (_lastChecked == position) {
                        _actionMode.finish();
                        activeFields.setItemChecked(position, false);
                        _archivingModel.getFieldChooser().setRightSelectedItem(null);
                        _lastChecked = -1;
                        return;
                    }
                    _lastChecked = position;
                    updateSelection();
                } else if (_actionMode != null) {
                    _actionMode.finish();
                }
            } else {
                activeFields.setItemChecked(position, true);
                _rightSelectedItem.setValue(_archivingModel.getFieldChooser().getRightItems().get(position));
                if (_actionMode == null) {
                	getActivity().startActionMode(_actionCallback);
                }
                _lastChecked = position;
            }
		}
	}

	public NamingPatternField getLeftSelectedItem()
	{
		return _leftSelectedItem.getValue();
	}

	public void setLeftSelectedItem(NamingPatternField value)
	{
		_leftSelectedItem.setValue(value);
	}

	public NamingPatternField getRightSelectedItem()
	{
		return _rightSelectedItem.getValue();
	}

	/**
	 * Runs when the current value is null, even if value is null too, or differs from value. The
	 * position is taken now with indexOf, and the list work is posted so it runs after the current
	 * event completes. A null value clears the checks, _lastChecked and the action mode. A
	 * non-null value at a new position replays a programmatic click, and updateSelection always
	 * runs last.
	 */
	public void setRightSelectedItem(NamingPatternField value)
	{
	    if (_rightSelectedItem.getValue() == null || !_rightSelectedItem.getValue().equals(value))
	    {
	        final int position = _archivingModel.getFieldChooser().getRightItems().indexOf(value);
	        _rightSelectedItem.setValue(value);
	        activeFields.post(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	                if (value != null)
	                {
	                    if (position != _lastChecked)
	                    {
	                        onItemClicked(position);
	                    }
	                }
	                else
	                {
	                    _rightSelectedItem.setValue(null);
	                    activeFields.clearChoices();
	                    _lastChecked = -1;
	                    if (_actionMode != null)
	                    {
	                        _actionMode.finish();
	                    }
	                }
	                updateSelection();
	            }
	        });
	    }
	}

	/**
	 * Hands this fragment's model to the dialog under the DEPENDENCIES key it reads back; the
	 * dialog's choice then goes through the chooser's MoveRight.
	 */
	@Click()
	void addField()
	{
		DialogSettingsAppAddField addFieldDialog = new DialogSettingsAppAddField();
		Bundle args = new Bundle();
		
		DialogSettingsAppAddField.Dependencies dependencies = new DialogSettingsAppAddField.Dependencies(_archivingModel);
		args.putSerializable("DEPENDENCIES", dependencies);
		addFieldDialog.setArguments(args);
		addFieldDialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		addFieldDialog.show(getActivity().getFragmentManager(), "ADDFIELD_DIALOG");
	}
	
	@Click()
	void removeField()
	{
		// The button's enabled state follows MoveLeft.CanExecute through the binding made in
		// onStart.
		_archivingModel.getFieldChooser().getMoveLeft().Execute();
	}
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
	    // Returning false leaves menu clicks to the listeners attached in updateSelection.
	    return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		// Stores the mode so updateSelection can fill its menu; returning true lets it start.
		_actionMode = mode;
	    return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
	    // Clears only the list's checks and position; the chooser's right selection is left as it
	    // was.
	    activeFields.clearChoices();
	    _lastChecked = -1;
	    _actionMode = null;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {	
		// Returns false because the menu is filled by updateSelection, not here.
		return false;
	}
	
}
