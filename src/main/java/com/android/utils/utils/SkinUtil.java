/*
 * Reads and writes a per-app skin choice stored in Settings.System, where the key is the app's
 * package name and the value is the skin package name. getSkinContext turns that choice into a
 * Context for the skin package, falling back to the app's own context; every lookup helper
 * resolves resource names against whatever package that context belongs to. setSkin saves a new
 * choice and broadcasts ACTION_SKIN_CHANGE so that listeners can reload.
 */
package com.android.utils.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SkinUtil {
    static String TAG = "SkinUtil";
    
    public static final String TYPE_ID = "id";

    public static final String TYPE_LAYOUT = "layout";

    public static final String TYPE_DRAWABLE = "drawable";

    public static final String TYPE_STRING = "string";
    
    public static final String TYPE_ANIM = "anim";
    
    public static final String TYPE_STYLE = "style";
    
    public static final String ACTION_SKIN_CHANGE = "com.action.SKIN_CHANGE";

    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";
    
    //获取皮肤的上下文
    public static final Context getSkinContext(Context context){
    	// Returns the skin package's context when one is recorded and installed, and otherwise the
    	// context passed in, so callers never get null.
    	Context skinContext = null;
    	
    	try{
    		String skinPkgName = Settings.System.getString(context.getContentResolver(), context.getPackageName());
    		if(skinPkgName!=null){
    			skinContext = context.createPackageContext(skinPkgName, Context.CONTEXT_IGNORE_SECURITY);
    		}
    	}catch(PackageManager.NameNotFoundException ex){
    		ex.printStackTrace();
    	}
    	
        if(skinContext==null){
        	skinContext = context;
        }
        return skinContext;
    }

    /**
     * The broadcast carries the app package so that receivers can tell which app's skin changed.
     */
    public static final void setSkin(Context context,String appPkgName,String skinPkgName){
    	Settings.System.putString(context.getContentResolver(), appPkgName, skinPkgName);

    	Intent intent = new Intent(ACTION_SKIN_CHANGE);
    	intent.putExtra(EXTRA_PACKAGE_NAME, appPkgName);
    	context.sendBroadcast(intent);
    	
    }

    /**
     * 获取资源ID；
     */
    public static final int getIdentifier(Context skinContext,String resId,String typeId) {
        // Resources.getIdentifier returns 0 when the name is not found in that package.
        Resources resource = skinContext.getResources();
        return resource.getIdentifier(resId, typeId,
                skinContext.getPackageName());
    }

    public static final String findStringById(Context skinContext, String resId) {
    	int id = getIdentifier(skinContext, resId, TYPE_STRING);
    	// An id of 0 makes getString throw Resources.NotFoundException.
    	String resultString = skinContext.getString(id);
    	return resultString;
    }
    
    public static final Drawable findDrawableById(Context skinContext, String resId) {
    	int id = getIdentifier(skinContext, resId, TYPE_DRAWABLE);
        // As with strings, an unknown name gives id 0 and this call throws.
        Drawable resultDrawable = skinContext.getResources().getDrawable(id);
        return resultDrawable;
    }

    public static final View findViewById(Context skinContext, View targetView, String resId) {
    	int id = getIdentifier(skinContext, resId, TYPE_ID);
    	View resultView = targetView.findViewById(id);
    	// null when the skin has no such id or the view is not under targetView
    	if (resultView != null)
    		resultView.setId(id);
    	return resultView;
    }
    
    public static final View inflater(Context skinContext, String resId, ViewGroup targetView) {
    	int layout = getIdentifier(skinContext, resId, TYPE_LAYOUT);
    	// With a non-null targetView, the two-argument inflate attaches the layout to it and
    	// returns targetView; with null, it returns the inflated root.
    	View view = LayoutInflater.from(skinContext).inflate(layout,targetView);
    	return view;
    }
    
    public static final void setBackgroundResource(Context skinContext,View targetView, String resId) {
    	// The id belongs to the skin package, so the drawable comes from its resources.
    	targetView.setBackground(findDrawableById(skinContext, resId));
    }
    
    public static final Bitmap decodeResource(Context skinContext,String resId) {
    	int id = getIdentifier(skinContext, resId, TYPE_DRAWABLE);
        // BitmapFactory returns null when the resource cannot be decoded.
        Bitmap resultBitmap = BitmapFactory.decodeResource(skinContext.getResources(), id);
        return resultBitmap;
    }

}
