/*
 * Shows a full-screen page of fixed HTML text with tappable links, and closes when its exit button
 * is pressed. onCreate inflates the shared help layout and registers this activity as the button's
 * click listener. It then converts the markup with Html.fromHtml and sets a LinkMovementMethod so
 * taps on the anchors open their targets.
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

public class AndroidWhistlerAboutActivity extends Activity implements View.OnClickListener {

	private Button exitButton;
	private EditText htmlText;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Both the flag and the mask are FLAG_FULLSCREEN, so only the fullscreen bit changes and
		// the status bar is hidden.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.help);

		exitButton = findViewById(R.id.exitButton);
		exitButton.setOnClickListener(this);

		htmlText = findViewById(R.id.htmlTextElement);

		String html = "<h1>ABOUT</h1>" +
		"<br><b><font color=\"#6F6FFF\">Version:</font></b> 3.5" +
		"<br><b><font color=\"#6F6FFF\">Date:</font></b> February 17th, 2017" +
		"<br><br><b><font color=\"#6F6FFF\">Author:</font></b>" +
		"<br>Alex Sample PhD" +
		"<br><br><b><font color=\"#6F6FFF\">Email:</font></b>" +
		"<br><a href=\"mailto:alex.sample@mail.example\">alex.sample@mail.example</a>" +
		"<br><br><b><font color=\"#6F6FFF\">Web Page:</font></b>" +
		"<br><a href=\"http://author.example/whistlepro\">http://author.example/whistlepro</a>" +
		"<br><br><b><font color=\"#6F6FFF\">YouTube:</font></b>" +
		"<br><a href=\"https://www.youtube.com/watch?v=EXAMPLE0000\">https://www.youtube.com/watch?v=EXAMPLE0000</a>"
		;
		
		htmlText.setText(Html.fromHtml(html));
		// Without this movement method the anchor spans still render but do nothing when tapped.
		htmlText.setMovementMethod(LinkMovementMethod.getInstance());

	} 

	
	public void onClick(View v) {
		// The check compares by reference, so only the button found in onCreate closes the page.
		if (v == exitButton) {
			this.finish();
		}
	}
	
	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

}
