/*
 * Builds per-fiber test names and UI labels for a multi-fiber test, resolving the user info and
 * reporting settings from the container on every call. The UI label is the test name, and no fixed
 * fiber count is offered.
 */
package com.daldevex.fit.fcmobile.application.workflow;

import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;

import java.util.Locale;

public class DefaultMultiFiberTestConfig implements IMultiFiberTestConfiguration
{
  public DefaultMultiFiberTestConfig(IUnityContainer container)
  {
    _container = container;
    // Set to 1, so fiber numbers get no zero-padding beyond their natural width.
    _minFiberNumberDigits = 1;
  }

  private int _minFiberNumberDigits;

  @Override
  public String GetTestName(int fiberIndex)
  {
    IUserInfo userInfo = _container.Resolve(IUserInfo.class);
    IReporting reportSettings = _container.Resolve(IReporting.class);
    String name = userInfo.getFiberID().getFiberName();

    // A blank or whitespace-only fiber name falls back to "Fiber".
    if (Utils.IsNullOrWhiteSpace(name))
      name = "Fiber";

    // This keeps the padding width at least 1, so the format is always %0Nd with N >= 1. For
    // example, name "Fiber", separator S and fiberIndex 2 give "FiberS3".
    int minDigits = Math.max(1, _minFiberNumberDigits);
    // name, separator, then the 1-based fiber number zero-padded to minDigits
    return String.format(Locale.US, "%s%s%0" + String.valueOf(minDigits) + "d", name, reportSettings.getFieldSeparator(), fiberIndex + 1);
  }

  private IUnityContainer _container;

  /*
   * (non-Javadoc)
   * @see com.daldevex.fit.fcmobile.application.workflow.IMultiFiberTestConfiguration#GetUILabel(int, boolean)
   */
  @Override
  public String GetUILabel(int fiberIndex, boolean isLive)
  {
    return GetTestName(fiberIndex);
  }

  @Override
  public Ref<Integer> getFixedSize()
  {
    // Null means no fixed fiber count is offered.
    return null;
  }

}
