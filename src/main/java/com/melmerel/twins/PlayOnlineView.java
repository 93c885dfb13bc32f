/*
 * Drives the online-play screen: a status text, a status LED image and Connect, Disconnect and
 * Accept buttons whose enabled state follows the multiplayer service's negotiation state.
 * refreshStatus reads that state through the hosting MainActivity and maps it to a button pattern,
 * a status string and an LED drawable, which showStatus then applies. scheduleRefresh posts an
 * empty message to an inner Handler so that refreshStatus runs later through that handler's
 * message loop instead of inside the caller. onFinishInflate wires the buttons and game-type
 * checkboxes to the activity and performs the first refresh.
 */
package com.melmerel.twins;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmerel.lobby.GameNegotiator.NegotiationState;

import java.util.Properties;

public class PlayOnlineView extends LinearLayout {

	/**
	 * Set by casting the constructor's context, so this view can only be inflated inside a
	 * MainActivity; any other context throws ClassCastException.
	 */
	private MainActivity activity;
	/**
	 * Loaded once per view; showStatus tells the red LED apart by reference, so callers must pass
	 * these exact instances.
	 */
	private Drawable redLed, orangeLed, greenLed, offLed;
	
	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that constructs the view, and every refresh posted through scheduleRefresh runs on that
	 * thread.
	 */
	private RefreshHandler handler = new RefreshHandler();
	
