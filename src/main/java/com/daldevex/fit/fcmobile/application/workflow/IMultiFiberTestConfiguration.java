package com.daldevex.fit.fcmobile.application.workflow;

import com.daldevex.fit.dotnet.Ref;

/**
 * The IMultiFiberTestConfiguration interface.
 */
public interface IMultiFiberTestConfiguration
{

  /**
   * Gets an optional fixed number of fibers that would not require users to press "next".
   */
  Ref<Integer> getFixedSize();

  /**
   * Generates a fiber-specific test name.
   */
  public String GetTestName(int fiberIndex);

  /**
   * Gets label in the UI for the fiber specified by a fiber index
   * format can be something like: 1 of 12, W1 of m2, etc. If live it might be different... depend on features.
   */
  public String GetUILabel(int fiberIndex, boolean isLive);

}
