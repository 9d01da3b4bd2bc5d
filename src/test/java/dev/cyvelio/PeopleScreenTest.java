/*
 * Walks PEOPLE through Screen: a name and a glyph are typed, previewed on the back, then given for
 * calls only, which opens the upgrade dialog until the user is entitled. The result is checked
 * through the bridge's /people. A trial call is refused until notification access is granted
 * through the secure setting, and removal takes two taps. The second test answers the contact
 * picker through ContactsStandIn and checks that the chosen name fills the editor's first field.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.provider.Settings;
import android.widget.EditText;

import dev.cyvelio.stubs.ContactsStandIn;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PEOPLE: a person given a glyph and when it plays (paid), shown on the back, a trial call, removed. */
@RunWith(RobolectricTestRunner.class)
public class PeopleScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void lock() { Entitlements.installVerifiedProvider(Billing.get(app)); }

    @Test public void aPersonIsGivenLettersForCallsOnlyOnceUnlockedTriesACallAndIsRemoved() throws Exception {
        try (Screen s = new Screen()) {
            s.tap("PEOPLE");
            s.type(0, "Mum");
            s.type(1, "M");
            s.tap("USE");
            s.shows("\"M\"");
            int mark = Bridge.mark();
            s.tap("SHOW ON THE BACK");
            // The preview must match the first frame of the "text:M" clip, built here with a null
            // store.
            Bridge.frame(mark, f -> Bridge.lit(f.wire).equals(Bridge.lit(Specs.clip(null, "text:M").frame(0))));
            s.tap("CALLS ONLY");
            s.tap("GIVE THE GLYPH");
            s.upgrade();
            // The locked tap saved nothing, so /people is still empty.
            assertEquals("[]", Bridge.call("GET", "/people", null, 200).getJSONArray("people").toString());
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            s.tap("GIVE THE GLYPH");
            s.shows("PEOPLE / 1");
            s.shows("\"M\" - calls only");
            s.tap("Mum");
            s.shows("EDITING MUM");
            s.tap("TRY A CALL");
            s.shows("a call is seen through notification access - grant it first");
            // Notification access is granted by listing the app's NotificationRelay component, as
            // package/class, in the secure setting; REFRESH makes the screen read it again.
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    app.getPackageName() + "/" + NotificationRelay.class.getName());
            s.tap("REFRESH");
            s.tap("TRY A CALL");
            s.shows("ringing as Mum - shake the phone to see the name");
            // The trial call must have posted a call-category notification whose title is the
            // person's name.
            assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream().anyMatch(n ->
                    Notification.CATEGORY_CALL.equals(n.category) && "Mum".equals(n.extras.getString(Notification.EXTRA_TITLE))));
            s.tap("REMOVE");
            // The first REMOVE only asks for confirmation; the second one removes the person.
            s.shows("tap REMOVE again to take Mum's glyph away");
            s.tap("REMOVE");
            s.shows("removed Mum");
            s.shows("Give someone a glyph.");
            assertEquals("[]", Bridge.call("GET", "/people", null, 200).getJSONArray("people").toString());
        }
    }

    @Test public void aPickedContactsNameFillsTheEditor() throws Exception {
        ContactsStandIn contacts = ContactsStandIn.install("Ada Lovelace");
        try (Screen s = new Screen()) {
            s.tap("PEOPLE");
            s.tap("PICK A CONTACT");
            // Hands the picked contact back to the activity as the picker's result.
            contacts.answer(s.activity);
            s.shows("Ada Lovelace - now choose their glyph");
            // The first shown input field is the name field.
            assertEquals("Ada Lovelace", Screen.views(s.root(), EditText.class, new ArrayList<>()).get(0).getText().toString());
        }
    }
}
