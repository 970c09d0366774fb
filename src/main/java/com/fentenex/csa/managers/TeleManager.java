package com.fentenex.csa.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

/**
 * This manager keeps all telephony related functions
 */
public class TeleManager {
    // Singleton instance
    private static TeleManager mInstance = null;

    // Local object
    private Context context = null;
    private TelephonyManager m_telephonyManager;

    /**
     * Singleton getInstance
     * @return singleton instance
     */
    public static TeleManager getInstance(Context context) {
        // The first context is kept for the process; later contexts are ignored.
        if (mInstance == null) {
            mInstance = new TeleManager(context);
        }
        return mInstance;
    }

    /**
     * Private CTOR
     * Use getInstance instead
     */
    private TeleManager(Context context) {
        this.context = context;
        // The TelephonyManager is fetched once and reused by every getter.
        m_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Get device IMEI number
     *
     * @return Device IMEI number
     */
    public String getDeviceIMEI() {
        String deviceImeiId;
        // Check if we can get the imei data
        if (m_telephonyManager.getDeviceId() != null) {
            deviceImeiId = m_telephonyManager.getDeviceId();

        } else {
            // If we could not get the imei, use device android_id as the imei
            deviceImeiId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        return deviceImeiId;
    }

    /**
     * Get Device type, GSM, CDMA, SIP
     *
     * @return Device type
     */
    public int getDeviceType() {
        return m_telephonyManager.getPhoneType();
    }

    /**
     * Get DeviceMSISDN
     *
     * @return MSISDN
     */
    public String getDeviceMSISDN() {
        return m_telephonyManager.getLine1Number();
    }

    /**
     * Get DeviceSIMSerial
     *
     * @return SIM Serial number
     */
    public String getDeviceSIMSerial() {
        return m_telephonyManager.getSimSerialNumber();
    }

    /**
     * Get Device IMSI
     *
     * @return IMSI number
     */
    public String getDeviceIMSI() {
        return m_telephonyManager.getSubscriberId();
    }

    /**
     * Android version number
     *
     */
    public int getDeviceBuildVER() {

       // This is the API level of the running device, e.g. 29 on Android 10.
       return android.os.Build.VERSION.SDK_INT;

    }

    /**
     * Get Phone Number of this device
     *
     * @return String phone number of this device, empty if the permissions are missing
     */
    public String getPhoneNumber() {
        // Returns "" only when all three permissions are missing; any one of them leads to
        // getLine1Number, which can still return null or an empty string.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return m_telephonyManager.getLine1Number();
    }

    /**
     * get Network Operator Name
     *
     * @return Network Operator Name or null if it was not set
     */
    public String getNetworkOperatorName() {
        return m_telephonyManager.getNetworkOperatorName();
    }
}
