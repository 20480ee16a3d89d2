/*
 * Shows one image, decoded from imagePath when onCreateView runs, or a placeholder drawable when
 * the path is null or empty. When the view is destroyed, the bitmap is detached and the view tree
 * is unbound before the superclass teardown.
 */
package com.wellarel.wifidas.pad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fujitsu.wifihdd.R;

public class Preview extends WifiDasFragment {
	
	ImageView image;
	String imagePath;
	private View rootView;
	
	public Preview() {
		super();
	}
	
	public Preview(View inView) {
		super(inView);
	}
	
	
	/**
	 * decodeFile returns null for a file it cannot decode, so the image view is then left empty.
	 */
	private Bitmap getBitmap(String path) {
		Bitmap b = null;
		try {
			b = BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			WifiDasApp.e("getBitmap Erroe:"+e);
		}
		return b;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.preview, container, false);
        
        image = (ImageView) rootView.findViewById(R.id.previewview);
        
        if(imagePath==null||"".equals(imagePath))
        	image.setImageResource(R.drawable.preview);
        else
        	image.setImageBitmap(getBitmap(imagePath));
        return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// The bitmap is detached first, so the view no longer refers to it during the unbinding
		// below.
		image.setImageBitmap(null);
		unbindDrawables(rootView);
	    System.gc();
		super.onDestroyView();
	}
}
