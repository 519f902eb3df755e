/*
 * Shows an about screen with the app name, a version label and the installed version name,
 * followed by fixed contact lines. Its one button opens the app's store page and then closes the
 * activity.
 */
package ru.dorvevio.minisklad;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class About extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("about_test ","1-1");
		super.onCreate(savedInstanceState);
		Log.i("about_test ","1-2");
		setContentView(R.layout.about);
		Log.i("about_test ","1-3");
		TextView aboutText= findViewById(R.id.textAbout);
		Log.i("about_test ","1-4");
		// The version part comes from getVersionName(), so if the package lookup fails, the label
		// is followed by an empty string.
		String textAbout = getString(R.string.app_name)+" "+getString(R.string.ver_string)+"\n"+getString(R.string.stVer)+" "+getVersionName()+"\n"
				+"Copyright 2015,2021 Ivan Sidorov"+"\n"+"E-mail: ivan.sidorov@mail.example"+"\n";
		Log.i("about_test ","2");
		aboutText.setText(textAbout);
		Log.i("about_test ","3");
		findViewById(R.id.butNewVer).setOnClickListener(listNew);
	}

	/**
	 * Reads versionName for this app's own package from the PackageManager. Any exception is
	 * swallowed, and the result stays as the empty string it started with.
	 */
	private String getVersionName(){
		String result = "";

		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			result = pInfo.versionName;
		} catch (Exception ignored) {
		}

		return result;
	}

	private final View.OnClickListener listNew=new View.OnClickListener() {
		public void onClick(View v) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.dorvevio.minisklad"));
			try {
				startActivity(viewIntent);
			} catch (ActivityNotFoundException ignored) {
			}
			// Runs whether or not the store opened, so the about screen never stays behind the
			// store page.
			finish();
		}
	};

}
