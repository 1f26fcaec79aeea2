/*
 * Connects the OPM software settings screen to an OPMSoftwareSetup model. Two check boxes, the log
 * file base name and a read-only file name preview are bound, and the auto-logging interval
 * spinner is mapped to stored values by position. onStart builds the bindings and the spinner
 * link; onStop disposes the bindings.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditFileName;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.fcmobile.application.setup.OPMSoftwareSetup;
import com.daldevex.fit.fcmobile.ui.UserControl;

import java.util.ArrayList;
import java.util.Arrays;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Show settings for OPM software
 *
 */
@EFragment(R.layout.fragment_settings_app_opm)
public class FragmentSettingsAppOPM extends UserControl {

    @ViewById
    ObservableCheckBox linkOPMReadings;
    @ViewById
    ObservableCheckBox enableAutoLogging;
    @ViewById
    ObservableEditFileName fileBaseName;
    @ViewById
    ObservableTextView fileNamePreview;
    @ViewById
    Spinner autoLoggingInterval;

    private OPMSoftwareSetup _opmModel;
    private ArrayList<IBinding> _bindings = new ArrayList<>();

    /**
     * Interval values by spinner position. The spinner's entries must follow this order and number
     * no more than seven, because a selected position is used directly as an index into this list.
     */
    private ArrayList<Integer> _intervals =
            new ArrayList<>(Arrays.asList(
                    5000,
                    15000,
                    30000,
                    60000,
                    300000,
                    900000,
                    1800000
            ));

    @Override
    public void onStop() {

        for (IBinding b : _bindings)
            b.Dispose();
        _bindings.clear();

        super.onStop();
    }

    @Override
    public void onStart() {
        _opmModel = (OPMSoftwareSetup) this.getModel();

        if (_opmModel != null) {

            _bindings.add(new Binding(_opmModel, "LinkOPMWithReport", linkOPMReadings, "IsChecked", null));
            _bindings.add(new Binding(_opmModel, "Settings.IsAutoLoggingEnabled", enableAutoLogging, "IsChecked", null));
            _bindings.add(new Binding(_opmModel, "LogFileNamePreview", fileNamePreview, "Text", BindingMode.OneWay, null));

            _bindings.add(new Binding(_opmModel, "Settings.LogFileBaseName", fileBaseName, "TextString", null));

            int interval = _opmModel.getSettings().getAutoLoggingInterval();

            // Looks up the stored value's position: a stored 30000 is index 2 and selects the
            // third entry. A stored 45000 is not listed, so entry 0 is selected and 5000 is
            // written back, which leaves the model and the spinner agreeing.
            if (_intervals.indexOf(interval) != -1)
                autoLoggingInterval.setSelection(_intervals.indexOf(interval));
            else {  // unknown value, fall back to the first interval
                autoLoggingInterval.setSelection(0);
                _opmModel.getSettings().setAutoLoggingInterval(_intervals.get(0));
            }

            autoLoggingInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the value at the chosen position, e.g. position 3 stores 60000.
                    _opmModel.getSettings().setAutoLoggingInterval(_intervals.get(position));
                }

                // When nothing is selected, the stored interval is left unchanged.
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }
        super.onStart();
    }
}
