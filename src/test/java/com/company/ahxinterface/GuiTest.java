/*
 * Tests the bridge's dialogs and link opening in a started host. Each button click reaches the
 * engine as onDialogButtonClick with the dialog id, button index, entered text and delegate id.
 * The edit dialog filters what is typed and enables OK only for text of an allowed length and,
 * when asked, an address-like shape. openUrl picks a mail, dial or view intent from the shape of
 * the string, and an empty string starts nothing.
 */
package com.company.ahxinterface;

import static com.company.ahxinterface.TestHost.config;
import static com.company.ahxinterface.TestHost.idle;
import static com.company.ahxinterface.TestHost.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import com.company.ahxhost.Engine;
import com.company.ahxhost.HostActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Dialogs and links through the host, read through Robolectric's dialog and intent shadows. */
@RunWith(RobolectricTestRunner.class)
public class GuiTest {
    /**
     * Idles the looper before reading the latest dialog, as every check after a show call needs;
     * it returns null when no dialog was shown.
     */
    private static AlertDialog shown() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static List<Object> clicks() {
        List<Object> clicks = new ArrayList<>();
        for (Engine.Call call : Engine.calls("onDialogButtonClick")) clicks.add(call.args);
        return clicks;
    }

    @Test
    public void showDialogReportsEachButton() throws Exception {
        start(config());
        // An empty button list shows no dialog at all.
        AHXInterface.showDialog("d1", "Title", "Message", "", 7);
        assertNull(shown());

        // Buttons are comma-separated: the first becomes negative (index 0), the second positive
        // (1) and the third neutral (2), as the three clicks below confirm.
        AHXInterface.showDialog("d1", "Title", "Message", "No, Yes, Later", 7);
        AlertDialog dialog = shown();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(List.of(List.of("d1", 0, "", 7L), List.of("d1", 1, "", 7L), List.of("d1", 2, "", 7L)), clicks());

        // With a single button it becomes the negative one, and the positive and neutral buttons
        // are hidden.
        AHXInterface.showDialog("d2", "Title", "Message", "Close", 7);
        dialog = shown();
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void editDialogFiltersAndValidates() throws Exception {
        start(config());
        // Text length must be 3 to 6, as the checks below show, and clicks are reported with
        // delegate 8.
        AHXInterface.showEditDialog("e1", "Name", "start", "OK", "Cancel", 3, 6, 0, 8);
        AlertDialog dialog = shown();
        EditText field = (EditText) shadowOf(dialog).getView();
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("start", field.getText().toString());

        // The filter drops uppercase letters and spaces, so "Ab C@x" becomes "b@x"; three
        // characters is long enough, so OK is enabled.
        field.setText("Ab C@x");
        assertEquals("b@x", field.getText().toString());
        assertTrue(ok.isEnabled());
        // Lengths 2 and 7 fall outside 3 to 6 and disable OK.
        field.setText("ab");
        assertFalse(ok.isEnabled());
        field.setText("abcdefg");
        assertFalse(ok.isEnabled());
        field.setText("abcd");
        ok.performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // OK reports index 1 with the typed text, and Cancel reports index 0 with empty text.
        assertEquals(List.of(List.of("e1", 1, "abcd", 8L), List.of("e1", 0, "", 8L)), clicks());

        // The initial text passes through the same filter: "A b" becomes "b", which is too short,
        // so OK starts disabled.
        AHXInterface.showEditDialog("e3", "Name", "A b", "OK", "Cancel", 3, 6, 0, 8);
        dialog = shown();
        assertEquals("b", ((EditText) shadowOf(dialog).getView()).getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // With 3 in the seventh argument, the text must also look like a full mail address: a
        // missing domain suffix keeps OK disabled.
        AHXInterface.showEditDialog("e2", "Mail", "", "OK", "Cancel", 0, 40, 3, 8);
        dialog = shown();
        field = (EditText) shadowOf(dialog).getView();
        field.setText("me@example");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field.setText("me@example.com");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void openUrlStartsMailDialOrView() throws Exception {
        HostActivity host = start(config()).get();
        AHXInterface.openUrl("");
        assertNull(shadowOf(host).getNextStartedActivity());

        // An address-shaped string, with no app handling mailto, opens a chooser wrapping a send
        // intent that carries the address as the mail recipient.
        AHXInterface.openUrl("me@example.com");
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"me@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        // Once an activity is registered for sendto with the mailto scheme, the chooser wraps a
        // sendto intent whose data is the mailto URI.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        AHXInterface.openUrl("me@example.com");
        mail = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:me@example.com", mail.getDataString());
        assertArrayEquals(new String[] {"me@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // A phone-number string opens a dial intent with a tel URI.
        AHXInterface.openUrl("+420123456789");
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+420123456789", dial.getDataString());

        // Any other URL opens as a view intent with the URL as its data.
        AHXInterface.openUrl("https://example.com/page");
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
    }
}
