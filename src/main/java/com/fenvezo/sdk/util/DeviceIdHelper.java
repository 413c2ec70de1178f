/*
 * Reads a device identifier for one SIM slot, starting with the standard telephony manager and
 * then walking a chain of reflective and vendor-specific lookups. Each fallback runs only while
 * the id is still null. Each exception is printed and swallowed so the next fallback gets its
 * turn. invokeHiddenMethod is the shared helper that makes a declared method accessible and calls
 * it, either on an instance or on the class object.
 */
package com.fenvezo.sdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ADroiIPhoneSubInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceIdHelper {
    /**
     * simId 0 uses the standard manager. Any other value tries, in order, a slot-bound manager,
     * the hidden subscriber info, the Mediatek extension and MSimTelephonyManager, stopping at the
     * first non-null id. Never returns null, and "" means nothing was found.
     */
    public static String readDeviceId(Context context, int simId) {
        String imei = null;
        if (simId == 0) {
            TelephonyManager tpm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Unlike the other branch, nothing here is caught, so an exception from this lookup
            // reaches the caller.
            imei = tpm.getDeviceId();
        } else {
            try {

                // If the platform has no (Context, int) constructor, NoSuchMethodException lands
                // in the catch and the next fallback runs.
                Constructor<TelephonyManager> constructor = TelephonyManager.class.getDeclaredConstructor(new Class[]{Context.class, int.class});
                // Always binds slot 1, whatever simId was passed.
                TelephonyManager manager = constructor.newInstance(context, 1);
                imei = manager.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (imei == null) {
                try {
                    Constructor<TelephonyManager> constructor = TelephonyManager.class.getDeclaredConstructor(new Class[]{Context.class});
                    // This manager is built only to give the reflective call an instance to run
                    // on.
                    TelephonyManager manager = constructor.newInstance(context);

                    Class<?> cls = TelephonyManager.class;

                    @SuppressWarnings("unchecked")
                    Class<Object>[] parameters = new Class[]{int.class};
                    // Also fixed to slot 1.
                    Object[] values = new Object[]{1};
                    Object result = invokeHiddenMethod("getSubscriberInfo", parameters, values, cls, manager);
                    // A null result passes the cast but throws on the following call, which the
                    // catch absorbs and leaves imei null.
                    ADroiIPhoneSubInfo subInfo = (ADroiIPhoneSubInfo) result;
                     imei = subInfo.getDeviceId();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (imei == null) {
                try {
                    String IMEI1 = null;
                    String IMEI2 = null;
                    // Mediatek双卡双待方案提供的获取两个imei的方法
                    Class<?> telClz = Class
                            .forName("com.mediatek.telephony.TelephonyManagerEx");
                    Constructor<?> ctor = telClz
                            .getConstructor(new Class[]{Context.class});
                    Object tmEx = ctor
                            .newInstance(new Object[]{context});
                    Method mtd = telClz.getMethod("getDeviceId",
                            new Class[]{int.class});
                    // Both slots are read before either is used, so if the second call throws,
                    // neither value is kept.
                    IMEI1 = (String) mtd.invoke(tmEx, new Object[]{0});
                    IMEI2 = (String) mtd.invoke(tmEx, new Object[]{1});

                    // Slot 0 is preferred, and slot 1 is used only when slot 0 gives null.
                    if (IMEI1 != null) {
                        imei = IMEI1;
                    } else {
                        if (IMEI2 != null) {
                            imei = IMEI2;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (imei == null) {
                try {
                    Class<?> cls = Class.forName("android.telephony.MSimTelephonyManager");

                    Constructor<?> mainCtor = cls.getConstructor();

                    Object object = mainCtor.newInstance();

                    // The looked-up service object is passed through as the first argument even if
                    // it is null.
                    Object params = context.getSystemService("phone_msim");
                    @SuppressWarnings("unchecked")
                    Class<Object>[] parameters = new Class[]{Object.class, int.class};
                    // Only this last fallback passes simId through.
                    Object[] values = new Object[]{params, simId};
                    Object result = invokeHiddenMethod("getDeviceId", parameters, values, cls, object);
                    imei = (String) result;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
        if (imei == null) {
            imei = "";
        }
        return imei;
    }

    private static Object invokeHiddenMethod(String methodName, Class<Object>[] parameters, Object[] values, Class<?> cls, Object object) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Both callers pass a non-null cls. getDeclaredMethod finds only methods declared on cls
        // itself, not inherited ones.
        if (cls != null || object != null) {
            Method method = cls.getDeclaredMethod(methodName, parameters);
            method.setAccessible(true);
            // This initial object is always replaced by the invoke result, which may itself be
            // null.
            Object result = new Object();
            // With no instance, the class object is passed as the target, which only suits static
            // methods.
            if (object == null) {
                result = method.invoke(cls, values);
            } else {
                result = method.invoke(object, values);
            }
            return result;
        }

        // Reached only when both cls and object are null.
        return null;
    }

}
