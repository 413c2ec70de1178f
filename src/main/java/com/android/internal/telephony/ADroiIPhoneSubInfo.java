package com.android.internal.telephony;

/**
 * The hidden subscriber-info object that DeviceIdHelper reads the device id from.
 */
public interface ADroiIPhoneSubInfo {
    String getDeviceId();
}
