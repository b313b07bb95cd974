/*
 * Activity that browses the file system and returns a chosen file, a chosen directory or a typed
 * new name to its caller. onCreate reads the intent extras START_PATH, SELECTION_MODE,
 * FORMAT_FILTER, CAN_SELECT_DIR and ONLY_SELECT_DIR, then calls navigateTo, which fills the
 * adapter through listDirectory. The adapter is given messageHandler, and a message with what 0
 * reaches openEntry, which either enters a directory or marks a file as selected. currentPath and
 * parentPath are shared by listing and the back key. The default result is RESULT_CANCELED, and a
 * pick returns RESULT_OK with RESULT_PATH in the intent.
 */
package com.bratanex.extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class FileDialog extends Activity {
	private LinearLayout selectPanel;
	private LinearLayout createPanel;
	private InputMethodManager inputMethodManager;
	private TextView pathLabel;
	private TextView selectedLabel;
	private TextView doneView;

	private EditText fileNameInput;
	private File selectedFile;
	private String currentPath = "/";
	private String parentPath;
	private RecyclerView fileListView;
	private FileDialogAdapter adapter;

	private String storageRoot;
	private String sdcardPath;

	/**
	 * A value of 1 disables the new-folder button, and no other value is checked.
	 */
	private int selectionMode = 0;
	/**
	 * Filename suffixes. When null, every file is listed.
	 */
	private String[] formatFilter = null;
	private boolean canSelectDir = false;
	/**
	 * When true, listDirectory lists no files, so only directories can be opened.
	 */
	private boolean onlySelectDir = false;

	/**
	 * Maps a directory path to the position that was tapped in it when leaving it for a
	 * subdirectory.
	 */
	private HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();

	/**
	 * Expects obj to be the tapped item view and arg2 its adapter position. Other what values and
	 * a null obj are ignored.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (msg.obj != null) {
					openEntry((View) msg.obj, msg.arg2);
				}
				break;
			}
		}
	};

	/**
	 * Directory names skipped during listing, compared case-insensitively.
	 */
	private String[] hiddenNames = new String[] { "LOST.DIR", "System Volume Information" };

	private void showCreatePanel(View v) {
		createPanel.setVisibility(View.VISIBLE);
		selectPanel.setVisibility(View.GONE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		doneView.setVisibility(View.GONE);
	}

	/**
	 * Resolves the position to a path through the adapter. A readable directory is entered, an
	 * unreadable one shows an alert, and any other entry becomes the selection.
	 */
	private void openEntry(View v, int position) {
		String filePath = adapter.getPath(position);
		if (filePath == null) {
			LogUtil.logError("BrataNex.FileDlg", "Error: null filename!");
			return;
		}
		File file = new File(filePath);
		// Resets the panels and hides the soft keyboard before either branch runs, so done is
		// hidden until a branch shows it again.
		showSelectPanel(v);
		if (file.isDirectory()) {
			doneView.setVisibility(View.GONE);
			if (file.canRead()) {
				// Keyed by the directory being left, so it must run before navigateTo replaces
				// currentPath.
				scrollPositions.put(currentPath, position);
				navigateTo(adapter.getPath(position));
				// With CAN_SELECT_DIR, entering a directory also makes it the selection.
				if (canSelectDir) {
					selectedFile = file;
					selectedLabel.setText(getResources().getString(R.string.str_selected) + selectedFile.getPath());
					doneView.setVisibility(View.VISIBLE);
				}
			} else {
				new AlertDialog.Builder(FileDialog.this).setIcon(R.drawable.ic_launcher)
						.setTitle("[" + file.getName() + "] " + getText(R.string.str_error_read_folder))
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		} else {
			adapter.setSelected(position);
			selectedFile = file;
			selectedLabel.setText(getResources().getString(R.string.str_selected) + selectedFile.getPath());
			doneView.setVisibility(View.VISIBLE);
		}
	}

	private void navigateTo(String goPath) {
		if (goPath == null || currentPath == null) {
			LogUtil.logError("BrataNex.FileDlg", "dirPath=" + goPath + ", current=" + currentPath);
		} else {
			listDirectory(goPath);
		}
	}

	private void showSelectPanel(View v) {
		createPanel.setVisibility(View.GONE);
		selectPanel.setVisibility(View.VISIBLE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		doneView.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the list in this order: a storage-root shortcut, a second-storage shortcut, a "../"
	 * parent entry, then directories, then files, each group sorted by name. For example, in
	 * /storage/x with subdirectories b and a and a file c.txt, the list is root, second storage
	 * (when known), ../, a, b, c.txt.
	 */
	private void listDirectory(String path) {
		currentPath = path;
		adapter.clear();
		File f = new File(currentPath);
		File[] files = f.listFiles();
		// listFiles returns null for a path that is not a readable directory. The code then falls
		// back to storageRoot, and to an empty list if that fails too.
		if (files == null) {
			currentPath = storageRoot;
			f = new File(currentPath);
			files = f.listFiles();
			if (files == null) {
				files = new File[0];
			}
		}

		pathLabel.setText(getText(R.string.str_dir_current) + ": " + currentPath);

		// Shortcuts are left out only while already at their own path.
		if (!currentPath.equals(storageRoot)) {
			adapter.addFile(storageRoot, getText(R.string.str_ext_sdcard) + " (" + storageRoot + ")",
					R.drawable.ic_open);
		}
		if (sdcardPath != null) {
			if (!currentPath.equals(sdcardPath)) {
				adapter.addFile(sdcardPath, getText(R.string.str_sdcard) + " (" + sdcardPath + ")",
						R.drawable.ic_open);
			}
		}

		// The parent entry appears only below both roots. parentPath is updated only here, so at a
		// root it keeps its earlier value.
		if (!currentPath.equals(storageRoot) && !currentPath.equals(sdcardPath)) {
			adapter.addFile(f.getParent(), "../", R.drawable.ic_open);
			parentPath = f.getParent();
		}

		// TreeMap keys give case-sensitive lexical order.
		TreeMap<String, String> dirNameList = new TreeMap<String, String>();
		TreeMap<String, String> dirPathList = new TreeMap<String, String>();
		TreeMap<String, String> fileNameList = new TreeMap<String, String>();
		TreeMap<String, String> filePathList = new TreeMap<String, String>();
		for (File file : files) {
			if (file.isDirectory()) {
				String dirName = file.getName();
				boolean bContinue = false;
				for (String hiddenName : hiddenNames) {
					if (hiddenName.equalsIgnoreCase(dirName)) {
						bContinue = true;
						break;
					}
				}
				if (!bContinue) {
					dirNameList.put(dirName, dirName);
					dirPathList.put(dirName, file.getPath());
				}
			} else {
				if (!onlySelectDir) {
					String fileName = file.getName();
					String fileNameLwr = fileName.toLowerCase();
					if (formatFilter != null) {
						boolean contains = false;
						// Suffix match ignoring case. For example, a filter of ".wav" accepts
						// "Call.WAV" and rejects "call.mp3".
						for (int i = 0; i < formatFilter.length; i++) {
							String formatLwr = formatFilter[i].toLowerCase();
							if (fileNameLwr.endsWith(formatLwr)) {
								contains = true;
								break;
							}
						}
						if (contains) {
							fileNameList.put(fileName, fileName);
							filePathList.put(fileName, file.getPath());
						}
					} else {
						fileNameList.put(fileName, fileName);
						filePathList.put(fileName, file.getPath());
					}
				}
			}
		}

		Iterator<String> iter = dirPathList.keySet().iterator();
		while (iter.hasNext()) {
			String fileName = iter.next();
			String filePath = dirPathList.get(fileName);
			adapter.addFile(filePath, fileName, R.drawable.ic_open);
		}
		iter = filePathList.keySet().iterator();
		while (iter.hasNext()) {
			String fileName = iter.next();
			String filePath = filePathList.get(fileName);
			adapter.addFile(filePath, fileName, R.drawable.ic_docu);
		}

		adapter.notifyDataSetChanged();
		// The adapter is set again after each listing.
		fileListView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any finish without done or create returns canceled.
		setResult(RESULT_CANCELED, getIntent());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file_dialog);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Chooses the list root. "/storage" is used when TeleConfig reports availability,
		// otherwise the primary external storage directory.
		if (TeleConfig.isTeleAvailable()) {
			storageRoot = "/storage";
			sdcardPath = SetupOptions.detectStoragePath();
		} else {
			storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			sdcardPath = SetupOptions.detectStoragePath();
		}

		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileDialog.this.setResult(RESULT_CANCELED);
				FileDialog.this.finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.tvTitle);
		doneView = (TextView) findViewById(R.id.tvDone);

		fileListView = (RecyclerView) findViewById(R.id.lvList);
		fileListView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		fileListView.setLayoutManager(layoutManager);
		fileListView.setItemAnimator(new DefaultItemAnimator());

		DividerDecoration itemDecoration = new DividerDecoration();
		itemDecoration.setSize(1);
		itemDecoration.setColor(getResources().getColor(R.color.colorHintDivider));
		// Divider offsets of 14 dp and 8 dp are converted to pixels.
		itemDecoration.setOffsets(LogUtil.dipToPx(getApplicationContext(), 14.0F),
				LogUtil.dipToPx(getApplicationContext(), 8.0F));
		fileListView.addItemDecoration(itemDecoration);

		selectedLabel = (TextView) findViewById(R.id.tvSelect);
		selectedLabel.setTextColor(SetupOptions.primaryColor);
		pathLabel = (TextView) findViewById(R.id.path);

		fileNameInput = (EditText) findViewById(R.id.etFile);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		Bundle params = getIntent().getExtras();
		if (params != null) {
			String theTitle = params.getString("title");
			if (theTitle != null)
				title.setText(theTitle);
		}

		adapter = new FileDialogAdapter(this, messageHandler);
		doneView.setVisibility(View.GONE);
		doneView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does nothing until a selection exists.
				if (selectedFile != null) {
					getIntent().putExtra("RESULT_PATH", selectedFile.getPath());
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		});

		Button newFolderButton = (Button) findViewById(R.id.btNew);
		newFolderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCreatePanel(v);
				fileNameInput.setText("");
				fileNameInput.requestFocus();
			}
		});

		// Options are read after the adapter is built but before the first listing, which uses
		// formatFilter and onlySelectDir.
		selectionMode = getIntent().getIntExtra("SELECTION_MODE", 0);
		formatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");
		canSelectDir = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);
		onlySelectDir = getIntent().getBooleanExtra("ONLY_SELECT_DIR", false);

		if (selectionMode == 1) {
			newFolderButton.setEnabled(false);
		}

		selectPanel = (LinearLayout) findViewById(R.id.llSelect);
		selectPanel.setVisibility(View.GONE);
		createPanel = (LinearLayout) findViewById(R.id.llCreate);
		createPanel.setVisibility(View.GONE);

		Button cancelButton = (Button) findViewById(R.id.btCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSelectPanel(v);
			}
		});

		Button createButton = (Button) findViewById(R.id.btCreate);
		createButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty name is ignored. Otherwise the typed name is returned joined to the
				// current directory, and no folder is created here. For example, "/storage/x" and
				// "new" give "/storage/x/new".
				if (fileNameInput.getText().length() > 0) {
					getIntent().putExtra("RESULT_PATH", currentPath + "/" + fileNameInput.getText());
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		});

		String startPath = getIntent().getStringExtra("START_PATH");
		// Without START_PATH the listing begins at "/". If "/" cannot be listed, it falls back to
		// storageRoot.
		if (startPath == null) {
			startPath = "/";
		}

		// The start path is preselected before listing, even when listing then falls back to
		// storageRoot.
		if (canSelectDir) {
			selectedFile = new File(startPath);
			selectedLabel.setText(getResources().getString(R.string.str_selected) + selectedFile.getPath());
			selectPanel.setVisibility(View.VISIBLE);
			doneView.setVisibility(View.VISIBLE);
		}
		navigateTo(startPath);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back closes the create panel first. Otherwise it moves to parentPath, except at "/",
		// storageRoot or the second storage path, where default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doneView.setVisibility(View.GONE);
			if (createPanel.getVisibility() == View.VISIBLE) {
				createPanel.setVisibility(View.GONE);
				selectPanel.setVisibility(View.VISIBLE);
			} else {
				if (!currentPath.equals("/") && !currentPath.equals(storageRoot) && !currentPath.equals(sdcardPath)) {
					navigateTo(parentPath);
				} else {
					return FileDialog.super.onKeyDown(keyCode, event);
				}
			}
			ret = true;
		} else {
			ret = FileDialog.super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
