/*
 * Hosts the Unity player and bridges it to Huawei in-app purchases and app update checks. onCreate
 * starts the shared IapHelper and an update check. The Unity side then calls initIAP to register
 * an IHuaweiClient and the signing key, and drives purchases through the thin public wrappers.
 * Results arrive either from IapHelper tasks or from onActivityResult after a store screen closes.
 * Both paths post Messages through HuaweiIAPHandler, which dispatches them to the client on the
 * looper of the thread that called initIAP. A found update is kept in apkUpgradeInfo so
 * checkUpdatePop can show it.
 */
package com.mellero.unity.huawei;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.jos.JosAppsClient;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.unity3d.player.UnityPlayerActivity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;

public class HuaweiActivity extends UnityPlayerActivity {

    public static final String TAG = "HuaweiActivity";
    /**
     * Created only by initIAP. onActivityResult posts through it, so initIAP must have run before
     * a purchase result arrives.
     */
    private HuaweiIAPHandler iapHandler;
    private IHuaweiClient client;

    /**
     * Set by UpdateCallBack when the update check finds a newer build; checkUpdatePop passes it to
     * the update dialog.
     */
    private ApkUpgradeInfo apkUpgradeInfo;

    /**
     * Callbacks the Unity side implements; each is invoked from HuaweiIAPHandler.handleMessage and
     * never directly by the store code.
     */
    interface IHuaweiClient{
        void OnIAPReady();
        void OnIAPDetailListed(ArrayList<IapHelper.ProductDetail> result );
        void OnIAPCancel();
        void OnIAPFailed(String error);
        void OnIAPPurchasesListed(int priceType , ArrayList<String> ids);
        void OnIAPBought(String ids, boolean isNew);
    }

    /**
     * Turns string-tagged Messages into IHuaweiClient calls on the looper given at construction,
     * so callbacks from store tasks and activity results reach the client on one thread.
     */
    class HuaweiIAPHandler extends Handler{
        private IHuaweiClient client;
        public HuaweiIAPHandler(IHuaweiClient client , Looper looper) {
            super(looper);
            this.client = client;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String action = bundle.getString("action");
            // The action tag is always set by the three post helpers below; a tag with no matching
            // case is dropped silently.
            switch (action) {
                case "IAPReady":
                    client.OnIAPReady();
                    break;
                case "IAPCancel":
                    client.OnIAPCancel();
                    break;
                case "Error":
                    client.OnIAPFailed(bundle.getString("error"));
                    break;
                case "PurchaseListed": {
                    // The payload comes from IapHelper.getPurchases: a Bundle with the price type
                    // under "type" and the verified product ids under "ids", copied into a list
                    // for the client.
                    Bundle data = ( Bundle )msg.obj;
                    ArrayList<String> arrayList = new ArrayList<>();
                    String[] strings = data.getStringArray("ids");
                    for( int i = 0; i < strings.length; i++ ){
                        arrayList.add(strings[i]);
                    }
                    client.OnIAPPurchasesListed(data.getInt("type") , arrayList);
                }
                    break;
                case "Bought": {
                    // Posted by onActivityResult after a purchase verifies, and "new" is always
                    // true on that path.
                    Bundle data = (Bundle)msg.obj;
                    client.OnIAPBought(data.getString("productId") , data.getBoolean("new"));
                }
                    break;
                case "ProductsListed" : {
                    // The payload is the list built in IapHelper.queryProducts, so the unchecked
                    // cast holds for that sender.
                    client.OnIAPDetailListed((ArrayList<IapHelper.ProductDetail>) msg.obj);
                }
                    break;
            }
        }

        /**
         * Posts a message that carries only the action tag, for events that have no data.
         */
        public void handleAction( String action ){
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putString("action", action);
            message.setData(data);
            sendMessage(message);
        }
        /**
         * Sends the "Error" action with its text in the same Bundle, which handleMessage forwards
         * to OnIAPFailed.
         */
        public void handleError(String error){
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putString("action", "Error");
            data.putString("error", error );
            message.setData(data);
            sendMessage(message);
        }

