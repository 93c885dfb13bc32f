/*
 * Builds and shows the app's dialogs: plain messages, a debug command prompt, a multiplayer
 * challenge prompt, score saving, achievements and player-name entry. Each kind is held in its own
 * static field. Its show method builds the dialog only while that field is null and otherwise
 * shows the existing instance again. Every button and cancel handler sets the field back to null,
 * so the next call builds a fresh dialog. Five of the six kinds inflate the shared message_dlg
 * layout and fill its title, content area and buttons. The score and name dialogs write the typed
 * name into the activity's PlayerInfo, and the score dialog passes the result on to the
 * HiScoreHandler.
 */
package com.melmerel.twins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmerel.data.PlayerInfo;
import com.melmerel.twins.ai.Achievement;

public class Dialogs 
{
	/**
	 * One cached instance per dialog kind; a non-null value means the dialog was built and has not
	 * yet been closed through its own handlers, so the matching show method shows it again instead
	 * of building another.
	 */
	private static Dialog nameDialog = null;
	
	private static Dialog debugDialog = null;
	
	private static Dialog messageDialog = null;
	
	private static Dialog scoreDialog = null;
	
	private static Dialog achievementDialog = null;
	
	private static Dialog challengeDialog = null;
	
	/**
	 * Message with the icon stacked above the text, because the content layout is vertical.
	 */
	public static void showMessage(final Activity activity, String title, int iconId, String message)
	{
		showMessageWithOrientation(activity, title, iconId, message, LinearLayout.VERTICAL);		
	}
	
