/*
 * Holds the category name string for breadcrumb events.
 */
package com.daldevex.fit.googleanalytics;

public class Category
{
	public static final String BREADCRUMBS = "Breadcrumbs";
}
