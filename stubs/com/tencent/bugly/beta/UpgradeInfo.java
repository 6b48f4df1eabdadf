/*
 * Stand-in for Bugly's upgrade strategy (UpgradeInfo): what a published upgrade holds.
 */
package com.tencent.bugly.beta;

public class UpgradeInfo {
    public int versionCode;
    public String title;
    public String newFeature;
    public String apkUrl;
}
