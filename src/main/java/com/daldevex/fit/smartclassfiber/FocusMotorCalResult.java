/*
 * Mutable calibration record: exposure, minimum contrast and samples offset are boxed Doubles that
 * stay null until set, and the int result starts at 0.
 */
package com.daldevex.fit.smartclassfiber;

public class FocusMotorCalResult
{
    // <summary>
    /// Exposure used for calibration.
    /// </summary>
    private Double _exposure;

    public Double getExposure() {
		return _exposure;
	}

	public void setExposure(Double exposure) {
		this._exposure = exposure;
	}

	/// <summary>
	/// Minimum contrast value.
	/// </summary>
	private Double _minContrast;
	
    public Double getMinContrast() {
		return _minContrast;
	}

	public void setMinContrast(Double minContrast) {
		this._minContrast = minContrast;
	}

	/// <summary>
	/// Samples Offset used for calibration.
	/// </summary>
    private Double _offset ;
    
    public Double getOffset() {
		return _offset;
	}

	public void setOffset(Double offset) {
		this._offset = offset;
	}

    /// <summary>
    /// Calibration result.
    /// </summary>
    private int _result;
    
	public int getResult() {
		return _result;
	}

	public void setResult(int result) {
		this._result = result;
	}


	/**
	 * Every field is formatted with %s, so unset Doubles print as null; exposure 12.5 with nothing
	 * else set gives "... Exposure 12.5 MinContrast null Offset null Result 0".
	 */
	@Override
    public String toString()
    {
        return String.format("Focus Motor Calibration Result : Exposure %s MinContrast %s Offset %s Result %s",
            _exposure,
            _minContrast,
            _offset,
            _result);
    }
}
