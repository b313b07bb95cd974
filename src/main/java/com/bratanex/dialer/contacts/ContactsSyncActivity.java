/*
 * Offers the contact sync menu, with a layout chosen by whether tele is available. Some rows
 * launch screens: FileDialog pickers, DeviceListActivity, PopOpenApiSetupActivity, and
 * MobileSyncActivity in send, invcf or tovcf mode. Other rows hand work back to the caller by
 * finishing with RESULT_OK and an action extra of pubEnt or impCus. In tele mode it also shows a
 * QR code of the local IP address. It also registers a receiver that closes the screen once
 * contacts arrive, and onDestroy unregisters that receiver.
 */
package com.bratanex.dialer.contacts;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.bratanex.dialer.R;
import com.bratanex.dialer.ent.PopOpenApiSetupActivity;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.MobileSyncActivity;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.extra.DeviceListActivity;
import com.bratanex.extra.FileDialog;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;

import java.util.Hashtable;

public class ContactsSyncActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Read from the pstnActive extra and only written to the log in sendContacts.
     */
    private boolean pstnActive;
    /**
     * From the isBund extra, false when absent; sendContacts asks the user to bind first unless it
     * is true.
     */
    private boolean bound;
    /**
     * Created and registered only when tele is available; onDestroy unregisters it if set.
     */
    private BroadcastReceiver notifyReceiver;

    /**
     * Create qrcode and display it
     */
    private void renderQrCode(String url, ImageView qrcodeView) {

        //generate qrcode
        try {
            // Null or empty content draws nothing.
            if (url == null || url.length() < 1)
                return;

            int qrwidth = this.getResources().getDimensionPixelSize(R.dimen.qrcode_display_width);
            int qrheight = this.getResources().getDimensionPixelSize(R.dimen.qrcode_display_height);
            int backgroundColor = getResources().getColor(R.color.colorLightBg);

            //set encoding
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            QRCodeWriter  writer = new QRCodeWriter();
            BitMatrix bm = writer.encode(url, BarcodeFormat.QR_CODE, qrwidth, qrheight,hints);
            int[] pixels = new int[qrwidth * qrheight];

            // Copies the matrix row by row into an ARGB array indexed i * qrwidth + j, with set
            // cells black and others the light background colour.
            for (int i = 0; i < qrheight; i++) {
                for(int j = 0; j < qrwidth; j++) {
                    if (bm.get(j, i))
                        pixels[i * qrwidth + j] = 0xFF000000;
                    else
                        pixels[i * qrwidth + j] = backgroundColor;
                }
            }
            Bitmap bm1 = Bitmap.createBitmap(qrwidth, qrheight, Bitmap.Config.ARGB_8888);
            bm1.setPixels(pixels, 0, qrwidth, 0, 0, qrwidth, qrheight);
            qrcodeView.setImageBitmap(bm1);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a titled alert with one OK button whose handler is empty, so tapping it just dismisses
     * the dialog.
     */
    private void showMessage(int id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(id);
        builder.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    private void openDeviceList() {

        Intent intent = new Intent();
        intent.setClass(this, DeviceListActivity.class);
        this.startActivity(intent);
    }

    private void sendContacts() {

        Intent intent = new Intent();

        if (TeleConfig.isTeleAvailable()) {
            LogUtil.logError("Acme.SyncUI", "tel=, name=" +
                    PhoneSpamLookup.findContactName(this.getApplicationContext(), ""));
        } else {

            WifiManager wifiManager =
                    (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo wifiInfo = wifiManager.getDhcpInfo();
            // An ipAddress of 0 means the Wi-Fi interface has no address yet.
            if (!wifiManager.isWifiEnabled() || wifiInfo.ipAddress == 0) {
                this.showMessage(R.string.str_error_wifi_off);
                return;
            }

            String server = TeleConfig.syncDevIp(this.getApplicationContext());

            LogUtil.logError("Acme.SyncUI", "syncSend: " + server + ", pstn=" + pstnActive);
            if (server == null || "127.0.0.1".equals(server) || !bound) {
                this.showMessage(R.string.str_scan_binding_first);
            } else {
                intent.setClass(this, MobileSyncActivity.class);
                intent.putExtra("act", "send");
                intent.putExtra("svr", server);
                this.startActivity(intent);
            }
        }
    }

    /**
     * Opens FileDialog at the base directory to pick one vcf, csv or xml file; the choice comes
     * back through onActivityResult under request code 99.
     */
    private void pickVcfFile() {

        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        intent.putExtra("title",
                this.getResources().getString(R.string.str_backup_file));
        intent.putExtra("START_PATH", SetupOptions.getDirectory(1));
        intent.putExtra("CAN_SELECT_DIR", false);

        // Set formats filter
        String formats[] = { "vcf", "csv", "xml" };
        intent.putExtra("FORMAT_FILTER", formats);
        this.startActivityForResult(intent, 99);
    }

    /**
     * Opens FileDialog in directory-only mode to choose a destination folder, returned under
     * request code 96.
     */
    private void pickVcfDir() {

        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        intent.putExtra("title",
                this.getResources().getString(R.string.str_backup_dir));
        intent.putExtra("START_PATH", SetupOptions.getDirectory(1));
        intent.putExtra("CAN_SELECT_DIR", true);
        intent.putExtra("ONLY_SELECT_DIR", true);

        // Set formats filter
        String formats[] = { "vcf" };
        intent.putExtra("FORMAT_FILTER", formats);
        this.startActivityForResult(intent, 96);
    }

    /**
     * Calls clearCustomers between open and close, on the calling UI thread.
     */
    private void clearCustomerDb() {
        DialerDatabase database = new DialerDatabase(this.getApplicationContext());
        database.open();
        database.clearCustomers();
        database.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and unknown request codes do nothing. For 96 the chosen folder goes to
        // MobileSyncActivity as tovcf, and for 99 the chosen file goes as invcf, both under the
        // vcf extra.
        if (resultCode == RESULT_OK) {

            if (requestCode == 96) {
                Intent intent = new Intent();
                intent.setClass(this, MobileSyncActivity.class);
                intent.putExtra("act", "tovcf");
                intent.putExtra("vcf", data.getStringExtra("RESULT_PATH"));
                this.startActivity(intent);
            } else if (requestCode == 99) {
                Intent intent = new Intent();
                intent.setClass(this, MobileSyncActivity.class);
                intent.putExtra("act", "invcf");
                intent.putExtra("vcf", data.getStringExtra("RESULT_PATH"));
                this.startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Rows that may be absent from the chosen layout are null-checked further down before
        // listeners are attached.
        if (TeleConfig.isTeleAvailable()) {
            setContentView(R.layout.activity_contacts_sync_dev);
        } else {
            setContentView(R.layout.activity_contacts_sync);
        }

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras both flags stay false, so sending is refused until binding.
        if (bundle != null) {
            bound = bundle.getBoolean("isBund", false);
            pstnActive = bundle.getBoolean("pstnActive");
        }

        this.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContactsSyncActivity.this.setResult(RESULT_CANCELED);
                ContactsSyncActivity.this.finish();
            }
        });

        this.findViewById(R.id.rlSends).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContactsSyncActivity.this.sendContacts();
            }
        });

        this.findViewById(R.id.rlFromVcf).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContactsSyncActivity.this.pickVcfFile();
            }
        });

        // Returns to the caller with RESULT_OK and action pubEnt instead of doing the work here.
        this.findViewById(R.id.rlPubEntContacts).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("action", "pubEnt");
                ContactsSyncActivity.this.setResult(RESULT_OK, intent);
                ContactsSyncActivity.this.finish();
            }
        });

        this.findViewById(R.id.rlToVcf).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContactsSyncActivity.this.pickVcfDir();
            }
        });

        this.findViewById(R.id.tvToDevs).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContactsSyncActivity.this.openDeviceList();
            }
        });

        View view = this.findViewById(R.id.rlImportCustomers);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Like pubEnt, this hands the import back to the calling activity as action
                    // impCus.
                    intent.putExtra("action", "impCus");
                    ContactsSyncActivity.this.setResult(RESULT_OK, intent);
                    ContactsSyncActivity.this.finish();
                }
            });
        }

        view = findViewById(R.id.rlClrCusDb);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ContactsSyncActivity.this);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.drawable.ic_launcher);

                    // Asks for confirmation first: only OK clears the customer database, and
                    // Cancel does nothing.
                    builder.setMessage(R.string.str_warn_truncate_customer_db);
                    builder.setPositiveButton(R.string.str_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ContactsSyncActivity.this.clearCustomerDb();
                                }
                            });
                    builder.setNegativeButton(R.string.str_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                }
            });
        }

        view = findViewById(R.id.rlPosOpenApi);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.setClass(ContactsSyncActivity.this, PopOpenApiSetupActivity.class);
                    ContactsSyncActivity.this.startActivity(intent);
                }
            });
        }

        if (TeleConfig.isTeleAvailable()) {
            final ImageView qrcodeView = (ImageView)this.findViewById(R.id.ivQRcode);
            renderQrCode("device://Z1=@@" + NetUtil.getLocalIpAddress(), qrcodeView);

            notifyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action= intent.getAction();
                    // Closes this screen when a TELE_NOTIFY broadcast arrives with act set to
                    // CONTACTS RECVED; other actions and extras are ignored.
                    if ("bratanex.tele.TELE_NOTIFY".equals(action)) {

                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            String bstr = bundle.getString("act");
                            if ("CONTACTS RECVED".equals(bstr)) {
                                ContactsSyncActivity.this.finish();
                            }
                        }
                    }
                }
            };

            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("bratanex.tele.TELE_NOTIFY");
            // Stays registered for the life of the activity; onDestroy pairs this with
            // unregisterReceiver.
            registerReceiver(notifyReceiver, actionFilter);

            if (!NetUtil.isNetworkConnected(this.getApplicationContext())) {
            }
        }
    }

    protected void onDestroy() {

        // Unregisters only when a receiver was registered, since unregistering one that never was
        // throws IllegalArgumentException.
        if (notifyReceiver != null) {
            ContactsSyncActivity.this.unregisterReceiver(notifyReceiver);
        }
        super.onDestroy();
    }
}
