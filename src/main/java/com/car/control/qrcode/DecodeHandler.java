/*
 * Decodes camera preview frames into barcode results on a looper thread and reports each outcome
 * to the capture activity's handler. Each frame is turned a quarter turn, wrapped as a luminance
 * source by CameraManager and binarized. It is then read by one reused MultiFormatReader, and
 * either a succeeded message with the result or a failed message goes back.
 */
package com.car.control.qrcode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.carassist.control.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

final class DecodeHandler extends Handler {

	private static final String TAG = DecodeHandler.class.getSimpleName();

	private final MipcaActivityCapture activity;
	private final MultiFormatReader multiFormatReader;
	
	DecodeHandler(MipcaActivityCapture activity, Hashtable<DecodeHintType, Object> hints) {
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		// A decode message must carry the frame bytes in obj, the width in arg1 and the height in
		// arg2.
		switch (message.what) {
			case R.id.decode:
				decode((byte[]) message.obj, message.arg1, message.arg2);
				break;
			case R.id.quit:
				// Stops the looper of the thread this handler runs on, so no later frames get
				// decoded.
				Looper.myLooper().quit();
				break;
		}
	}
	/**
	 * Decode the frame and time how long it took. For efficiency,
	 * reuse the same reader objects from one decode to the next.
	 *
	 * @param data   The YUV preview frame.
	 * @param width  The width of the preview frame.
	 * @param height The height of the preview frame.
	 */
	private void decode(byte[] data, int width, int height) {		
		long start = System.currentTimeMillis();
		Result rawResult = null;
		//旋转90度
		byte[] rotatedData = new byte[data.length];  
        // Only the first width*height bytes, the luminance plane, are moved, and pixel (x, y)
        // lands at row x, column height-1-y. For a 4x2 frame, byte 0 goes to index 0*2+2-0-1 = 1.
        // Bytes past the plane stay zero.
        for (int y = 0; y < height; y++) {  
            for (int x = 0; x < width; x++)  
                rotatedData[x * height + height - y - 1] = data[x + y * width];  
        }  
        int tmp = width; // the rotated frame has width and height swapped
        width = height;  
        height = tmp;

		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotatedData, width, height);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

		try {
			rawResult = multiFormatReader.decodeWithState(bitmap);
		} catch (ReaderException re) {
			// continue
		} finally {
			// Runs after every attempt, found or not, so reader state from one frame does not
			// carry into the next.
			multiFormatReader.reset();
		}

		if (rawResult != null) {
			long end = System.currentTimeMillis();
			Log.d(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
			Message message = Message.obtain(activity.getHandler(), R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			// The bitmap is built from the rotated source, so it shows the orientation that was
			// actually decoded.
			bundle.putParcelable("barcode_bitmap", source.toBitmap());
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message message = Message.obtain(activity.getHandler(), R.id.decode_failed);
			message.sendToTarget();
		}
	}

}
