/*
 * Lets a type write its own state into an IObjectMap.
 */
package com.daldevex.fit.sst.mcosst;

public interface IObjectMappable {
	void MapTo(IObjectMap map);
}
