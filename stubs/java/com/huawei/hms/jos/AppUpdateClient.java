// Stand-in for HMS's app update client: the store's data file (store.json, "update") names the
// newest version; when it is newer than the installed one, the check reports it, and the update
// dialog is a plain dialog naming that version.
package com.huawei.hms.jos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.iap.Iap;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import org.json.JSONObject;

public class AppUpdateClient {
    public static final int NO_UPGRADE_INFO = 3;
    public static final int HAS_UPGRADE_INFO = 7;

    public void checkAppUpdate(final Context context, final CheckUpdateCallBack callBack) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent info = new Intent();
            try {
                JSONObject update = Iap.storeData().getJSONObject("update");
                long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
                if (update.getLong("versionCode") > installed) {
                    info.putExtra("status", HAS_UPGRADE_INFO);
                    info.putExtra("updatesdk_update_info", new ApkUpgradeInfo(update.getString("versionName")));
                } else {
                    info.putExtra("status", NO_UPGRADE_INFO);
                }
            } catch (Exception e) {
                callBack.onUpdateStoreError(-1);
                return;
            }
            callBack.onUpdateInfo(info);
        });
    }

    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
        if (info == null) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("Update")
                .setMessage("Version " + info.getVersionName() + " is available.")
                .setCancelable(!forceUpdate)
                .setPositiveButton("Update", null);
        if (!forceUpdate) {
            dialog.setNegativeButton("Later", null);
        }
        dialog.show();
    }
}
