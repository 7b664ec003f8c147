/*
 * Robolectric tests that drive the report wizard from the entity list, the entity pager and the
 * entities page, then through its three steps: variety and comments, contact details, and images.
 * Each test opens the wizard with the helpers at the bottom. Tests that submit start the server
 * from stubs.ReportServer on the port taken from report_post_uri, and the `server` field holds it
 * so the @After method can stop it. Results are checked in the dialogs the wizard shows, in the
 * folders the server writes, and in the reports saved through LucidPlayer's report DAO.
 */
package com.belbeza.lucid.mobile.app.reports;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.AppTest;
import com.belbeza.lucid.mobile.app.EntitiesRemainingFragment;
import com.belbeza.lucid.mobile.app.EntityPagerActivity;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.MainActivity;
import com.belbeza.lucid.mobile.app.drawer.ActionDrawerItem;
import com.belbeza.lucid.mobile.app.location.LocationUtils;
import com.belbeza.lucid.mobile.app.reports.model.Report;
import com.belbeza.lucid.mobile.core.PlayerKey;
import com.belbeza.lucid.mobile.core.model.NumericInput;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Report jobs: the wizard from the entities page and the entity pager, submitting to the stand-in
 * server, and the list of pending reports.
 */
public class ReportsTest extends AppTest {

    /**
     * Gives each test fresh files for picked images and a fresh folder for the server, all removed
     * once the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startServer, or directly by the failure test; it stays null in tests that start no
     * server.
     */
    private HttpServer server;

    @After
    public void stopServerAndCloseDatabase() {
        // Most tests start no server, so a null here is normal; stop(0) shuts the server down
        // without waiting for open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void toolbarAndPagerOpenWizardOnTheEntity() {
        MainActivity main = startMain().get();
        ListView list = fragment(main, EntitiesRemainingFragment.class).getListView();
        // Adapter positions are not entity ids, so this scans for the row whose id is 10 and then
        // clicks that position with id 10.
        int slug = 0;
        while (list.getAdapter().getItemId(slug) != 10) {
            slug++;
        }
        list.performItemClick(null, slug, 10);
        EntityPagerActivity pager = startNext(main, EntityPagerActivity.class);
        // The pager's submit_report menu item only starts an intent. Resolving that intent through
        // the package manager checks that the manifest routes it to ReportInputActivity.
        shadowOf(pager).clickMenuItem(R.id.submit_report);
        Intent report = shadowOf(pager).getNextStartedActivity();
        assertEquals(ReportInputActivity.class.getName(),
                app.getPackageManager().resolveActivity(report, 0).activityInfo.name);
        ReportInputActivity wizard = Robolectric.buildActivity(ReportInputActivity.class, report).setup().get();
        idle();
        // Entity 10 opens the wizard with its problem "Slug" already chosen in the spinner.
        assertEquals("Slug", spinner(wizard, R.id.input_problem).getSelectedItem());

        // Second route, through the entities page's report button after selecting state 11. The
        // spinner then holds that entity's problem plus "Other", 2 items, and the report model
        // agrees.
        wizard = openWizard(main, 11);
        Spinner problem = spinner(wizard, R.id.input_problem);
        assertEquals("Carrot fly", problem.getSelectedItem());
        assertEquals("Carrot fly", wizard.getReport().getProblem());
        assertEquals(2, problem.getCount());
        assertEquals("Other", problem.getItemAtPosition(1));
    }

