/*
 * Shows the sound, vibration and notification options and writes each change straight to the
 * activity's sound settings. Controls are set from the stored settings before their listeners are
 * attached, so inflating writes nothing back. A one-stream SoundPool preloads the in-app
 * notification sound for the preview button and is released when the view is detached.
 */
package com.melmerel.twins;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class OptionsView extends LinearLayout
{
	private MainActivity activity;
	private int notifySoundId;
	private SoundPool soundPool;
    
	public OptionsView(Context context, AttributeSet atts) 
	{
		super(context, atts);
		// Any other context, such as the layout preview, leaves activity null, and onFinishInflate
		// then wires nothing.
		if (context instanceof MainActivity) {
			activity = (MainActivity) context;
		}
		// In the layout editor no sound is loaded and soundPool stays null.
		if (!isInEditMode()) {
	        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	        // load returns the id that play needs later.
	        notifySoundId = soundPool.load(context, R.raw.notify_opponent_found, 1);
		}
	}
	
	@Override
    public void onFinishInflate() 
    {
    	super.onFinishInflate();	//mandatory
    	if (activity==null) return;
    	
    	CheckBox soundCB = (CheckBox) findViewById(R.id.optionEnableSoundsCheckBox);
    	soundCB.setChecked(activity.getSoundSettings().isSoundEnabled());
    	soundCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	activity.getSoundSettings().setSoundEnabled(isChecked);
            }
        });
    	
    	CheckBox vibrateCB = (CheckBox) findViewById(R.id.optionEnableVibrateCheckBox);
    	vibrateCB.setChecked(activity.getSoundSettings().isVibrateEnabled());
    	vibrateCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	activity.getSoundSettings().setVibrateEnabled(isChecked);
            }
        });

    	RadioButton internalRB = (RadioButton) findViewById(R.id.optionNotificationInternalRadio);
    	RadioButton deviceRB = (RadioButton) findViewById(R.id.optionNotificationDeviceRadio);
    	// Checks whichever of the two buttons matches the stored flag.
    	if (activity.getSoundSettings().isMpNotificationInternal())
    		internalRB.setChecked(true);
    	else
    		deviceRB.setChecked(true);
    	// Only the internal button has a listener, so the stored flag follows its checked state
    	// alone.
    	internalRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	activity.getSoundSettings().setMpNotificationInternal(isChecked);
            }
        });

    	ImageView listen = (ImageView) findViewById(R.id.optionNotificationListen);
    	listen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Plays the preloaded sound at half volume on both channels, once and at normal
            	// rate.
            	if (activity.getSoundSettings().isMpNotificationInternal()) { //stream
            		soundPool.play(notifySoundId, 0.5f, 0.5f, 0, 0, 1);
            		return;
            	}
            	//notification
        		Ringtone sound = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        		// The device choice previews the system's default notification sound instead.
        		sound.play();
            }
        });
    	
		Button back_button = (Button) findViewById(R.id.button_back);
		back_button.setOnClickListener(new OnClickListener(){
		    		@Override
		    		public void onClick(View v) {
		    			activity.showIntro();
		    		}      			
		    	});
		}

	@Override
	protected void onDetachedFromWindow()
	{
		// A view is not attached again once detached, so its sound goes with it.
		if (soundPool != null)
			soundPool.release();
		super.onDetachedFromWindow();
	}

}
