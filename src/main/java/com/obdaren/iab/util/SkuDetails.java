package com.obdaren.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the billing service gives them (an item of DETAILS_LIST).
 */
public class SkuDetails {
    private final String mJson;
    private final String mSku;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    /** The price as a number, e.g. 0.99 for 990000 micros. */
    public double getPriceNum() {
        return mPriceAmountMicros / 1000000.0;
    }

    public String getPriceCode() {
        return mPriceCurrencyCode;
    }

    public String getJson() {
        return mJson;
    }
}
