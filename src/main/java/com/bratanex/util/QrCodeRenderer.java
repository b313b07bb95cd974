package com.bratanex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

// QR-code bitmaps (zxing) and the bitmap helpers used for contact photos and icons.
public class QrCodeRenderer {

	// draws text as a black-on-white QR code of the given size into the view; nothing for empty text
	public static void render(String text, ImageView view, int width, int height) {
		if (text == null || text.length() < 1 || width < 1 || height < 1)
			return;
		try {
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bm = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					pixels[y * width + x] = bm.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			view.setImageBitmap(bitmap);
		} catch (WriterException e) {
			LogUtil.logException("BrataNex.QrCode", e);
		}
	}

	public static void showQrCode(String text, ImageView view, int width, int height) {
		render(text, view, width, height);
	}

	// scales to fit inside width x height, keeping the aspect ratio; null stays null
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width < 1 || height < 1)
			return bitmap;
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	// a size x size square cut from the middle of the bitmap, its corners rounded by size / divisor
	public static Bitmap roundBitmap(Bitmap bitmap, int size, int divisor) {
		if (bitmap == null || size < 1)
			return bitmap;
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float r = divisor > 0 ? (float) size / divisor : 0;
		new Canvas(out).drawRoundRect(new RectF(0, 0, size, size), r, r, paint);
		return out;
	}

	public static Bitmap createAvatarBitmap(Bitmap bitmap, int size, int divisor) {
		return roundBitmap(bitmap, size, divisor);
	}

	// PNG bytes of the bitmap
	public static byte[] toBytes(Bitmap bitmap) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	public static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
