package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;

import com.nordevan.dcworks.standins.CloudStandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Labels, printers and PDF templates from Cosmos DB, cached for offline use. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Test
    public void documentsComeFromCosmosAndStayCached() throws Exception {
        EnrolledDevice.enroll(RuntimeEnvironment.getApplication());
        WebInterface page = MainScreen.open().get().webinterface;

        assertEquals("^XA^FO50,50^A0N,40,40^FD<$Name$>^FS^XZ", new JSONObject(page.getLabel("ShippingLabel")).getString("Zpl"));
        assertEquals("localhost", new JSONObject(page.getPrinter("Dock1")).getString("Host"));
        assertEquals("<h1>Pick list</h1><p><$Name$></p>", new JSONObject(page.getPdfTemplate("PickList")).getString("Html"));
        // An unknown name yields an empty string, not JSON or an exception.
        assertEquals("", page.getLabel("NoSuchLabel"));

        // The database gone: each answers from what it cached
        CloudStandIns.reset();
        // Reading the Name field, not the one read before, shows the cache keeps the whole
        // document.
        assertEquals("Shipping label", new JSONObject(page.getLabel("ShippingLabel")).getString("Name"));
        assertEquals("Dock 1", new JSONObject(page.getPrinter("Dock1")).getString("Name"));
        assertEquals("Pick list", new JSONObject(page.getPdfTemplate("PickList")).getString("Name"));
    }
}
