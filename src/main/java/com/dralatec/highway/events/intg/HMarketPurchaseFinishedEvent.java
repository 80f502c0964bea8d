package com.dralatec.highway.events.intg;

/**
 * Called when the purchase flow has finished successfully.
 */
public class HMarketPurchaseFinishedEvent extends HighwayIntegrationEvent {
    private String mItemId;                 // the item id of the item that was purchased
    private String mProductId;              // the product id of the item that was purchased
    private long mMarketPriceMicros;        // the price of the product
    private String mMarketCurrencyCode;     // the currency of the product
    private double mDefaultPrice;           // the default price defined in your economy

    /**
     * The market price arrives in micros, so 0.99 comes in as 990000, while defaultPrice stays a
     * plain double in the economy's own units.
     */
    public HMarketPurchaseFinishedEvent(String itemId, String productId, long marketPriceMicros, String marketCurrencyCode, double defaultPrice) {
        mItemId = itemId;
        mProductId = productId;
        mMarketPriceMicros = marketPriceMicros;
        mMarketCurrencyCode = marketCurrencyCode;
        mDefaultPrice = defaultPrice;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getProductId() {
        return mProductId;
    }

    /**
     * Divide by 1,000,000 to get the display amount, so 4990000 becomes 4.99.
     */
    public long getMarketPriceMicros() {
        return mMarketPriceMicros;
    }

    public String getMarketCurrencyCode() {
        return mMarketCurrencyCode;
    }

    public double getDefaultPrice() {
        return mDefaultPrice;
    }
}
