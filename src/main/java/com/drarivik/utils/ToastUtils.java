package com.drarivik.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	
	public static void toastShort(Context context, int resId){
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
	
	public static void toastLong(Context context, int resId){
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}
	
	public static void toastLong(Context context, String text){
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