	public static void showMessageWithOrientation(final Activity activity, String title, int iconId, String message, int orientation)
	{
		// Arguments are applied only while building: if a message dialog is still cached, this
		// call shows it again with its earlier title, icon and text.
		if (messageDialog == null)
		{
			// Create a message dialog
			View contents = activity.getLayoutInflater().inflate(R.layout.message_dlg, null);
			TextView titleView = (TextView)contents.findViewById(R.id.dialog_title);
			// A null title falls back to the app name and version, e.g. "Name v1.0" when those are
			// the stored values.
			titleView.setText(title == null ? App.appName +" v"+ App.appVersion : title);
			LinearLayout layout = (LinearLayout)contents.findViewById(R.id.dialog_content);
			layout.setOrientation(orientation);
			// An iconId of 0 or less adds no icon, only the text.
			if (iconId > 0)
			{
				ImageView iconImage = new ImageView(activity);
				iconImage.setImageResource(iconId);
				final float scale = activity.getResources().getDisplayMetrics().density;
		    	// Converts 10 density-independent pixels to physical pixels; at density 2.0 the
		    	// icon gets 20 px of padding on each side.
		    	final int padding = (int)(10 * scale);
		    	iconImage.setPadding(padding, padding, padding, padding);
				layout.addView(iconImage);
			}
			TextView textView = new TextView(activity);
			textView.setTextColor(Color.BLACK);
			textView.setText(message);			
			layout.addView(textView);
			Button button = (Button)contents.findViewById(R.id.dialog_button1);
			button.setText(android.R.string.ok);
			button.setVisibility(TextView.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (messageDialog != null)
					{
						messageDialog.dismiss();
						// Clearing the field is what lets the next showMessage build a dialog with
						// the new text; otherwise the old dialog would be shown again.
						messageDialog = null;
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(contents);
			// Cancelling, for example with the back key, bypasses the button handler, so the field
			// is cleared here as well.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					dialog.dismiss();
					messageDialog = null;
				}
			});
			messageDialog  = builder.create();
			// Window features must be requested before the dialog installs its content on first
			// show, so this comes before show().
			messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}			
		messageDialog.show();
	}

	/**
	 * One-line command prompt. On OK the typed text is matched: "id" shows the player's user id,
	 * "adlog" shows the ad manager's debug text, and "ad" followed by a type changes the banner
	 * priorities; any other input only closes the dialog.
	 */
	public static void showDebugDialog(final MainActivity activity)
	{
		if (debugDialog == null)
		{
			// Create a message dialog
			View contents = activity.getLayoutInflater().inflate(R.layout.message_dlg, null);
			TextView titleView = (TextView)contents.findViewById(R.id.dialog_title);
			titleView.setText(R.string.debug);
			LinearLayout layout = (LinearLayout)contents.findViewById(R.id.dialog_content);
			final EditText commandEdit = new EditText(activity);
			commandEdit.setSingleLine(true);
			commandEdit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			layout.addView(commandEdit, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));			
			Button button = (Button)contents.findViewById(R.id.dialog_button1);
			button.setText(android.R.string.ok);
			button.setVisibility(TextView.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The dialog is closed and the field cleared before the command runs, so a
					// command that opens a message dialog does not stack on top of this one.
					if (debugDialog != null)
					{
						debugDialog.dismiss();
						debugDialog = null;
					}
					// handle the debug command
					String debugCommand = commandEdit.getText().toString();
					// Splits on single spaces; "ad x" gives {"ad", "x"}, and the type is
					// uppercased below before it is compared.
					String[] parameters = debugCommand.split(" ");
					if (debugCommand.equals("id"))
					{
						showMessage(activity, "Query ID", R.drawable.android_market, "id="+ String.valueOf(activity.getPlayerInfo().getUserId()));
					}
					else if (debugCommand.equals("adlog"))
					{
						String info = activity.getAdManager().getDebugInfo();
						showMessage(activity, "Ad Log", R.drawable.icon, info);
					}
					else if ((parameters.length > 1) && (parameters[0].equals("ad")))
					{
						BannerAdHandler bannerHandler = activity.getAdManager();
						String newAdType = parameters[1].toUpperCase();
						if (newAdType.equals("RESET"))
						{
							bannerHandler.initPriorities();
						}
						else if (BannerAdHandler.BannerAdType.isKnownType(newAdType))
						{
							// Sets every type to 0 and the chosen one to 100; for input "ad x"
							// with X a known type the string is "ALL:0,X:100".
							bannerHandler.parsePriorities("ALL:0,"+ newAdType +":100");
						}
						else
						{
							// Unknown type: return before destroy(), so the current banner is left
							// as it is.
							return;
						}
						// Reached only after a RESET or a known type, so the banner is destroyed
						// and the screen shown again with the priorities already changed.
						bannerHandler.destroy();
						activity.showCurrentScreen();
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(contents);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					dialog.dismiss();
					debugDialog = null;
				}
			});
			debugDialog  = builder.create();
			debugDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// A transparent window background leaves only the inflated layout's own background
			// visible.
			debugDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}			
		debugDialog.show();
	}
	
	// challenge dialog
	public static void showChallengeDialog(final MainActivity activity, final int result)
	{
		// Built from challenge_dlg rather than message_dlg, and result is used only while
		// building, so a cached dialog keeps the behaviour of the call that built it.
		if (challengeDialog == null)
		{
			// Create a dialog  		
			challengeDialog = new Dialog(activity);
			challengeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			challengeDialog.setContentView(R.layout.challenge_dlg);
			// Not cancelable, so the back key cannot close it, and only Yes or No clear
			// challengeDialog.
			challengeDialog.setCancelable(false);
			TextView titleView = (TextView) challengeDialog.findViewById(R.id.challengeTitle);
			titleView.setText(App.appName +" Challenge");   			
			TextView messageView = (TextView) challengeDialog.findViewById(R.id.challengeText);
			// Any result other than 0 keeps the text defined in challenge_dlg.
			if (result == 0)
				messageView.setText("Game initialization failed:\nOpponent rejected or didn't respond.\n\nContinue to find players ?");
			// "Yes" button
			Button button = (Button)challengeDialog.findViewById(R.id.button_yes);
			// Yes only closes the dialog; No below also disconnects multiplayer when result was 0.
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (challengeDialog != null)
					{
						challengeDialog.dismiss();
						challengeDialog = null;
					}
				}
			});
			// "No" button
			button = (Button)challengeDialog.findViewById(R.id.button_no);
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (challengeDialog != null)
					{
						challengeDialog.dismiss(); 
						challengeDialog = null;
						// Reads the result captured when this dialog was built.
						if (result == 0)
							activity.disconnectMultiplayer();
					}
				}
			});
		}
		challengeDialog.show();  
	}
	
   	/**
   	 * Display a dialog to save the current score or submit it to the scoreboard
   	 */
	public static void showScoreDialog(final MainActivity activity, final int score, final int scoreFraction, final String label, final int type)
	{
		if (scoreDialog == null)
		{
			// Create a message dialog
			View contents = activity.getLayoutInflater().inflate(R.layout.message_dlg, null);
			TextView titleView = (TextView)contents.findViewById(R.id.dialog_title);
			// Dialog title
			if (type == HiScoreHandler.PAIRS)
			{			
				titleView.setText("Pairs Score "+ String.valueOf(score));	
			}
			else if (type == HiScoreHandler.PAIRS_VS_ANDROID)
			{
				String skillLevel = "?";
				// An index past the end shows "?" instead of failing; with three skill names,
				// score 3 gives "?".
				if (score < PlayComputerView.skillNames.length)
					skillLevel = PlayComputerView.skillNames[score];   		 
				titleView.setText("Pairs Result "+ label +"  "+ skillLevel);							
			}
			else if (type == HiScoreHandler.SEQUENCE)
			{			
				titleView.setText("Sequence Score "+ String.valueOf(score));	
			}
			else if (type == HiScoreHandler.SEQUENCE_VS_ANDROID)
			{
				String skillLevel = "?";
				if (score < PlayComputerView.skillNames.length)
					skillLevel = PlayComputerView.skillNames[score];   		 
				titleView.setText("Sequence Result "+ label +"  "+ skillLevel); 							
			}
			else if (type == HiScoreHandler.SNAP)
			{			
				titleView.setText("Snap Score "+ String.valueOf(score));	
			}
			else if (type == HiScoreHandler.SNAP_VS_ANDROID)
			{
				String skillLevel = "?";
				if (score < PlayComputerView.skillNames.length)
					skillLevel = PlayComputerView.skillNames[score];   		 
				titleView.setText("Snap Result "+ label +"  "+ skillLevel); 							
			}
			// Name editor	
			LinearLayout layout = (LinearLayout)contents.findViewById(R.id.dialog_content);
			final EditText nameEdit = new EditText(activity);
			nameEdit.setTextColor(Color.BLACK);
			nameEdit.setSingleLine(true);
			// The typed name is capped at 16 characters and later passed through setFilteredName
			// before it is stored.
			nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) } );
			nameEdit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			nameEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			layout.addView(nameEdit, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));		
			// Captured once when the dialog is built and shared by both button handlers.
			final PlayerInfo playerInfo = activity.getPlayerInfo(); 
			if (playerInfo.hasName())      
			{
				nameEdit.setText(playerInfo.getName());
				// Prefills the stored name and places the cursor after it, so typing appends to
				// it.
				nameEdit.setSelection(playerInfo.getName().length());
			}
			// "Save Local Only" button
			Button button = (Button)contents.findViewById(R.id.dialog_button1);
			button.setText(R.string.save_local_only);
			button.setVisibility(TextView.VISIBLE);
			// Both buttons store the name first and then save the score; they differ only in the
			// last saveScore argument, false here and true for the second button.
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (scoreDialog != null)
					{
						scoreDialog.dismiss();
						scoreDialog = null;
						// save score data in player info
						String playerName = nameEdit.getText().toString();
						playerInfo.setFilteredName(playerName, true);      		
						activity.getHiScoreHandler().saveScore(playerInfo, score, scoreFraction, label, type, false);
					}
				}
			});
			// "Submit Score" button   			
			button = (Button)contents.findViewById(R.id.dialog_button2);  
			button.setText(R.string.submit_score);
			button.setVisibility(TextView.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (scoreDialog != null)
					{
						scoreDialog.dismiss();
						scoreDialog = null;
						// save score data in player info
						String playerName = nameEdit.getText().toString();
						playerInfo.setFilteredName(playerName, true);                			
						activity.getHiScoreHandler().saveScore(playerInfo, score, scoreFraction, label, type, true);
					}
				}
			});
			// Create the dialog  
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(contents);
			// Cancelling only clears the field: neither the name nor the score is saved.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					dialog.dismiss();
					scoreDialog = null;
				}
			});
			scoreDialog = builder.create();
			scoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}			
		scoreDialog.show();  
	}
	
	/**
	 * Shows an achievement dialog with an optional custom message
	 * @param activity
	 * @param achievement
	 * @param unlocked
	 * @param message
	 */
	public static void showAchievementDialog(MainActivity activity, Achievement achievement, boolean unlocked, String message)
	{
		// The title depends on unlocked; the content is laid out horizontally, with the icon on
		// the left and a vertical column holding the description and the optional message.
		if (achievementDialog == null)
		{
			Resources resources = activity.getResources();
			// Create a message dialog
			View contents = activity.getLayoutInflater().inflate(R.layout.message_dlg, null);
			TextView titleView = (TextView)contents.findViewById(R.id.dialog_title);
			titleView.setText(resources.getString(unlocked ? R.string.new_achievement : R.string.achievement));			
			LinearLayout layout = (LinearLayout)contents.findViewById(R.id.dialog_content);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			
			// show achievement icon
			int imageId = resources.getIdentifier(achievement.getKey(), "drawable", activity.getPackageName());
			if (imageId > 0)
			{
				ImageView iconImage = new ImageView(activity);
				final float scale = activity.getResources().getDisplayMetrics().density;
		    	// 3 dp of padding truncated to whole pixels; at density 1.5 this is 4 px, not 4.5.
		    	final int padding = (int)(3 * scale);
		    	iconImage.setPadding(padding, padding, padding, padding);
			    iconImage.setImageDrawable(resources.getDrawable(imageId));
				layout.addView(iconImage, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			
			LinearLayout layoutText = new LinearLayout(activity);
			layoutText.setOrientation(LinearLayout.VERTICAL);
			// achievement description
			TextView textView = new TextView(activity);
			textView.setTextColor(Color.BLACK);
			textView.setText(achievement.getDescription());			
			layoutText.addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// A null message adds only the description line.
			if (message != null)
			{
				TextView textView2 = new TextView(activity);
				textView2.setTextColor(Color.BLACK);
				textView2.setText(message);			
				layoutText.addView(textView2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			layout.addView(layoutText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			Button button = (Button)contents.findViewById(R.id.dialog_button1);
			button.setText(android.R.string.ok);
			button.setVisibility(TextView.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (achievementDialog != null)
					{
						achievementDialog.dismiss();
						achievementDialog = null;
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(contents);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					dialog.dismiss();
					achievementDialog = null;
				}
			});
			achievementDialog  = builder.create();
			achievementDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}			
		achievementDialog.show();
	}
	
   	/**
   	 * Display a dialog to enter the player name
   	 * 
   	 * @param activity
   	 */
	public static void showNameDialog(final MainActivity activity)
	{
		if (nameDialog == null)
		{
			// Create a message dialog
			View contents = activity.getLayoutInflater().inflate(R.layout.message_dlg, null);
			TextView titleView = (TextView)contents.findViewById(R.id.dialog_title);
			titleView.setText(R.string.enter_name);
			LinearLayout layout = (LinearLayout)contents.findViewById(R.id.dialog_content);
			final EditText nameEdit = new EditText(activity);
			nameEdit.setTextColor(Color.BLACK);
			nameEdit.setSingleLine(true);
			nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) } );
			nameEdit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			nameEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			layout.addView(nameEdit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The name is stored in playerInfo on OK even if no ProfileView is on screen;
			// cancelling discards the typed text.
			final PlayerInfo playerInfo = activity.getPlayerInfo();
			if (playerInfo.hasName())
			{
				nameEdit.setText(playerInfo.getName());
				nameEdit.setSelection(playerInfo.getName().length());
			}			
			
			Button button = (Button)contents.findViewById(R.id.dialog_button1);
			button.setText(android.R.string.ok);
			button.setVisibility(TextView.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (nameDialog != null)
					{
						nameDialog.dismiss();
						nameDialog = null;
						String name = nameEdit.getText().toString();
						playerInfo.setFilteredName(name, true);     
						// findViewById returns null when the current layout has no ProfileView,
						// and then only the stored name changes.
						ProfileView profileView = (ProfileView)activity.findViewById(R.id.ProfileView);
						if (profileView != null)
							profileView.updatePlayerName();
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(contents);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					dialog.dismiss();
					nameDialog = null;
				}
			});
			nameDialog  = builder.create();
			nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}			
		nameDialog.show();
	}
}