    @Test
    public void wizardStepsValidateBackResetAndImages() throws Exception {
        ReportInputActivity wizard = openWizard(startMain().get());
        type(wizard, R.id.input_variety, "Kale");
        // On the first step the left button is Reset, as asserted at the end of the test, so it
        // clears the typed variety.
        click(wizard, R.id.button_left);
        assertEquals("", text(wizard, R.id.input_variety));
        // Moving on with an empty variety shows a validation dialog whose text_view_2 lists what
        // is missing.
        click(wizard, R.id.button_right);
        assertEquals("Enter a variety", dialogText(R.id.text_view_2));

        type(wizard, R.id.input_variety, "Kale");
        type(wizard, R.id.input_comments, "Leaves curled");
        click(wizard, R.id.button_right);
        assertEquals("Back", text(wizard, R.id.button_left));
        // The phone is blanked yet missing from the error list, so it is not required. Missing
        // fields are joined with newlines in the order name, email, role.
        type(wizard, R.id.input_contact_phone, "");
        click(wizard, R.id.button_right);
        assertEquals("Enter your name\nEnter your email\nChoose your role", dialogText(R.id.text_view_2));
        fillContact(wizard);
        click(wizard, R.id.button_right);
        assertEquals("Submit", text(wizard, R.id.button_right));

        ReportInputImagesFragment images = fragment(wizard, ReportInputImagesFragment.class);
        // Each browse tap starts an ACTION_GET_CONTENT picker, and addImage then supplies its
        // result. After three images a fourth tap starts nothing.
        for (int i = 0; i < 3; i++) {
            click(wizard, R.id.button_browse);
            assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(wizard).getNextStartedActivity().getAction());
            addImage(images, 40);
        }
        click(wizard, R.id.button_browse);
        assertNull(shadowOf(wizard).getNextStartedActivity());
        ListView list = images.getListView();
        // The source file is a PNG, yet the row shows "(JPG)" and the title image_1, which matches
        // the image_N.jpg files checked in later tests.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("image_1", text(row, R.id.image_title));
        assertTrue(text(row, R.id.image_size).endsWith("B"));
        assertEquals("(JPG)", text(row, R.id.image_type));

