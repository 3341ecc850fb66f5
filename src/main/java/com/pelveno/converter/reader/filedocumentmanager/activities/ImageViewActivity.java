/*
 * Shows one image from a folder full screen with zoom, and steps through the folder's other files
 * with previous and next buttons. onCreate reads the folder path and a start position from the
 * launching intent, lists and sorts the folder, then calls showImage for the file at imageIndex.
 * onClick moves imageIndex and calls showImage again, so imageIndex and imagesFile are the state
 * the two share.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jsibbold.zoomage.ZoomageView;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.util.Arrays;

public class ImageViewActivity extends Activity implements View.OnClickListener{
	int imageIndex=0;
	TextView titleFT;
	String filePath;
	File[] imagesFile;
	private int maxImagesInt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		titleFT = findViewById(R.id.title_image_name);
		 TextView previousTV = findViewById(R.id.previous);
		previousTV.setOnClickListener(this);
		TextView nextTV = findViewById(R.id.next);
		nextTV.setOnClickListener(this);

		// The position arrives as a string extra and is parsed here, so it must hold a decimal
		// number.
		imageIndex = Integer.parseInt(getIntent().getStringExtra("position"));
		filePath = getIntent().getStringExtra("filepath");
		imagesFile = new File(filePath).listFiles();
		// A folder that can't be read, or that no longer holds the tapped image, has nothing to show
		if (imagesFile == null || imageIndex >= imagesFile.length) {
			Utility.ToastMassage(this, "File Not Found");
			finish();
			return;
		}
		maxImagesInt = imagesFile.length;
		// listFiles returns files in no set order, so sorting by path makes the index and the
		// previous/next order repeatable; sorting leaves the length unchanged.
		Arrays.sort(imagesFile);
		showImage();
	}

	private void showImage() {
	    ZoomageView zoomageView = findViewById(R.id.myimage);
		// If the file was removed after listing, nothing is updated and the earlier image and
		// title stay on screen.
		if(imagesFile[imageIndex].exists()){
			Bitmap myBitmap = BitmapFactory.decodeFile(imagesFile[imageIndex].getAbsolutePath());
			zoomageView.setImageBitmap(myBitmap);
			titleFT.setText(imagesFile[imageIndex].getName());
		}
	}



	@Override
	public void onClick(View view) {
		// Previous and next wrap around at the ends of the list
		switch (view.getId()) {
		case R.id.previous:
			imageIndex--;
			// With 5 files, previous from index 0 gives -1, which becomes 4; next from index 4
			// gives 5, which becomes 0.
			if(imageIndex==-1){
				imageIndex = maxImagesInt-1;
			}
			showImage();
			break;
		case R.id.next:
			imageIndex++;
			if(imageIndex==maxImagesInt){
				imageIndex=0;
			}
			showImage();
			break;

		default:
			break;
		}
	}

	public void back(View view){
		finish();
	}


}
