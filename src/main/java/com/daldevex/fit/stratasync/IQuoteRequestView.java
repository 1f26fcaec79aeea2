/*
 * Declares one Show call that takes a quote request model and returns a boolean.
 */
package com.daldevex.fit.stratasync;

public interface IQuoteRequestView {
	boolean Show(IQuoteRequestModel model);
}
