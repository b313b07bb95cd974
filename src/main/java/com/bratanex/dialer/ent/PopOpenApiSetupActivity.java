/*
 * Edits the URL, id and key that PospalApi holds. The fields are filled from PospalApi, and the
 * values at creation are kept for comparison. A text file picked through FileDialog can be parsed
 * by PospalApi.parseAppKeyParams, after which the fields are refilled from PospalApi. On destroy,
 * the trimmed field values are compared with the stored ones; if any differs, all three are
 * written back and saved, whether the screen was left by the back arrow or otherwise.
 */
package com.bratanex.dialer.ent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;

import cn.miberio.pospal.PospalApi;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.extra.FileDialog;
import com.bratanex.util.FileUtils;
import com.bratanex.util.LogUtil;

public class PopOpenApiSetupActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Request code used for the file picker and checked in onActivityResult.
     */
    private static int requestCode = 101;
    private EditText appUrlEdit;
    private EditText appIdEdit;
    private EditText appKeyEdit;
    private EditText filePathEdit;
    private Spinner spinner;
    /**
     * Values at creation time, used by onDestroy to decide whether anything needs saving.
     */
    private String savedAppId;
    private String savedAppKey;
    private String savedAppUrl;

    /**
     * Treats two nulls as equal and one null as different; otherwise it gives the same answer as
     * equals, with the length checks only as shortcuts. Because onDestroy passes trimmed text, a
     * stored value with surrounding spaces counts as changed.
     */
    private boolean isSameText(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        }
        if (s1 == null || s2 == null) {
            return false;
        }
        if (s1.length() == 0 && s2.length() == 0) {
            return true;
        }
        if (s1.length() != s2.length()) {
            return false;
        }
        return s1.equals(s2);
    }

    private void fillFieldsFromApi() {
        appUrlEdit.setText(PospalApi.getAppUrl());
        appIdEdit.setText(PospalApi.getAppId());
        appKeyEdit.setText(PospalApi.getAppKey());
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        if (resCode == RESULT_OK && reqCode == requestCode) {
            byte[] bytes = FileUtils.readBytes(data.getStringExtra("RESULT_PATH"));
            // Files that can't be read and files of 100 bytes or fewer are ignored.
            if (bytes != null && bytes.length > 100) {
                try {
                    String txt1 = new String(bytes, "utf-8");
                    String txt2 = new String(bytes, "gbk");
                    // GBK decoding is used only when it yields the shorter text
                    String txt = txt2.length() >= txt1.length() ? txt1 : txt2;
                    // The path is shown only when both decodings succeed. The fields are refreshed
                    // only when parsing reports at least one parameter.
                    filePathEdit.setText(data.getStringExtra("RESULT_PATH"));
                    int count = PospalApi.parseAppKeyParams(
                            getApplicationContext(), txt);
                    if (count > 0) {
                        fillFieldsFromApi();
                    }
                } catch (Exception e) {
                    LogUtil.logException("Acme.PosApiSetup", e);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ent_pos_openapi_setup);
        Window window = this.getWindow();
        // Keeps the keyboard hidden when the screen opens, even though it contains text fields.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before finishing. onDestroy still saves any edits, despite
                // RESULT_CANCELED.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    View view = PopOpenApiSetupActivity.this.getCurrentFocus();
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                PopOpenApiSetupActivity.this.setResult(RESULT_CANCELED);
                PopOpenApiSetupActivity.this.finish();
            }
        });
        // Snapshot taken before the fields are filled, so the fields start equal to it.
        savedAppId = PospalApi.getAppId();
        savedAppKey = PospalApi.getAppKey();
        savedAppUrl = PospalApi.getAppUrl();
        spinner = (Spinner) findViewById(R.id.spPosSelector);
        spinner.setSelection(0);
        appIdEdit = (EditText) findViewById(R.id.etPosAppId);
        appKeyEdit = (EditText) findViewById(R.id.etPosAppKey);
        appUrlEdit = (EditText) findViewById(R.id.etPosAppUrl);
        filePathEdit = (EditText) findViewById(R.id.etPosFile);
        findViewById(R.id.tvFromFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), FileDialog.class);
                intent.putExtra("title", getResources().getString(R.string.from_file));
                // Picks only .txt files, starting in SetupOptions.getDirectory(1), with
                // directories not selectable.
                intent.putExtra("START_PATH", SetupOptions.getDirectory(1));
                intent.putExtra("CAN_SELECT_DIR", false);
                intent.putExtra("FORMAT_FILTER", new String[]{"txt"});
                startActivityForResult(intent, requestCode);
            }
        });
        fillFieldsFromApi();
    }

    @Override
    protected void onDestroy() {
        // Fields are read before super.onDestroy, while the views still hold the user's text.
        String appId = appIdEdit.getText().toString().trim();
        String appKey = appKeyEdit.getText().toString().trim();
        String appUrl = appUrlEdit.getText().toString().trim();
        if (!isSameText(appId, savedAppId)
                || !isSameText(appKey, savedAppKey)
                || !isSameText(appUrl, savedAppUrl)) {
            PospalApi.setAppId(appId);
            PospalApi.setAppKey(appKey);
            PospalApi.setAppUrl(appUrl);
            PospalApi.saveAppKeyParams(getApplicationContext());
        }
        super.onDestroy();
    }


}
