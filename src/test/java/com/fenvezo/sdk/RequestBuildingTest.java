/*
 * Robolectric tests for AdRequestBuilder and ImeiUtils. They set slot settings, the app id, phone
 * permissions and the device id, then read fields back out of the request JSON: the media id and
 * package, the device ids, the network and the slot size, capacity and need_render. One test
 * resets two cached static fields by reflection so that a denied permission and a given screen
 * take effect. The last test checks the IMEI check-digit helper on its own.
 */
package com.fenvezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.ImeiUtils;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RequestBuildingTest {

    @Test
    public void slotSettingsAppIdAndImeiReachTheRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone permission and a device id must both be in place for the IMEI to be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("49015420323751");
        // These static settings stay registered for "slot-a" and carry into every request built
        // for it later.
        AdView.setAppId(app, "media-42");
        AdView.setAdSize("slot-a", 640, 100);
        AdView.setAdType("slot-a", 1);
        AdView.setAdCapacity("slot-a", 3);

        JSONObject request = AdRequestBuilder.buildAdRequest(app, 1, "slot-a");

        assertEquals("media-42", request.getJSONObject("media").getString("id"));
        assertEquals("com.fenvezo.sdk", request.getJSONObject("media").getJSONObject("app").getString("package_name"));
        JSONObject deviceId = request.getJSONObject("device").getJSONArray("ids").getJSONObject(0);
        assertEquals(1, deviceId.getInt("type"));
        // The 14-digit device id is sent with a fifteenth check digit added: 49015420323751
        // becomes 490154203237518.
        assertEquals("490154203237518", deviceId.getString("id"));
        JSONObject slot = request.getJSONArray("adslots").getJSONObject(0);
        assertEquals("slot-a", slot.getString("id"));
        assertEquals(640, slot.getJSONObject("size").getInt("width"));
        assertEquals(100, slot.getJSONObject("size").getInt("height"));
        assertEquals(3, slot.getInt("capacity"));
        // Ad type 1 asks for need_render 1, while type 3 below asks for 0.
        assertEquals(1, slot.getInt("need_render"));
    }

    @Test
    public void unregisteredSlotsGetTheDefaultSizeAndRender() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A slot with no registered settings falls back to 800 by 120 with a capacity of 1.
        JSONObject banner = AdRequestBuilder.buildAdRequest(app, 1, "unset-banner").getJSONArray("adslots").getJSONObject(0);
        assertEquals(800, banner.getJSONObject("size").getInt("width"));
        assertEquals(120, banner.getJSONObject("size").getInt("height"));
        assertEquals(1, banner.getInt("capacity"));

        JSONArray slots = AdRequestBuilder.buildAdRequest(app, 3, "unset-interstitial").getJSONArray("adslots");
        JSONObject interstitial = slots.getJSONObject(0);
        int density = (int) app.getResources().getDisplayMetrics().density;
        // The default interstitial width is the screen width divided by the density truncated to
        // an int. At the default density of 1 this is the width in pixels.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / density, interstitial.getJSONObject("size").getInt("width"));
        assertEquals(0, interstitial.getInt("need_render"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-hdpi")
    public void withoutThePhonePermissionTheRequestKeepsItsDeviceNetworkAndSlotSizedInDp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both the app and the telephony shadow deny the permission, so no IMEI can be read.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // The builder keeps the IMEI and the screen metrics in static fields. They are cleared by
        // reflection so this request does not reuse values cached by an earlier test.
        Field cachedImei = AdRequestBuilder.class.getDeclaredField("sImei");
        Field cachedScreen = AdRequestBuilder.class.getDeclaredField("displayMetrics");
        cachedImei.setAccessible(true);
        cachedScreen.setAccessible(true);
        cachedImei.set(null, "");
        cachedScreen.set(null, null);

        JSONObject request = AdRequestBuilder.buildAdRequest(app, 3, "hdpi-slot");
        // Clearing the screen cache again stops these hdpi metrics from reaching later tests.
        cachedScreen.set(null, null); // the next test reads its own screen

        // Even without the IMEI the device ids list has a second entry, of type 4.
        assertEquals(4, request.getJSONObject("device").getJSONArray("ids").getJSONObject(1).getInt("type"));
        assertTrue(request.has("network"));
        JSONObject size = request.getJSONArray("adslots").getJSONObject(0).getJSONObject("size");
        // On a 320dp by 470dp hdpi screen the slot size comes out as 320 by 470, in dp rather than
        // pixels.
        assertEquals(320, size.getInt("width"));
        assertEquals(470, size.getInt("height"));
    }

    @Test
    public void imeiCheckDigitIsAddedOrRecomputed() {
        // Fourteen digits get a check digit added, and a fifteen-digit value with a wrong last
        // digit (0) has it recomputed to 8.
        assertEquals("490154203237518", ImeiUtils.appendImeiCheckDigit("49015420323751"));
        assertEquals("490154203237518", ImeiUtils.appendImeiCheckDigit("490154203237510"));
        // A thirteen-digit value and an empty string come back unchanged.
        assertEquals("3520990017614", ImeiUtils.appendImeiCheckDigit("3520990017614"));
        assertEquals("", ImeiUtils.appendImeiCheckDigit(""));
    }
}
