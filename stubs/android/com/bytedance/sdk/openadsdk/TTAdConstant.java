// Stand-in for the ad SDK's constants: only the one the app names.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public static final int VERTICAL = 1;
}
