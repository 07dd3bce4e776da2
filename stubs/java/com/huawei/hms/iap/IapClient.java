// Stand-in for HMS's IapClient, answering from the stand-in store of Iap. The sign-in and payment
// screens are intents opened for result; a payment screen's result without a return code, as
// when the player leaves it, is a cancelled order.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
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
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class IapClient {
    public static final String ACTION_SIGN_IN = "com.huawei.hms.account.SIGN_IN";
    public static final String ACTION_PAY = "com.huawei.hms.iap.PAY";

    public static class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;
    }

    IapClient() {
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        if (Iap.signedIn) {
            return Task.succeeded(new IsEnvReadyResult());
        }
        return Task.failed(new IapApiException(new Status(OrderStatusCode.ORDER_HWID_NOT_LOGIN, new Intent(ACTION_SIGN_IN))));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> products = new ArrayList<>();
        try {
            JSONArray items = Iap.storeData().getJSONArray("products");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.getString("productId");
                if (item.getInt("priceType") == req.getPriceType() && req.getProductIds().contains(id)) {
                    products.add(new ProductInfo(id, item.getInt("priceType"), item.getString("price")));
                }
            }
        } catch (Exception e) {
            return Task.failed(e);
        }
        return Task.succeeded(new ProductInfoResult(OrderStatusCode.ORDER_STATE_SUCCESS, "", products));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Intent pay = new Intent(ACTION_PAY)
                .putExtra("productId", req.getProductId())
                .putExtra("priceType", req.getPriceType());
        return Task.succeeded(new PurchaseIntentResult(new Status(OrderStatusCode.ORDER_STATE_SUCCESS, pay)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(data.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_CANCEL),
                data.getStringExtra("inAppPurchaseData"), data.getStringExtra("inAppPurchaseDataSignature"));
    }

    /** The owned purchases whose data names the asked price type under "kind". */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        for (int i = 0; i < Iap.ownedData.size(); i++) {
            try {
                if (new JSONObject(Iap.ownedData.get(i)).optInt("kind", -1) == req.getPriceType()) {
                    data.add(Iap.ownedData.get(i));
                    signatures.add(Iap.ownedSignatures.get(i));
                }
            } catch (Exception e) {
                // data that is no purchase is never listed
            }
        }
        // Every match comes back in one answer with no continuation token, whereas HMS can split a
        // long list into pages read through that token.
        return Task.succeeded(new OwnedPurchasesResult(data, signatures));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        for (int i = 0; i < Iap.ownedData.size(); i++) {
            try {
                if (new InAppPurchaseData(Iap.ownedData.get(i)).getPurchaseToken().equals(req.getPurchaseToken())) {
                    Iap.ownedData.remove(i);
                    Iap.ownedSignatures.remove(i);
                    return Task.succeeded(new ConsumeOwnedPurchaseResult());
                }
            } catch (Exception e) {
                // data that is no purchase is never consumed
            }
        }
        return Task.failed(new IapApiException(new Status(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, null)));
    }
}
