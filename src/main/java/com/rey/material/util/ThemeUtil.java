package com.rey.material.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import com.rey.material.R;

public class ThemeUtil {
	/**
	 * One instance is shared by every call with no locking, so concurrent calls would overwrite
	 * each other's resolved value.
	 */
	private static TypedValue sharedTypedValue;
	public static int dipToPixels(Context c, int dip) {
		// Adding 0.5f before the int cast rounds to nearest for non-negative results: 3dip at
		// density 1.33 gives 3.99, which becomes 4 rather than 3.
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, c.getResources().getDisplayMetrics()) + 0.5f);
	}
	
	private static int resolveThemeColor(Context c, int resId, int defValue)
	{
		if (sharedTypedValue == null)
			sharedTypedValue = new TypedValue();
		
		try {
			Resources.Theme theme = c.getTheme();
			if (theme != null) {				
				// Passing true follows references, so an attribute that points to another resource
				// yields the final value.
				if (theme.resolveAttribute(resId, sharedTypedValue, true)) {	
					if (sharedTypedValue.type >= TypedValue.TYPE_FIRST_INT && sharedTypedValue.type <= TypedValue.TYPE_LAST_INT) {
						return sharedTypedValue.data;
					} else if (sharedTypedValue.type == TypedValue.TYPE_STRING) {
						return c.getResources().getColor(sharedTypedValue.resourceId);
					}
				}
			}
		} catch (Exception e) {}
		return defValue;
	}
	
	public static int getAttributeType(TypedArray array, int index)
	{
		// TypedArray.getType exists only from API 21. Before that, peekValue gives the same type,
		// and null (no value at that index) maps to TYPE_NULL.
		if(Build.VERSION.SDK_INT >= 21)
			return array.getType(index);
		else
		{
			TypedValue temp = array.peekValue(index);
			if(temp == null)
				return TypedValue.TYPE_NULL;
			else 
				return temp.type;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static int getControlNormalColor(Context c, int defValue)
	{
		// API 21+ themes define the framework attribute; older themes are read through the
		// library's own attribute of the same name.
		return resolveThemeColor(c, Build.VERSION.SDK_INT >= 21 ? android.R.attr.colorControlNormal : R.attr.colorControlNormal, defValue);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static int getControlActivatedColor(Context c, int defValue)
	{
		return resolveThemeColor(c, Build.VERSION.SDK_INT >= 21 ? android.R.attr.colorControlActivated : R.attr.colorControlActivated, defValue);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static int getControlHighlightColor(Context c, int defValue)
	{
		return resolveThemeColor(c, Build.VERSION.SDK_INT >= 21 ? android.R.attr.colorControlHighlight : R.attr.colorControlHighlight, defValue);
	}
}
