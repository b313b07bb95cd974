package com.bratanex.dialer.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.SelectPhonesActivity;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.ui.DialtactsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Meeting groups: created, filled, trimmed, dialled, renamed and deleted from the contacts tab's "Meeting groups" row. */
@RunWith(RobolectricTestRunner.class)
public class MeetingGroupsTest {

    private static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.rlItem) != null) rows.add(list.getChildAt(i).findViewById(R.id.rlItem));
        return rows;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static String stored(Activity a, String id) {
        return GroupHelper.loadGroupName(a, id);
    }

    /** The row of the latest action sheet with this text. */
    private static void sheet(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup list = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError(text);
    }

    @Test
    public void createFillDialRenameDelete() throws Exception {
        EntTestSupport.appMode();
        EntTestSupport.simPhone();
        DialtactsActivity home = EntTestSupport.launch();
        home.switchToPage(1);
        EntTestSupport.idle(100);
        home.findViewById(R.id.tvContacts).performClick();
        EntTestSupport.idle(100);
        View meetings = null;
        for (View row : rows((RecyclerView) home.findViewById(R.id.recycle_contacts)))
            if (home.getString(R.string.str_meeting_grp).equals(title(row))) meetings = row;
        meetings.performClick();
        Intent mgrIntent = EntTestSupport.nextStarted(home, MeetingGroupMgrActivity.class.getName());
        MeetingGroupMgrActivity mgr = Robolectric.buildActivity(MeetingGroupMgrActivity.class, mgrIntent).setup().get();

        // a new group opens its member screen
        mgr.findViewById(R.id.fab).performClick();
        PopupWindow pop = EntTestSupport.latestPopup();
        ((EditText) pop.getContentView().findViewById(R.id.etEdit)).setText("Sales team");
        pop.getContentView().findViewById(R.id.btn_pos).performClick();
        Intent groupIntent = EntTestSupport.nextStarted(mgr, MeetingGroupActivity.class.getName());
        String id = groupIntent.getStringExtra("meeting_number");
        assertTrue(id, id.startsWith("MG"));
        assertEquals("Sales team", groupIntent.getStringExtra("meeting_name"));
        MeetingGroupActivity group = Robolectric.buildActivity(MeetingGroupActivity.class, groupIntent).setup().visible().get();

        // members are added from the phone picker
        group.findViewById(R.id.tvEdt1).performClick();
        Intent pick = EntTestSupport.nextStarted(group, SelectPhonesActivity.class.getName());
        assertEquals(1, pick.getIntExtra("mode", 0));
        shadowOf(group).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("phones",
                new ArrayList<>(Arrays.asList("Alice Smith,13800138000", "Bob Jones,13900139000", "Carl Brown,13700137000"))));
        RecyclerView members = (RecyclerView) group.findViewById(R.id.recycle_contacts);
        assertEquals(Arrays.asList("Alice Smith", "Bob Jones", "Carl Brown"), titles(rows(members)));
        assertEquals("Sales team//Alice Smith,13800138000;Bob Jones,13900139000;Carl Brown,13700137000", stored(group, id));

        // long press selects, a tap checks Bob, delete removes him
        rows(members).get(1).performLongClick();
        EntTestSupport.idle(20);
        rows(members).get(1).performClick();
        EntTestSupport.idle(20);
        assertEquals(View.VISIBLE, group.findViewById(R.id.tvEdt2).getVisibility());
        group.findViewById(R.id.tvEdt2).performClick();
        assertEquals(Arrays.asList("Alice Smith", "Carl Brown"), titles(rows(members)));
        assertEquals("Sales team//Alice Smith,13800138000;Carl Brown,13700137000", stored(group, id));
        shadowOf(mgr).receiveResult(groupIntent, Activity.RESULT_CANCELED, null);

        // the manager lists it with its count; long press: start an audio meeting with its numbers
        RecyclerView groups = (RecyclerView) mgr.findViewById(R.id.recycle_grps);
        View row = rows(groups).get(0);
        assertEquals("Sales team", title(row));
        assertEquals(" (2)", ((TextView) row.findViewById(R.id.tvMembers)).getText().toString());
        row.performLongClick();
        EntTestSupport.idle(20);
        sheet(mgr.getString(R.string.str_meeting_start_audio));
        EntTestSupport.idle(50);
        Intent call = EntTestSupport.nextStarted(mgr, Intent.ACTION_CALL);
        assertNotNull(call);
        assertTrue(call.getDataString(), call.getDataString().contains("13800138000") && call.getDataString().contains("13700137000"));

        // rename, then delete after confirming
        rows(groups).get(0).performLongClick();
        sheet(mgr.getString(R.string.str_meeting_grp_rename));
        pop = EntTestSupport.latestPopup();
        ((EditText) pop.getContentView().findViewById(R.id.etEdit)).setText("Key accounts");
        pop.getContentView().findViewById(R.id.btn_pos).performClick();
        assertEquals("Key accounts", title(rows(groups).get(0)));
        assertEquals("Key accounts//Alice Smith,13800138000;Carl Brown,13700137000", stored(mgr, id));
        rows(groups).get(0).performLongClick();
        sheet(mgr.getString(R.string.str_meeting_grp_delete));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertNull(stored(mgr, id));
        assertEquals(0, rows(groups).size());
    }

    private static List<String> titles(List<View> rows) {
        List<String> t = new ArrayList<>();
        for (View r : rows) t.add(title(r));
        return t;
    }

    // the participants picked for a new audio meeting are called and saved as an (unnamed) group
    @Test
    public void meetingParticipantsSavedAsGroup() throws Exception {
        com.bratanex.dialer.contacts.FakeContactsProvider.install();
        android.content.ContentResolver cr = EntTestSupport.ctx().getContentResolver();
        com.bratanex.dialer.contacts.FakeContactsProvider.addContact(cr, "Alice Smith", "13800138000");
        com.bratanex.dialer.contacts.FakeContactsProvider.addContact(cr, "Bob Jones", "13900139000");
        EntTestSupport.appMode();
        EntTestSupport.simPhone();
        DialtactsActivity home = EntTestSupport.launch();

        // dial pad menu: new audio meeting -> pick both -> done
        home.findViewById(R.id.llIcos).performClick();
        EntTestSupport.latestPopup().getContentView().findViewById(R.id.tvNewTeleMeeting).performClick();
        Intent pick = EntTestSupport.nextStarted(home, SelectPhonesActivity.class.getName());
        assertEquals(5, pick.getIntExtra("mode", 0));
        SelectPhonesActivity picker = Robolectric.buildActivity(SelectPhonesActivity.class, pick).setup().visible().get();
        EntTestSupport.idle(200);
        for (View row : rows((RecyclerView) picker.findViewById(R.id.recycle_phones))) row.performClick();
        picker.findViewById(R.id.tvDone).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(2, result.getStringArrayListExtra("phones").size());
        String group = GroupHelper.findGroupByMembers(home, new String[] {"13900139000", "13800138000"}, false);
        assertNotNull(group);
        assertTrue(group, group.startsWith(home.getString(R.string.str_meeting) + "_"));

        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, result);
        EntTestSupport.idle(50);
        Intent call = EntTestSupport.nextStarted(home, Intent.ACTION_CALL);
        assertNotNull(call);
        assertTrue(call.getDataString(), call.getDataString().contains("13800138000") && call.getDataString().contains("13900139000"));
    }

    // a meeting's participants are recognised as a saved group only when every number matches
    @Test
    public void groupFoundByAllItsMembers() throws Exception {
        EntTestSupport.appMode();
        android.content.Context ctx = EntTestSupport.ctx();
        String id = GroupHelper.saveGroup(ctx, "Ops", new ArrayList<>(Arrays.asList("Ann,1001", "Ben,1002")));
        assertEquals("Ops//" + id, GroupHelper.findGroupByMembers(ctx, new String[] {"1002", "1001"}, false));
        assertNull(GroupHelper.findGroupByMembers(ctx, new String[] {"1003", "1002"}, false));
        // a new group is named by its id's number: after ids 1 to 9, "_10" (not "_0")
        for (int i = 2; i < 10; i++) GroupHelper.buildGroupName(ctx, null);
        assertEquals(ctx.getString(R.string.str_meeting) + "_10//MG00000010", GroupHelper.findGroupByMembers(ctx, new String[] {"1003", "1002"}, true));
    }
}
