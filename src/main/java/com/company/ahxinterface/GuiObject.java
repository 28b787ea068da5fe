package com.company.ahxinterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows dialogs for a caller and reports each button press back through
 * AHXInterface.onDialogButtonClick with the dialog id, the button index and the callback address
 * it was given.
 */
public class GuiObject
{
	private static final String TAG = "GuiObject";
	
	private final Context		_context;		// the context
	private WeakReference<Activity> _activity;
	private boolean 			feature_DEBUG_GUI;			// turns on gui debug logging
	
	// constructor
	public GuiObject(Context context)
	{
		_context = context;
		// The context must be an Activity, or this cast throws ClassCastException. Because the
		// reference is weak, get() can return null once the activity has been collected.
		_activity = new WeakReference<Activity>((Activity) _context);
	}
	
	/**
	 * called by onCreate on the ahx  activity, so you can do any initial setup here.
	 * savedInstanceState is a bundle of previous app state or null if none
	 * @param savedInstanceState
	 */
	public void onCreate(Bundle savedInstanceState)
	{
	}
	
	/**
	 * Setup features from the given feature bitmask.
	 * I find it useful to store a flag variable so my debug logging is turned on/off
	 * using a feature bitmask to make it easier to disable/enable logging and still
	 * use Log.d and Log.e calls all over the place.
	 */
	public void setup(int featuresMask)
	{
		// set feature debug gui
		feature_DEBUG_GUI = AHXInterface.isBitmaskSet(AHXCodes.DEBUG_GUI,featuresMask);
	}
	
	/*
	* Show the dialog on the ui thread (because its on the ui thread
	* I don't need any threadsafe in the createAlert either.). This method builds
	* the dialog and shows it to the user. The callback mechanism insures that once
	* the user makes a click the ai object gets it back.
	*/
	public void showDialog(final String did, final String title, final String message, final String buttonTitles,
								final long callback_address )
	{
		Log.d(feature_DEBUG_GUI, TAG, "showDialog called");
		
		Activity activity = _activity.get();
		// Dialogs have to be built and shown on the UI thread, so this work is posted there. The
		// parameters are final because the Runnable captures them.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// show the alert and title bar also, but don't have a text edit window
				AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
				myAlertDialog.setTitle(title);
				myAlertDialog.setMessage(message);
	
				// get the buttons
				String lbuttonTitles = buttonTitles.trim();
				// Whitespace around each comma is dropped and inner spaces stay, so "Not now, OK"
				// becomes ["Not now", "OK"]. split drops trailing empty entries, so "Cancel,,"
				// gives only ["Cancel"]. A leading comma, as in ",OK", gives ["", "OK"].
				List<String> titles = Arrays.asList(lbuttonTitles.split("\\s*,\\s*"));
				// When no titles are given, no dialog is shown at all, because show() is only
				// reached in the else branch.
				if (lbuttonTitles.isEmpty()) {
					Log.d(feature_DEBUG_GUI, TAG, "GUI showDialog you must provide at least one title for cancel button.");
				} else {
					// set the buttons - order is important - since i want to relate it to what is resulting
					// back from java land and this is easiest to keep them consisten
					if (!titles.get(0).isEmpty()) {
						// A title's position decides both its button and the index reported back:
						// 0 is negative, 1 is positive and 2 is neutral.
						myAlertDialog.setNegativeButton(titles.get(0), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface arg0, int arg1)
							{
								Log.d(feature_DEBUG_GUI, TAG, "createAlert negative click");
								AHXInterface.onDialogButtonClick(did, 0, "", callback_address);
	
								arg0.dismiss();
							}
						});
					} else {
						Log.d(feature_DEBUG_GUI, TAG, "GUI showDialog first title (cancel button) is empty.");
					}
	
