/*
 * Shows one contact's name, avatar and a QR code of the vCard text passed in the launching
 * intent's extras: vcf, icon as the contact id, and name. onCreate reads the extras and loads the
 * avatar from the contacts provider. It then posts message -1 to a Handler, so the QR code is
 * encoded and drawn on a later pass of the main looper, after onCreate has returned. Back finishes
 * with RESULT_CANCELED.
 */
package com.bratanex.dialer.contacts;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.bratanex.dialer.R;
import com.bratanex.util.LogUtil;
import com.bratanex.util.QrCodeRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ContactQRActivity extends android.support.v7.app.AppCompatActivity {

    private ImageView avatarView;
    private ImageView qrView;
    private String vcfText;

    /**
     * Create qrcode and display it
     */
    private void renderQrCode(String url, ImageView qrcodeView) {
        //generate qrcode
        try {
            // Null or empty text leaves the QR view as it is.
            if (url == null || url.length() < 1)
                return;

            int qrwidth = this.getResources().getDimensionPixelSize(R.dimen.qrcode_display_width);
            int qrheight = this.getResources().getDimensionPixelSize(R.dimen.qrcode_display_height);
            int backgroundColor = getResources().getColor(R.color.colorLightBg);

            //set encoding
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            QRCodeWriter  writer = new QRCodeWriter();
            // Requests a matrix at the display width and height read from resources, so it matches
            // the bitmap filled below.
            BitMatrix bm = writer.encode(url, BarcodeFormat.QR_CODE, qrwidth, qrheight,hints);
            int[] pixels = new int[qrwidth * qrheight];

            // Row-major copy: cell (j, i) lands at index i * qrwidth + j, so with a 300-pixel
            // width cell (5, 2) goes to 605. Set cells become opaque black and the rest the light
            // background colour.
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
     * Only message -1 renders vcfText into qrView; other codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            switch (msg.what) {
            case -1:
                renderQrCode(vcfText, qrView);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_qr);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContactQRActivity.this.setResult(RESULT_CANCELED);
                ContactQRActivity.this.finish();
            }
        });

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras there is nothing to show, so the activity closes.
        if (bundle == null) {
            LogUtil.logError("Acme.ContactQR", "bundle is null!");
            this.finish();
            return;
        }
        vcfText = bundle.getString("vcf");
        // Missing keys fall back to defaults: getLong gives 0 and getString gives null.
        long contactId = bundle.getLong("icon");
        String contactName = bundle.getString("name");

        avatarView = (ImageView)findViewById(R.id.ivAvatar);
        qrView = (ImageView)findViewById(R.id.ivQRcode);

        TextView tvView = (TextView)findViewById(R.id.tvName);
        tvView.setText(contactName);

        // load avatar
        Uri my_conuri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = ContactsContract.Contacts
                .openContactPhotoInputStream(this.getContentResolver(), my_conuri);
        // A contact without a photo gives a null stream, leaving the avatar view as laid out.
        if (input != null) {

            int radius = this.getResources().getDimensionPixelSize(R.dimen.iconWidthLarge);
            // The decoded photo goes to QrCodeRenderer.createAvatarBitmap with the large icon
            // width as radius; the stream is closed only after decoding has read it.
            Bitmap b =  QrCodeRenderer.createAvatarBitmap(BitmapFactory.decodeStream(input), radius, 6);
            try {
                input.close();
            } catch (IOException e) {
                LogUtil.logException("Acme.ContactQr", e);
            }

            avatarView.setImageBitmap(b);
        }

        handler.sendEmptyMessage(-1);
    }
}
