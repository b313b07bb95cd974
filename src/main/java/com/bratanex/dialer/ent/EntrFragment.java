/*
 * Shows contact entries kept in password-protected ".ent" files, in one of two modes: mode 0 lists
 * the entries of one loaded file, with a drawer tree for choosing files and sections and a letter
 * keypad filter, and mode 1 shows search results through EntAdapter, 25 to a page. The expected
 * order is that setupWithActivity creates the adapter and reads the starting mode,
 * onActivityCreated binds the views, and a handler message 30 ms later runs initListeners. The
 * handler is the hub: messages for row clicks, file choices, deletions and finished downloads all
 * end up in its switch. Each file's password sits in the DialerDatabase cache keyed by its path,
 * and the last opened path sits in default shared preferences. Remote files flow through
 * syncEntContacts, which sends a request, then handleSyncData, which queues the announced names,
 * then CODE_DOWNLOAD_NEXT, which fetches the newer ones with TcpClient.
 */
package com.bratanex.dialer.ent;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.SelectPhonesActivity;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TcpClient;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.ActionSheet;
import com.bratanex.dialer.widget.StickyHeaderDecoration;
import com.bratanex.extra.WindowDimmer;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Depends on two host types: when fromDialer is true the activity is cast to DialtactsActivity,
 * and otherwise pickContactPhone casts it to SelectPhonesActivity, so the host has to be the
 * matching class.
 */
public class EntrFragment extends android.support.v4.app.Fragment
{
    /**
     * Ids in row-major order for the 7 by 4 keypad grid, so a button's index is row*4+column. For
     * example, row 2, column 1 gives 9, which is btnJ. Indexes 0 to 25 are the letter keys, 26 is
     * btnZz and 27 is the backspace image.
     */
    private static final int[] keypadButtonIds = {
            R.id.btnA,R.id.btnB,R.id.btnC, R.id.btnD,R.id.btnE,R.id.btnF,
            R.id.btnG,R.id.btnH,R.id.btnI, R.id.btnJ,R.id.btnK,R.id.btnL,
            R.id.btnM,R.id.btnN,R.id.btnO, R.id.btnP,R.id.btnQ,R.id.btnR,
            R.id.btnS,R.id.btnT,R.id.btnU, R.id.btnV,R.id.btnW,R.id.btnX,
            R.id.btnY,R.id.btnZ,R.id.btnZz,R.id.ivBackSp
    };

    private long startTime;
    private boolean searchMode;
    private boolean fromDialer;
    /**
     * -1 means no page has been loaded, so a later loadPage(0, false) still runs; setViewMode
     * resets it to -1 whenever it switches to a mode other than 1.
     */
    private int currentPage = -1;
    /**
     * Divisor for pageCount in loadPage and the page size passed to searchEntries.
     */
    private int pageSize = 25;
    private String officeName = null;

    private Context context;
    private Activity activity;
    /**
     * currentEntPath is the full path of the loaded file, or null when none is loaded. A null
     * value makes CODE_DOWNLOAD_NEXT open a local file on its own and makes onTabVisible start a
     * sync.
     */
    private String previousEntPath, currentEntPath;
    private ListView entryListView;
    private TreeAdapter entryAdapter;
    private EntAdapter entryListAdapter;
    private View rootView, topBar, bottomSpacer, pagerBar;
    private View searchBar;
    private WebView webView;
    /**
     * 0 is the entry list of a loaded file and 1 is the paged search; it changes only through
     * setViewMode, apart from its first value in setupWithActivity.
     */
    private int viewMode;
    private StickyHeaderDecoration itemDecoration;
    private View entBar, bottomBar;
    /**
     * Queue of "address:filename" strings from handleSyncData, kept free of duplicates and emptied
     * by CODE_DOWNLOAD_NEXT and by every sync request.
     */
    private List<String> pendingSyncs;

    private TextView titleText;
    private EditText searchInput, rightSearchInput;
    private ImageView keypadButton, rightKeypadButton, resetButton;
    private EditText pageInput;
    private View firstPageButton, prevPageButton, nextPageButton, lastPageButton;
    private TextView totalText;
    private RecyclerView entryRecycler;
    /**
     * Set only when page 0 loads with a count of zero or more; later pages reuse these values for
     * the bounds of the page buttons.
     */
    private int pageCount, itemCount;

    private View popupView;
    /**
     * One field is shared by the keypad popups and both password dialogs, so only the most
     * recently opened window is tracked and closed by dismissPopups.
     */
    private PopupWindow popupWindow;
    private DrawerLayout drawerLayout;
    private ImageView searchIcon, dropButton;
    private String regionName, searchQuery = null;
    /**
     * Paths whose password prompt was cancelled. The automatic open in CODE_DOWNLOAD_NEXT passes
     * over them, and a successful loadEnt removes the path again.
     */
    private List<String> skippedEntries;
    /**
     * Starts at 0, so the first call to syncEntContacts is never throttled.
     */
    private long lastSyncTime;

