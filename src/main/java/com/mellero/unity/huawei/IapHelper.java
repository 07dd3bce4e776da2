/*
 * Wraps the Huawei IAP client in a process-wide singleton that checks billing availability, lists
 * owned purchases and product details, starts purchases and consumes items. init must run first:
 * it resets the caches and creates mClient through the environment check. That check's outcome
 * sets supportStatus and may queue work until sign-in completes. Every request is an asynchronous
 * Task, and results that verify are reported by posting actions to the HuaweiIAPHandler registered
 * through setClient. Product types learned in queryProducts steer doPurchase, and purchase tokens
 * saved by onBought or getPurchases are what consume needs.
 */
package com.mellero.unity.huawei;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IapHelper {
    /**
     * UNKNOWN until the environment check reports. NOT_SUPPORT makes the request methods return
     * early, while UNKNOWN and CHECKED both let them run.
     */
    public enum SupportStatus { UNKNOWN, CHECKED, NOT_SUPPORT };
    private static final String TAG = "HuaweiIAP";
    /**
     * Tags stored in pendingActions while the sign-in screen is open; onLogin replays them.
     */
    private final String ACTION_CHECK_SUPPORT = "checkSupport";
    private final String ACTION_QUERY_PRODUCTS = "queryProducts";

    /**
     * Filled by queryProducts from the types the store reports; doPurchase reads these lists to
     * choose a price type.
     */
    private ArrayList<String> nonconsumeIds;
    /**
     * Maps a product id to its purchase token for price type 0 purchases; a later entry for the
     * same id replaces the earlier token.
     */
    private Map<String,String> purchaseDataMap;
    private ArrayList<String> consumeIds;
    private ArrayList<String> subsIds;
    private static IapHelper instance = null;
    public IapHelper(){

    }
    private Activity activity;
    private ArrayList<String> pendingActions;
    /**
     * Null until init runs, which sets UNKNOWN.
     */
    private SupportStatus supportStatus = null;
    /**
     * Created in isBillingSupported, so every request method needs init to have run first.
     */
    private IapClient mClient;
    /**
     * Set by setClient. getPurchases and queryProducts post to it, so setClient must have run
     * before their results arrive.
     */
    private HuaweiActivity.HuaweiIAPHandler client;


    /**
     * Creates the instance lazily on first use and returns the same object afterwards, so the
     * caches are shared by all callers.
     */
    public static IapHelper getInstance(){
        if( instance == null )
            instance = new IapHelper();
        return instance;
    }



    /**
     * Calling init again replaces all caches, discarding stored tokens and known product types,
     * and starts a new environment check.
     */
    public void init( Activity activity )
    {
        nonconsumeIds = new ArrayList<>();
        purchaseDataMap = new HashMap<>();
        consumeIds = new ArrayList<>();
        subsIds = new ArrayList<>();
        this.activity = activity;

        pendingActions = new ArrayList<>();
        supportStatus = SupportStatus.UNKNOWN;
        isBillingSupported();
    }

    /**
     * Called by HuaweiActivity after a verified purchase of price type 0, so consume can find the
     * token.
     */
    public void onBought(String productID, String token)
    {
        purchaseDataMap.put(productID,token);
    }
    /**
     * Reached when the sign-in screen opened by isBillingSupported returns success. Each queued
     * checkSupport posts IAPReady, while other tags have no effect here. The list is cleared
     * afterwards, so nothing is replayed twice.
     */
    public void onLogin(){
        supportStatus = SupportStatus.CHECKED;

        for( String str : pendingActions ){
            switch ( str ){
                case ACTION_CHECK_SUPPORT:
                    onBillingSupportChecked(); break;
                case ACTION_QUERY_PRODUCTS:
            }
        }
        pendingActions.clear();
    }


    /**
     * Covers the case where the check passed before any handler existed: the ready signal is
     * posted here instead of in onBillingSupportChecked.
     */
    public void setClient( HuaweiActivity.HuaweiIAPHandler client ){
        this.client = client;
        if(supportStatus == SupportStatus.CHECKED){
            client.handleAction("IAPReady");
        }
    }

    /**
     * Together with setClient, this makes IAPReady reach the handler whichever of the two happens
     * first. If no handler is set yet, only the status is recorded.
     */
    public void onBillingSupportChecked(){
        Log.d( TAG, "billing supported checked " + client );
        supportStatus = SupportStatus.CHECKED;
        if(client != null){
            client.handleAction("IAPReady");
        }
    }

    public void getPurchases( int type ){
        if( supportStatus == SupportStatus.NOT_SUPPORT )
            return;
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(type);
        // Both listeners run when the task completes. A failure is only logged, and the client
        // receives no message.
        Task<OwnedPurchasesResult> task = mClient.obtainOwnedPurchases(req);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result ) {
                // Obtain the execution result.
                if( result != null ){
                    if( result.getInAppPurchaseDataList() != null ) {
                        ArrayList<String> productIds = new ArrayList<>();
                        for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                            String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                            // The signature list is read at the same index as the data list, so
                            // the two are taken to be parallel.
                            String inAppSignature = result.getInAppSignature().get(i);
                            boolean signRet = CipherUtil.doCheck(inAppPurchaseData,inAppSignature,Key.getPublicKey());
                            if(signRet) {
                                try {
                                    InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData( inAppPurchaseData );
                                    // Only purchase state 0 is listed. Entries that fail to verify
                                    // or parse are skipped without telling the client.
                                    if( inAppPurchaseDataBean.getPurchaseState() == 0 ){
                                        productIds.add(inAppPurchaseDataBean.getProductId());
                                        // Tokens are kept only for price type 0, matching what
                                        // onBought stores.
                                        if(type == 0)
                                            purchaseDataMap.put(inAppPurchaseDataBean.getProductId(),inAppPurchaseDataBean.getPurchaseToken());
                                    }
                                } catch (JSONException e) {

                                }
                            } else {
                                Log.d(TAG, "verified failed ");
                            }
                        }
                        // The id array is posted even when empty, as long as the store returned a
                        // data list; with a null result or null list, nothing is sent.
                        Bundle data = new Bundle();
                        String[] dataString = new String[productIds.size()];
                        dataString = productIds.toArray(dataString);
                        data.putInt("type", type );
                        data.putStringArray("ids", dataString );
                        client.handleActionWithData( "PurchaseListed" ,data);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException)e;
                    int returnCode = apiException.getStatusCode();
                    Log.d(TAG,"getPurchases failed " + returnCode);
                }
            }
        });
    }

    public void queryProducts(ArrayList<String> productIds, int type) {
        if( supportStatus == SupportStatus.NOT_SUPPORT )
            return;
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(type);
        req.setProductIds(productIds);
        Task<ProductInfoResult> task = mClient.obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                // Obtain the result.
                if( result != null ) {
                    // A non-success return code logs the store's message and posts nothing to the
                    // client.
                    if (result.getReturnCode() != OrderStatusCode.ORDER_STATE_SUCCESS) {
                        Log.d(TAG, "Query products info failed " + result.getErrMsg());
                        return;
                    }
                    List<ProductInfo> productInfos = result.getProductInfoList();
                    ArrayList<ProductDetail> products = new ArrayList<>();
                    // Each product is also recorded by its type, so a later purchase uses its real
                    // price type. Repeated queries append the same id again, which contains() does
                    // not mind.
                    for (ProductInfo detail : productInfos) {
                        if (detail.getPriceType() == IapClient.PriceType.IN_APP_NONCONSUMABLE) {
                            nonconsumeIds.add(detail.getProductId());
                        } else if (detail.getPriceType() == IapClient.PriceType.IN_APP_CONSUMABLE) {
                            consumeIds.add(detail.getProductId());
                        }
                        products.add(new ProductDetail(detail.getProductId(), detail.getPrice()));
                    }
                    client.handleActionWithData("ProductsListed", products);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Handle the error.
                Toast.makeText(activity,e.getMessage(), Toast.LENGTH_SHORT).show();
                // After the toast, an IAP error's status code is logged, while other errors are
                // not logged.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException)e;
                    int returnCode = apiException.getStatusCode();
                    Log.d(TAG, "queryPurchase failed with error " + returnCode);
                }
            }
        });
    }

    /**
     * Creates mClient and asks the store whether IAP can run for the current account; success
     * marks support checked and signals IAPReady.
     */
    private void isBillingSupported( ){
        Log.d(TAG, "check billing");
        mClient = Iap.getIapClient(activity);
        Task<IsEnvReadyResult> task = mClient.isEnvReady();
        task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult isEnvReadyResult) {
                onBillingSupportChecked();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = status.getStatusCode();
                    Log.d("isBillingSupported", "returnCode: " + returnCode);
                    // A not-signed-in account with a resolution queues the check and opens sign-in
                    // with request code 2001. On success, HuaweiActivity.onActivityResult calls
                    // onLogin, which replays the queue.
                    if (returnCode ==  OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
                        if (status.hasResolution()) {
                            try {
                                pendingActions.add(ACTION_CHECK_SUPPORT);
                                status.startResolutionForResult(activity, 2001);
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }
                    } else if (returnCode == OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED) {
                            // An unsupported region disables all later requests and tells the user
                            // with a toast. Any other return code leaves the status UNKNOWN.
                            supportStatus = SupportStatus.NOT_SUPPORT;
                            Toast.makeText(activity,"not support in this country",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Opens a status resolution for the given request code, and only logs when the status is null
     * or has nothing to resolve.
     */
    private void startResolutionForResult(Status status,int reqCode) {
        if (status == null) {
            Log.e(TAG, "status is null");
            return;
        }
        if (status.hasResolution()) {
            try {
                status.startResolutionForResult(activity, reqCode);
            } catch (IntentSender.SendIntentException exp) {
                Log.e(TAG, exp.getMessage());
            }
        } else {
            Log.e(TAG, "intent is null");
        }
    }

    public void doPurchase(String productId){
        if( supportStatus == SupportStatus.NOT_SUPPORT )
            return;
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        // The price type comes from the caches queryProducts filled: an id seen as consumable or
        // non-consumable uses that type. Any id not seen, for example one never queried, is
        // requested as a subscription.
        int type = IapClient.PriceType.IN_APP_SUBSCRIPTION;
        if( consumeIds.contains( productId ) )
            type = IapClient.PriceType.IN_APP_CONSUMABLE;
        else if( nonconsumeIds.contains( productId ) )
            type = IapClient.PriceType.IN_APP_NONCONSUMABLE;


        req.setPriceType( type );

        Task<PurchaseIntentResult> task = mClient.createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                if( result != null ) {

                    Status status = result.getStatus();
                    // The payment screen opens with request code 4002, so its outcome is handled
                    // in HuaweiActivity.onActivityResult rather than here.
                    if (status .hasResolution()) {
                        {
                            try {
                                status.startResolutionForResult(activity, 4002);
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException)e;
                    int returnCode = apiException.getStatusCode();
                    Log.d(TAG,"getBuyIntent return Code " + returnCode);
                } else {
                    Log.e(TAG,e.getMessage());
                }
            }
        });
    }

    /**
     * Only ids with a stored token are consumed; an unknown id or an empty token returns without a
     * request.
     */
    public void consume(String productId){
        if(purchaseDataMap.containsKey(productId)) {
            ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
            String purchaseToken = purchaseDataMap.get(productId);
            if (!TextUtils.isEmpty(purchaseToken)) {
                req.setPurchaseToken(purchaseToken);
            }else{
                return;
            }
            Task<ConsumeOwnedPurchaseResult> task = mClient.consumeOwnedPurchase(req);
            // Success and failure are only logged. Nothing is posted to the client, and the token
            // stays in the map.
            task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
                @Override
                public void onSuccess(ConsumeOwnedPurchaseResult result) {
                    // Consume success
                    Log.d(TAG, "Consume success");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (e instanceof IapApiException) {
                        IapApiException apiException = (IapApiException)e;
                        int returnCode = apiException.getStatusCode();
                        Log.d(TAG, "Consume purchase failed. return code " + returnCode);
                        //It should be checked, if the consume failed due to product not owned by by this user (maybe because
                        //the owned info deleted accidentally by app tempered or storage-wipe before), it will be a risk if
                        //purchase again, maybe best handling is showing "Insufficient inventory", which shall be informed by
                        //server if has, or also just let it go, but with a warning of financial risk.
                    } else {
                        Log.d(TAG, "Consume failed with error " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Inner non-static class, so each instance belongs to an IapHelper. It carries only the id and
     * the store's price string to the client.
     */
    class ProductDetail{
        public String productId;
        public String price;

        public ProductDetail( String id, String price ){
            productId = id;
            this.price = price;
        }
    }
}
