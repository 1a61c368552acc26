/*
 * Gives the Cocos2d-x JavaScript layer static entry points into the in-app billing singleton, and
 * static callbacks that report billing results back to JavaScript. Each command posts its work to
 * the activity's background thread handler and returns at once, while the two queries read the
 * singleton synchronously on the calling thread. Each callback builds a JavaScript call expression
 * and has it evaluated on the GL thread once the activity is resumed. Commands issued while no
 * context exists are dropped without running.
 */
package com.obdaren.iab;

import com.obdaren.nativeutil.BaseEntryActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class PurchaseServiceBridge {

    // ---------------- native interface---------------
    public static boolean isSetupComplete(){
        // Unlike the commands below, this is not posted to another thread, so the answer reflects
        // the service state at the moment of the call.
        return PurchaseService.getInstance().isSetupComplete();
    }

    public static boolean isSupported(){
        return PurchaseService.getInstance().isSupported();
    }

    public static void setup(){
        runOnBGThread(new Runnable() {
            @Override
            public void run() {
                PurchaseService.getInstance().setup();
            }
        });
    }

    public static void loadProductList(final String skus){
        runOnBGThread(new Runnable() {
            @Override
            public void run() {
                // skus is a comma-separated list, so "a,b" becomes ["a","b"]; split drops trailing
                // empty strings, so "a,b," also gives two entries. A null skus throws on the
                // background thread, not in the caller.
                String[] ary = skus.split(",");
                PurchaseService.getInstance().loadProductList(ary);
            }
        });
    }

    public static void makePurchase(final String skuId, final String orderId, final String userId){
        runOnBGThread(new Runnable() {
            @Override
            public void run() {
                // The trailing argument passed to the service is always an empty string.
                PurchaseService.getInstance().makePurchase(orderId, skuId, userId, "");
            }
        });
    }

    public static void consume(final String orderId){
        runOnBGThread(new Runnable() {
            @Override
            public void run() {
                PurchaseService.getInstance().consume(orderId);
            }
        });
    }

    public static void delayDispose(final int timeSecond){
        runOnBGThread(new Runnable() {
            @Override
            public void run() {
                PurchaseService.getInstance().delayDispose(timeSecond);
            }
        });
    }

    private static void runOnBGThread(Runnable runnable) {
        // The context must be a BaseEntryActivity or the cast throws ClassCastException; when
        // there is no context, the runnable is discarded without running.
        BaseEntryActivity act = (BaseEntryActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.getBGThreadHandler().post(runnable);
        }
    }

    private static void runOnGLThread(Runnable runnable) {
        // Same lookup and null rule as runOnBGThread, but the work runs on the GL thread, where
        // the JavaScript engine runs.
        BaseEntryActivity act = (BaseEntryActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(runnable);
        }
    }

    // --------------------------JS callbacks---------------------------
    /**
     * @param success the setup result.
     * call JS onIabSetupComplete func
     */
    static void callSetupCompleteCallback(boolean success) {
        // The boolean is concatenated as the JavaScript literal true or false, e.g.
        // onIabSetupComplete(true).
        final String expression = "app.native.callbacks.onIabSetupComplete("
                + success
                + ")";
        callEvalString(expression);
    }

    static void callLoadProductListComplete(boolean success, String infoJsonArray){
        // infoJsonArray is spliced in as raw source text, not a quoted string, so it must already
        // be a valid JavaScript expression such as a JSON array, e.g. (true, [{"sku":"a"}]); a
        // null becomes the literal null.
        final String expression = "app.native.callbacks.onIabLoadProductListComplete("
            + success
            + ", "
            + infoJsonArray
            + ")";
        callEvalString(expression);
    }

    static void callDelivery(String order) {
        // order is inserted unquoted, so it must be JSON or other valid JavaScript source text.
        final String expression = "app.native.callbacks.onIabDelivery("
                + order
                + ")";
        callEvalString(expression);
    }

    /**
     * @param success the purchase result.
     * @param purchaseData purchase data json string
     * call the js onIabPurchaseComplete func
     */
    static void callPurchaseCompleteCallback(boolean success, String purchaseData) {
        // purchaseData is likewise inserted as raw JavaScript, so a JSON object string arrives in
        // JavaScript as an object, not a string.
        final String expression = "app.native.callbacks.onIabPurchaseComplete("
                +success
                +","
                +purchaseData
                +")";
        callEvalString(expression);
    }

    static void callConsumeCompleteCallback(boolean success, String consumeData) {
        final String expression = "app.native.callbacks.onIabConsumeComplete("
                +success
                +","
                +consumeData
                +")";
        callEvalString(expression);
    }

    private static void callEvalString(final String expression) {
        BaseEntryActivity act = (BaseEntryActivity) Cocos2dxActivity.getContext();
        // Two-step hand-off: runOnResumed defers the work until the activity is resumed, and only
        // then is the expression posted to the GL thread for evaluation.
        act.runOnResumed(new Runnable() {
            @Override
            public void run() {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(expression);
                    }
                });
            }
        });
    }
    
}
