/*
 * Shows a full-screen short manual built from fixed HTML, and closes on either the exit button or
 * the back key. onCreate reuses the same help layout as the about page and registers itself as the
 * button's click listener. It then fills the EditText with the markup converted by Html.fromHtml.
 * onPause, onResume and onDestroy only call through to the superclass.
 */
package com.TaldeDex;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class AndroidWhistlerHelpActivity extends Activity implements View.OnClickListener {

	private Button exitButton;
	private EditText htmlText;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.help);

		exitButton = findViewById(R.id.exitButton);
		exitButton.setOnClickListener(this);

		htmlText = findViewById(R.id.htmlTextElement);

		// The opening bold tag is closed only after the STEP 1 label, so the heading and that
		// label both render bold. Each later label opens and closes its own bold tag.
		String html = "<b><h1>SHORT USER MANUAL</h1>" +
		"<br><font color=\"#6F6FFF\">STEP 1:</font></b>" +
		"<br>Enable Whistle Talking Clock FREE. Please note, whistle detection operates only when the device is sleeping (When the screen is turned off)!" +
		"<br><br><b><font color=\"#6F6FFF\">STEP 2:</font></b>" +
		"<br>Select the clock mode: 12-hour or 24-hour mode." +
		"<br><br><b><font color=\"#6F6FFF\">STEP 3:</font></b>" +
		"<br>Select one of two available speaker voices: female or male." +
		"<br><br><b><font color=\"#6F6FFF\">STEP 4:</font></b>" +
		"<br>Enable or disable short beeps before speaking the current time." +
		"<br><br><b><font color=\"#6F6FFF\">STEP 5:</font></b>" +
		"<br>Perform actual test: Press the power button to lock the device (put it to sleep). Then WHISTLE! Your device should wake-up and respond with the talking of current time!" +
		"<br><br><b><font color=\"#6F6FFF\">STEP 6:</font></b>" +
		"<br>The whistle detection sensitivity can also be adjusted in 5 levels to adapt the whistle detector engine to the specifics of your device or acoustic environment." +
		"<br><br><br><b><i><font color=\"#DDDDDD\">\"Just whistle and your Android will tell you what time it is!\"</font></i></b>" + 
		"<br>";
		
		htmlText.setText(Html.fromHtml(html));
		// This text holds no anchors, so the movement method has no links to act on here; it is
		// kept the same as on the about page.
		htmlText.setMovementMethod(LinkMovementMethod.getInstance());
	} 

	
	public void onClick(View v) {
		// The check compares by reference, so only the button found in onCreate closes the page.
		if (v == exitButton) {
			this.finish();
		}
	}
	
	
	/**
	 * Back finishes the activity directly, just as the exit button does, rather than going through
	 * the superclass handling.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}

	
	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	@Override 
	protected void onDestroy() { 
		super.onDestroy(); 
	}

}
