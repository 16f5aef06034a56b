/*
 * Builds an ImageView showing the asset res/error.png; if the asset can't be opened, the stack
 * trace is printed and the view gets a null bitmap.
 */
package com.landemex.indoormap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ErrorImageFactory {
	public static ImageView createErrorImage(Context context) {
		Bitmap bm = null;
		try (InputStream in = context.getAssets().open("res/error.png")) {
			bm = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ImageView iv = new ImageView(context);
		iv.setImageBitmap(bm);
		return iv;
	}
}
