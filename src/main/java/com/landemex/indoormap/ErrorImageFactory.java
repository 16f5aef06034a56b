package com.landemex.indoormap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;

public class ErrorImageFactory {
	public static ImageView createErrorImage(Context context) {
		Bitmap bm = null;
		try {
			// If the asset can't be opened, bm stays null and the view is still returned.
			bm = BitmapFactory.decodeStream(context.getAssets().open("res/error.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		ImageView iv = new ImageView(context);
		iv.setImageBitmap(bm);
		return iv;
	}
}
