package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactsSyncActivity;
import com.bratanex.extra.FileDialog;
import com.bratanex.extra.ProcessDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/** The file picker lists storage, a csv file is chosen and its path reaches the caller (customer import). */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    @Test
    public void chosenFileReturnsItsPathToTheCaller() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        File csv = new File(root, "customers.csv");
        try (FileWriter w = new FileWriter(csv)) {
            w.write("name,phone\nAlice,02087654321\n");
        }
        new File(root, "notes.txt").createNewFile();   // filtered out: only csv is offered

        DialtactsActivity a = UiTestSupport.launch().get();
        a.openContactsSync();
        Intent sync = UiTestSupport.nextStarted(a, ContactsSyncActivity.class.getName());
        shadowOf(a).receiveResult(sync, Activity.RESULT_OK, new Intent().putExtra("action", "impCus"));
        Intent pick = UiTestSupport.nextStarted(a, FileDialog.class.getName());
        assertNotNull(pick);

        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, pick).setup().visible().get();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.lvList);
        RecentsTest.layout(list);
        View csvRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.fdrowtext);
            if ("notes.txt".equals(name.getText().toString())) throw new AssertionError("txt listed");
            if ("customers.csv".equals(name.getText().toString())) csvRow = list.getChildAt(i);
        }
        assertNotNull(csvRow);
        csvRow.performClick();
        UiTestSupport.idle(50);
        dialog.findViewById(R.id.tvDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(csv.getPath(), result.getStringExtra("RESULT_PATH"));

        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        Intent imp = UiTestSupport.nextStarted(a, ProcessDialog.class.getName());
        assertEquals("impcus", imp.getStringExtra("act"));
        assertEquals(csv.getPath(), imp.getStringExtra("filecsv"));
    }
}