					// With a single title the dialog has only the negative button.
					if (titles.size() > 1) {
						if (!titles.get(1).isEmpty()) {
							myAlertDialog.setPositiveButton(titles.get(1), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface arg0, int arg1)
								{
									Log.d(feature_DEBUG_GUI, TAG, "createAlert positive click");
									AHXInterface.onDialogButtonClick(did, 1, "", callback_address);
	
									arg0.dismiss();
								}
							});
						}
					}
	
					if (titles.size() > 2) {
						if (!titles.get(2).isEmpty()) {
							myAlertDialog.setNeutralButton(titles.get(2), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface arg0, int arg1)
								{
									Log.d(feature_DEBUG_GUI, TAG, "createAlert positive click");
									AHXInterface.onDialogButtonClick(did, 2, "", callback_address);
									arg0.dismiss();
								}
							});
						}
					}

					// Show the dialog
					myAlertDialog.show();
				}
			}
		});
	}
	
	/*
	* Show the dialog on the ui thread (because its on the ui thread
	* I don't need any threadsafe in the createAlert either.). This method
	* show the dialog.  The callback mechanism insures that once
	* the user makes a click the ai object gets it back.
	*/
	public void showEditDialog(final String did, final String title, final String message,
									   final String oklButtonTitle, final String cancelButtonTitle,
									   final int minChars, final int maxChars, final int validator,final long callback_address )
	{
		Log.d(feature_DEBUG_GUI, TAG, "showEditDialog called");
		Activity activity = _activity.get();
		activity.runOnUiThread(new Runnable()
		{
			
			public void run()
			{
				// show the alert and title bar with a text edit field
				final AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
				myAlertDialog.setTitle(title);
				final EditText edittext = new EditText(_context);

				edittext.setBackgroundColor(Color.GRAY);
				edittext.setSingleLine(true);
				edittext.setTextIsSelectable(true);
				edittext.setCursorVisible(true);
				edittext.setFocusableInTouchMode(true);
				edittext.setEnabled(true);
				edittext.setFocusable(true);
				edittext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

				myAlertDialog.setView(edittext);

				//set the OK button - important this be done here, so that
				// createAlert has to happen later
				if (!"".equals(oklButtonTitle)) {
					myAlertDialog.setPositiveButton(oklButtonTitle, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
							Log.d(feature_DEBUG_GUI, TAG, "createEditAlert positive click");
							// The positive button returns index 1 with the edited text. The
							// negative button returns index 0 with an empty string.
							AHXInterface.onDialogButtonClick(did, 1, edittext.getText().toString(), callback_address);

							arg0.dismiss();
						}
					});
				}

				if (!"".equals(cancelButtonTitle)) {
					myAlertDialog.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
							Log.d(feature_DEBUG_GUI, TAG, "createEditAlert negative click");
							AHXInterface.onDialogButtonClick(did, 0, "", callback_address);

							arg0.dismiss();
						}
					});
				}

				// Show the dialog
				Log.d(feature_DEBUG_GUI, TAG, "in run");
				// create() is used instead of show() so this instance exists before it is shown.
				// The window mode and the watcher's getButton both need it.
				final AlertDialog alertDialog = myAlertDialog.create();
				alertDialog .getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				Log.d(feature_DEBUG_GUI, TAG, "Found editbox");
				alertDialog .setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(DialogInterface dialog)
					{
						Log.d(feature_DEBUG_GUI, TAG, "setOnShowListener");
						Log.d(feature_DEBUG_GUI, TAG, "setOnShowListener text:" + edittext.getText().toString());
					}
				});

				edittext.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Log.d(feature_DEBUG_GUI, TAG, "onClick");

						alertDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						InputMethodManager imm = (InputMethodManager)_context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(edittext, 0);

					}
				});
				edittext.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (hasFocus)
						{
							Log.d(feature_DEBUG_GUI, TAG, "onFocusChange true");
							Log.d(feature_DEBUG_GUI, TAG, "onFocusChange text:" + edittext.getText().toString());
							// force open
							alertDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						} else {
							Log.d(feature_DEBUG_GUI, TAG, "onFocusChange flse");
						}
					}
				});

				edittext.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void	onTextChanged(CharSequence s, int start, int before, int count)
					{
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						Button theButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

						// Filter out characters that are not allowed
						String filtered_str = s.toString();
						// Only lowercase letters, digits, '_', '@', '.' and '-' are kept. For
						// example, "Ab C@x" becomes "b@x". clear() and append() call this watcher
						// again, but those calls find nothing to strip, so the recursion stops.
						if (filtered_str.matches(".*[^a-z0-9_@.\\-].*")) {
							filtered_str = filtered_str.replaceAll("[^a-z0-9_@.\\-]", "");
							s.clear();
							s.append(filtered_str);
						}

						// Both bounds are inclusive. With minChars 3 and maxChars 20, "ab"
						// disables the button and "abc" is accepted.
						if ( (edittext.getText().length() < minChars) || (edittext.getText().length() > maxChars)) {
							theButton.setEnabled(false);
						} else if (validator == 3 && edittext.getText().length() != 0 ) {
							// Validate length and email string
							final String emailRegex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}"; // Change this regex as per your requirement
							Pattern pattern = Pattern.compile(emailRegex);
							Matcher matcher = pattern.matcher(edittext.getText());
							boolean isemail = matcher.matches();
							theButton.setEnabled(isemail);
						} else {
							theButton.setEnabled(true);
						}
					}
				});
				alertDialog.show();
				// Set once the watcher and the dialog's buttons exist, so the first text is
				// filtered and validated like typed text.
				edittext.setText(message);
				
				// Focus is requested after show() so the focus listener runs while the dialog
				// window is attached.
				edittext.requestFocus();
			}
		});
		// This runs as soon as the Runnable is posted, before the dialog appears.
		Log.d(feature_DEBUG_GUI, TAG, "showAlert passed");
	}
	
	/* Open the following uri string. Email addresses open a mail intent,
	* phone numbers open the dialer, anything else is opened as a normal view intent.
	* */
	public void openURL(final String uriString)
	{
		android.util.Log.d(TAG,"called");
		// An empty string opens nothing.
		if ( !uriString.isEmpty()) {
			final boolean stricterFilter = true;
            final String stricterFilterString = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
            final String laxString = ".+@.+\\.[A-Za-z]{2}[A-Za-z]*";
            final String emailRegex = stricterFilter ?
                    stricterFilterString :
                    laxString;
            Pattern pattern = Pattern.compile(emailRegex);
			Matcher matcher = pattern.matcher(uriString);
			boolean isemail = matcher.matches();

			boolean isphone = Patterns.PHONE.matcher(uriString).matches();

			// See if we can handle the structure
			if (isemail) {
				// Any exception while building or starting the email intent is swallowed, and no
				// chooser appears.
				try {
					android.util.Log.d("Email detected:%s", uriString);
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+uriString));
					String recipient = uriString.substring(uriString.indexOf(":")+1);
					if (TextUtils.isEmpty(recipient)) {
						recipient = uriString;
					}
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {recipient});
					emailIntent.putExtra(android.content.Intent.EXTRA_CC, "");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

					// check to see if theres an emailer, if not then fall back
					// to a plain send intent
					List<ResolveInfo> resolveInfos = _context.getPackageManager().queryIntentActivities(emailIntent, 0);
					// If no activity resolves the SENDTO intent, a plain SEND intent with type
					// text/plain is used instead.
					if (resolveInfos.isEmpty()) {
						emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"+uriString));
						emailIntent.setType("text/plain");

						// generate the message
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
						emailIntent.putExtra(Intent.EXTRA_CC, "");
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
						emailIntent.putExtra(Intent.EXTRA_TEXT, "");
					}

					_context.startActivity(Intent.createChooser(emailIntent, recipient));
				}
				catch (Exception e)
				{

				}
			}
			if (isphone) {
				try {
					android.util.Log.d("Phone detected:%s", uriString);
					Intent i = new Intent(Intent.ACTION_DIAL);
					i.setData(Uri.parse("tel:" + uriString));
					_context.startActivity(i);
				}
				catch (Exception e)
				{

				}

			}
			// Unlike the branches above, this start is not wrapped in a try. If nothing can handle
			// the URI, ActivityNotFoundException reaches the caller.
			if (!isemail && !isphone) {
				android.util.Log.d("Opening URL:%s", uriString);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(uriString));
				_context.startActivity(i);
			}
		}

	}
}
