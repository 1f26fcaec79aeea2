package com.daldevex.fit.usbpowermeter;

/**
 * Mutable holder for a product code and number. Neither value is checked or constrained.
 */
public class PowerChekProductInfo {
	/// <summary>
	/// Class Constructor
	/// </summary>
	/// <param name="code">product code</param>
	/// <param name="number">product number</param>
	public PowerChekProductInfo(int code, int number)
	{
		_productCode = code;
		_productNumber = number;
	}

	/// <summary>
	/// Sets/Gets the product code.
	/// </summary>
	/// <value>Product code</value>
	
	public void setProductCode(int value) {
		_productCode = value;
	}public int getProductCode(){
		return _productCode;
	}private int _productCode;

	/// <summary>
	/// Sets/Gets the product number.
	/// </summary>
	/// <value>Product number</value>
	
	public void setProductNumber(int value) {
		_productNumber = value;
	}public int getProductNumber(){
		return _productNumber;
	}private int _productNumber;
}
