/*
 * Runs the real launch path: the launcher activity hands off to the main activity and closes. The
 * first screen is then read and printed, and checked for its title, both keys in the drawer, the
 * features list and the welcome dialog.
 */
package com.belbeza.lucid.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Starts the app through its launcher, as Android would, and prints what the first screen shows.
 */
public class StartAppTest extends AppTest {

    @Test
    public void launcherOpensKeyOne() {
        // The launcher must start MainActivity with on_start set to true and finish itself.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("on_start", false));
        assertTrue(start.isFinishing());

        MainActivity main = startMain().get();

        String title = String.valueOf(main.getSupportActionBar().getTitle());
        List<String> drawer = texts(main.findViewById(R.id.left_drawer));
        List<String> rows = texts(fragment(main, FeaturesAvailableFragment.class).getListView());
        // The welcome confirmation is the latest alert dialog shown while the main activity
        // started.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(R.id.text_view)).getText().toString();

        System.out.println("title: " + title);
        System.out.println("drawer: " + drawer);
        System.out.println("rows: " + rows);
        System.out.println("dialog: " + message);

        assertEquals("Features", title);
        assertTrue(drawer.toString(), drawer.contains("Garden Pests") && drawer.contains("Common Weeds"));
        assertTrue(drawer.toString(), drawer.contains("Features available") && drawer.contains("5"));
        assertTrue(drawer.toString(), drawer.contains("Restart") && drawer.contains("Settings"));
        assertTrue(rows.toString(), rows.contains("Body form") && rows.contains("Appearance"));
        assertEquals(main.getString(R.string.confirm_welcome_message), message);
        // No drawer entry may fall back to the not_found string.
        for (String text : drawer) {
            assertTrue(text, !text.equals(main.getString(R.string.not_found)));
        }
    }
}
