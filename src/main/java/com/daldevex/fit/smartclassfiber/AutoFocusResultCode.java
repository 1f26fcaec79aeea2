package com.daldevex.fit.smartclassfiber;

/**
 * 0 means success and every other code is negative. Each value must appear in fromInteger, or it
 * reads back as Error.
 */
public enum AutoFocusResultCode
{
	/// The auto focus operation completed successfully
	Success(0),
	/// <summary>The focus failed because focus was not possible.</summary>
	NoFocus(-1),
	/// <summary>The focus was aborted due to no appreciable optical power.</summary>
	NoPower(-2),
	/// <summary>The focus was aborted due to too low of a contrast.  Typically this happens when the fiber is not present.</summary>
	NoContrast(-3),
	/// <summary>An unknown error has occurred</summary>
	Error(-4),
	/// <summary>The focus is executing</summary>
	InProgress(-5),
    Not_Initialized(-6),
    Failed_Cam_Init(-7),
    Failed_Cam_Exit(-8),
    Failed_FineRange(-9),
    Out_Of_Bounds_Travel(-10);

	private int value;

	private AutoFocusResultCode(int value)
	{
		this.value = value;
	}


    public int toInteger()
	{
		return value;
	}

	
	/**
	 * Any unmapped integer, such as 1 or -11, returns Error, so the original number is lost.
	 */
	public static AutoFocusResultCode fromInteger(int val)
	{
		switch (val)
		{
			case 0: return Success;
			case -1: return NoFocus;
			case -2: return NoPower;
			case -3: return NoContrast;
			case -4: return Error;
			case -5: return InProgress;
			case -6: return Not_Initialized;
			case -7: return Failed_Cam_Init;
			case -8: return Failed_Cam_Exit;
			case -9: return Failed_FineRange;
            case -10: return Out_Of_Bounds_Travel;

		default:
			return Error;
		}
	}

}
