/*
 * Holds one purchase record. The constructor parses the JSON once into final fields, and the
 * getters only return them. The raw JSON text and the signature are kept exactly as they were
 * passed in.
 */
package com.obdaren.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service gives it (INAPP_PURCHASE_DATA and its signature).
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Throws JSONException if the text is not a JSON object. For any of the four keys that is
        // missing, optString gives an empty string rather than null.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
