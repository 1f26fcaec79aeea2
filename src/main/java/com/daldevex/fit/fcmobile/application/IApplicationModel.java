/*
 * Adds commands for opening archives and software setup to the application's busy and status
 * contract.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.applications.commands.ICATCommand;

public interface IApplicationModel extends IApplicationStatus {

	ICATCommand getArchives();

	ICATCommand getSoftwareSetup();

}
