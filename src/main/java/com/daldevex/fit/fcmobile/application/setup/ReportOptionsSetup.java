/*
 * Lets the user pick which information fields, in which order, make up archived report file names,
 * and keeps a live example name. A left/right chooser holds unused fields on the left and the
 * current pattern on the right, seeded from the stored comma-separated pattern. A change to the
 * right list, to a relevant user-info setting or to the field separator posts one deferred rebuild
 * of the example, guarded by a shared flag so bursts of changes coalesce. CommitChanges writes the
 * right list back as the pattern and saves the settings, and getFileName rebuilds synchronously
 * before returning.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.ILeftRightChooser;
import com.daldevex.fit.applications.LeftRightChooser;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.CollectionChangedAction;
import com.daldevex.fit.dotnet.ICollectionChangedEventHandler;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.ISaveable;
import com.daldevex.fit.dotnetcommons.treesettings.ISettingChangedEventHandler;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.FCMExecutor;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.java.lang.StringUtils;
import com.daldevex.fit.logging.ILoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class ReportOptionsSetup extends SetupGroup implements IFilenameProvider {
	// the naming pattern field names
	private static final String CUSTOMER = "Customer";
	private static final String LOCATION = "Location";
	private static final String OPERATOR = "Operator";
	private static final String OPERATOR_ID = "OperatorID";
	private static final String JOB_ID = "Job ID";
	private static final String CABLE_ID = "Cable ID";
	private static final String CONNECTOR_ID = "Connector ID";
	private static final String FIBER_ID = "Fiber ID";
	private static final String DATE = "Date";
	/**
	 * Every field a pattern may use; the constructor places each one that is not in the saved
	 * pattern on the left side, in this order.
	 */
	private static final String[] NamingFields = { DATE, CUSTOMER, LOCATION,
			OPERATOR, OPERATOR_ID, JOB_ID, CABLE_ID, CONNECTOR_ID, FIBER_ID };
	// the corresponding properties paths (for listening to settings changes)
	private static final String[] PropertyPaths = { DATE, CUSTOMER, LOCATION,
			OPERATOR, "OperatorId", "JobID", "CableID", "ConnectorID", "FiberID.FiberName",
			"FiberID.Index" };
	/**
	 * Its right list is what BuildNameExample and CommitChanges read as the current pattern.
	 */
	private FieldChooser _fieldChooser;
	// misc
	private IUserInfo _userInfo;
	private IReporting _settings;
	/**
	 * Set when a rebuild has been posted and has not yet run, so several notifications in one
	 * burst post a single rebuild; BuildNameExample clears it.
	 */
	private boolean _queuedBuildNameExample;
	/**
	 * Cached example name, refreshed by BuildNameExample, which also raises a FileNameExample
	 * property change.
	 */
	private String _fileNameExample;

	public ILeftRightChooser<NamingPatternField> getFieldChooser() {
		return _fieldChooser;
	}

	public IReporting getSettings() {
		return this._settings;
	}

	public String getFileNameExample() {
		return this._fileNameExample;
	}

	public ReportOptionsSetup(IEventScope eventSvc,
			ILoggerFactory loggerFactory, IUserInfo userInfo,
			IReporting settings) {
		super("Archiving Options", eventSvc, loggerFactory,
				EventIDs.Window.SoftwareSetupPreviewClosed,
				EventIDs.Window.SoftwareSetupClosed);

		this._settings = settings;
		this._userInfo = userInfo;

		// register for user info changes
		this._userInfo.SettingChanged().AddHandler(
				new ISettingChangedEventHandler() {
					@Override
					public void Invoke(ITreeSettingsNode sender,
							String pathToLeaf) {
						// Only leaf paths listed in PropertyPaths affect the example, so a change
						// at "FiberID.Index" posts a rebuild, while a change at an unlisted path
						// posts nothing.
						if (!_queuedBuildNameExample
								&& ArrayUtils.contains(PropertyPaths,
										pathToLeaf)) {
							_queuedBuildNameExample = true;
							// The rebuild is posted to FCMExecutor rather than run inside the
							// handler, so one later rebuild covers every change made before it
							// runs.
							FCMExecutor.post(new Runnable() {
								@Override
								public void run() {
									BuildNameExample();
								}
							});
						}
					}
				});

		// create the left and right item lists
		List<NamingPatternField> leftItems = new ArrayList<NamingPatternField>();
		List<NamingPatternField> rightItems = new ArrayList<NamingPatternField>();
		// add the items to the correct list
		String[] curPattern = StringUtils.stripAll(StringUtils.split(
				this._settings.getReportNamingPattern(), ","));
		// Seeding example: the saved pattern "Date, Customer, Fiber ID" splits and trims to three
		// keys, which go right in that order, and the other six names go left in NamingFields
		// order; right-side keys are taken as stored.
		for (String field : NamingFields)
			if (!ArrayUtils.contains(curPattern, field))
				leftItems.add(new NamingPatternField(field));
		for (String field : curPattern)
			rightItems.add(new NamingPatternField(field));

		// setup the field chooser
		this._fieldChooser = new FieldChooser(leftItems, rightItems, loggerFactory);
		// listen for changes to the collection
		this._fieldChooser.getRightItems().CollectionChanged()
				.AddHandler(new ICollectionChangedEventHandler<NamingPatternField>() {
					@Override
					public void Invoke(
							CollectionChangedAction action,
							NamingPatternField oldItem,
							NamingPatternField newItem, int index) {
						// Any add, remove or move in the right list can change the example, so the
						// action is not filtered.
						if (!_queuedBuildNameExample) {
							_queuedBuildNameExample = true;
							FCMExecutor.post(new Runnable() {
								@Override
								public void run() {
									BuildNameExample();
								}
							});
						}
					}
				});

		// register for settings changes
		this._settings.PropertyChanged().AddHandler(
				new IPropertyChangedEventHandler() {
					@Override
					public void Invoke(Object sender,
							PropertyChangedEventArgs e) {
						// Only the separator matters here, because it joins the example and is
						// also passed to the fiber ID formatting.
						if (e.getPropertyName().equals("FieldSeparator")
								&& !_queuedBuildNameExample) {
							_queuedBuildNameExample = true;
							FCMExecutor.post(new Runnable() {
								@Override
								public void run() {
									BuildNameExample();
								}
							});
						}
					}
				});

		// force the file name example
		BuildNameExample();
	}

	@Override
	public String getFileName() {
		// Rebuilds synchronously, so the returned name reflects current values even while a posted
		// rebuild is pending.
		this.BuildNameExample();
		return this._fileNameExample;
	}

	@Override
	public void CommitChanges() {
		// save the naming pattern into the settings
		ArrayList<String> fields = new ArrayList<String>();
		// Keys are joined with ", ", which the constructor's split on "," and strip undo; for
		// example, keys Date and Customer are saved as "Date, Customer".
		for (NamingPatternField field : this._fieldChooser.getRightItems())
			fields.add(field.getKey());
		String newNamingPattern = StringUtils.join(fields.toArray(), ", ");

		// save naming pattern
		this._settings.setReportNamingPattern(newNamingPattern);
		// save users archiving options tree
		ISaveable saveable = Utils.as(this._settings, ISaveable.class);
		// The settings are persisted only when they also implement ISaveable; otherwise the
		// pattern is only set in memory.
		if (saveable != null)
			saveable.Save();
	}

	private void BuildNameExample() {
		// Cleared before building, so a change arriving during or after this run can queue another
		// rebuild.
		this._queuedBuildNameExample = false;

		if (this._settings != null) {
			String value;
			List<String> fields = new ArrayList<String>();
			for (NamingPatternField f : this._fieldChooser.getRightItems()) {
				value = getFieldValue(f);
				// Blank values are dropped, so no empty slot or doubled separator appears, and
				// values over 30 characters keep only their first 30; for example, Customer "North
				// Site", a blank Location and Operator "Op1" with separator "_" give "North
				// Site_Op1".
				if (StringUtils.isNotBlank(value)) {
					if (value.length() > 30)
						value = value
								.substring(0, 30);
					fields.add(value);
				}
			}

			// Raises FileNameExample so that bound views refresh.
			_fileNameExample = StringUtils.join(
					fields.toArray(),
					this._settings.getFieldSeparator().getStringValue());
			NotifyPropertyChanged("FileNameExample");
		}
	}

	private String getFieldValue(NamingPatternField field) {
		// Returns null for a null field and an empty string for a key that matches no known name,
		// and BuildNameExample treats both as blank.
		if (field == null)
			return null;

		String result = "";
		// find the value for this naming pattern field
		String name = field.getKey();

		if (name.equals(CUSTOMER))
			result = this._userInfo.getCustomer();
		else if (name.equals(LOCATION))
			result = this._userInfo.getLocation();
		else if (name.equals(OPERATOR))
			result = this._userInfo.getOperator();
		else if (name.equals(OPERATOR_ID))
			result = this._userInfo.getOperatorID();
		else if (name.equals(JOB_ID))
			result = this._userInfo.getJobID();
		else if (name.equals(CABLE_ID))
			result = this._userInfo.getCableID();
		else if (name.equals(CONNECTOR_ID))
			result = this._userInfo.getConnectorID();
		else if (name.equals(FIBER_ID))
			result = this._userInfo.getFiberID().toString(
					this._settings.getFieldSeparator());
		else if (name.equals(DATE)) {
			// Date uses the default-locale date format of the current time, so the example follows
			// the day and the locale.
			Calendar now = Calendar.getInstance();
			DateFormat format = SimpleDateFormat.getDateInstance();
			result = format.format(now.getTime());
		}

		return result;
	}

	// ==========================================
	// FIELD CHOOSER
	// ==========================================
	private class FieldChooser extends LeftRightChooser<NamingPatternField> {

		/**
		 * Adds a rule to the base chooser: the move-left command is enabled only when a right item
		 * is selected and that item is not Fiber ID, so this command cannot take Fiber ID out of
		 * the pattern.
		 */
		public FieldChooser(Iterable<NamingPatternField> leftItems,
				Iterable<NamingPatternField> rightItems, ILoggerFactory loggerFactory) {
			super(NamingPatternField.class, leftItems, rightItems, loggerFactory);

			// we can move left only if a field other than the fiber ID is
			// selected
			PropertyEvaluator<Boolean> config = new PropertyEvaluator<Boolean>();
			config.setEvaluateFunction(new IFuncT<Boolean>() {
				@Override
				public Boolean Invoke() {
					return !(FieldChooser.this.getRightSelectedItem() == null || FieldChooser.this
							.getRightSelectedItem().getKey()
							.equals(FIBER_ID));
				}
			});
			// Ties re-evaluation of the rule to changes of RightSelectedItem on this chooser.
			config.AddPropertyTrigger(this, "RightSelectedItem");
			this._moveLeftCommand.ConfigureCanExecuteStrategy(config);
		}
	}
}
