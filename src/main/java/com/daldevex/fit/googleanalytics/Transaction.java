package com.daldevex.fit.googleanalytics;

/**
 * Specific transaction-related events that occur in the app that can be sold
 */
public class Transaction {

    /**
     * Reporter.recordTransaction sends Price as the revenue in USD.
     */
    public static Transaction UnlockDigitalVideo = new Transaction("P5000i DV Enable Code", "SW-FCP-AA", 400.0);
    public static Transaction UnlockPassFail = new Transaction("P5000i PF Enable Code", "SW-FCP-AV", 200.0);
    public static Transaction UnlockFCM = new Transaction("P5000i FCM Enable Code", "SW-FCM-A1", 250.0);

    public String Name;     // what is purchased
    public String Category; // set by default to Transaction
    public String SKU;      // the part number
    public double Price;    // cost of the purchase

    public Transaction(String name, String sku, double price) {
        Price = price;
        Name = name;
        SKU = sku;
        // Every transaction gets the same category, which Reporter sends as both the item category
        // and the affiliation.
        Category = "Transaction";
    }
}
