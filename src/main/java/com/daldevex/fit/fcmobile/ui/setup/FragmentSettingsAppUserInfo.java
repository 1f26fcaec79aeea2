/*
 * Binds the company and operator fields of a UserInfoSetup model to edit boxes between onStart and
 * onStop, and lets the user fill the address box from the current location. Bindings are created
 * on each start and are disposed and cleared on each stop, so a restart never stacks duplicates.
 * With no model, nothing is bound. The fillAddress button handler hands companyAddress to an
 * UpdateLocationText task submitted to the thread pool rather than run inline.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.content.Context;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.fcmobile.application.setup.UserInfoSetup;
import com.daldevex.fit.fcmobile.application.workflow.ThreadPool;
import com.daldevex.fit.fcmobile.ui.IApplication;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.location.UpdateLocationText;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_app_user_info)
public class FragmentSettingsAppUserInfo extends UserControl {

	private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();
	
	private UserInfoSetup _userInfoModel;
	
	@ViewById
	ObservableEditText companyName;
	
	@ViewById
	ObservableEditText companyAddress;
	
	@ViewById
	ObservableEditText operator;
	
	@ViewById
	ObservableEditText operatorID;
	
	@ViewById
	ObservableButton fillAddress;
	
	@Override
	public void onStop() {
		// Each binding is disposed before the list is emptied, because clearing alone would leave
		// the old bindings still linked to the model and views.
		for (IBinding b : _bindings)
			b.Dispose();
		_bindings.clear();
		super.onStop();
	}
	
	@Override
	public void onStart() {
		_userInfoModel = (UserInfoSetup)this.getModel();
		
		if(_userInfoModel != null) {
			_bindings.add(new Binding(_userInfoModel,"UserInfo.Company",companyName,"TextString", null));
			_bindings.add(new Binding(_userInfoModel,"UserInfo.Address",companyAddress,"TextString", null));
			_bindings.add(new Binding(_userInfoModel,"UserInfo.Operator",operator,"TextString", null));
			_bindings.add(new Binding(_userInfoModel,"UserInfo.OperatorID",operatorID,"TextString", null));
		}	
		super.onStart();
	}
	
	/**
	 * Fills the company address text from the current location, using the
	 * application status, on a thread pool task.
	 */
	@Click
	void fillAddress() {
		
		// A detached fragment has no activity and so no application to take the status from, and
		// in that case the click does nothing.
		if (getActivity() != null){
			IApplication app = (IApplication) getActivity().getApplication();
			
			// Run the location lookup as a task on the thread pool
			ThreadPool.submit(new UpdateLocationText((Context) app, app.getApplicationStatus(), companyAddress));
		}
		
	}
}
