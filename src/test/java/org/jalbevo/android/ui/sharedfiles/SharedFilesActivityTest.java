package org.jalbevo.android.ui.sharedfiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dropbox.sync.android.DbxLinkActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.jalbevo.android.Config;
import org.jalbevo.android.R;
import org.jalbevo.android.TestSupport;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The shared-files screen over /Ficheros Compartidos with /Facturas (a PDF named with spaces, a CSV, /2014) and /Vacia. */
@RunWith(RobolectricTestRunner.class)
public class SharedFilesActivityTest {

    /**
     * Seven bytes, so the PDF row shows "7 B". The zero byte and the lone 0xE9 are not valid UTF-8
     * text, so the assertArrayEquals checks fail if the copy passed through a text conversion.
     */
    private static final byte[] TXT = {'h', 'o', 'l', 'a', 0, (byte) 0xE9, '\n'};
    /**
     * 3000 zero bytes give the "2.9 KB" row, since 3000 / 1024 is about 2.93.
     */
    private static final byte[] CSV = new byte[3000];
    /**
     * The text each row shows for the 5 March 2014, 10:30 time set in setUp. The space before AM
     * is a narrow no-break space (U+202F), not a plain space.
     */
    private static final String DATE = "Mar 5, 2014, 10:30\u202fAM";
    @Rule
    public final TestSupport.DropboxFolder dropbox = new TestSupport.DropboxFolder();
    private ActivityController<SharedFilesActivity> controller;
    private SharedFilesActivity activity;

