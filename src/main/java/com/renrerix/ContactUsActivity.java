/*
 * Gathers app, device and locale details plus a fresh logcat dump and an optional screenshot,
 * packs them into a send intent with several attachments, opens a chooser, then finishes at once.
 * The activity shows no UI of its own: the screenshot path comes from the launching intent's
 * extras and premium status from the default preferences.
 */
package com.renrerix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ContactUsActivity extends AppCompatActivity {
	public static final String TAG = ContactUsActivity.class.getSimpleName();
	public String screenshotPath = "";

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getContext());

		screenshotPath = this.getIntent().getExtras().getString("screenshotPath");

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		String versionName = "";
		String versionCode = "";
		String appName = "";

		try {
			PackageManager packageManager = this.getApplicationContext().getPackageManager();
			PackageInfo packageinfo = null;
			// If the package lookup fails, the app name, version name and version code stay empty
			// strings, and the subject is still built with those parts blank.
			packageinfo = packageManager.getPackageInfo(this.getPackageName(),0);
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.getPackageName(), 0);
			appName = (String) packageManager.getApplicationLabel(applicationInfo);
			versionName = packageinfo.versionName;
			versionCode = Integer.toString(packageinfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, " " + e.getMessage());
		}
		
		// The subject holds the app name, the version name, "vc" plus the version code, the device
		// model with the device name in parentheses, then the Android release, with " - " between
		// the groups.
		String subject = appName + " " + versionName
                + " vc" + versionCode + " - "
				+ android.os.Build.MODEL + " (" + android.os.Build.DEVICE + ")" + " - "
				+ "Android " + android.os.Build.VERSION.RELEASE;

	    Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
		email.setType("plain/text");
		email.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@app.example"});
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		String language = Locale.getDefault().getISO3Language();

		boolean isPremium = prefs.getBoolean("isPremium", false);

		// Add some information about the app, like locale and premium status

		String bodyText = "Locale: " + language + "\n"
				+ (isPremium ? "Premium option: subscribed" : "Premium option: not subscribed")
				+ "\n";
		email.putExtra(Intent.EXTRA_TEXT, bodyText);

		try
		{
			// Generate logcat
			ArrayList<CharSequence> attached = new ArrayList<CharSequence>();

			String pathToLog = Environment.getExternalStorageDirectory() + "/sailgrib/logcat.txt";

			File file1 = new File(pathToLog);
			// 1048576 bytes is one MiB, so a dump larger than 2 MiB is deleted first; for example
			// 3145728 bytes gives 3.0 and is removed, while 2097152 gives exactly 2.0 and is kept.
			if (file1.exists() && file1.length() / 1048576.0 > 2)
			{
				file1.delete();
			}
			try {
				// -d writes the log so far and exits
				Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time", "-f", pathToLog});
			} catch (IOException e) {
				e.printStackTrace();
			}
			// exec starts logcat without waiting for it to finish, so the short pause gives it
			// time to write the file before the existence check.
			Thread.sleep(300);
			
			File file = new File(pathToLog);
			// Only files that exist are attached, so a failed dump or a missing screenshot just
			// drops that attachment.
			if (file.exists()) {
				attached.add(pathToLog);
			}

			if (new File(this.screenshotPath).exists()) {
				attached.add(this.screenshotPath);
			}
			
			ArrayList<Uri> uris = new ArrayList<Uri>();
			//convert from paths to Android friendly Parcelable Uri's
			for (CharSequence f : attached) {
				File fileIn = new File((String) f);
				Uri u = Uri.fromFile(fileIn);
				uris.add(u);
			}
			
			email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			
			try {
				startActivity(Intent.createChooser(email, "email ..."));
			} catch (ClassCastException e) {

			}
			
			if (new File(this.screenshotPath).exists()) {
				attached.remove(this.screenshotPath);
			}

		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
		// Runs after the chooser opens or after any caught exception, so the activity closes in
		// both cases.
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

} // end of ContactUsActivity class
