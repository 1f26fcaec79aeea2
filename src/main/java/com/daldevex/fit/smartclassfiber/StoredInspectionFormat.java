/*
 * The two formats, HTML and PDF, for a stored inspection.
 */
package com.daldevex.fit.smartclassfiber;

public enum StoredInspectionFormat {
	HTML,
	PDF
}