	public PlayOnlineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (MainActivity) context;
		this.redLed = getResources().getDrawable(R.drawable.led_red);
		this.orangeLed = getResources().getDrawable(R.drawable.led_orange);
		this.greenLed = getResources().getDrawable(R.drawable.led_green);
		this.offLed = getResources().getDrawable(R.drawable.led_off);
	}

	private void showStatus(String statusText, Drawable led) {
        TextView txtStatus = (TextView) findViewById(R.id.play_online_status_text);
        if (txtStatus != null) {
        	txtStatus.setText(statusText);
        }
        
        View imgLed = findViewById(R.id.play_online_status_img);
        // Reference comparison: only the redLed field itself triggers flashing, not another
        // drawable loaded from the same resource.
        if (led == redLed) {
        	// Red LED flashes
    		AnimationDrawable flashAnim = new AnimationDrawable();
    		// 600 ms lit plus 400 ms dark gives a one-second blink cycle, repeated indefinitely
    		// because one-shot is turned off.
    		flashAnim.addFrame(led, 600);
    		flashAnim.addFrame(offLed, 400);
    		flashAnim.setOneShot(false);
        	imgLed.setBackgroundDrawable(flashAnim);
        	flashAnim.start();
        } else {
        	imgLed.setBackgroundDrawable(led);
        }

	}
	
	/**
	 * Each button is null-checked, so a layout without one of these ids is tolerated and the
	 * remaining buttons still update.
	 */
	private void setButtonsEnabled(boolean hasConnect, boolean hasDisconnect, boolean hasAccept) {
        Button btn = (Button) findViewById(R.id.button_connect);
        if (btn != null) {
        	btn.setEnabled(hasConnect);
        }
        
        btn = (Button) findViewById(R.id.button_disconnect);
        if (btn != null) {
        	btn.setEnabled(hasDisconnect);
        }
        
        btn = (Button) findViewById(R.id.button_accept);
        if (btn != null) {
        	btn.setEnabled(hasAccept);
        }
	}
	
	/**
	 * Does nothing while the activity has no multiplayer service; buttons and status then keep
	 * whatever they showed last.
	 */
	private void refreshStatus() {
		if (activity.getMultiplayerService() != null) {
			NegotiationState negState = activity.getMultiplayerService().getState();
			String status = null;
			Drawable led = null;
			
			if (negState == NegotiationState.DISCONNECTED) {
				Properties props = activity.getServerProperties();
				// mpf.0 is checked before mpf.1: if both are set, mpf.0's text is shown and all
				// buttons stay disabled; with only mpf.1 set, Connect is enabled and its text
				// shown.
				if (props != null && props.getProperty("mpf.0") != null) {
					setButtonsEnabled(false, false, false);
					status = "Status: " + props.getProperty("mpf.0");
				} else if (props != null && props.getProperty("mpf.1") != null) {
					setButtonsEnabled(true, false, false);
					status = "Status: " + props.getProperty("mpf.1");
				} else {
					// Not connected
					setButtonsEnabled(false, false, false);
					status = "Status: Disconnected";
				}
				// All three disconnected cases share the unlit LED.
				led = offLed;
			} else if (negState == NegotiationState.CONNECTING) {
				// Connecting
				setButtonsEnabled(false, false, false);
				// Nothing can be pressed while connecting, so Connect cannot be sent twice.
				status = "Status: " + activity.getString(R.string.multiplayer_connecting);
				led = orangeLed;
			} else if (negState == NegotiationState.CONNECTED || negState == NegotiationState.WAITING_FOR_OPPONENT) {
				// Connected
				setButtonsEnabled(false, true, false);
				status = "Status: " + activity.getString(R.string.multiplayer_wait_available);
				led = greenLed;
			} else if (negState == NegotiationState.WAITING_FOR_USER_PROPOSE || negState == NegotiationState.WAITING_FOR_USER_ACCEPT) {
				// Opponent found
				setButtonsEnabled(false, true, true);
				// Both user-decision states enable Accept; its click handler decides whether that
				// press proposes or accepts.
				status = "Status: " + activity.getString(R.string.multiplayer_found_notification);
				led = redLed;
			} else if (negState == NegotiationState.WAITING_FOR_ACCEPT || negState == NegotiationState.WAITING_FOR_CONFIRM) {
				// Waiting for opponent accept
				setButtonsEnabled(false, true, false);
				status = "Status: " + activity.getString(R.string.multiplayer_wait_response);
				led = redLed;
			} else if (negState == NegotiationState.WAITING_FOR_START) {
				// Waiting for game start
				setButtonsEnabled(false, false, false);
				status = "Status: " + activity.getString(R.string.multiplayer_wait_start);
				// Every state from opponent-found through waiting-for-start uses the red LED,
				// which showStatus turns into the flashing animation.
				led = redLed;
			}
			
			// status stays null only for a state none of the branches covers, leaving the display
			// unchanged.
			if (status != null) {
				showStatus(status, led);
			}
		}
	}
	
	public void scheduleRefresh() {
        // The message carries no data; RefreshHandler ignores its content and only uses its
        // arrival as the trigger.
        Message msg = Message.obtain();
        handler.sendMessage(msg);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		Logger2.info("PlayOnlineView", "init PlayOnlineView");

        // Runs after the children are inflated, so findViewById works; the buttons and checkboxes
        // found here are used without null checks, so the layout must contain them.
        Button btn = (Button) findViewById(R.id.button_play_online_help);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String title = getResources().getString(R.string.multiplayer_service);
				String message = getResources().getString(R.string.play_online_help_text);

				Dialogs.showMessageWithOrientation(activity, title, R.drawable.notification_screen, message, LinearLayout.VERTICAL);
			}        	
        });
        
        CheckBox pairsCheckBox = (CheckBox) findViewById(R.id.checkbox_gametype_pairs);
        CheckBox sequenceCheckBox = (CheckBox) findViewById(R.id.checkbox_gametype_sequence);
        CheckBox snapCheckBox = (CheckBox) findViewById(R.id.checkbox_gametype_snap);
        
        // The checkboxes start from the activity's stored flags and are written back only when
        // Connect is pressed with a name set.
        pairsCheckBox.setChecked(activity.isPairsAllowed());
        sequenceCheckBox.setChecked(activity.isSequenceAllowed());
        snapCheckBox.setChecked(activity.isSnapAllowed());

        Button btnConnect = (Button) findViewById(R.id.button_connect);
        Button btnDisconnect = (Button) findViewById(R.id.button_disconnect);
        Button btnAccept = (Button) findViewById(R.id.button_accept);
        Button btnBack = (Button) findViewById(R.id.button_back);
        Button btnOnlineGames = (Button) findViewById(R.id.button_online_games);
        
		btnConnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a player name, Connect only opens the name dialog; the user must press
				// Connect again afterwards to connect.
				if (!activity.getPlayerInfo().hasName()) {
					Dialogs.showNameDialog(activity);
				} else {
			        // The checkboxes are looked up again at click time so their current checked
			        // state is read.
			        CheckBox pairsCheckBox = (CheckBox) findViewById(R.id.checkbox_gametype_pairs);
			        CheckBox sequenceCheckBox = (CheckBox) findViewById(R.id.checkbox_gametype_sequence);
			        CheckBox snapCheckBox = (CheckBox) findViewById(R.id.checkbox_gametype_snap);

			        activity.setPairsAllowed(pairsCheckBox.isChecked());
			        activity.setSequenceAllowed(sequenceCheckBox.isChecked());
			        activity.setSnapAllowed(snapCheckBox.isChecked());

			        activity.connectToOpponent();
			        
				}
			}
		});

		btnDisconnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        activity.disconnectMultiplayer();
			}
		});

		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Which message goes out depends on the state at click time; in any other state
				// the press does nothing.
				if (activity.getMultiplayerService() != null) {
					if (activity.getMultiplayerService().getState() == NegotiationState.WAITING_FOR_USER_PROPOSE) {
						activity.getMultiplayerService().sendPropose();
					} else if (activity.getMultiplayerService().getState() == NegotiationState.WAITING_FOR_USER_ACCEPT) {
						activity.getMultiplayerService().sendAccept();
					}
				}
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showIntro();
			}
		});

		btnOnlineGames.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showOnlineGames();
			}
		});
		
		// Initial refresh so the buttons and LED match the service state as soon as the screen
		// appears.
		refreshStatus();
	}
	
	private class RefreshHandler extends Handler {
		
        @Override
        public void handleMessage(Message msg) {
            refreshStatus();
        }
    }

}
