package com.daldevex.fit.smartclassfiber;

////<summary>Tantor Product Info</summary>
public class TantorProductInfo {

    ///<summary>Product Code</summary>
    private int _productCode;
    ///<summary>Product Number</summary>
    private int _productNumber;

    ///<summary>Create an instance of ProductInfo and set its properties</summary>
    ///<param name="productCode"></param>
    ///<param name="productNumber"></param>
    public TantorProductInfo(int productCode, int productNumber) {
        _productCode = productCode;
        _productNumber = productNumber;
    }

    public void setProductCode(int value) {
        _productCode = value;
    }

    public int getProductCode() {
        return _productCode;
    }

    public void setProductNumber(int value) {
        _productNumber = value;
    }

    public int getProductNumber() {
        return _productNumber;
    }
}
