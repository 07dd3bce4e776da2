// Stand-in for HMS's game services client; the stand-in has nothing to set up.
package com.huawei.hms.jos;

public class JosAppsClient {
    public void init() {
    }
}
