package com.daldevex.fit.applications.events;

/** Subscription precedence constants for the CAT Event Manager. */
public class SubscriptionPrecedence {
  /**
   * Higher values are invoked first. Any int is accepted, including values outside this range.
   */
  public static final int HIGH = 2;
  public static final int MEDIUMHIGH = 1;
  public static final int MEDIUM = 0;
  public static final int MEDIUMLOW = -1;
  public static final int LOW = -2;
}
