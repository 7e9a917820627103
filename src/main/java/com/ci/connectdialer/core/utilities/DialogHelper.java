package com.ci.connectdialer.core.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Static helpers for AlertDialogs. The context must be able to show windows, such as an Activity.
 */
public class DialogHelper 
{	
	/**
	 * Shows a message dialog with OK option only
	 * @param context The context
	 * @param message The message to display
	 */
	public static void showMessageDialog(Context context,
			String message) {

		// Passing a null listener means Ok just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(message).setPositiveButton("Ok", null)

				.setCancelable(true);

		AlertDialog customDialog = builder.create();
		customDialog.show();
	}
	
	
	/**
	 * Shows a custom view in a dialog with a transparent background
	 * @param context The context that the view is properly initialized as it will be used to show the dialog box
	 * @param title The title to display
	 * @param view The view to display
	 */
	public static void showViewDialog(Context context, String title, View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(view)
			
			.setCancelable(true);
			
		AlertDialog customDialog = builder.create();
		// The window exists after create, so the transparent background is set before show.
		customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		customDialog.show();		
	}
	
	/**
	 * Not cancellable, so the dialog can only be closed with Ok and the listener always runs.
	 */
	public static void showViewDialogWithListener(Context context, String title, View view, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(view)
			.setCancelable(false)
			.setPositiveButton("Ok", listener);
			
		AlertDialog customDialog = builder.create();
		customDialog.show();		
	}
	
	/**
	 * Shows a dialog that has a title and message and an Ok button.
	 * Similar to showMessageDialog but allows the provider to set
	 * a title as well. Will not be cancellable.
	 *  
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void showTitledMessageDialog(Context context,
			String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title).setMessage(message)
				.setPositiveButton("Ok", null).setCancelable(false);

		AlertDialog customDialog = builder.create();
		customDialog.show();
	}
	
	/**
	 * Shows a dialog that has a title and message and an Ok button.
	 * Similar to showMessageDialog but allows the provider to set
	 * a title as well.
	 *  
	 * @param context
	 * @param title
	 * @param message
	 * @param onOkListener
	 */
	public static void showTitledMessageDialogWithListener(Context context,
			String title, String message, DialogInterface.OnClickListener onOkListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Ok", onOkListener);

		AlertDialog customDialog = builder.create();
		customDialog.show();
	}	
	
	
	/**
	 * Shows a confirm dialog with OK and Cancel options
	 * @param context The application context
	 * @param title The Title of the dialog
	 * @param message The message (prompt for the user)
	 * @param okListener The listener to respond when the "OK" button is pressed
	 * @param cancelListener The listener to respond when the "Cancel" button is pressed
	 */
	public static void showConfirmDialog(Context context, String title,
			String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) 
	{
		// Not cancellable, so back or an outside tap cannot skip both listeners.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)

		.setTitle(title).setMessage(message).setCancelable(false)
		.setPositiveButton("Ok", okListener)
		.setNegativeButton("Cancel", cancelListener);

		AlertDialog customDialog = builder.create();
		customDialog.show();
	}
	
	
	
	/**
	 * Shows a confirm dialog with the specified Ok Button text and Cancel Button text
	 *  
	 * @param context The application context
	 * @param title The Title of the dialog
	 * @param message The message (prompt for the user)
	 * @param okButtonText The button text for the "Ok" button
	 * @param cancelButtonText The button text for the "Cancel" button
	 * @param okListener The listener to respond when the "OK" button is pressed
	 * @param cancelListener The listener to respond when the "Cancel" button is pressed
	 */
	public static void showCustomConfirmDialog(Context context, String title,
			String message, String okButtonText, String cancelButtonText,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) 
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context)

				.setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(okButtonText, okListener)
				.setNegativeButton(cancelButtonText, cancelListener);

		AlertDialog customDialog = builder.create();
		customDialog.show();
	}
	

	
	/**
	 * Creates a selectable text view wrapped in a scroll view.
	 * @param context The context of this application
	 * @param text The text to display
	 * @return The scroll view containing the text
	 */
	private static View createScrollableText(Context context, String text)
	{
		TextView textView = new TextView(context);
		
		textView.setText(text);
		textView.setPadding(40, 0, 0, 0);
		textView.setTextColor(Color.BLACK);
		textView.setBackgroundColor(Color.WHITE);
		
		// setTextIsSelectable exists only from API 11.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			textView.setTextIsSelectable(true);
		ScrollView scrollView = new ScrollView(context);
		
		scrollView.addView(textView);
		
		return scrollView;
	}
	
	
	
	/**
	 * Shows a dialog that has a title, custom message and an Ok button and the alert dialog icon
	 * @param context The application context
	 * @param title The title to display
	 * @param message The message to be displayed
	 */	
	
	public static void showIconMessageDialog(Context context, String title,
			String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context)

				.setTitle(title)

				.setMessage(message)

				.setIconAttribute(android.R.attr.alertDialogIcon)

				.setPositiveButton("Ok", null)

				.setCancelable(true);

		AlertDialog customDialog = builder.create();
		customDialog.show();
	}
	/**
	 * Shows a scrollable text view in a dialog.
	 * @param context The application context 
	 * @param title The Title of the dialog
	 * @param text The text to display
	 * @param onOkClickedListener The Listener that will be notified when the user clicks the Ok button 
	 */
	public static void showScrollableTextDialog(Context context, String title, String text, 
			DialogInterface.OnClickListener onOkClickedListener)
	{
				
		// A fresh view is built for each call, because a view can belong to only one parent.
		View v = createScrollableText(context,  text);
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setTitle(title)
		.setView(v)
		.setCancelable(true)		
		.setPositiveButton("Ok", onOkClickedListener);
		AlertDialog customDialog = builder.create();
		customDialog.show();
	}
}
