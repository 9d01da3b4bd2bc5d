/*
 * Stores a person with one text glyph and an app rule with another, then posts notifications
 * through NotificationStandIn and checks which glyph frames reach the back. The person's
 * notification is posted while locked; entitlement is then granted and the rule's notification
 * posted. Announcements go out in order, so the frames between the mark and the rule's frame show
 * whether the locked person's glyph was announced. A later post from the person, after unlocking,
 * must show their glyph.
 */
package dev.cyvelio;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import dev.cyvelio.stubs.GlyphStandIn;
import dev.cyvelio.stubs.NotificationStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A person's glyph and an app rule's glyph, announced when their notifications arrive. */
@RunWith(RobolectricTestRunner.class)
public class PeopleAndRulesAnnouncementsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = new Store(app);

    @After public void lock() { Entitlements.installVerifiedProvider(Billing.get(app)); }

    @Test public void peopleAndRulesAnnounceTheirGlyphsOnlyOncePaid() throws Exception {
        // The person's glyph plays for messages only, by Rules.MESSAGES.
        store.putPerson("Ann", "text:A", Rules.MESSAGES);
        // The rule has an empty first field and matches any notification from this package, by
        // Rules.ANY.
        store.addRule(new Rules.Rule("", "com.example.shop", "text:B", Rules.ANY));
        // Both expected pictures are worked out before the bridge starts, so they are plain
        // strings to compare later.
        String ann = glyph("text:A"), shop = glyph("text:B");
        try (Bridge bridge = Bridge.fresh()) {
            NotificationStandIn phone = new NotificationStandIn(app);
            phone.bind();
            try {
                int mark = Bridge.mark();
                phone.post(note("com.whatsapp", 1, "Ann", "Lunch?"));
                Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
                phone.post(note("com.example.shop", 2, "Sale", "Half price today"));
                GlyphStandIn.Frame announced = Bridge.frame(mark, f -> Bridge.lit(f.wire).equals(shop));
                // Announcements go out one at a time in order, so a locked one would have come first.
                List<GlyphStandIn.Frame> frames = Bridge.GLYPH.frames();
                // These are the frames sent after the mark and before the rule's announcement.
                for (GlyphStandIn.Frame f : frames.subList(mark, frames.indexOf(announced)))
                    assertFalse("announced while locked", Bridge.lit(f.wire).equals(ann));
                // A new mark, so the search below ignores the frames already checked.
                mark = Bridge.mark();
                phone.post(note("com.whatsapp", 3, "Ann", "Are you coming?"));
                Bridge.frame(mark, f -> Bridge.lit(f.wire).equals(ann));
            } finally {
                phone.unbind();
            }
        }
    }

    /**
     * A spec's expected picture: the first frame, at time 0, of the clip Specs.clip builds, in
     * Bridge.lit form.
     */
    private String glyph(String spec) { return Bridge.lit(Specs.clip(store, spec).frame(0)); }

    private StatusBarNotification note(String app, int id, String title, String text) {
        Notification n = new Notification.Builder(this.app, "posted").setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(app, app, id, null, 10_000, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }
}
