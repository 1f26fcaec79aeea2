/*
 * Shows an NTSC setup's cladding diameter and fiber kind and runs its apply command. onStart takes
 * the model from getModel, and when it is present, binds the two text views one-way to the model's
 * "CladdingDiameter" and "FiberKind" properties. onStop disposes every binding and empties the
 * list, so each start/stop cycle builds a fresh set.
 */
package com.daldevex.fit.fcmobile.ui.microscope;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.fcmobile.application.inspection.NTSCSetup;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * fragment providing the NTSC settings
 */
@EFragment(R.layout.fragment_settings_microscope_ntsc)
public class FragmentSettingsNTSC extends UserControl {
  /**
   * The logger.
   */
  private final ILogger _logger = FCMLog.getLogger(this);

  /**
   * The bindings
   */
  private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

  // @formatter:off

  /**
   * The cladding diameter
   */
  @ViewById ObservableTextView claddingDiameter;

  /**
   * The apply button
   */
  @ViewById ObservableButton apply;

  /**
   * The fiber kind
   */
  @ViewById ObservableTextView fiberKind;

  // @formatter:on

  /**
   * The ntsc setup associated with the model for this fragment
   */
  private NTSCSetup _ntscSetup;

  @Override
  public void onStop() {
    _logger.Debug("onStop");
    // Disposing each binding before clearing the list detaches it from the model and view;
    // clearing alone would only drop the references.
    for (IBinding b : _bindings) {
      b.Dispose();
    }
    _bindings.clear();
    super.onStop();
  }

  @Override
  public void onStart() {
    super.onStart();
    _logger.Debug("onStart");
    // Bindings need the injected views, which exist by onStart; a null model leaves both text
    // views unbound.
    _ntscSetup = (NTSCSetup) getModel();
    if (_ntscSetup != null) {
      _bindings.add(new Binding(_ntscSetup, "CladdingDiameter", claddingDiameter, "Text",
          BindingMode.OneWay, new IConverter() {

            @Override
            public Object Convert(Object source) {
              // Turns the model's Double into display text, e.g. 125.0 becomes "125.0".
              return String.valueOf((Double) source);
            }

            @Override
            public Object ConvertBack(Object dest) {
              // Text that does not parse as a double is logged and yields 0, e.g. "abc" gives 0.0.
              double retVal = 0;
              try {
                retVal = Double.parseDouble((String) dest);
              }
              catch (Exception e) {
                _logger.Debug("Invalid OPM Cladding Diameter entered.");
              }
              return retVal;
            }
          }));
      // A null converter passes the fiber kind value to the view's Text property without
      // conversion.
      _bindings.add(new Binding(_ntscSetup, "FiberKind", fiberKind, "Text", BindingMode.OneWay, null));
    }
  }

  @Click
  void apply() {
    // Relies on onStart having set _ntscSetup; the setup's apply command does the work.
    _ntscSetup.getApply().Execute();
  }
}
