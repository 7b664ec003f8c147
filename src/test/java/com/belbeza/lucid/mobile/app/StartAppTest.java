package com.belbeza.lucid.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app through its launcher, as Android would, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherOpensKeyOne() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String title = String.valueOf(main.getSupportActionBar().getTitle());
        List<String> drawer = texts(main.findViewById(R.id.left_drawer));
        List<String> rows = texts(main.findViewById(android.R.id.list));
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
        for (String text : drawer) {
            assertTrue(text, !text.equals(main.getString(R.string.not_found)));
        }
    }

    /**
     * The texts of the list's rows that are laid out, in order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
        }
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
