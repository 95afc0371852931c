/*
 * Shows the about screen, puts the app's installed version name into the version label, and closes
 * with RESULT_OK when the close button is pressed.
 */
package com.alsaro.alertcastresponse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity implements View.OnClickListener {
	private Button closebtn;
	
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		
		setContentView(R.layout.about);
		
		TextView version = (TextView)findViewById(R.id.version);
		closebtn = (Button)findViewById(R.id.close_btn);
		closebtn.setOnClickListener(this);
		
		String ver = version.getText().toString();
		
		try {
			// replaceAll treats "xx.xx" as a regular expression, so each dot matches any
			// character; if the package lookup fails, the label keeps its layout text.
			ver = ver.replaceAll("xx.xx", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			version.setText(ver);
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
	}

	public void onClick(View view) {
		if (view == closebtn) {
			dismissView();
		}
	}
	
	private void dismissView() {
        Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
}
