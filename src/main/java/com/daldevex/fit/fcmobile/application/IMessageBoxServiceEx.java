/*
 * Extends IMessageBoxService without adding any members of its own.
 */
package com.daldevex.fit.fcmobile.application;

public interface IMessageBoxServiceEx extends IMessageBoxService {
}
