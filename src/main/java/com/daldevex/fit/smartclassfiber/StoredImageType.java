/*
 * Kinds of stored image with bit values; STILL equals IMAGE, and INSPECTION combines PASS and
 * FAIL.
 */
package com.daldevex.fit.smartclassfiber;

public enum StoredImageType {
	IMAGE (1),
	STILL (IMAGE.getValue()),
	PASS (2),
	FAIL (4),
	INSPECTION (PASS.getValue() | FAIL.getValue());
	
	private int _val;
	
	StoredImageType(int val)
	{
		_val = val;
	}
	
	int getValue()
	{
		return _val;
	}
}