        /**
         * Extra data rides in msg.obj rather than the Bundle, so payloads that are not Bundle
         * values, such as the product list, pass as they are.
         */
        public void handleActionWithData(String actionName , Object payload){
            Message message = Message.obtain();
            message.obj = payload;
            Bundle data = new Bundle();
            data.putString("action", actionName);
            message.setData(data);
            sendMessage(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "init IAPHelper");
        // Starts the helper first so its environment check, and a possible sign-in screen, are
        // under way before the Unity side calls initIAP.
        IapHelper.getInstance().init(this);

        JosAppsClient appsClient = JosApps.getJosAppsClient( this, null );
        appsClient.init();
        AppUpdateClient updateClient = JosApps.getAppUpdateClient(this);
        // The result arrives in UpdateCallBack.onUpdateInfo, which stores the upgrade info and
        // shows the dialog.
        updateClient.checkAppUpdate(this, new UpdateCallBack(this));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Activity result " + requestCode );

        // 4002 is the request code IapHelper.doPurchase uses to open the payment screen. A null
        // result intent is ignored, and the client gets no message.
        if (requestCode == 4002 || requestCode == 4001) {
            if (data == null) {
                return;
            }
            IapClient mClient = Iap.getIapClient(this);
            PurchaseResultInfo purchaseResultInfo = mClient.parsePurchaseResultInfoFromIntent(data);
            switch (purchaseResultInfo.getReturnCode()) {
                case OrderStatusCode.ORDER_STATE_CANCEL:
                    Log.d(TAG, "user canceled");
                    iapHandler.handleAction("IAPCancel");
                    break;

                // For a failed order or an already owned product, the owned consumables are
                // queried again. The client then hears of them through a PurchaseListed message
                // rather than a Bought one.
                case OrderStatusCode.ORDER_STATE_FAILED:
                case OrderStatusCode.ORDER_PRODUCT_OWNED:
                    IapHelper.getInstance().getPurchases(IapClient.PriceType.IN_APP_CONSUMABLE);
                    break;

                case OrderStatusCode.ORDER_STATE_SUCCESS:
                    String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
                    String inAppPurchaseDataSignature = purchaseResultInfo.getInAppDataSignature();
                    InAppPurchaseData iData;
                    String token=null;
                    String productID="";
                    int type = 0;
                    try {
                        iData= new InAppPurchaseData(inAppPurchaseData);
                        productID=iData.getProductId();
                        type = iData.getPurchaseType();
                        token=iData.getPurchaseToken();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If the JSON fails to parse, productID stays empty and the check fails here,
                    // so no Bought is posted. Otherwise the data must match its signature under
                    // the key set in initIAP.
                    boolean res = !TextUtils.isEmpty(productID)
                            && CipherUtil.doCheck(inAppPurchaseData, inAppPurchaseDataSignature, Key.getPublicKey());
                    if(res) {
                        Bundle data1=new Bundle();
                        data1.putString("productId", productID);
                        data1.putBoolean("new", true);
                        // Only price type 0 keeps its token, which consume() later needs to
                        // consume the item.
                        if (type == 0)
                            IapHelper.getInstance().onBought(productID,token);
                        iapHandler.handleActionWithData("Bought", data1);
                    } else {
                        Log.d(TAG, "verify failed");
                    }
                    break;
            }
        }

        // 2001 is the request code of the sign-in screen IapHelper opens when the account is not
        // signed in; a null intent counts as failure.
        if (requestCode == 2001) {
            int returnCode;
            if (data != null) {
                returnCode = data.getIntExtra("returnCode", -1);
            } else {
                returnCode=1;
            }
            // Success marks billing as checked and replays the queued check, which posts IAPReady.
            // Any other code except 60054 is only logged.
            if (returnCode == 0) {
                IapHelper.getInstance().onLogin();
            } else if (returnCode != 60054) {
                Log.d(TAG, "User cancel login");
            }
        }

        // A null intent is again treated as failure, and the outcome here is only logged.
        if(requestCode==4005)
        {
            int returnCode;
            if (data != null) {
                returnCode = data.getIntExtra("returnCode", -1);
            } else {
                returnCode=1;
            }
            if(returnCode!=0)
            {
                Log.d(TAG,"Login failed");
            }
        }
    }

    /**
     * Must be called from a thread with a Looper, since callbacks are posted there. Registering
     * the handler with IapHelper posts IAPReady at once if the environment check already passed.
     */
    public void initIAP(String pubKey, IHuaweiClient client){
        iapHandler = new HuaweiIAPHandler(client, Looper.myLooper());
        Key.publicKey = pubKey;
        this.client = client;
        Log.d(TAG, "initIAP " + client);
        IapHelper.getInstance().setClient(iapHandler);
    }

    public void consume(String productId){
        IapHelper.getInstance().consume(productId);
    }
    //0 consume item 1 , non consume item 2 subscribe
    public void getPurchases( int type ){
        IapHelper.getInstance().getPurchases( type );
    }

    /**
     * Results arrive as ProductsListed, and they also fill the type caches doPurchase uses to
     * choose a price type.
     */
    public void queryProducts( ArrayList<String> ids, int type ){
        IapHelper.getInstance().queryProducts( ids , type );
    }

    /**
     * Opens the payment screen; the outcome comes back through onActivityResult with request code
     * 4002.
     */
    public void buy( String id ){
        IapHelper.getInstance().doPurchase(id);
    }

    public void gotoMarket(final String url){
        // Posts to the UI thread so the activity is started there, whichever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent download = new Intent(Intent.ACTION_VIEW);
                // 设置下载地址
                download.setData(Uri.parse(url));
                // Restricts the view intent to the com.huawei.appmarket package, so no other app
                // handles the link; if that app is absent, startActivity throws.
                download.setPackage("com.huawei.appmarket");
                startActivity(download);
            }
        });
    }

    public void showLog(String msg){
        Log.d(TAG, msg );
    }

    /**
     * Relies on apkUpgradeInfo having been stored by UpdateCallBack; forceUpdate is passed
     * straight through to the dialog.
     */
    public void checkUpdatePop( boolean forceUpdate ){
        AppUpdateClient updateClient = JosApps.getAppUpdateClient(this);
        updateClient.showUpdateDialog(this,apkUpgradeInfo, forceUpdate);
    }

    /**
     * Static nested class, so it reaches the activity only through the field set in its
     * constructor.
     */
    private static class UpdateCallBack implements CheckUpdateCallBack {
        /**
         * Fallback returned by the Intent getters when the status or fail-cause extra is missing,
         * so a logged 113322 means the extra was absent.
         */
        private static final int DEFAULT_VALUE = 113322;
        private HuaweiActivity apiActivity;

        private UpdateCallBack(HuaweiActivity activity) {
            apiActivity = activity;
        }

        @Override
        public void onUpdateInfo(Intent intent) {
            if (intent != null) {
                int status = intent.getIntExtra("status", DEFAULT_VALUE);
                int rtnCode = intent.getIntExtra("failcause", DEFAULT_VALUE);
                String rtnMessage = intent.getStringExtra("failreason");
                Serializable info = intent.getSerializableExtra("updatesdk_update_info");

                // Only a real ApkUpgradeInfo triggers the non-forced dialog, and the status line
                // is logged either way.
                if (info instanceof ApkUpgradeInfo) {
                    apiActivity.showLog("There is a new update");
                    apiActivity.apkUpgradeInfo = (ApkUpgradeInfo) info;
                    apiActivity.checkUpdatePop(false);
                }
                apiActivity.showLog("onUpdateInfo status: " + status + ", rtnCode: " + rtnCode +
                        ", rtnMessage: " + rtnMessage);
            }
        }

        /**
         * These three store callbacks are empty, so market install info and store errors have no
         * effect on the activity.
         */
        @Override
        public void onMarketInstallInfo(Intent intent) {

        }

        @Override
        public void onMarketStoreError(int i) {

        }

        @Override
        public void onUpdateStoreError(int i) {

        }
    }
}