    @Before
    public void setUp() throws Exception {
        File shared = new File(dropbox.root, "Ficheros Compartidos");
        File facturas = new File(shared, "Facturas");
        // mkdirs also creates /Facturas, so the two files can be written into it.
        new File(facturas, "2014").mkdirs();
        Files.write(new File(facturas, "Contrato alquiler 2025.pdf").toPath(), TXT);
        Files.write(new File(facturas, "tabla.csv").toPath(), CSV);
        new File(shared, "Vacia").mkdirs();
        // set(year, month, day, hour, minute) keeps the current seconds and milliseconds. The rows
        // show only minutes, so DATE still matches.
        Calendar when = Calendar.getInstance();
        when.set(2014, Calendar.MARCH, 5, 10, 30);
        // /Facturas/2014 is not stamped, because no test shows it as a list row.
        for (File f : new File[] {facturas, new File(shared, "Vacia"), new File(facturas, "Contrato alquiler 2025.pdf"),
                new File(facturas, "tabla.csv")}) {
            f.setLastModified(when.getTimeInMillis());
        }
        // setup() runs the activity through create, start and resume. The link screen is already
        // started when it returns.
        controller = Robolectric.buildActivity(SharedFilesActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void linkFillsSelectorListsRootFoldersAndOpensTappedOrChosenFolder() {
        // peek leaves the link request in place, so linkOk can still answer it.
        assertEquals(DbxLinkActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        ListView list = linkOk();
        Spinner selector = (Spinner) activity.findViewById(R.id.sharedFilesPathSelector);
        // The root plus every folder at any depth, in path order: four entries.
        assertEquals(4, selector.getCount());
        assertEquals("/ /Facturas /Facturas/2014 /Vacia", selector.getItemAtPosition(0) + " "
                + selector.getItemAtPosition(1) + " " + selector.getItemAtPosition(2) + " " + selector.getItemAtPosition(3));
        // The root has no files: its folders, with the folder icon and no size.
        assertEquals(2, list.getCount());
        assertEquals("Facturas [carpeta] " + DATE, row(list, 0));
        assertEquals("Vacia [carpeta] " + DATE, row(list, 1));

        // Tapping a folder row opens that folder and moves the selector to its path.
        shadowOf(list).performItemClick(0);
        TestSupport.idle();
        assertEquals("/Facturas", selector.getSelectedItem());
        assertEquals(2, list.getCount());
        assertEquals("Contrato alquiler 2025.pdf [fichero] " + DATE + " 7 B", row(list, 0));
        assertEquals("tabla.csv [fichero] " + DATE + " 2.9 KB", row(list, 1));

        // Index 2 is /Facturas/2014, which has no children, so the toast appears and the list is
        // cleared.
        selector.setSelection(2);
        TestSupport.idle();
        assertEquals("La carpeta /Facturas/2014 está vacía.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());

        // Back at the root, the tapped folder is chosen in the selector by its path.
        selector.setSelection(0);
        TestSupport.idle();
        shadowOf(list).performItemClick(1);
        TestSupport.idle();
        assertEquals("/Vacia", selector.getSelectedItem());
        assertEquals("La carpeta /Vacia está vacía.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }

    @Test
    public void cancelledLinkGivesNoticeAndListsNothing() {
        TestSupport.answerDropboxLink(activity, Activity.RESULT_CANCELED);
        // After a cancelled link, both the selector and the list stay empty.
        assertEquals("No se vinculó la cuenta de Dropbox.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.sharedFilesPathSelector)).getCount());
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void openCopiesFileToClearedCacheAndOffersItThroughProvider() throws Exception {
        // External storage is not mounted under Robolectric: the cache dir is used, emptied first.
        File stale = new File(activity.getCacheDir(), "viejo.pdf");
        Files.write(stale.toPath(), TXT);
        // Row 0 of /Facturas is the PDF, because entries are listed by name.
        Intent view = openFileRow(0);
        // The spaces in the file name appear unencoded in the URI's string form.
        assertEquals("content://org.jalbevo.android.cachefileprovider/Contrato alquiler 2025.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        assertEquals("application/pdf", activity.getContentResolver().getType(view.getData()));
        // The stale file is gone, so the cache holds only the new copy.
        assertEquals("[Contrato alquiler 2025.pdf]", Arrays.toString(activity.getCacheDir().list()));
        assertArrayEquals(TXT, Files.readAllBytes(new File(activity.getCacheDir(), "Contrato alquiler 2025.pdf").toPath()));
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(TXT, in.readAllBytes());
        }
        // The cache path gives no toast, unlike the external download path.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openWithExternalStorageCopiesToDownloadFolderAndNamesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100 blocks with 50 free and 50 available for external storage, so a free-space
        // query on it finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
        Intent view = openFileRow(1);
        File copy = new File(Config.EXTERNAL_STORAGE_DOWNLOAD_PATH, "tabla.csv");
        assertArrayEquals(CSV, Files.readAllBytes(copy.toPath()));
        assertEquals(Uri.fromFile(copy), view.getData());
        assertEquals("text/comma-separated-values", view.getType());
        // The toast gives the copy's absolute path after a line break.
        assertEquals("Fichero disponible en:\n" + copy.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileSyncingDoesNotCrash() {
        // onDestroy dismisses the sync's dialog before the sync's result arrives.
        ShadowActivity.IntentForResult link = shadowOf(activity).getNextStartedActivityForResult();
        // Delivering RESULT_OK starts the sync and its dialog, and the destroy comes before idle
        // lets the sync finish.
        shadowOf(activity).receiveResult(link.intent, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        TestSupport.idle();
        // The dialog was dismissed by onDestroy, and the late result did not show it again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingWhileDownloadingKeepsFileOpensNothingAndDoesNotCrash() throws Exception {
        // The first tap opens /Facturas, and the second tap on the PDF row shows a dialog of
        // actions.
        ListView list = linkOk();
        shadowOf(list).performItemClick(0);
        TestSupport.idle();
        shadowOf(list).performItemClick(0);
        TestSupport.idle();
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is queued in the list instead of run, so the download's background step
        // runs only after the destroy.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        controller.pause().stop().destroy();
        // Runs the queued background work on the destroyed activity, then idle delivers its
        // result.
        background.forEach(Runnable::run);
        TestSupport.idle();
        assertArrayEquals(TXT, Files.readAllBytes(new File(activity.getCacheDir(), "Contrato alquiler 2025.pdf").toPath()));
        // Only the Dropbox link screen was started: no chooser.
        assertEquals(DbxLinkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes in order, so null here means nothing followed the link
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private ListView linkOk() {
        // Answers the pending link with success; the returned list shows the root.
        TestSupport.answerDropboxLink(activity, Activity.RESULT_OK);
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Opens /Facturas, chooses "open" on the file row and returns the chooser's view intent. */
    private Intent openFileRow(int position) {
        ListView list = linkOk();
        shadowOf(list).performItemClick(0);
        TestSupport.idle();
        shadowOf(list).performItemClick(position);
        TestSupport.idle();
        TestSupport.chooseContextMenuItem(0);
        // The download's dialog reached 100 and was dismissed before the chooser started.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual view intent as EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view;
    }

    /** Name, icon kind, date and (when shown) size of a row. */
    private static String row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row, so no earlier row's state leaks
        // in.
        View r = list.getAdapter().getView(i, null, list);
        TextView name = r.findViewById(R.id.filename);
        TextView size = r.findViewById(R.id.size);
        // A row is a folder when its left compound drawable was created from
        // R.drawable.dropbox_folder; any other icon counts as a file.
        boolean folder = shadowOf(name.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.dropbox_folder;
        // The size is added only when its view is visible, so folder rows end at the date.
        return name.getText() + (folder ? " [carpeta] " : " [fichero] ") + ((TextView) r.findViewById(R.id.time)).getText()
                + (size.getVisibility() == View.VISIBLE ? " " + size.getText() : "");
    }
}
