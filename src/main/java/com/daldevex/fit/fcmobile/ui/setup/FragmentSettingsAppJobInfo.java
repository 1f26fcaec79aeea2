/*
 * Binds the customer, location, job ID and job comments edit fields of the job info settings
 * screen to a JobInfoSetup model while the fragment is started, and lets a button fill the
 * location field from a background task. onStart creates the bindings and onStop disposes them, so
 * the bindings exist only between those two calls.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.content.Context;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.fcmobile.application.setup.JobInfoSetup;
import com.daldevex.fit.fcmobile.application.workflow.ThreadPool;
import com.daldevex.fit.fcmobile.ui.IApplication;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.location.UpdateLocationText;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Show app settings for job info
 *
 */
@EFragment(R.layout.fragment_settings_app_job_info)
public class FragmentSettingsAppJobInfo extends UserControl {

    @ViewById
    ObservableButton fillLocation;
    @ViewById
    ObservableEditText customer;
    @ViewById
    ObservableEditText location;
    @ViewById
    ObservableEditText jobID;
    @ViewById
    ObservableEditText jobComments;

    private JobInfoSetup _jobInfoModel;

    /**
     * Holds the bindings made in onStart; onStop disposes and clears them so that a restart does
     * not stack a second set on the same widgets.
     */
    private ArrayList<IBinding> _bindings = new ArrayList<>();

    @Override
    public void onStop() {

        for (IBinding b : _bindings)
            b.Dispose();
        _bindings.clear();

        super.onStop();
    }

    @Override
    public void onStart() {
        // The model comes from UserControl and must be a JobInfoSetup; when it is null, no field
        // is bound.
        _jobInfoModel = (JobInfoSetup) this.getModel();

        if (_jobInfoModel != null) {

            _bindings.add(new Binding(_jobInfoModel, "JobInfo.Customer", customer, "TextString", null));
            _bindings.add(new Binding(_jobInfoModel, "JobInfo.Location", location, "TextString", null));
            _bindings.add(new Binding(_jobInfoModel, "JobInfo.JobID", jobID, "TextString", null));
            _bindings.add(new Binding(_jobInfoModel, "JobInfo.JobComments", jobComments, "TextString", null));
        }

        super.onStart();
    }

    @Click
    void fillLocation() {

        // getActivity() returns null once the fragment is detached, so a late click does nothing.
        // The application object is cast both to IApplication and to Context, so it must be both.
        // The task goes to ThreadPool rather than running inside the click handler.
        if (getActivity() != null) {
            IApplication access = (IApplication) getActivity().getApplication();
            ThreadPool.submit(new UpdateLocationText((Context) access,
                    access.getApplicationStatus(), location));
        }
    }

}
