/*
 * A headless fragment that requests the runtime permissions named in its PERMISSION_NAMES
 * argument, hands the results to the given callback, then removes itself.
 */
package com.mellero.unity.ads.gdt;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.mellero.unity.ads.AdsManager;

@TargetApi(23)
public class GDTPermissionFragment extends Fragment {
    private static final int PERMISSIONS_REQUEST_CODE = 15887;

    private AdsManager.IPermissionRequestResult m_ResultCallbacks;
    private Activity m_Activity;

    public static final String PERMISSION_NAMES = "PermissionNames";

    /**
     * Android re-creates fragments through the no-argument constructor, so such an instance has no
     * callback and onCreate removes it without asking again.
     */
    public GDTPermissionFragment() {
        m_ResultCallbacks = null;
        m_Activity = null;
    }

    public GDTPermissionFragment(Activity activity, AdsManager.IPermissionRequestResult resultCallbacks) {
        m_ResultCallbacks = resultCallbacks;
        m_Activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (m_ResultCallbacks == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        } else {
            // The arguments must hold the name array before the fragment is added, because
            // getArguments returns null when none were set.
            String[] permissionNames = getArguments().getStringArray(PERMISSION_NAMES);
            requestPermissions(permissionNames, PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored, and the fragment stays attached.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            m_ResultCallbacks.onPermissionResults(permissions, grantResults);
            FragmentTransaction fragmentTransaction =  getFragmentManager().beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
        }
    }
}
