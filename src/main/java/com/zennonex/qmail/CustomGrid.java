/*
 * Shows a grid of images loaded from file paths, one cell per path, each with a delete button.
 * getView inflates a fresh cell, decodes the image through getBitmap and wires the delete button
 * to the hosting activity's refresh. getBitmap first reads only the image bounds, picks a
 * subsampling factor under a pixel budget, then scales the result down to the screen width that
 * the constructor received. The adapter keeps no cache, so every bind decodes the file again.
 */
package com.zennonex.qmail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

public class CustomGrid extends BaseAdapter{
    private Context mContext;
	final private String[] urls;
	/**
	 * Target width in pixels; images wider than this are scaled down to it in getBitmap.
	 */
	private int withScreen;

    public CustomGrid(Context c, String[] urls, int w) {
        mContext = c;
        this.urls = urls;
        withScreen = w;
    }

    @Override
    public int getCount() {
        // One grid cell per path, so an empty array gives an empty grid.
        return urls.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater gridInflator = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Log.d("urls.length", String.valueOf(urls.length));
        if (convertView == null) {
        	convertView = new View(mContext);
        }
        
        // A new cell is inflated on every call, so the recycled or placeholder view above is never
        // used.
        convertView = gridInflator.inflate(R.layout.grid_single, null);
    	ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_image);
    	// May be null if decoding throws, and then the ImageView shows no image.
    	Bitmap bitmap = getBitmap(urls[position]);
    	Log.d("urls[position]", String.valueOf(urls[position]));
    	
    	imageView.setImageBitmap(bitmap);
    	
    	ImageButton deleteThisImage = (ImageButton) convertView.findViewById(R.id.delete_btn_image);
    	deleteThisImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("position", String.valueOf(position));
				((SeePictureActivity)mContext).refresh(position);
			}
		});
    	
    	return convertView;
    }
    
    private Bitmap getBitmap(String path) {
    	Bitmap b = null;
    	
    	try {
    		BitmapFactory.Options o = new BitmapFactory.Options();
    		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
    		// are allocated.
    		o.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(path, o);
    		
    		// Find the smallest sample size that keeps the decoded image under size_image pixels
    		int scale = 1;
    		int size_image = 1200000; 
    		
    		// Raises scale until width*height/scale² is at most 1,200,000. For a 4000x3000 image,
    		// scale 3 gives about 1,333,333, which is still over the budget, and scale 4 gives
    		// 750,000, so the loop stops at 4.
    		while(o.outWidth*o.outHeight*(1/Math.pow(scale, 2)) > size_image){
    			scale++;
    		}
    		
    		Log.d("my tag", "orig-width: " + o.outWidth + ", orig-height: " + o.outHeight);
    		int width_orig = o.outWidth;
    		int height_orig = o.outHeight;
    		int endWidth = 0;
    		int endHeight = 0;
    		// Ratio of the original width to the target width. For example, 4000/1080 ≈ 3.70,
    		// which gives endWidth 1080 and endHeight 810, keeping the aspect ratio.
    		double mScale = (double)width_orig/withScreen;
    		Log.e("mScale", String.valueOf(mScale));
    		
    		if(mScale > 1.0){
    			Log.e("bolshe","da");
    			endWidth = (int) (width_orig / mScale);
    			endHeight = (int) (height_orig / mScale);
    		}else{
    			Log.e("bolshe","net");
    			// Images no wider than the target are decoded at full size with no subsampling.
    			return BitmapFactory.decodeFile(path);
    		}
    		Log.e("endWidth", String.valueOf(endWidth));
    		Log.e("endHeight", String.valueOf(endHeight));
    		// Decode with inSampleSize
    		BitmapFactory.Options o2 = new BitmapFactory.Options();
    		o2.inSampleSize = scale;
            Bitmap b_original = BitmapFactory.decodeFile(path, o2);
            // The subsampled bitmap is resized to the exact target size, and the intermediate
            // bitmap is then recycled to free its pixels.
            b = Bitmap.createScaledBitmap(b_original, endWidth, endHeight, true);
            b_original.recycle();
            System.gc();
            Log.d("my tag", "bitmap size - width: " +b.getWidth() + ", height: " + b.getHeight());
            
            return b;
            
        } catch (Exception e) {
            Log.e("my tag", e.getMessage(),e);
            // Any failure, including a missing file, ends with a logged error and a null bitmap.
            return null;
        }
    }
}
