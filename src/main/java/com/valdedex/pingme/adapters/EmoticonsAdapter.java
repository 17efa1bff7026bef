/*
 * Supplies a grid of emoji images and the text symbol for each cell. getView shows the drawable
 * from mEmojiIds at the given position, reusing a recycled ImageView when one is passed in, and
 * getCount is that array's length. getSimbol turns the byte row at the same index of emojiCode
 * into a String by UTF-8 decoding, giving the symbol for the cell at that position. getItem and
 * getItemId carry no data and return null and 0.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valdedex.pingme.R;
import com.valdedex.pingme.utils.Logger;

import java.io.UnsupportedEncodingException;

public class EmoticonsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Padding in pixels on all four sides. It is applied only when getView creates a new
     * ImageView; recycled views keep the padding they already have.
     */
    int padding = 8;

    /**
     * One row per emoji, each exactly three bytes. Row i lines up with entry i of mEmojiIds, and
     * both arrays hold 107 entries, so any position from getView is also in range for getSimbol.
     * Order matters: inserting or removing a row without the matching drawable shifts every later
     * pairing of row and drawable.
     */
    private byte[][] emojiCode ={ 
				{(byte) -18,(byte) -128,(byte) -125},
				{(byte) -18,(byte) -128,(byte) -120},
				{(byte) -18,(byte) -128,(byte) -119},				
				{(byte) -18,(byte) -128,(byte) -115},
				{(byte) -18,(byte) -128,(byte) -114},
				{(byte) -18,(byte) -128,(byte) -113},				
				{(byte) -18,(byte) -128,(byte) -111},									
				{(byte) -18,(byte) -128,(byte) -108},				                
                	{(byte) -18,(byte) -128,(byte) -106},		                			
				{(byte) -18,(byte) -128,(byte) -99},				                
    			{(byte) -18,(byte) -128,(byte) -97},		                
    			{(byte) -18,(byte) -128,(byte) -96},				                
    			{(byte) -18,(byte) -128,(byte) -94},				                
    			{(byte) -18,(byte) -128,(byte) -93},					                
               {(byte) -18,(byte) -128,(byte) -81},				                
               {(byte) -18,(byte) -128,(byte) -78},				                
               {(byte) -18,(byte) -128,(byte) -76},						                
               {(byte) -18,(byte) -128,(byte) -66},               
               {(byte) -18,(byte) -127,(byte) -124},				                
               {(byte) -18,(byte) -127,(byte) -123},								                
               {(byte) -18,(byte) -127,(byte) -122},									                
               {(byte) -18,(byte) -127,(byte) -121},	                
               {(byte) -18,(byte) -127,(byte) -118},				                
               {(byte) -18,(byte) -127,(byte) -117},			                
               {(byte) -18,(byte) -127,(byte) -116},							                
               {(byte) -18,(byte) -127,(byte) -113},	              
               {(byte) -18,(byte) -127,(byte) -108},		                
               {(byte) -18,(byte) -127,(byte) -106},                   
               {(byte) -18,(byte) -127,(byte) -105},                 
               {(byte) -18,(byte) -127,(byte) -104},					                
               {(byte) -18,(byte) -127,(byte) -103},				                			
               {(byte) -18,(byte) -124,(byte) -125},                  
               {(byte) -18,(byte) -124,(byte) -123},			                
               {(byte) -18,(byte) -124,(byte) -122},               
               {(byte) -18,(byte) -124,(byte) -121},                   
			{(byte) -18,(byte) -124,(byte) -120},                   
               {(byte) -18,(byte) -124,(byte) -117},			                               
               {(byte) -18,(byte) -124,(byte) -116},                  
               {(byte) -18,(byte) -124,(byte) -113},                 
               {(byte) -18,(byte) -124,(byte) -112},                  
               {(byte) -18,(byte) -124,(byte) -110},									                
               {(byte) -18,(byte) -124,(byte) -102},				                						                
               {(byte) -18,(byte) -124,(byte) -100},						                						                              
               {(byte) -18,(byte) -124,(byte) -99},		                
               {(byte) -18,(byte) -124,(byte) -96},	
               {(byte) -18,(byte) -124,(byte) -86},			                
               {(byte) -18,(byte) -124,(byte) -81},			                                                
               {(byte) -18,(byte) -124,(byte) -67},              
               {(byte) -18,(byte) -124,(byte) -66},		                
               {(byte) -18,(byte) -123,(byte) -127},							                
			{(byte) -18,(byte) -123,(byte) -116},							                
			{(byte) -18,(byte) -123,(byte) -108},									                
			{(byte) -18,(byte) -120,(byte) -121},				                													                
			{(byte) -18,(byte) -120,(byte) -114},								                																                
			{(byte) -18,(byte) -120,(byte) -108},								                
               {(byte) -18,(byte) -120,(byte) -82},				                								                
               {(byte) -18,(byte) -120,(byte) -81},                   
               {(byte) -18,(byte) -119,(byte) -115},                 
				{(byte) -18,(byte) -116,(byte) -114},             			                
               {(byte) -18,(byte) -116,(byte) -113},							                
			{(byte) -18,(byte) -116,(byte) -110},									                
			{(byte) -18,(byte) -116,(byte) -109},								                
			{(byte) -18,(byte) -116,(byte) -90},                  
               {(byte) -18,(byte) -116,(byte) -87},					                                					
               {(byte) -18,(byte) -116,(byte) -83},				                										
               {(byte) -18,(byte) -116,(byte) -81},					                
               {(byte) -18,(byte) -116,(byte) -69},				                
               {(byte) -18,(byte) -116,(byte) -67},				                
               {(byte) -18,(byte) -115,(byte) -117},
               {(byte) -18,(byte) -112,(byte) -127},			                
               {(byte) -18,(byte) -112,(byte) -126},                   
               {(byte) -18,(byte) -112,(byte) -125},                  
               {(byte) -18,(byte) -112,(byte) -124},
               {(byte) -18,(byte) -112,(byte) -123},				                
               {(byte) -18,(byte) -112,(byte) -122},               
               {(byte) -18,(byte) -112,(byte) -120},                
               {(byte) -18,(byte) -112,(byte) -119},                  
               {(byte) -18,(byte) -112,(byte) -118},                   
               {(byte) -18,(byte) -112,(byte) -117},                   
               {(byte) -18,(byte) -112,(byte) -116},               
               {(byte) -18,(byte) -112,(byte) -115},               
               {(byte) -18,(byte) -112,(byte) -114},                    
               {(byte) -18,(byte) -112,(byte) -113},                    
               {(byte) -18,(byte) -112,(byte) -112},				                
               {(byte) -18,(byte) -112,(byte) -111},				                
               {(byte) -18,(byte) -112,(byte) -110},                    
               {(byte) -18,(byte) -112,(byte) -109},                    
               {(byte) -18,(byte) -112,(byte) -108},                  
               {(byte) -18,(byte) -112,(byte) -107},     
               {(byte) -18,(byte) -112,(byte) -106},               
               {(byte) -18,(byte) -112,(byte) -105},               
               {(byte) -18,(byte) -112,(byte) -104},                     
               {(byte) -18,(byte) -112,(byte) -103},                   
               {(byte) -18,(byte) -112,(byte) -100},                   
               {(byte) -18,(byte) -112,(byte) -99},               
               {(byte) -18,(byte) -112,(byte) -98},               
               {(byte) -18,(byte) -112,(byte) -95},			                
               {(byte) -18,(byte) -112,(byte) -65},                
               {(byte) -18,(byte) -111,(byte) -123},						                								                
               {(byte) -18,(byte) -111,(byte) -120},                   
               {(byte) -18,(byte) -108,(byte) -116},                   
               {(byte) -18,(byte) -108,(byte) -112},                   
               {(byte) -18,(byte) -108,(byte) -102},                 
               {(byte) -18,(byte) -108,(byte) -100},				                
               {(byte) -18,(byte) -108,(byte) -97},          
			{(byte) -18,(byte) -108,(byte) -82},		                			                
               {(byte) -18,(byte) -108,(byte) -80}                 
    			};
            
    
    /**
     * Returns the decoded symbol for index num, or an empty string when num is at or past the end
     * of emojiCode, so callers get a String rather than null. For example, num 106 decodes the
     * last row and num 107 gives "".
     */
    public CharSequence getSimbol(int num){
    	String smb=null;
		try {
			if (num<emojiCode.length)
				smb= new String(emojiCode[num], "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.error(this,""+e.getMessage());
		}	    	
    	if (smb!=null)
    	return  smb;
    	else
    		return ("");
    }
            
  
    /**
     * Drawable resource ids shown in the grid, in display order. getCount reports this array's
     * length, so adding an image here without a matching emojiCode row leaves getSimbol returning
     * "" for the last positions.
     */
    private Integer[] mEmojiIds = {
    		R.drawable.emoji8083,
    		R.drawable.emoji8088,
    		R.drawable.emoji8089,
    		R.drawable.emoji808d,
    		R.drawable.emoji808e,
    		R.drawable.emoji808f,
    		R.drawable.emoji8091,
    		R.drawable.emoji8094,
    		R.drawable.emoji8096,
    		R.drawable.emoji809d,
    		R.drawable.emoji809f,
    		R.drawable.emoji80a0,
    		R.drawable.emoji80a2,
    		R.drawable.emoji80a3,
    		R.drawable.emoji80af,
    		R.drawable.emoji80b2,
    		R.drawable.emoji80b4,
    		R.drawable.emoji80be,
    		R.drawable.emoji8184,
    		R.drawable.emoji8185,
    		R.drawable.emoji8186,
    		R.drawable.emoji8187,
    		R.drawable.emoji818a,
    		R.drawable.emoji818b,
    		R.drawable.emoji818c,
    		R.drawable.emoji818f,
    		R.drawable.emoji8194,
    		R.drawable.emoji8196,
    		R.drawable.emoji8197,
    		R.drawable.emoji8198,
    		R.drawable.emoji8199,
    		R.drawable.emoji8483,
    		R.drawable.emoji8485,
    		R.drawable.emoji8486,
    		R.drawable.emoji8487,
    		R.drawable.emoji8488,
    		R.drawable.emoji848b,
    		R.drawable.emoji848c,
    		R.drawable.emoji848f,
    		R.drawable.emoji8490,
    		R.drawable.emoji8492,
    		R.drawable.emoji849a,
    		R.drawable.emoji849c,
    		R.drawable.emoji849d,
    		R.drawable.emoji84a0,
    		R.drawable.emoji84aa,
    		R.drawable.emoji84af,
    		R.drawable.emoji84bd,
    		R.drawable.emoji84be,
    		R.drawable.emoji8581,
    		R.drawable.emoji858c,
    		R.drawable.emoji8594,
    		R.drawable.emoji8887,
    		R.drawable.emoji888e,
    		R.drawable.emoji8894,
    		R.drawable.emoji88ae,
    		R.drawable.emoji88af,
    		R.drawable.emoji898d,
    		R.drawable.emoji8c8e,
    		R.drawable.emoji8c8f,
    		R.drawable.emoji8c92,
    		R.drawable.emoji8c93,
    		R.drawable.emoji8ca6,
    		R.drawable.emoji8ca9,
    		R.drawable.emoji8cad,
    		R.drawable.emoji8caf,
    		R.drawable.emoji8cbb,
    		R.drawable.emoji8cbd,
    		R.drawable.emoji8d8b,
    		R.drawable.emoji9081,
    		R.drawable.emoji9082,
    		R.drawable.emoji9083,
    		R.drawable.emoji9084,
    		R.drawable.emoji9085,
    		R.drawable.emoji9086,
    		R.drawable.emoji9088,
    		R.drawable.emoji9089,
    		R.drawable.emoji908a,
    		R.drawable.emoji908b,
    		R.drawable.emoji908c,
    		R.drawable.emoji908d,
    		R.drawable.emoji908e,
    		R.drawable.emoji908f,
    		R.drawable.emoji9090,
    		R.drawable.emoji9091,
    		R.drawable.emoji9092,
    		R.drawable.emoji9093,
    		R.drawable.emoji9094,
    		R.drawable.emoji9095,
    		R.drawable.emoji9096,
    		R.drawable.emoji9097,
    		R.drawable.emoji9098,
    		R.drawable.emoji9099,
    		R.drawable.emoji909c,
    		R.drawable.emoji909d,
    		R.drawable.emoji909e,
    		R.drawable.emoji90a1,
    		R.drawable.emoji90bf,
    		R.drawable.emoji9185,
    		R.drawable.emoji9188,
    		R.drawable.emoji948c,
    		R.drawable.emoji9490,
    		R.drawable.emoji949a,
    		R.drawable.emoji949c,
    		R.drawable.emoji949f,
    		R.drawable.emoji94ae,
    		R.drawable.emoji94b0,
    };


    /**
     * Keeps the context so getView can build new ImageViews.
     */
    public EmoticonsAdapter(Context c) {
        context = c;
    }

    public int getCount() {
        return mEmojiIds.length;
    }

    /**
     * No item object is exposed; callers read a cell's symbol through getSimbol with the position
     * instead.
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * Every cell reports id 0, so ids cannot tell cells apart; use the position.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A view is built and padded only when nothing is recycled. A recycled view is cast
        // straight to ImageView, which holds because this adapter only returns ImageViews.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(padding, padding, padding, padding);
        } else {
            imageView = (ImageView) convertView;
        }



        // The image is set on every call, reused view or not, so a recycled cell shows the
        // drawable for its new position.
        imageView.setImageResource(mEmojiIds[position]);
        return imageView;
    }


}
