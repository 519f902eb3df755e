/*
 * Lets the user send a report by e-mail: onCreate fills the subject and body with the report name
 * passed in the intent, and the button builds an ACTION_SEND intent from the three fields. If a
 * file path came in repFileOutBox and the file exists, it is attached as a FileProvider content
 * URI; the system chooser is then opened and the activity closes.
 */
package ru.dorvevio.minisklad;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class SendMail extends AppCompatActivity {

	private EditText address, emailtext, subject;
	private String repName;
	private String repFile;
	private String repFileOut;
	private String repFileOutBox;

	private View.OnClickListener listSend = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent mIntent = new Intent(android.content.Intent.ACTION_SEND);
			mIntent.setType("plain/text");
			// The receiving app is given read access to the content URI attached below.
			mIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { address.getText().toString() });
			mIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject
					.getText().toString());
			mIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailtext
					.getText().toString());

			if (repFileOutBox != null) {
				// Let's share that URI with other apps
				File fileOut = new File(repFileOutBox);
				if (fileOut.exists()) {
					// The authority string must match the FileProvider declared in the manifest,
					// or getUriForFile throws.
					Uri uri = FileProvider.getUriForFile(SendMail.this, "ru.dorvevio.minisklad", fileOut);
					Log.i("EMail ", uri.toString());
					mIntent.putExtra(android.content.Intent.EXTRA_STREAM,
							uri);
				} else {
					// The file is missing, so the user is warned and the message is still sent
					// without an attachment.
					Toast.makeText(SendMail.this,
							getString(R.string.stMes23), Toast.LENGTH_LONG)
							.show();
				}

			}

			startActivity(Intent.createChooser(mIntent,
					getString(R.string.stLabRep30)));

			// Finishing right after starting the chooser returns the user to the previous screen
			// once the mail app closes.
			finish();

		}

	};

	private ComMod comMod = new ComMod();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_mail);

		address = findViewById(R.id.editMail);
		subject = findViewById(R.id.editMailSub);
		emailtext = findViewById(R.id.editMailText);

		Button btn = findViewById(R.id.butRun);
		btn.setOnClickListener(listSend);

		// входные параметры
		Intent intent = getIntent();

		repName = intent.getStringExtra("repName");
		repFile = intent.getStringExtra("repFile");
		// repFileOut simply mirrors repFile; only repFileOutBox decides the attachment.
		repFileOut = repFile;
		repFileOutBox = intent.getStringExtra("repFileOutBox");

		Log.i("REP M", "repName " + repName);
		Log.i("REP M", "repFile " + repFile);
		Log.i("REP M", "repFileOut " + repFileOut);
		Log.i("REP M", "repFileOutBox " + repFileOutBox);

		
		// Subject and body both start as the same label plus report name, and the user may edit
		// them before sending.
		subject.setText(getString(R.string.stLabRep29) + " : " + repName);
		emailtext.setText(getString(R.string.stLabRep29) + " : " + repName);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
