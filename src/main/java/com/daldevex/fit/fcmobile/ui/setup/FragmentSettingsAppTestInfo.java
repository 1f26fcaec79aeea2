/*
 * Binds the test identification fields of a TestInfoSetup model to edit boxes while the fragment
 * is started. onStart casts the model from getModel(), creates one Binding per field and relabels
 * three labels. onStop disposes and clears those bindings, so each start and stop pair builds and
 * tears down a fresh set. Fiber index and step go through a converter between Integer and text,
 * and the other fields bind text directly.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.view.View;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.fcmobile.application.Bootstrapper;
import com.daldevex.fit.fcmobile.application.setup.TestInfoSetup;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.fcmobile.ui.adapter.TextviewOverride;

import java.util.ArrayList;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_app_test_info)
public class FragmentSettingsAppTestInfo extends UserControl {

	private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

	private TestInfoSetup _testInfoModel;

	@ViewById
	ObservableEditText cableID;
	@ViewById
	TextView lblCableID;
	@ViewById
	ObservableEditText connectorID;
	@ViewById
	TextView lblConnectorID;
	@ViewById
	ObservableEditText traySlot;
	@ViewById
	TextView lblTraySlot;
	@ViewById
	ObservableEditText fiberID;
	@ViewById
	TextView lblFiberID;
	@ViewById
	ObservableEditText fiberIndex;

	@ViewById
	ObservableEditText fiberStep;

	@ViewById
	ObservableEditText testComments;

	@Override
	public void onStop() {
		// Disposing ends each binding's link to the model and view. Clearing afterwards keeps the
		// next onStart from adding a second copy of every binding.
		for (IBinding b : this._bindings) {
			b.Dispose();
		}
		this._bindings.clear();
		super.onStop();
	}

	@Override
	public void onStart() {
		_testInfoModel = (TestInfoSetup) this.getModel();

		// With no TestInfoSetup model, nothing is bound, and the labels and tray slot visibility
		// stay as the layout defines them.
		if (_testInfoModel != null) {
			IConverter num = new IConverter() {

				@Override
				public Object Convert(Object source) {
					return String.valueOf((Integer) source);
				}

				@Override
				public Object ConvertBack(Object dest) {
					// Text that does not parse falls back to 0, and negative numbers clamp to 0:
					// "12" gives 12, "-3" gives 0, "abc" gives 0.
					Integer retVal = Integer.valueOf(0);
					try {
						retVal = Integer.parseInt((String) dest);
						if (retVal.intValue() < 0) {
							retVal = Integer.valueOf(0);
						}
					} catch (Exception e) {
					}

					return retVal;
				}
			};

			_bindings.add(new Binding(_testInfoModel, "TestInfo.CableID", cableID, "TextString", null));
			_bindings.add(new Binding(_testInfoModel, "TestInfo.ConnectorID", connectorID, "TextString", null));
			_bindings.add(new Binding(_testInfoModel, "TestInfo.TraySlot", traySlot, "TextString", null));
			_bindings.add(new Binding(_testInfoModel, "TestInfo.FiberID.FiberName", fiberID, "TextString", null));
			_bindings.add(new Binding(_testInfoModel, "TestInfo.FiberID.Index", fiberIndex, "TextString", num));
			_bindings.add(new Binding(_testInfoModel, "TestInfo.FiberID.Increment", fiberStep, "TextString", num));
			_bindings.add(new Binding(_testInfoModel, "TestInfo.TestComments", testComments, "TextString", null));
			
			// try to change all the IDs and text to the att style IDs.
			TextviewOverride.replace(lblCableID, "CableID");
			TextviewOverride.replace(lblConnectorID, "ConnectorID");
			TextviewOverride.replace(lblFiberID, "FiberID");
			
			// Tray slot stays visible when either the stored config flag or
			// Bootstrapper.IS_ATT_EDITION is true. INVISIBLE hides the label and field but keeps
			// their space in the layout.
			if (!FCMobileApp.getConfig().getBoolean(Bootstrapper.IS_ATT_EDITION_KEY, false)) {
				if (!Bootstrapper.IS_ATT_EDITION) {
					lblTraySlot.setVisibility(View.INVISIBLE);
					traySlot.setVisibility(View.INVISIBLE);
				}
			}
		}
		super.onStart();
	}

}
