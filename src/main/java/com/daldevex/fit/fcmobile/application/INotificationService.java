/*
 * Creates notifications that carry an IAction callback and numeric identifiers, with one overload
 * also taking a workflow string. cancelNotification removes one by its integer id.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.dotnet.IAction;

public interface INotificationService {

	void createNotification(String filename, String title, IAction invoke, int projId, int calId);
	
	void createNotification(String applicationName, String text, IAction viewHandler, int resultID, int testID, String workFlow);
	
	void cancelNotification(int id);

}