    /**
     * Runs once, from CODE_INIT_LISTENERS, after onActivityCreated has bound every view. It
     * activates the current mode before wiring anything, so a saved file is loaded before the
     * drawer and the keypads exist.
     */
    private void initListeners()
    {
        // The views are bound by now, so setViewMode inside activateMode returns true and the
        // mode-specific loading really runs.
        activateMode("init", viewMode);
        initDrawer();

        searchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // The query is upper-cased before filtering. An empty string passes through
                // unchanged, and filterEntries takes that as the cue to leave search mode.
                String query = searchInput.getText().toString();
                if (query.length() > 0) query = query.toUpperCase();
                filterEntries(query);
            }
        });

        dropButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In search mode this button carries the clear icon set by setSearchMode, so a
                // click empties the query. Otherwise it opens the drawer, or closes it through
                // refreshDrawerList's call to dismissPopups.
                if(searchMode)
                {
                    searchInput.setText("");
                    filterEntries("");
                }
                else refreshDrawerList();
            }
        });

        titleText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { refreshDrawerList(); }
        });

        keypadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Works as a toggle: when the drawer or a popup is open, the click only closes it
                // and no new keypad is built.
                if(!dismissPopups())
                {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // The pre-Lollipop variant of the keypad layout is chosen by API level; both
                    // are expected to hold the 28 ids in keypadButtonIds.
                    GridLayout popView = (GridLayout) inflater.inflate(
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                            R.layout.pop_keyb_search_v4 : R.layout.pop_keyb_search, null);
                    popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.setFocusable(true);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            // Clearing the field stops dismissPopups from acting on a window that
                            // is already gone. The title returns only when nothing was typed, so
                            // an active filter keeps the search bar showing.
                            popupWindow = null;
                            if(searchInput.getText().length() < 1) setSearchMode(0);
                        }
                    });

                    // Seven rows of four cover all 28 ids. The index is stored as the tag because
                    // the shared click listener below has no other way to tell the buttons apart.
                    for(int j=0; j<7; j++)
                    {
                        for(int k=0; k<4; k++)
                        {
                            View item = popView.findViewById(keypadButtonIds[j * 4 + k]);
                            item.setTag(j * 4 + k);
                            item.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    int tag = (Integer) v.getTag();
                                    // Letter keys append their own label text. setText fires the
                                    // search TextWatcher, so each key press refilters at once, and
                                    // setSelection keeps the cursor at the end. Tag 26 matches
                                    // neither branch.
                                    if (tag < 26)
                                    {
                                        String ch = ((TextView) v).getText().toString();
                                        String query = searchInput.getText().toString() + ch;
                                        searchInput.setText(query);
                                        searchInput.setSelection(query.length());
                                    }
                                    else if (tag == 27)
                                    {
                                        String query = searchInput.getText().toString();
                                        // On an empty query nothing is cut, but setText("") still
                                        // runs and fires the watcher with an empty string.
                                        if (query.length() > 0) query = query.substring(0, query.length() - 1);
                                        searchInput.setText(query);
                                        searchInput.setSelection(query.length());
                                    }
                                }
                            });

                            if (k==3 && j==6) // long click backspace
                                item.setOnLongClickListener(new View.OnLongClickListener()
                                {
                                    @Override
                                    public boolean onLongClick(View v)
                                    {
                                        searchInput.setText("");
                                        return false;
                                    }
                                });
                        }
                    }

                    // Shown 6 dp below the keypad button. Search mode is switched on at once,
                    // before any letter is typed.
                    popupWindow.showAsDropDown(keypadButton, 0, LogUtil.dipToPx(context, 6.0F));
                    setSearchMode(1);
                }
            }
        });

        // Keypad for the mode 1 search. The pager bar is swapped for the search bar while the
        // keypad is open, and onDismiss swaps them back. The keys edit rightSearchInput, whose
        // watcher reloads page 0 on every change.
        rightKeypadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!dismissPopups())
                {
                    pagerBar.setVisibility(View.GONE);
                    searchBar.setVisibility(View.VISIBLE);

                    LayoutInflater inflater = activity.getLayoutInflater();
                    GridLayout popView = (GridLayout) inflater.inflate(
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                            R.layout.pop_keyb_search_v4 : R.layout.pop_keyb_search, null);
                    popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.setFocusable(true);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            popupWindow = null;
                            searchBar.setVisibility(View.GONE);
                            pagerBar.setVisibility(View.VISIBLE);
                        }
                    });

                    for(int j=0; j<7; j++)
                    {
                        for(int k=0; k<4; k++)
                        {
                            View item = popView.findViewById(keypadButtonIds[j * 4 + k]);
                            item.setTag(j * 4 + k);
                            item.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    int tag = (Integer) v.getTag();
                                    if (tag < 26)
                                    {
                                        String ch = ((TextView) v).getText().toString();
                                        String query = rightSearchInput.getText().toString() + ch;
                                        rightSearchInput.setText(query);
                                        rightSearchInput.setSelection(query.length());
                                    }
                                    else if (tag == 27)
                                    {
                                        String query = rightSearchInput.getText().toString();
                                        if (query.length() > 0) query = query.substring(0, query.length() - 1);
                                        rightSearchInput.setText(query);
                                        rightSearchInput.setSelection(query.length());
                                    }
                                }
                            });

                            if (k==3 && j==6) // long click backspace
                                item.setOnLongClickListener(new View.OnLongClickListener()
                                {
                                    @Override
                                    public boolean onLongClick(View v)
                                    {
                                        rightSearchInput.setText("");
                                        return false;
                                    }
                                });
                        }
                    }

                    popupWindow.showAsDropDown(rightKeypadButton, 0, LogUtil.dipToPx(context, 6.0F));
                }
            }
        });

        // Clearing the field fires its watcher, which calls setSearchQuery("") and so forces a
        // reload of page 0 with an empty query.
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rightSearchInput.setText("");
            }
        });

        rightSearchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit, including a single backspace, resets the results to page 0 through
                // setSearchQuery.
                String query = rightSearchInput.getText().toString();
                if (query.length() > 0) query = query.toUpperCase();
                setSearchQuery(query);
            }
        });

        // The time is measured from onCreateView, so the figure includes the 30 ms delay before
        // CODE_INIT_LISTENERS.
        LogUtil.logDebug("BrataNex.MyEntr", "initTasksDelayed done. "+(System.currentTimeMillis()-startTime)+"ms.");
    }

    /**
     * Closes at most one thing, and the drawer takes precedence over the popup. It returns true
     * when something was closed, which callers use to decide whether to go on opening their own
     * UI.
     */
    private boolean dismissPopups()
    {
        if (drawerLayout!=null && drawerLayout.isDrawerOpen(3))
            drawerLayout.closeDrawer(3);
        else if (popupWindow!=null && popupWindow.isShowing())
        {
            popupWindow.dismiss();
            popupWindow = null;
        }
        else return false;
        return true;
    }

    /**
     * Leaves previousEntPath equal to currentEntPath in every case, since the only case that skips
     * the assignment is when the two are already equal.
     */
    private void saveLastEntPath()
    {
        if(previousEntPath==null || !previousEntPath.equals(currentEntPath))
        {
            previousEntPath = currentEntPath;
        }
    }

    /**
     * Inflates the drawer's list into the llDropr container. Row taps go to entryAdapter, which is
     * only created in refreshDrawerList, so taps before the first refresh do nothing.
     */
    private void initDrawer()
    {
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer);
        drawerLayout.setFocusableInTouchMode(false);

        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout popView = (LinearLayout) inflater.inflate(
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                R.layout.pop_entr_list_v4 : R.layout.pop_entr_list, null);
        ((LinearLayout) rootView.findViewById(R.id.llDropr)).addView(popView);
        entryListView = (ListView) popView.findViewById(R.id.lvEntries);
        entryListView.setFooterDividersEnabled(false);
        entryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (entryAdapter != null) entryAdapter.toggle(position);
            }
        });

        // A tap on the drawer layout itself closes whatever dismissPopups finds open.
        drawerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopups();
            }
        });
    }

    /**
     * Rebuilds the whole tree from the file list on every opening instead of reusing the previous
     * adapter.
     */
    private void refreshDrawerList()
    {
        if (!dismissPopups())
        {
            long t = System.currentTimeMillis();
            ArrayList<TreeNode> nodes = new ArrayList<>();
            LinkedList<TreeNode> directoryTree = new LinkedList<>();
            // The handler is passed in, and the handler's file and delete cases look up rows in
            // this adapter by msg.arg1.
            entryAdapter = new TreeAdapter(context, directoryTree, handler);
            entryAdapter.setName(currentEntPath);

            // listEntFiles fills a flat node list, and TreeBuilder turns it into the tree that the
            // adapter's list then holds.
            entryListAdapter.listEntFiles(nodes);
            directoryTree.addAll(TreeBuilder.buildTree(nodes));
            // Marks the region and office last stored by updateTitle, and findExpanded gives the
            // row to scroll to.
            entryAdapter.selectNode(regionName, officeName);

            entryListView.setAdapter(entryAdapter);
            entryListView.setSelection(entryAdapter.findExpanded());
            drawerLayout.setDrawerLockMode(2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Start of the timing that initListeners logs.
        startTime = System.currentTimeMillis();
        rootView = inflater.inflate(R.layout.fragment_ent, container, false);
        return rootView;
    }

    /**
     * Returns null when nothing is stored under "entPath"; setSavedEntPath writes the same key.
     */
    private String loadSavedEntPath()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("entPath", null);
    }

    private void initPlaceholder()
    {
    }

    public void onDataLoaded()
    {
    }

    public int getDefaultMode()
    {
        return 0;
    }

    /**
     * Passes 1, which makes syncEntContacts throttle at 5 seconds instead of 30.
     */
    public void syncOnRefresh() { syncEntContacts(1); }

    /**
     * Started with request code 103 so that onActivityResult can reload the current page when the
     * customer screen returns RESULT_OK.
     */
    private void openCustomer(int position, EntMember entMember)
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("customer", entMember);
        intent.setClass(context, EntCustomerActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 103);
    }

    private void onCustomerLongClick(int position, EntMember entMember)
    {
       LogUtil.logError("BrataNex.MyEntr", "on longClick：position="+position+", "+entMember.name);
    }

    /**
     * Sends the loaded file's header summary along as "company". It is started without a request
     * code, so no result comes back.
     */
    private void openContact(int position, ContactRecord record)
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("member", record);
        bundle.putString("company", EntAdapter.getHeaderSummary());
        intent.setClass(context, EntContactActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void onContactLongClick(int position, ContactRecord record)
    {
        LogUtil.logError("BrataNex.MyEntr", "on longClick：position="+position+", "+record.name);
    }

    /**
     * A title that ends with ".ent" names the whole file, so it becomes null and the filter covers
     * every entry. With no title, the header summary supplies one. For example, "A/B/C" splits
     * into three parts and gives "B", while a summary of two or fewer parts leaves the title
     * unchanged.
     */
    private void selectEntry(int depth, String region, String title)
    {
        if(title.endsWith(".ent")) title = null;
        setSearchMode(0);
        entryListAdapter.setFilter(depth, region, title);
        if(title!=null) updateTitle(region, title);
        else
        {
            String chain = EntAdapter.getHeaderSummary();
            if(chain!=null)
            {
                String[] titles = chain.split("/");
                if(titles.length>2) updateTitle(region, titles[1]);
            }
        }
        entryListAdapter.notifyDataSetChanged();
        itemDecoration.clearCache();
    }

    /**
     * Does nothing when the page is already current and force is false. Totals are recomputed only
     * on page 0, and only when searchEntries returns a count of zero or more. For example, 51
     * items give (51+24)/25 = 3 pages, 50 give 2 and 0 give 0.
     */
    private void loadPage(int offs, boolean force)
    {
        if(currentPage!=offs || force)
        {
            currentPage = offs;
            int count = entryListAdapter.searchEntries(searchQuery, currentPage, pageSize);
            // The adapter is attached lazily, so mode 1 also works when no file was ever loaded in
            // mode 0.
            if(entryRecycler.getAdapter()==null)  entryRecycler.setAdapter(entryListAdapter);
            entryRecycler.scrollToPosition(0);

            if(currentPage==0 && count>=0)
            {
                itemCount = count;
                pageCount = (itemCount+(pageSize-1))/pageSize;

                String page = getResources().getString(R.string.str_total_page);
                totalText.setText(page.replace("#1", Integer.toString(pageCount)));
            }

            // The field shows the page number counting from 1. setText fires the clamping watcher
            // installed in setViewMode.
            String pgno = Integer.toString(offs+1);
            pageInput.setText(pgno);
            pageInput.setSelection(pgno.length());
        }
    }

    /**
     * Stores region and office so that refreshDrawerList can select the same node later. For
     * example, region "North", office "Sales" and 12 visible entries give "North, Sales" followed
     * by the str_persons text with 12 in place of "%1", in parentheses.
     */
    private void updateTitle(String regName, String office)
    {
        regionName = regName;
        officeName = office;

        String title;
        String persons;
        int count;

        // Mode 0 counts the entries visible after filtering, and mode 1 uses the search total only
        // when it is positive. Any other case shows no count.
        if(viewMode==0)
        {
            count = entryListAdapter.getVisibleCount();
            persons = context.getResources().getString(R.string.str_persons);
            persons = persons.replace("%1", Integer.toString(count));
        }
        else if(viewMode==1 && itemCount>0)
        {
            persons = context.getResources().getString(R.string.str_persons);
            persons = persons.replace("%1", Integer.toString(itemCount));
        }
        else persons = null;

        // The region is prefixed only when both parts are non-empty. An empty office falls back to
        // the str_headquarter string even when a region is given.
        if(regionName!=null && regionName.length()>0 && office!=null && office.length()>0)
            title = regionName+", "+office;
        else title = office;

        if(title.length()<1) title = context.getResources().getString(R.string.str_headquarter);
        if(persons!=null) title += " ("+persons+")";
        titleText.setText(title);
    }

    /**
     * Deleting first leaves a single row per path in cache category 7, which getStoredPasswd and
     * removeStoredPasswd also use.
     */
    private void savePasswd(String entr, String passwd)
    {
        DialerDatabase db = new DialerDatabase(context);
        db.open();
        db.deleteCache(7, entr);
        db.addCache(7, entr, passwd, null);
        db.close();
    }

    /**
     * Reads column 4 of the row for this path and returns null when the query gives no cursor.
     */
    private String getStoredPasswd(String entr)
    {
        String passwd = null;
        DialerDatabase db = new DialerDatabase(context);
        db.open();
        Cursor cursor =  db.queryCacheById(7, entr);
        if(cursor!=null)
        {
            passwd = cursor.getString(4);
            cursor.close();
        }
        db.close();
        return passwd;
    }

    private void removeStoredPasswd(String entr)
    {
        DialerDatabase db = new DialerDatabase(context);
        db.open();
        db.deleteCache(7, entr);
        db.close();
    }

    /**
     * A null path clears the saved value, so loadSavedEntPath returns null afterwards; apply
     * writes in the background.
     */
    private void setSavedEntPath(String savedPath)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putString("entPath", savedPath);
        e.apply();
    }

    /**
     * Does nothing when the file is missing. Without a stored password it only shows a toast, so a
     * password has to be saved before this is called.
     */
    private void loadEnt(final String path)
    {
        if(new File(path).exists())
        {
            String passwd = getStoredPasswd(path);
            if(passwd == null)
            {
                Toast.makeText(activity, R.string.str_err_passwd, Toast.LENGTH_LONG).show();
                return;
            }

            // Switches to list mode before loading, so a file chosen during a search replaces the
            // search results.
            setViewMode(0);
            long t = System.currentTimeMillis();
            int retn = entryListAdapter.loadEntryFile(path, passwd, true);
            saveLastEntPath();

            // A negative result drops the stored password and the saved path, so the next attempt
            // prompts again. -2 selects the password message, and any other negative value selects
            // the format message.
            if(retn<0)
            {
                removeStoredPasswd(path);
                setSavedEntPath(null);
                currentEntPath = null;
                int errResId = (retn==-2) ? R.string.str_err_passwd : R.string.str_err_ent_contacts_format;
                Toast.makeText(activity, errResId, Toast.LENGTH_LONG).show();
                return;
            }

            String chain = EntAdapter.getHeaderSummary();
            int count = entryListAdapter.getVisibleCount();

            // currentEntPath is set only when the file has a header summary. The title comes from
            // the summary's second segment, and the region is passed as null.
            if(chain!=null)
            {
                String[] titles = chain.split("/");
                if(titles.length>2) updateTitle(null, titles[1]);

                currentEntPath = path;
                if(skippedEntries!=null && skippedEntries.contains(path))
                    skippedEntries.remove(path);
            }
            if(entryRecycler.getAdapter() == null) entryRecycler.setAdapter(entryListAdapter);

            itemDecoration.clearCache();
            entryListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the saved file silently, with false as the third argument. Unlike loadEnt it does not
     * check that the file exists, updates no title and shows no message on failure.
     */
    public void loadLastUsedEnt()
    {
        currentEntPath = loadSavedEntPath();
        if(currentEntPath!=null)
        {
            String passwd = getStoredPasswd(currentEntPath);
            if (passwd != null)
            {
                int retn = entryListAdapter.loadEntryFile(currentEntPath, passwd, false);
                saveLastEntPath();
                LogUtil.logDebug("BrataNex.MyEntr", "loadEntDelayed: lastUsed="+currentEntPath+", retn="+retn);
            }
        }
    }

    /**
     * Needs an existing file whose path contains "_20". The dialog shows the file name split
     * there. For example, "dir/Reg_20ab.ent" gives region "Reg" and office "20ab".
     */
    private void promptPassword(final String path)
    {
        if(path==null || !new File(path).exists()) return;
        int cpos = path.indexOf("_20");
        if (cpos < 0) return;

        final int slash = path.lastIndexOf('/')+1;
        int dot = path.lastIndexOf(".ent");
        String regionName = path.substring(slash, cpos);
        String officeName = path.substring(cpos+1, dot);

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.pop_dialog_ent_passwd, null);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The dialog is 96 percent of the screen width, and the activity is dimmed until onDismiss
        // restores full brightness.
        int width = dm.widthPixels*96/100;
        popupWindow = new PopupWindow(layout, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowDimmer.setDimAmount(activity, 0.6f);

        popupView = layout.findViewById(R.id.llPop);
        final EditText passwdInput = (EditText) popupView.findViewById(R.id.etEdit);

        TextView title = (TextView) popupView.findViewById(R.id.tvTitle);
        title.setText(R.string.str_ent_get_contacts_passwd);
        TextView label = (TextView) popupView.findViewById(R.id.tvLabel);
        label.setText(R.string.str_ent_contacts_passwd);
        TextView txtTips = (TextView) popupView.findViewById(R.id.tvTips);
        txtTips.setText(R.string.str_tips_passwd);
        TextView dat1 = (TextView) popupView.findViewById(R.id.tvDat1);
        dat1.setText(regionName);
        TextView dat2 = (TextView) popupView.findViewById(R.id.tvDat2);
        dat2.setText(officeName);

        popupView.findViewById(R.id.btn_pos).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String passwd = passwdInput.getText().toString();
                LogUtil.setKeyboardVisible(activity, passwdInput, false);
                // Fewer than 4 characters keeps the dialog open and shows the length tip.
                if(passwd.length()<4)
                {
                    Toast.makeText(activity, R.string.str_tips_passwd, Toast.LENGTH_LONG).show();
                    return;
                }
                dismissPopups();

                String ent = path;
                // slash is below 1 only when the path holds no '/', and then the name is resolved
                // inside SetupOptions.getDirectory(8), the directory CODE_LOAD_ENTR uses.
                if(slash<1) ent = SetupOptions.getDirectory(8)+path;
                // The password is stored before loadEnt because loadEnt reads it back. If loading
                // then fails, loadEnt removes both the password and the saved path again.
                savePasswd(ent, passwd);
                setSavedEntPath(ent);
                loadEnt(ent);
            }
        });

        popupView.findViewById(R.id.btn_neg).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogUtil.setKeyboardVisible(activity, passwdInput, false);
                dismissPopups();
                // Cancelling marks the path as skipped, so the automatic open in
                // CODE_DOWNLOAD_NEXT does not prompt for it again.
                if(skippedEntries==null) skippedEntries = new ArrayList<>();
                if(!skippedEntries.contains(path)) skippedEntries.add(path);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                WindowDimmer.setDimAmount(activity, 1f);
            }
        });

        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(entryRecycler, Gravity.CENTER, 0, 0);
    }

    /**
     * Returns true only after the views are bound. For mode 0, entBar shows and the bottom bar
     * hides. For mode 1, the bottom bar and the spacer show. Any other value hides the bottom bar,
     * because the assignment after the spacer overrides the earlier one, but shows the spacer.
     */
    private boolean setViewMode(int mode)
    {
        viewMode = mode;

        // bottomBar is null until onActivityCreated() has bound the views. Until then only viewMode changes, and
        // the false result makes activateMode do nothing.
        if(bottomBar!=null)
        {
            entryListAdapter.setViewMode(viewMode);
            entBar.setVisibility(viewMode==0 ? View.VISIBLE : View.GONE);
            bottomBar.setVisibility(viewMode==0 ? View.GONE : View.VISIBLE);
            bottomSpacer.setVisibility(viewMode==0 ? View.GONE : View.VISIBLE);
            bottomBar.setVisibility(viewMode==1 ? View.VISIBLE : View.GONE);

            // The floating button's icon depends on the mode, so the dialer activity is told to
            // refresh it.
            if(fromDialer) ((DialtactsActivity) activity).updateFabIcon();
            if(mode != 1) currentPage = -1;
            // The page controls are looked up and wired only once, on the first switch to mode 1
            // after the views exist.
            if (pageInput==null && mode==1)
            {
                pageInput = (EditText) bottomBar.findViewById(R.id.etPgno);
                firstPageButton = bottomBar.findViewById(R.id.tvFirstPg);
                prevPageButton = bottomBar.findViewById(R.id.tvPrevPg);
                nextPageButton = bottomBar.findViewById(R.id.tvNextPg);
                lastPageButton = bottomBar.findViewById(R.id.tvLastPg);
                totalText = (TextView) bottomBar.findViewById(R.id.tvTotal);

                pageInput.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // Clamps the typed page number to the range 1 to pageCount. Empty or
                        // non-numeric text counts as 1 and is left as it is. Because setText runs
                        // this watcher again, with pageCount 0 the text "5" becomes "0", which
                        // then becomes "1".
                        String pgno = pageInput.getText().toString();
                        int page = 1;

                        if(pgno.length()>0 && StringUtil.isNumeric(pgno))
                            page = Integer.parseInt(pgno);

                        if (page < 1)
                        {
                            pageInput.setText("1");
                            pageInput.setSelection(1);
                        }
                        else if(page>(pageCount>0 ? pageCount : 1))
                        {
                            String lastPg = Integer.toString(pageCount);
                            pageInput.setText(lastPg);
                            pageInput.setSelection(lastPg.length());
                        }
                    }
                });

                View gotoButton = bottomBar.findViewById(R.id.ivGoto);
                gotoButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Converts the typed page to a 0-based offset. force is false, so entering
                        // the current page again does nothing.
                        LogUtil.setKeyboardVisible(activity, pageInput, false);
                        String pgno = pageInput.getText().toString();
                        if (pgno.length() > 0 && StringUtil.isNumeric(pgno))
                            loadPage(Integer.parseInt(pgno) - 1, false);
                    }
                });

                firstPageButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Forced, so it also refreshes the totals, which only page 0 computes.
                        loadPage(0, true);
                    }
                });

                prevPageButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(currentPage > 0) loadPage(currentPage-1, false);
                    }
                });

                nextPageButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // pageCount-1 is the last valid offset; with 0 pages the condition is
                        // never true.
                        if(currentPage < pageCount-1) loadPage(currentPage+1, false);
                    }
                });

                lastPageButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(pageCount > 0) loadPage(pageCount-1, false);
                    }
                });
            }

            return true;
        }
        return false;
    }

    /**
     * Any change of query restarts at page 0 with a forced reload, so the totals are recomputed
     * for the new query.
     */
    private void setSearchQuery(String query)
    {
        searchQuery = query;
        loadPage(0, true);
    }

    /**
     * Any value other than 1 leaves search mode and brings back the title and the drop-down icon.
     */
    private void setSearchMode(int mode)
    {
        if(mode==1)
        {
            titleText.setVisibility(View.GONE);
            searchInput.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.VISIBLE);
            dropButton.setImageResource(R.drawable.ic_clear);
            searchMode = true;
        }
        else
        {
            searchInput.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.GONE);
            dropButton.setImageResource(R.drawable.ic_down);
            searchMode = false;
        }
    }

    /**
     * Any non-empty query turns on search mode. The sticky header cache is cleared after notifying
     * the adapter, so the headers are recomputed for the filtered rows.
     */
    private void filterEntries(String query)
    {
        if(query!=null && query.length()>=1) setSearchMode(1);
        else setSearchMode(0);
        entryListAdapter.filterEntries(query);
        entryListAdapter.notifyDataSetChanged();
        itemDecoration.clearCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);
        LogUtil.logError("BrataNex.MyEntr", "req="+requestCode+", res="+resultCode+"/-1, data="+result);
        // 103 is the request code from openCustomer; a RESULT_OK return forces a reload of the
        // page being shown.
        if(requestCode==103 && resultCode== Activity.RESULT_OK)
        {
            LogUtil.logError("BrataNex.MyEntr", "req="+requestCode+", res="+resultCode+"/-1, data="+result);
            loadPage(currentPage, true);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Keeps only the first activity attached; setupWithActivity and onActivityCreated
        // overwrite the field anyway.
        if(this.activity==null && activity!=null) this.activity = activity;
    }

    /**
     * Throttles requests by the time since the last one that was sent. For example, keepOldData 1
     * with the last sync 3000 ms ago is ignored, and 0 with it 20000 ms ago is also ignored.
     * Values other than 0 and 1 are never throttled.
     */
    private void syncEntContacts(int keepOldData)
    {
        long t = System.currentTimeMillis();

        if((keepOldData==1 && t-lastSyncTime<5000) || (keepOldData==0 && t-lastSyncTime<30000))
        {
            LogUtil.logWarn("BrataNex.MyEntr", "doSyncEntContacts: Ignored. delayMs="+(t-lastSyncTime));
            return;
        }

        if(currentEntPath!=null)
            LogUtil.logDebug("BrataNex.MyEntr", "Sync Ent Contacts: curEntr="+currentEntPath);

        // The queue is emptied before each new request, so names left from an earlier round are
        // dropped.
        if(pendingSyncs==null) pendingSyncs = new ArrayList<>();
        else pendingSyncs.clear();
        lastSyncTime = t;
        // Sends a fixed command through DialHelper; no reply is handled here.
        DialHelper.getInstance().dialOnLine("ATENTIRZS", -1);
    }

    /**
     * Accepts only a bare name: non-empty, with no slash or backslash, not "." or "..", and equal
     * to its own File name. Downloaded names are checked with this before being joined to the
     * directory.
     */
    private static boolean isPlainFileName(String name)
    {
        return name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    /**
     * Expects "address:name" with at least 6 characters before the first colon and at least 12
     * after it. A list such as "hostAB:one.irx;two.irx" is split into "hostAB:one.irx" and
     * "hostAB:two.irx", each queued once.
     */
    public void handleSyncData(String ent)
    {
        LogUtil.logDebug("BrataNex.MyEntr", "onSync: "+ent);
        if (ent == null) return;
        int cpos = ent.indexOf(':');
        if (cpos < 6 || ent.length()-cpos < 13) return;

        if(pendingSyncs==null) pendingSyncs = new ArrayList<>();
        if(ent.indexOf(';')>0)
        {
            String host = ent.substring(0, cpos);
            String []ents = ent.substring(cpos+1).split(";");
            for(int j=0; j<ents.length; j++)
                if(!pendingSyncs.contains(host+":"+ents[j]))
                    pendingSyncs.add(host+":"+ents[j]);
        } else if(!pendingSyncs.contains(ent)) pendingSyncs.add(ent);
        // Every accepted call posts a new message after 100 ms. The first message that runs
        // empties the queue, so later ones go to the auto-open branch instead.
        if(pendingSyncs.size()>0) handler.sendEmptyMessageDelayed(CODE_DOWNLOAD_NEXT, 100);
    }

    /**
     * Message codes for the handler, sent by the adapters created with it, by initListeners'
     * delayed start and by download threads.
     */
    final static int CODE_LOAD_ENR = -10;
    final static int CODE_LOAD_ENTR = -6;
    final static int CODE_DROP_LIST = -5;
    final static int CODE_DOWNLOAD_NEXT = -4;
    final static int CODE_LONG_CLICK = -3;
    final static int CODE_CLICK = -2;
    final static int CODE_SET_ADAPTER = -1;
    final static int CODE_INIT_LISTENERS = 11;

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the fragment. Download threads post CODE_DROP_LIST here instead of touching
     * views themselves.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_LOAD_ENR:
                    String ent = (String) msg.obj;

                    // Offers deletion only for nodes at depth 1 or less whose name ends in ".ent".
                    // The matching ".irx" path sits in SetupOptions.getDirectory(7) with the last
                    // 4 characters swapped. For example, "Reg_20ab.ent" becomes "Reg_20ab.irx".
                    Object nodeObj = entryAdapter.getItem(msg.arg1);
                    if(nodeObj != null && ent!=null && ent.endsWith(".ent"))
                    {
                        TreeNode node = (TreeNode) nodeObj;
                        if(node.getDepth() <= 1)
                        {
                            final String entPath = SetupOptions.getDirectory(8) + ent;
                            String irxFile = SetupOptions.getDirectory(7) + ent;
                            irxFile = irxFile.substring(0, irxFile.length() - 4) + ".irx";
                            final String irxPath = irxFile;
                            android.support.v7.app.AlertDialog.Builder buider = new android.support.v7.app.AlertDialog.Builder(getActivity());
                            buider.setTitle(R.string.app_name);
                            buider.setIcon(R.drawable.ic_launcher);

                            // The warning text depends on whether the matching .irx file exists.
                            if(new File(irxPath).exists())
                                buider.setMessage(R.string.str_warn_delete_ent_contacts_seed);
                            else buider.setMessage(R.string.str_warn_delete_ent_contacts);
                            buider.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dismissPopups();
                                    File file = new File(entPath);
                                    // Each deletion is tried and logged on its own, so the .irx
                                    // file is removed even when deleting the .ent file fails.
                                    boolean ok = file.delete();  if(ok)
                                    {
                                        saveLastEntPath();
                                        LogUtil.logError("BrataNex.MyEntr", entPath+" Deleted.");
                                    }
                                    else LogUtil.logError("BrataNex.MyEntr", "Failed delete "+entPath);
                                    file = new File(irxPath);
                                    ok = file.delete();
                                    if(ok) LogUtil.logError("BrataNex.MyEntr", irxPath+" Deleted.");
                                    else LogUtil.logError("BrataNex.MyEntr", "Failed delete "+irxPath);
                                }
                            });
                            buider.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                            buider.show();
                        }
                    }

                    return;

                case CODE_LOAD_ENTR:
                    dismissPopups();
                    ent = (String) msg.obj;
                    LogUtil.logDebug("BrataNex.MyEntr", "arg=" + msg.arg1 + "/" + msg.arg2 + ", ent="+ent+", curEntr="+currentEntPath);

                    // Non-file rows, and a row equal to currentEntPath, choose a section inside
                    // the loaded file instead of opening a file.
                    if(!ent.endsWith(".ent") || ent.equals(currentEntPath))
                    {
                        if (entryAdapter != null)
                        {
                            TreeNode node = (TreeNode) entryAdapter.getItem(msg.arg1);
                            if (node != null && node.getDepth() > 1)
                            {
                                if (viewMode != 0) setViewMode(0);
                                // Rows at depth 3 or more pass their parent's title as the region.
                                // break leaves the switch just as return does. Shallower rows fall
                                // through to the call with no region.
                                if (node.getDepth() >= 3)
                                {
                                    selectEntry(msg.arg2, node.getParent().getTitle(), ent);
                                    break;
                                }
                            }
                        }
                        selectEntry(msg.arg2, null, ent);
                    }
                    else
                    {
                        // Any other .ent name is resolved in SetupOptions.getDirectory(8) and
                        // loaded when its password is stored. Otherwise it is offered to
                        // promptPassword, but only when the path contains a '/'.
                        setViewMode(0);
                        ent = SetupOptions.getDirectory(8) + ent;
                        if (getStoredPasswd(ent) != null)
                        {
                            setSavedEntPath(ent);
                            loadEnt(ent);
                        }
                        else if (ent.lastIndexOf('/') >= 0) promptPassword(ent);
                    }
                    return;

                case CODE_DROP_LIST:
                    dismissPopups();
                    refreshDrawerList();
                    return;

                case CODE_DOWNLOAD_NEXT:
                    String[] ents = entryListAdapter.listEntFileNames();
                    if(pendingSyncs!=null && pendingSyncs.size()>0)
                    {
                        for (int j = 0; j < pendingSyncs.size(); j++)
                        {
                            String irxf = pendingSyncs.get(j);
                            // lastIndexOf lets the address itself contain ':'. The last 4
                            // characters of the name become ".ent". For example, "h:Reg_20ab.irx"
                            // gives address "h" and rmo "Reg_20ab.ent".
                            int cpos = irxf.lastIndexOf(':');
                            if (cpos >= 0)
                            {
                                final String address = irxf.substring(0, cpos);
                                final String rmo = irxf.substring(cpos+1, irxf.length()-4)+".ent";

                                cpos = rmo.lastIndexOf("_20");
                                if(cpos<0 || !isPlainFileName(rmo)) continue;

                                // The prefix runs through "_20", so "Reg_20ab.ent" matches local
                                // names that start with "Reg_20". Only the first match decides. A
                                // remote name that sorts after it, ignoring case, counts as newer,
                                // and the local file is remembered so it can be deleted.
                                String rmh = rmo.substring(0, cpos+3);
                                String rmi = null;
                                boolean isNew = false;
                                int i = 0;
                                for(; i<ents.length; i++)
                                {
                                    if(ents[i].startsWith(rmh))
                                    {
                                        LogUtil.logInfo("BrataNex.MyEntr", "rmo="+rmo+", ent="+ents[i]);
                                        if(rmo.compareToIgnoreCase(ents[i])>0)
                                        {
                                            isNew = true;
                                            rmi = ents[i];
                                        }
                                        break;
                                    }
                                }

                                // download when no local entry matches or the remote one is newer
                                if(isNew || i>=ents.length)
                                {
                                    LogUtil.logInfo("BrataNex.MyEntr", "NEW! "+rmo+", oldr="+rmi);
                                    final String oldEnt = rmi;
                                    // Each download runs on its own thread and uses only the final
                                    // copies captured here, so clearing the queue afterwards does
                                    // not affect it.
                                    new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            TcpClient client = new TcpClient(context, handler, address, PstnConfig.getSipPortA());
                                            String rmi = rmo.substring(0, rmo.length()-4)+".irx";
                                            String retn = client.downloadFile(rmi);
                                            LogUtil.logDebug("BrataNex.MyEntr", "getEntContact Done! "+retn);
                                            // A reply beginning "OK:" counts as success. Only then
                                            // is the old local .ent deleted and CODE_DROP_LIST
                                            // posted to rebuild the drawer on the handler's
                                            // thread.
                                            if(retn!=null && retn.startsWith("OK:"))
                                            {
                                                if (oldEnt != null)
                                                {
                                                    LogUtil.logWarn("BrataNex.MyEntr", "DEL: " + SetupOptions.getDirectory(8) + oldEnt);
                                                    new File(SetupOptions.getDirectory(8) + oldEnt).delete();
                                                }
                                                saveLastEntPath();
                                                handler.sendEmptyMessage(CODE_DROP_LIST);
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                        pendingSyncs.clear();
                    }
                    else if(currentEntPath==null && ents!=null)
                    {
                        for (int j = 0; j < ents.length; j++)
                        {
                            String entPath = SetupOptions.getDirectory(8) + ents[j];
                            if(skippedEntries!=null && skippedEntries.contains(entPath)) continue;
                            if(getStoredPasswd(entPath) != null)
                               loadEnt(entPath);
                            else promptPassword(entPath);
                            break;
                        }
                    }
                    return;

                // msg.arg1 is the row position, read as a contact in mode 0 and as a search result
                // in mode 1; other modes ignore the message.
                case CODE_LONG_CLICK:
                    if(viewMode == 0)
                    {
                        ContactRecord record = entryListAdapter.getEntry(msg.arg1);
                        if (record != null) onContactLongClick(msg.arg1, record);
                        else LogUtil.logError("BrataNex.MyEntr", "on longClick：position=" + msg.arg1);
                    }
                    else if(viewMode == 1)
                    {
                        EntMember customer = entryListAdapter.getSearchResult(msg.arg1);
                        if (customer != null) onCustomerLongClick(msg.arg1, customer);
                        else LogUtil.logError("BrataNex.MyEntr", "on longClick：position=" + msg.arg1);
                    }
                    return;

                case CODE_CLICK:
                    if(viewMode == 0)
                    {
                        ContactRecord record = entryListAdapter.getEntry(msg.arg1);
                        if(record != null)
                        {
                            // Opened from the dialer, a click shows the contact's details.
                            // Otherwise it returns one of the contact's numbers to the picking
                            // activity.
                            if(fromDialer) openContact(msg.arg1, record);
                            else pickContactPhone(record);
                        }
                        else
                            LogUtil.logError("BrataNex.MyEntr", "on Click：position=" + msg.arg1);
                    }
                    else if(viewMode == 1)
                    {
                        EntMember customer = entryListAdapter.getSearchResult(msg.arg1);
                        if(customer != null) openCustomer(msg.arg1, customer);
                        else
                            LogUtil.logError("BrataNex.MyEntr", "on Click：position=" + msg.arg1);
                    }
                    return;

                case CODE_SET_ADAPTER:
                    // Despite the constant's name, this case only loads the URL from msg.obj into
                    // the adapter's web view.
                    String url = (String) msg.obj;
                    if (url != null)
                    {
                        webView = entryListAdapter.getWebView();
                        webView.loadUrl(url);
                    }
                    return;

                case CODE_INIT_LISTENERS:
                    initListeners();
                    return;
            }
        }
    };

    /**
     * Creates the adapter that onActivityCreated hands to StickyHeaderDecoration, so it is
     * expected to run first. Only the application context is kept for database and preference
     * access.
     */
    public void setupWithActivity(Activity activity, boolean fromDialer)
    {
        this.activity = activity;
        this.context = this.activity.getApplicationContext();
        this.fromDialer = fromDialer;

        entryListAdapter = new EntAdapter(this.activity, handler);
        viewMode = SetupOptions.lastContactsEntry;
        // The adapter is given one less than the stored value, while the fragment's viewMode keeps
        // the raw value; later calls to setViewMode pass viewMode to the adapter unchanged.
        entryListAdapter.setViewMode(viewMode-1);
    }

    /**
     * When the tab is shown and selected with no file loaded in list mode, a sync is requested
     * under the 30-second throttle. When the tab is deselected, open popups and the drawer are
     * closed.
     */
    public void onTabVisible(Activity a, boolean isVisible, boolean selected)
    {
        if(activity!=null)
        {
            if(selected && isVisible)
            {
                if (currentEntPath==null && viewMode==0) syncEntContacts(0);
            }
            else if(!selected) dismissPopups();
        }
    }

    /**
     * Asks for a new password twice and publishes source as a protected file. On success the
     * password and path are stored and the file is loaded, in the same order promptPassword uses,
     * because loadEnt needs the stored password.
     */
    public void showNewPasswdDialog(View parentView, final String source)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.pop_dialog_new_passwd, null);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels*96/100;

        popupWindow = new PopupWindow(layout,
                w, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowDimmer.setDimAmount(activity, 0.6f);

        popupView = layout.findViewById(R.id.llPop);
        final EditText passwd1Input = (EditText) popupView.findViewById(R.id.etEdit);
        final EditText passwd2Input = (EditText) popupView.findViewById(R.id.etEdit2);

        TextView title = (TextView) popupView.findViewById(R.id.tvTitle);
        title.setText(R.string.str_ent_set_contacts_passwd);
        TextView label = (TextView) popupView.findViewById(R.id.tvLabel);
        label.setText(R.string.str_ent_contacts_passwd);
        TextView txtTips = (TextView) popupView.findViewById(R.id.tvTips);
        txtTips.setText(R.string.str_tips_passwd);

        popupView.findViewById(R.id.btn_pos).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String passwd1 = passwd1Input.getText().toString();
                String passwd2 = passwd2Input.getText().toString();
                LogUtil.setKeyboardVisible(activity, passwd1Input, false);
                LogUtil.setKeyboardVisible(activity, passwd2Input, false);

                if(passwd1.length()<4)
                {
                    Toast.makeText(activity, R.string.str_tips_passwd, Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!passwd1.equals(passwd2))
                {
                    Toast.makeText(activity, R.string.str_err_passwd_verify, Toast.LENGTH_LONG).show();
                    return;
                }

                dismissPopups();
                // saveEntFile returns "ERR:EXISTS" when the file is already published, null on a
                // format failure, and otherwise the path of the saved file.
                String savedEnt = EntAdapter.saveEntFile(source, passwd1);
                if("ERR:EXISTS".equals(savedEnt))
                {
                    Toast.makeText(activity, R.string.str_err_published, Toast.LENGTH_LONG).show();
                }
                else if(savedEnt==null)
                {
                    Toast.makeText(activity, R.string.str_err_ent_contacts_format, Toast.LENGTH_LONG).show();
                }
                else
                {
                    savePasswd(savedEnt, passwd1);
                    setSavedEntPath(savedEnt);
                    loadEnt(savedEnt);
                    Toast.makeText(activity, R.string.str_tips_ent_publish_success, Toast.LENGTH_LONG).show();
                }
            }
        });

        popupView.findViewById(R.id.btn_neg).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogUtil.setKeyboardVisible(activity, passwd1Input, false);
                dismissPopups();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                WindowDimmer.setDimAmount(activity, 1f);
            }
        });

        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Centered over the given view, or over the entry list when none is passed.
        popupWindow.showAtLocation(parentView==null ? entryRecycler : parentView, Gravity.CENTER, 0, 0);
    }

    /**
     * Collects up to four numbers that PhoneNumberLocator accepts. With none it does nothing, with
     * one it returns that number at once, and with more it lets the user choose from an action
     * sheet.
     */
    public void pickContactPhone(ContactRecord entContent)
    {
        List<String> phones = new ArrayList<>();
        if(PhoneNumberLocator.isPhoneNumber(entContent.phone1, true)) phones.add(entContent.phone1);
        if(PhoneNumberLocator.isPhoneNumber(entContent.phone2, true)) phones.add(entContent.phone2);
        if(PhoneNumberLocator.isPhoneNumber(entContent.phone3, true)) phones.add(entContent.phone3);
        if(PhoneNumberLocator.isPhoneNumber(entContent.phone4, true)) phones.add(entContent.phone4);

        if(phones.isEmpty()) return;

        if(phones.size()<=1)
        {
            ((SelectPhonesActivity) activity).returnPhoneResult(-1,
                    entContent.name, phones.get(0), -1L);
        }
        else
        {
            final String name = entContent.name;
            ActionSheet actionSheet = new ActionSheet(activity).init().
                    setTitleVisible(true).
                    setCancelable(true);

            for (int j = 0; j < phones.size(); j++)
            {
                // Each option captures its own number, so the chosen entry is returned rather than
                // the last one in the list.
                final String selected = phones.get(j);
                actionSheet.addOption(phones.get(j), ActionSheet.ActionColor.Blue,
                        new ActionSheet.ActionListener() {
                            @Override
                            public void onItemClick(int index) {
                                ((SelectPhonesActivity) activity).returnPhoneResult(-1, name, selected, -1L);
                            }
                        });
            }
            actionSheet.show();
        }
    }

    public void activateMode(String from, int mode)
    {
        // Does nothing until the views are bound, since setViewMode returns false before that.
        if(setViewMode(mode))
        {
            if(viewMode == 0)
            {
                String newEntr = loadSavedEntPath();
                // A saved path that differs from the one in memory wins, and the file is then
                // loaded again even if it was loaded before.
                if (newEntr!=null && !newEntr.equals(currentEntPath))
                {
                    currentEntPath = newEntr;
                    LogUtil.logDebug("BrataNex.MyEntr", "lastUsed: "+currentEntPath);
                }
                if(currentEntPath != null) loadEnt(currentEntPath);
            }
            else if(viewMode == 1) loadPage(0, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        context = activity.getApplicationContext();

        // A view with id entrRoot in the activity is preferred; when it is absent, the view from
        // onCreateView is used.
        View v = activity.findViewById(R.id.entrRoot);
        if(v != null) rootView = v;
        else LogUtil.logError("BrataNex.MyEntr", "findViewById return null.");

        topBar = rootView.findViewById(R.id.llTopr);
        entBar = topBar.findViewById(R.id.rlEntBar);
        titleText = (TextView) rootView.findViewById(R.id.tvLabel);
        searchInput = (EditText) rootView.findViewById(R.id.etSrch);
        searchIcon = (ImageView) rootView.findViewById(R.id.ivSrch);
        dropButton = (ImageView) rootView.findViewById(R.id.ivDropr);
        pagerBar = topBar.findViewById(R.id.llEntPager);

        searchBar = topBar.findViewById(R.id.rlEntSrchr);
        rightSearchInput = (EditText) rootView.findViewById(R.id.etSrchr);
        resetButton = (ImageView) topBar.findViewById(R.id.ivResetr);

        entryRecycler = (RecyclerView) rootView.findViewById(R.id.recycle_ent);
        entryRecycler.setHasFixedSize(false);
        bottomBar = rootView.findViewById(R.id.rlBtmBar);
        bottomSpacer = rootView.findViewById(R.id.ivBtmSpr);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
        entryRecycler.setLayoutManager(linearLayoutManager);

        entryRecycler.setItemAnimator(new DefaultItemAnimator());
        // The decoration reads headers from the adapter and caches them, which is why every data
        // change elsewhere calls clearCache.
        itemDecoration = new StickyHeaderDecoration(entryListAdapter);
        entryRecycler.addItemDecoration(itemDecoration);

        initPlaceholder();

        dropButton = (ImageView) rootView.findViewById(R.id.ivDropr);
        keypadButton = (ImageView) rootView.findViewById(R.id.ivKeyb);
        rightKeypadButton = (ImageView) rootView.findViewById(R.id.ivKeye);

        // Listener setup is deferred by 30 ms through the handler, and activateMode, which may
        // load a file, runs only then.
        handler.sendEmptyMessageDelayed(CODE_INIT_LISTENERS, 30);
    }
}
