/*
 * Tallies result codes passed to Update and summarizes them: Result reduces the counts to one
 * verdict where any fail or over beats any warn, and DetailedResult spells the counts out.
 */
package com.daldevex.fit.fcmobile.inspection;

import java.util.Locale;

/**
 Keeps track of the overall results of an operation as it moves along
*/
public class OverallResult
{

	
	private int _overCount = 0;
	private int _passCount = 0;
	private int _warnCount = 0;
	private int _failCount = 0;
	
	public void Update(String result)
	{
		// Matching is case-sensitive, unknown codes are ignored, and a null code throws
		// NullPointerException.
		switch (result)
		{
			case "OVER":
				_overCount++;
				break;

			case "PASS":
				_passCount++;
				break;

			case "WARN":
				_warnCount++;
				break;

			case "FAIL":
				_failCount++;
				break;
		}
	}

	public String Result()
	{
		if ((_failCount > 0) || (_overCount > 0))
		{
			return "fail";
		}

		if (_warnCount > 0)
		{
			return "marginal";
		}

		return "pass";
	}

	public String DetailedResult()
	{
		String retVal = "";

		if (_passCount > 0)
		{
			retVal += String.format(Locale.US,"%d passed + ", _passCount);
		}

		if (_warnCount > 0)
		{
			retVal += String.format(Locale.US,"%d marginal + ", _warnCount);
		}

		if ((_overCount > 0) || (_failCount > 0))
		{
			retVal += String.format(Locale.US,"%d failed", _overCount + _failCount);
		}

		// Drops a trailing separator, so 3 passes alone give "3 passed", and no updates give an
		// empty string.
		if (retVal.endsWith(" + ")) retVal = retVal.substring(0,retVal.length()-3);

		return retVal;
	}

}
