package com.belbeza.lucid.mobile.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.core.model.NumericInput;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

public class EntitiesTest extends AppTest {

    @Test
    public void entitiesPageListsRemainingEntities() {
        MainActivity main = startMain().get();
        ListView list = openEntities(main);
        assertEquals("Entities", main.getSupportActionBar().getTitle().toString());
        assertEquals(asList("APHIDS", "BEETLES Flea beetle", "Phyllotreta spp.", "Black bean aphid",
                "Aphis fabae", "Cabbage aphid", "Brevicoryne brassicae", "Cabbage white butterfly",
                "Pieris rapae", "Carrot fly", "Psila rosae", "Colorado potato beetle",
                "Leptinotarsa decemlineata", "Cutworm", "Agrotis segetum", "Melon aphid",
                "Aphis gossypii var. minor", "Slug", "Deroceras reticulatum"), texts(list));
        assertEquals("0-11", italics(list.getChildAt(2)));
        assertEquals("0-14 19-25", italics(list.getChildAt(8)));
        assertFalse(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(1));
        int color = main.getResources().getIntArray(R.array.div_colors)[0];
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY),
                list.getChildAt(1).findViewById(R.id.bg_layout).getBackground().getColorFilter());
        assertNull(list.getChildAt(2).findViewById(R.id.bg_layout).getBackground().getColorFilter());
        ImageView thumb = list.getChildAt(2).findViewById(R.id.thumb_img);
        waitFor(() -> thumb.getDrawable() != null);
        assertEquals(View.INVISIBLE, list.getChildAt(3).findViewById(R.id.thumb_layout).getVisibility());

        LucidPlayer.getInstance().getPlayerKey().selectState(main, 4);
        LucidPlayer.getInstance().getPlayerKey().selectState(main, 10);
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals("No entities remaining", ((TextView) list.getEmptyView()).getText().toString());
    }

    @Test
    public void searchFiltersByNameOrOtherNameUntilRestart() {
        MainActivity main = startMain().get();
        ListView list = openEntities(main);
        Toolbar bar = main.findViewById(R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery("zzz", false);
        waitFor(() -> list.getAdapter().getCount() == 0);
        search.setQuery("", false);
        waitFor(() -> list.getAdapter().getCount() == 10);
        search.setQuery("APHIS", false);
        List<String> found = asList("Black bean aphid", "Aphis fabae", "Melon aphid", "Aphis gossypii var. minor");
        waitFor(() -> texts(list).equals(found));
        search.setQuery("APHIS", true);
        idle();
        assertFalse(item.isActionViewExpanded());
        assertEquals(found, texts(list));

        tapDrawer(main, "Restart");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void tappingEntityOpensPagerAtIt() {
        MainActivity main = startMain().get();
        ListView list = openEntities(main);
        list.performItemClick(list.getChildAt(2), 2, 3);
        EntityPagerActivity pager = startNext(main, EntityPagerActivity.class);
        assertEquals("Black bean aphid", pager.getSupportActionBar().getTitle().toString());
        View page = page(pager, 3);
        ShadowWebView.LoadDataWithBaseURL sheet = shadowOf((WebView) page.findViewById(R.id.web_view))
                .getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/garden_pests/text/", sheet.baseUrl);
        assertTrue(sheet.data, sheet.data.contains("<i>Aphis fabae</i>"));
        List<String> texts = texts(page);
        assertTrue(texts.toString(), texts.containsAll(asList("Colony on a bean stem", "1 of 1")));
        assertFalse(texts.contains("Discarded"));
        ((ViewPager) pager.findViewById(R.id.view_pager)).setCurrentItem(3);
        idle();
        assertEquals("Cabbage aphid", pager.getSupportActionBar().getTitle().toString());

        LucidPlayer.getInstance().getPlayerKey().selectState(main, 14);
        Intent intent = new Intent(main, EntityPagerActivity.class).putExtra("entity_id", 4)
                .putIntegerArrayListExtra("entity_ids", new ArrayList<>(asList(10, 4)));
        pager = Robolectric.buildActivity(EntityPagerActivity.class, intent).setup().get();
        idle();
        assertTrue(texts(page(pager, 4)).contains("Discarded"));
        ((ViewPager) pager.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        assertEquals("Slug", pager.getSupportActionBar().getTitle().toString());

        // No extras and no entity remaining: an empty pager under its own title
        LucidPlayer.getInstance().getPlayerKey().selectState(main, 11);
        LucidPlayer.getInstance().getPlayerKey().selectFeature(main, 4, new NumericInput(1000, 0));
        assertTrue(LucidPlayer.getInstance().getPlayerKey().getEntitiesRemainingIdSet().isEmpty());
        pager = Robolectric.buildActivity(EntityPagerActivity.class).setup().get();
        assertEquals(0, ((ViewPager) pager.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals("Entities", pager.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void galleryImageAndThumbnailOpenImageViewer() {
        MainActivity main = startMain().get();
        ListView list = openEntities(main);
        list.getChildAt(4).findViewById(R.id.thumb_img).performClick();
        ImageViewerActivity viewer = startNext(main, ImageViewerActivity.class);
        assertEquals("Cabbage white butterfly", viewer.getSupportActionBar().getTitle().toString());
        assertTrue(texts(viewer.findViewById(android.R.id.content)).containsAll(asList("Adult butterfly", "1 of 2")));
        ViewPager images = viewer.findViewById(R.id.view_pager);
        ImageView shown = (ImageView) images.getChildAt(0);
        waitFor(() -> shown.getDrawable() != null);
        images.setCurrentItem(1);
        idle();
        assertTrue(texts(viewer.findViewById(android.R.id.content)).containsAll(asList("Caterpillar", "2 of 2")));

        list.performItemClick(list.getChildAt(4), 4, 5);
        EntityPagerActivity pager = startNext(main, EntityPagerActivity.class);
        ViewPager gallery = page(pager, 5).findViewById(R.id.pager);
        gallery.setCurrentItem(1);
        settle();
        long now = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        settle();
        viewer = startNext(pager, ImageViewerActivity.class);
        assertEquals("Cabbage white butterfly", viewer.getSupportActionBar().getTitle().toString());
        assertTrue(texts(viewer.findViewById(android.R.id.content)).containsAll(asList("Caterpillar", "2 of 2")));
    }

    @Test
    public void aboutAndHowtoShowPagesAndLogoOpensUrl() {
        MainActivity main = startMain().get();
        tapDrawer(main, "About");
        AboutActivity about = startNext(main, AboutActivity.class);
        String data = shadowOf((WebView) about.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(data, data.contains("A small key to common pests"));
        about.getWindow().getDecorView().findViewWithTag("logo").performClick();
        Intent browse = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.org/", browse.getDataString());

        tapDrawer(main, "How to use");
        HowtoActivity howto = startNext(main, HowtoActivity.class);
        data = shadowOf((WebView) howto.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(data, data.contains("How to use the key"));

        // Started with no extras, it shows its own title and page
        howto = Robolectric.buildActivity(HowtoActivity.class).setup().get();
        assertEquals("How to use", howto.getSupportActionBar().getTitle().toString());
        data = shadowOf((WebView) howto.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(data, data.contains("How to use the key"));
    }

    @Test
    public void sectionIndexFindsFirstRowOfEachLetter() {
        MainActivity main = startMain().get();
        EntitiesRemainingFragment.EntityAdapter adapter = (EntitiesRemainingFragment.EntityAdapter)
                openEntities(main).getAdapter();
        int[] positions = new int[28];
        for (int s = 0; s < 28; s++) {
            positions[s] = adapter.getPositionForSection(s);
        }
        // " " A B C D..L M N..R S T..Z, then past the alphabet
        assertEquals("[0, 0, 1, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, -1]",
                java.util.Arrays.toString(positions));
        assertEquals(1, adapter.getSectionForPosition(0));
        assertEquals(3, adapter.getSectionForPosition(7));
        assertEquals(19, adapter.getSectionForPosition(9));
        assertEquals(0, adapter.getSectionForPosition(10));
    }

    private static ListView openEntities(MainActivity main) {
        tapDrawer(main, "Entities remaining");
        ListView list = fragment(main, EntitiesRemainingFragment.class).getListView();
        texts(list);
        return list;
    }

    private static void tapDrawer(MainActivity main, String label) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        texts(drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (texts(drawer.getChildAt(i)).contains(label)) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        fail("no drawer row " + label);
    }

    private static View page(EntityPagerActivity pager, int entityId) {
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof EntityFragment && f.getArguments().getInt("entity_id") == entityId) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + entityId);
    }

    private static String italics(View row) {
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.item_description)).getText();
        StringBuilder ranges = new StringBuilder();
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            ranges.append(ranges.length() > 0 ? " " : "").append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span));
        }
        return ranges.toString();
    }

    private static void settle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            LockSupport.parkNanos(20_000_000);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
