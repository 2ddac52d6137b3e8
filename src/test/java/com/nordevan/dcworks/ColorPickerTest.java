/*
 * Opens the main screen, asks the web interface for a colour picker on field1, clicks the third
 * palette entry and then OK, and checks the WebView received colorPickerFinished with that colour
 * as #RRGGBB hex.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The colour picker's choice reaches the page through colorPickerFinished. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    @Test
    public void pickedColourReachesPageAsHex() throws Exception {
        MainScreen.enrolled("{\"Html\":\"<div></div>\",\"Apps\":[]}");
        MainActivity main = MainScreen.open().get();
        main.webinterface.pickColor("field1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the palette grid.
        GridView palette = (GridView) shadowOf(dialog).getView();
        // Position and id 2 pick the third entry; a null view is enough for the item click
        // listener.
        palette.performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the OK handler run before the evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("colorPickerFinished(\"field1\",\"#9C27B0\");", shadowOf(main.webview).getLastEvaluatedJavascript());
    }
}
