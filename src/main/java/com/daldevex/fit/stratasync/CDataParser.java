/*
 * Pulls the JSON object embedded in a text field and loads its keys into a new property map. The
 * map is returned empty when nothing qualifies.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.sst.SSTUtils;

/**
 * Responsible for parsing the cdata field of the getLatestOptionsAvailable response and returning an IPropertyMap 
 */
public class CDataParser {

	public static IPropertyMap parse(String cData) {
		IPropertyMap pm = new PropertyMap();
		
		if (cData != null && !cData.isEmpty()) {
			if (cData.indexOf('{') > 0 && cData.lastIndexOf('}') > 0) {
				String msg = new String();
				msg = "CDataParser.parse: cData = " + cData + ", cData.indexOf('{') = " + cData.indexOf('{') + ", cData.lastIndexOf('}') = " + cData.lastIndexOf('}') + ", cData.length() = " + cData.length();				

				
				// Takes the first '{' through the last '}' inclusive, so x{"a":1}y yields {"a":1}.
				// The guard above needs both braces at an index above zero.
				String json = cData.substring(cData.indexOf('{'), cData.lastIndexOf('}') + 1);
				
				SSTUtils.readJSONString(json, pm);
			}
		}
		
		return pm;
	}
}
