/*
 * Gives the device's supported ABIs as one comma-separated string, in platform preference order.
 */
package com.sydaria.codeshell;

import android.os.Build;

/** 车机支持的 CPU 架构，随请求上报。 */
final class CpuArch {

    /** Build.SUPPORTED_ABIS 用逗号连起来。 */
    static String abis() {
        return String.join(",", Build.SUPPORTED_ABIS);
    }

    private CpuArch() {
    }
}