        // Back walks to earlier steps and keeps what was entered. On the first step the left
        // button is Reset again.
        click(wizard, R.id.button_left);
        assertEquals("Ann", text(wizard, R.id.input_contact_name));
        click(wizard, R.id.button_left);
        assertEquals("Kale", text(wizard, R.id.input_variety));
        assertEquals("Leaves curled", text(wizard, R.id.input_comments));
        assertEquals("Reset", text(wizard, R.id.button_left));
    }

    @Test
    public void pictureAddedAfterARemovalKeepsTheOthers() throws Exception {
        ReportInputActivity wizard = openWizard(startMain().get());
        toImages(wizard);
        ReportInputImagesFragment images = fragment(wizard, ReportInputImagesFragment.class);
        for (int i = 0; i < 3; i++) {
            addImage(images, 40);
        }
        ListView list = images.getListView();
        // Tapping row 0 opens an item dialog, and its first item removes the image, so the count
        // goes from 3 to 2.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, list.getAdapter().getCount());
        // The folder holding the saved copies is read from the first remaining item's path.
        File dir = new File(((ReportInputImagesFragment.ImageItem) list.getAdapter().getItem(0)).getPath()).getParentFile();
        // Snapshots of the two remaining files, taken before adding. The new image is 60 wide, so
        // its bytes differ, and the checks below fail if it is written over image_2.jpg or
        // image_3.jpg.
        byte[] second = Files.readAllBytes(new File(dir, "image_2.jpg").toPath());
        byte[] third = Files.readAllBytes(new File(dir, "image_3.jpg").toPath());

        addImage(images, 60);
        assertEquals(3, list.getAdapter().getCount());
        assertArrayEquals(second, Files.readAllBytes(new File(dir, "image_2.jpg").toPath()));
        assertArrayEquals(third, Files.readAllBytes(new File(dir, "image_3.jpg").toPath()));
    }

    @Test
    public void cameraPictureIsListedAndSentAcrossTurns() throws Exception {
        // Pictures under external storage, as on a device; one folder for the run, as FileProvider
        // keeps its roots for the process.
        File storage = new File("target/storage").getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // Registers an activity for ACTION_IMAGE_CAPTURE with the DEFAULT category, so the camera
        // button's intent has something to resolve to.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        File dir = startServer();
        Intent start = wizardIntent(startMain().get(), 11);
        // The screen is recreated after typing to check the wizard keeps its state across a turn.
        ActivityController<ReportInputActivity> screen = Robolectric.buildActivity(ReportInputActivity.class, start).setup();
        type(screen.get(), R.id.input_variety, "Kale");
        ReportInputActivity wizard = screen.recreate().get();
        idle();
        toImages(wizard);
        // One picked image goes first, so the camera picture must become the second item.
        addImage(fragment(wizard, ReportInputImagesFragment.class), 30);

        click(wizard, R.id.button_camera);
        ShadowActivity.IntentForResult request = shadowOf(wizard).getNextStartedActivityForResult();
        // The camera gets a content URI, not a file URI. The test then writes the picture itself,
        // a 40-wide PNG, under Pictures/ using the URI's last segment.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        png(new File(storage, "Pictures/" + output.getLastPathSegment()), 40);
        // Turned while the camera is open: the result comes before the new screen resumes
        Bundle state = new Bundle();
        // Tears the screen down fully and keeps its saved state in the bundle, as the system does
        // when the device turns.
        screen.pause().stop().saveInstanceState(state).destroy();
        // Each lifecycle step is driven by hand so the result can be delivered after postCreate
        // and before resume.
        screen = Robolectric.buildActivity(ReportInputActivity.class, start).create(state).start()
                .restoreInstanceState(state).postCreate(state);
        wizard = screen.get();
        // The request code comes from the destroyed instance, so the new instance must still
        // accept it.
        shadowOf(wizard).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        screen.resume().visible();
        idle();
        ListView list = fragment(wizard, ReportInputImagesFragment.class).getListView();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(asList("image_2", "(JPG)"), asList(text(row, R.id.image_title), text(row, R.id.image_type)));
        assertTrue(text(row, R.id.image_size).endsWith("B"));

        // Submits the report; the server writes every part under a folder named by the uid it
        // returns.
        click(wizard, R.id.button_right);
        assertEquals("Your report was submitted.", dialogText(android.R.id.message));
        // The saved report's uid must equal the folder name the server chose, so the wizard stores
        // the uid from the reply.
        String[] stored = new File(dir, reports(wizard).get(0).getUid()).list();
        Arrays.sort(stored);
        assertEquals(asList("image_1.jpg", "image_2.jpg", "report.json"), asList(stored));
    }

    @Test
    public void locationFixedDuringTheWaitIsSavedForRetry() throws Exception {
        // Without this permission the wizard would not wait for a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ReportInputActivity wizard = openWizard(startMain().get(), 11);
        toImages(wizard);
        // The wait runs off the main thread here, so the fix can arrive while it polls.
        ShadowPausedAsyncTask.overrideExecutor(command -> new Thread(command).start());
        click(wizard, R.id.button_right);
        // The wizard shows this waiting dialog until it has a fix.
        assertEquals("Getting your location…", dialogText(R.id.text_view_2));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A fix at latitude -27.5 with accuracy 10, at the base time of fix().
        shadowOf(locations).simulateLocation(fix(-27.5, 10, 0));
        // Polls for up to 100 × 100 ms, about 10 s. No server is listening yet, so the send ends
        // in the failure dialog.
        for (int i = 0; i < 100 && !dialogText(R.id.text_view_1).equals("The report could not be submitted."); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("The report could not be submitted.", dialogText(R.id.text_view_1));
        // The fix that arrived during the wait is stored on the report even though the send
        // failed.
        assertEquals(-27.5, reports(wizard).get(0).getLatitude(), 0);

        runTasksInline();
        File dir = startServer();
        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        // Retry all on the pending list resends the stored report. The JSON must still carry the
        // latitude, so the retry uses the saved fix rather than a new one.
        shadowOf(list).clickMenuItem(R.id.retry_all);
        idle();
        // Only one report was sent, so the folder's single entry is that report's directory.
        String json = new String(Files.readAllBytes(new File(dir.listFiles()[0], "report.json").toPath()), "UTF-8");
        assertTrue(json, json.contains("\"latitude\":-27.5"));
    }

    @Test
    public void submitSendsReportPhotoLocationAndSelections() throws Exception {
        File dir = startServer();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain().get();
        // Feature 4 is given the value 8, which must appear in the sent selection data.
        player().selectFeature(main, 4, new NumericInput(8, 0));
        ReportInputActivity wizard = openWizard(main, 11, 13, 15);
        toImages(wizard);
        addImage(fragment(wizard, ReportInputImagesFragment.class), 40);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(-27.5, 10, 0));
        // A later fix at -20 that is 1000 ms newer but has accuracy 500 against 10. As in
        // betterLocationRules, a slightly newer fix with much worse accuracy is rejected, so -27.5
        // is kept.
        shadowOf(locations).simulateLocation(fix(-20, 500, 1000));
        idle();
        click(wizard, R.id.button_right);

        assertEquals("Your report was submitted.", dialogText(android.R.id.message));
        Report report = reports(wizard).get(0);
        assertNotNull(report.getSubmitted());
        assertEquals(-27.5, report.getLatitude(), 0);
        File stored = new File(dir, report.getUid());
        String json = new String(Files.readAllBytes(new File(stored, "report.json").toPath()), "UTF-8");
        assertTrue(json, json.contains("\"problem\":\"Carrot fly\"") && json.contains("\"latitude\":-27.5"));
        // The last needle is the Java text \"value\":\"8\". The selection data sits inside the
        // report JSON as a JSON string, so its own quotes arrive escaped.
        for (String pick : new String[] {"Tunnels in roots", "Brassicas", "Carrots", "\\\"value\\\":\\\"8\\\""}) {
            assertTrue(json, json.contains(pick));
        }
        // The picked image must arrive with content, not as an empty part.
        assertTrue(new File(stored, "image_1.jpg").length() > 0);
    }

    @Test
    public void submitFailuresOfferRetryAndLater() throws Exception {
        MainActivity main = startMain().get();
        ReportInputActivity wizard = openWizard(main, 11);
        // Tapping the selection-data control leaves the report's selection data empty, as checked
        // at the end.
        wizard.findViewById(R.id.input_selection_data).performClick();
        toImages(wizard);
        // No server is listening yet, so the first send fails. The dialog's negative button reads
        // "Later" and its positive button retries.
        click(wizard, R.id.button_right);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The report could not be submitted.", dialogText(R.id.text_view_1));
        assertEquals("Later", error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Then a 500, a 200 with a proxy's page, and a server that stops answering
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        // Call 1 returns 500 with no body (-1). Call 2 returns 200 with an HTML page instead of
        // the expected JSON. Later calls block for up to 30 s until release.
        server.createContext("/", exchange -> {
            int call = calls.incrementAndGet();
            if (call == 1) {
                exchange.sendResponseHeaders(500, -1);
            } else if (call == 2) {
                byte[] page = "<html>Bad gateway</html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else {
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
        // Each retry must replace the failure dialog with a new one within 20 s. For the third
        // retry the server is still blocking, so the client has to give up before the 30 s wait
        // ends.
        for (int retry = 1; retry <= 3; retry++) {
            long start = System.nanoTime();
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() != error);
            error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("The report could not be submitted.", dialogText(R.id.text_view_1));
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(20));
        }
        // Lets the blocked handler return so the server can stop.
        release.countDown();
        // Later finishes the wizard and keeps the report unsent, so getSubmitted stays null.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(wizard.isFinishing());
        Report report = reports(wizard).get(0);
        assertNull(report.getSubmitted());
        assertEquals("", report.getSelectionData());
    }

    @Test
    public void pendingReportsListRetryAndRetryAll() throws Exception {
        MainActivity main = startMain().get();
        // Four unsent reports are written straight to the DAO, so the list has data without using
        // the wizard.
        for (String variety : new String[] {"Kale", "Leek", "Pea", "Rye"}) {
            Report report = new Report();
            report.setProblem("Slug");
            report.setVariety(variety);
            report.setLocation("Plot 4");
            report.setCreated(new java.util.Date());
            LucidPlayer.getInstance().getDatabaseHelper(main).getReportDao().create(report);
        }
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Clicks the drawer entry named "reports", wherever it sits, which starts the pending
        // list.
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof ActionDrawerItem && "reports".equals(((ActionDrawerItem) item).getName())) {
                drawer.performItemClick(null, i, i);
            }
        }
        ActivityController<ReportListActivity> screen = Robolectric.buildActivity(ReportListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ReportListActivity reports = screen.get();
        ListView list = reports.findViewById(R.id.list_view);
        // Row 0 is Kale and row 1 is Leek. Rows read "<problem> in <variety>", and an unsent
        // report shows "Not yet submitted".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Slug in Leek", text(row, R.id.text_view_1));
        assertEquals("Not yet submitted", text(row, R.id.text_view_2));

        File dir = startServer();
        // Tapping a row opens a details dialog showing the report's variety and location.
        list.performItemClick(row, 1, 1);
        assertEquals("Leek", dialogText(R.id.value_variety));
        assertEquals("Plot 4", dialogText(R.id.value_location));
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        // Kale sent elsewhere while the dialog is open; the list refreshes under it
        Report kale = (Report) list.getAdapter().getItem(0);
        kale.setSubmitted(new java.util.Date());
        LucidPlayer.getInstance().getDatabaseHelper(main).getReportDao().update(kale);
        screen.pause().resume();
        // The dialog's positive button sends Leek. Afterwards Pea and Rye remain, so Kale's change
        // was picked up rather than Kale being sent again.
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Your report was submitted.", dialogText(android.R.id.message));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Slug in Pea", text(list.getAdapter().getView(0, null, list), R.id.text_view_1));

        shadowOf(reports).clickMenuItem(R.id.retry_all);
        idle();
        assertEquals("All reports were submitted.", dialogText(android.R.id.message));
        assertEquals(0, list.getAdapter().getCount());
        // Leek, Pea and Rye each got one folder; Kale was never posted.
        assertEquals(3, dir.list().length);
    }

    @Test
    public void betterLocationRules() {
        // The reference fix has accuracy 50 at time offset 0. Any fix beats no fix.
        Location best = fix(0, 50, 0);
        assertTrue(LocationUtils.isLocationBetter(best, null));
        // At 1 s older, accuracy 40 wins and 60 loses. At 1 s newer, 240 wins and 260 loses, so a
        // newer fix may be somewhat less accurate.
        assertTrue(LocationUtils.isLocationBetter(fix(0, 40, -1000), best));
        assertFalse(LocationUtils.isLocationBetter(fix(0, 60, -1000), best));
        assertTrue(LocationUtils.isLocationBetter(fix(0, 240, 1000), best));
        assertFalse(LocationUtils.isLocationBetter(fix(0, 260, 1000), best));
        // A gap of 121 s decides on its own: a much newer fix wins even at accuracy 900, and a
        // much older one loses even at accuracy 1.
        assertTrue(LocationUtils.isLocationBetter(fix(0, 900, 121000), best));
        assertFalse(LocationUtils.isLocationBetter(fix(0, 1, -121000), best));
        // A network fix that is 1 s newer with accuracy 60 loses, while a GPS fix at 1 s newer
        // with accuracy 240 wins, so the provider counts.
        Location network = fix(0, 60, 1000);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        assertFalse(LocationUtils.isLocationBetter(network, best));
    }

    // Helpers



    private static PlayerKey player() {
        return LucidPlayer.getInstance().getPlayerKey();
    }


    /**
     * Selects the states, then taps the entities page's report button.
     */
    private static ReportInputActivity openWizard(MainActivity main, int... states) {
        ReportInputActivity wizard = Robolectric.buildActivity(ReportInputActivity.class, wizardIntent(main, states)).setup().get();
        idle();
        return wizard;
    }

    /**
     * Returns the intent the report button started without launching it, so the camera test can
     * drive its own ActivityController.
     */
    private static Intent wizardIntent(MainActivity main, int... states) {
        for (int state : states) {
            player().selectState(main, state);
        }
        idle();
        fragment(main, EntitiesRemainingFragment.class).getView().findViewById(R.id.report_button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Fills only the required fields of the first two steps and moves on twice, ending on the
     * images step.
     */
    private static void toImages(ReportInputActivity wizard) {
        type(wizard, R.id.input_variety, "Kale");
        click(wizard, R.id.button_right);
        fillContact(wizard);
        click(wizard, R.id.button_right);
    }

    private static void fillContact(ReportInputActivity wizard) {
        type(wizard, R.id.input_contact_name, "Ann");
        type(wizard, R.id.input_contact_email, "ann@example.org");
        spinner(wizard, R.id.input_contact_role).setSelection(1);
    }

    /**
     * Simulates the picker's result by calling onActivityResult directly with the file's URI. The
     * source is deleted afterwards because TemporaryFolder.newFile throws if "p.png" already
     * exists, and because later checks then prove the fragment kept its own copy.
     */
    private void addImage(ReportInputImagesFragment images, int width) throws Exception {
        File png = png(tmp.newFile("p.png"), width);
        images.onActivityResult(9001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        png.delete();
    }

    /**
     * Bitmaps are width × 30, so different widths give different bytes. The quality of 100 does
     * not matter for PNG.
     */
    private static File png(File file, int width) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * A new folder for each call, so each server's stored reports can be counted on their own.
     */
    private File startServer() throws Exception {
        File dir = tmp.newFolder();
        server = stubs.ReportServer.start(port(), dir);
        return dir;
    }

    private int port() {
        // Uses the port from the app's own post URI, so the server listens where the app sends.
        return Uri.parse(app.getString(R.string.report_post_uri)).getPort();
    }

    private static List<Report> reports(Activity activity) throws Exception {
        // Tests that call this save a single report, so they read get(0).
        return LucidPlayer.getInstance().getDatabaseHelper(activity).getReportDao().queryForAll();
    }

    private static Location fix(double latitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setAccuracy(accuracy);
        // The base of 100000000 keeps offsets such as -121000 from giving a negative time.
        location.setTime(100000000 + time);
        return location;
    }

    private static Spinner spinner(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs idle() after each click, before any assertion.
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        // Always reads the latest dialog, so if no new one opened, older text is returned.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

}
