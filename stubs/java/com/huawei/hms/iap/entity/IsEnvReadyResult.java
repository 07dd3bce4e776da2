// Stand-in for HMS's answer that the IAP environment is ready.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
