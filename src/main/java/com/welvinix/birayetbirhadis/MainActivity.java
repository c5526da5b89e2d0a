/*
 * Shows two items fetched as one-line JSON from a web API, one in each of two blocks, and lets the
 * user fetch a new item for either block or share a block as a PNG image. onCreate either shows an
 * offline dialog or builds the splash and calls prepare_to_show(2). prepare_to_show re-arms the
 * per-block layout flags and starts a Load_url task whose type code picks what to fetch. Load_url
 * fills the shared fields data_ayet and data_hadis on a background thread, and its onPostExecute
 * copies them into the views and dismisses the splash once. clicked_icon checks those fields and
 * flags, then start_capture renders a block into bitmap_result, which start_intent saves to
 * external storage and sends.
 */
package com.welvinix.birayetbirhadis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.gson.GsonBuilder;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class MainActivity extends Activity {

	/**
	 * Base address; each endpoint name and the share-count query are appended to it.
	 */
	final String API_URL = "http://api.sample-host.example/birayetbirhadis/";
	TextView text_ayet, text_hadis, text_ayet_source, text_hadis_source, text_gunun_ayeti, text_gunun_hadisi;
	ProgressBar progressBar_ayet, progressBar_hadis;
	LinearLayout linear_ayet,linear_hadis;
	View view_result;
	Bitmap bitmap,bitmap_result;
	SharedPreferences sharedPref;
	SharedPreferences.Editor sharedEditor;
	Dialog splash,loading;
	String text_share;
	
	/**
	 * Written on the Load_url background thread and read on the UI thread; each stays null until
	 * its first successful load, and a failed load keeps the previous value.
	 */
	Received_Data data_ayet,data_hadis;
	/**
	 * Gson fills these fields by name, so they must match the keys of the JSON object the API
	 * returns.
	 */
	public class Received_Data{
		String id;
		String text;
		String source;
	}
	
	/**
	 * flag_ayet and flag_hadis are true until their block has been laid out since the last
	 * prepare_to_show, and sharing is refused while they are true; flag_splash stays true until
	 * the first Load_url completes; isAyetFirst and isHadisFirst stay true until that block is
	 * first shuffled, and they pick the share caption.
	 */
	boolean flag_ayet=true, flag_hadis=true, flag_splash=true, isAyetFirst=true, isHadisFirst=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Fabric.with(this, new Crashlytics());
		
		ConnectivityManager cm = 
		        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active; this is checked only at
		// startup.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.

			setContentView(R.layout.splash);
			
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage("Internet baglantiniz bulunmamaktadir");
			builder1.setCancelable(true);
			builder1.setPositiveButton("Cikis",	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

						finish();
						onDestroy();
							}
			});
			AlertDialog alert11 = builder1.create();
			alert11.show();
		}
		else{
			setContentView(R.layout.anasayfa);
			
			// Full-screen and not cancellable, so it stays up until the first Load_url
			// onPostExecute dismisses it.
			splash = new Dialog(this, android.R.style.Theme_Light_NoTitleBar);
			splash.setCanceledOnTouchOutside(false);
			splash.setCancelable(false);
			splash.setContentView(R.layout.splash);	
			splash.show();
			
			loading= new Dialog(MainActivity.this, android.R.style.Theme_Light_NoTitleBar);
			loading.setCanceledOnTouchOutside(false);
			loading.setCancelable(false);
			loading.setContentView(R.layout.loading);
			
			text_ayet = findViewById(R.id.text_ayet);
			text_hadis = findViewById(R.id.text_hadis);
			text_ayet_source = findViewById(R.id.text_ayet_source);
			text_hadis_source = findViewById(R.id.text_hadis_source);
			linear_ayet = findViewById(R.id.linear_ayet);
			linear_hadis = findViewById(R.id.linear_hadis);
			text_gunun_ayeti = findViewById(R.id.text_gunun_ayeti);
			text_gunun_hadisi = findViewById(R.id.text_gunun_hadisi);
			
			progressBar_ayet = findViewById(R.id.progressBar_ayet);
			progressBar_hadis = findViewById(R.id.progressBar_hadis);

			// The font file must be present in the app's assets folder.
			Typeface myFont = Typeface.createFromAsset(getAssets(),"SverigeScriptDecorated_Demo.ttf");
			text_gunun_ayeti.setTypeface(myFont,Typeface.BOLD);
			text_gunun_hadisi.setTypeface(myFont,Typeface.BOLD);

			// Type 2 fetches both daily items in a single task.
			prepare_to_show(2);

		}
	}

	public void prepare_to_show(int data_type) {
		
		// Blocks sharing until the listeners below see the next layout pass.
		flag_ayet=true; flag_hadis=true;
		
		ViewTreeObserver observer = linear_ayet.getViewTreeObserver();
		// On its first global layout the listener clears the flag and removes itself, so later
		// layout passes leave the flag alone.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (flag_ayet==true) {
					linear_ayet.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
					flag_ayet=false;
				}
			}
		});
		
		ViewTreeObserver observer2 = linear_hadis.getViewTreeObserver();
		observer2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (flag_hadis==true) {
					linear_hadis.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
					flag_hadis=false;
				}
			}
		});
		
		// execute uses AsyncTask's default executor, which runs tasks one after another, so a
		// share ping waits behind any fetch already queued.
		new Load_url(data_type).execute();
		
	}

	/**
	 * Type 0 fetches an ayet, 1 a hadis, 2 both daily items, and 3 only requests the URL passed to
	 * execute.
	 */
	class Load_url extends AsyncTask<String, Void, Void> {
		
		int type;
		/**
		 * Set by any exception; for type 2 both requests share one try, so an ayet failure also
		 * skips the hadis request.
		 */
		boolean failed;

		public Load_url(int type) {
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// While the splash is up no spinner is shown.
			if(flag_splash==false){
				// Type 3 from a share runs without a spinner.
				if (type==0)
					progressBar_ayet.setVisibility(View.VISIBLE);
				else if (type!=3)
					progressBar_hadis.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(String... urls) {
			try 
			{
				// Type 2 enters both this branch and the next.
				if(type==0 || type==2){
					
					URL url;
					if(type==2){
						url = new URL(API_URL + "getAyetGun.php");
					}
					else{
						url = new URL(API_URL + "getAyet.php");
					}
	
			         //open a URL connection
					URLConnection urlConnection = url.openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					// Only the first line is read, so the whole JSON object must arrive on one
					// line.
					String s = reader.readLine();
					reader.close();

					data_ayet = new GsonBuilder().disableHtmlEscaping().create().fromJson(s, Received_Data.class);
				}
				
				if(type==1 || type==2){
					
					URL url;
					if(type==2){
						url = new URL(API_URL + "getHadisGun.php");
					}
					else{
						url = new URL(API_URL + "getHadis.php");
					}
					
					//open a URL connection
					URLConnection urlConnection = url.openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					String s = reader.readLine();
					reader.close();
					
					data_hadis = new GsonBuilder().disableHtmlEscaping().create().fromJson(s, Received_Data.class);
				}
				
				if(type==3){
					// urls[0] is the share-count URL built in clicked_icon; the response is read
					// and discarded.
					URL url = new URL(urls[0]);
					URLConnection urlConnection = url.openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					reader.readLine();
					reader.close();
				}

			} catch (Exception e) 
			{
				// Catching here lets the task always reach onPostExecute, which reports the
				// failure.
				e.printStackTrace();
				failed = true;
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Both items are rewritten on every completion, including type 3, so the unchanged one
			// is set again to the same text; an item that has not loaded yet is left empty.
			if(data_ayet != null) text_ayet.setText("" + data_ayet.text);
			// The "" prefix turns a missing text or source field into the string "null".
			if(data_hadis != null) text_hadis.setText("" + data_hadis.text);
			if(data_ayet != null) text_ayet_source.setText("" + data_ayet.source);
			if(data_hadis != null) text_hadis_source.setText("" + data_hadis.source);
			if(failed && type != 3)
				Toast.makeText(MainActivity.this, "Veriler alinamadi", Toast.LENGTH_LONG).show();

			// The first task to complete closes the splash whether or not it succeeded; later
			// tasks toggle their spinner instead.
			if(flag_splash==true){
				splash.dismiss();
				flag_splash=false;
			}
			else{
				// As in onPreExecute, type 3 has no spinner.
				if(type==0)
					progressBar_ayet.setVisibility(View.INVISIBLE);
				else if(type!=3)
					progressBar_hadis.setVisibility(View.INVISIBLE);	
			}
		}
	}
	

	/**
	 * Handles every icon click. For a share it sets the caption, sends the share-count ping, logs
	 * the event, captures the block and starts the share, in that order.
	 */
	public void clicked_icon(View v) {
		
		// An item that has not loaded has nothing to share, as if its block were not laid out yet.
		if(data_ayet == null) flag_ayet = true;
		if(data_hadis == null) flag_hadis = true;
		
		// The share counter is called only for a share that the checks below let through.
		if(!flag_ayet && (v.getId() == R.id.icon_ayet_facebook||v.getId() == R.id.icon_ayet_twitter || v.getId() == R.id.icon_ayet_instagram||v.getId() == R.id.icon_ayet_other)){
			
			if(isAyetFirst)
				text_share = "Günün Ayeti";
			else
				text_share = "Bugün Bir Ayet Bir Hadis uygulamasında karşılaştığım Ayet";
			
			new Load_url(3).execute(API_URL + "shared.php?ayet=" + data_ayet.id);
		}
		
		if(!flag_hadis && (v.getId() == R.id.icon_hadis_facebook||v.getId() == R.id.icon_hadis_twitter || v.getId() == R.id.icon_hadis_instagram || v.getId() == R.id.icon_hadis_other)){
			
			if(isHadisFirst)
				text_share = "Günün Hadisi";
			else
				text_share = "Bugün Bir Ayet Bir Hadis uygulamasında karşılaştığım Hadis-i Şerif";
			
			new Load_url(3).execute(API_URL + "shared.php?hadis=" + data_hadis.id);
		}
		
		// Each share branch repeats the same guard as the ping above, so a ping is sent only when
		// a share also happens.
		if (v.getId() == R.id.icon_ayet_facebook && !flag_ayet) {
			Answers.getInstance().logShare(new ShareEvent().putMethod("Facebook")
		               .putContentType("ayet")
		               .putContentId(data_ayet.id));
			
			// Capture must come first because start_intent compresses bitmap_result.
			start_capture(0);	//0 for ayet
			start_intent(0);	//0 for facebook
		}
		
		if (v.getId() == R.id.icon_ayet_twitter && !flag_ayet) {
			Answers.getInstance().logShare(new ShareEvent().putMethod("Twitter")
		               .putContentType("ayet")
		               .putContentId(data_ayet.id));
			start_capture(0);	//0 for ayet
			start_intent(1);	//1 for twitter
		}
		
		if (v.getId() == R.id.icon_ayet_instagram && !flag_ayet) {
			Answers.getInstance().logShare(new ShareEvent().putMethod("Instagram")
		               .putContentType("ayet")
		               .putContentId(data_ayet.id));
			start_capture(0);	//0 for ayet
			start_intent(2);	//2 for instagram
		}
		
		if (v.getId() == R.id.icon_ayet_other && (!flag_ayet)) {
			Answers.getInstance().logShare(new ShareEvent().putMethod("Other")
		               .putContentType("ayet")
		               .putContentId(data_ayet.id));
			start_capture(0);	//0 for ayet
			start_intent(3);	//3 for other
		}
		
		if (v.getId() == R.id.icon_hadis_facebook && !flag_hadis) {
			Answers.getInstance().logShare(new ShareEvent().putMethod("Facebook")
		               .putContentType("hadis")
		               .putContentId(data_hadis.id));
			start_capture(1);	//1 for hadis
			start_intent(0);	//0 for Facebook
		}
		
		if (v.getId() == R.id.icon_hadis_twitter && !flag_hadis) {
			Answers.getInstance().logShare(new ShareEvent().putMethod("Twitter")
		               .putContentType("hadis")
		               .putContentId(data_hadis.id));
			start_capture(1);	//1 for hadis
			start_intent(1);	//1 for Twitter
		}
		
		if (v.getId() == R.id.icon_hadis_instagram && !flag_hadis) {
			Answers.getInstance().logShare(new ShareEvent().putMethod("Instagram")
		               .putContentType("hadis")
		               .putContentId(data_hadis.id));
			start_capture(1);	//1 for hadis
			start_intent(2);	//2 for Instagram
		}
		
		if (v.getId() == R.id.icon_hadis_other && (!flag_hadis)) {
			Answers.getInstance().logShare(new ShareEvent().putMethod("Other")
		               .putContentType("hadis")
		               .putContentId(data_hadis.id));
			start_capture(1);	//1 for hadis
			start_intent(3);	//3 for other
		}

		if (v.getId() == R.id.icon_shuffle_ayet) {
			Answers.getInstance().logContentView(new ContentViewEvent().putContentType("ayet"));
			// Reloading re-arms flag_ayet, so ayet sharing is refused until the block has been
			// laid out again.
			prepare_to_show(0);
			
			// After the first shuffle the label and the share caption no longer use the daily
			// wording.
			if(isAyetFirst){
				text_gunun_ayeti.setText("Bir Ayet");
				isAyetFirst = false;
			}
		}

		if (v.getId() == R.id.icon_shuffle_hadis) {
			Answers.getInstance().logContentView(new ContentViewEvent().putContentType("hadis"));
			prepare_to_show(1);
			
			if(isHadisFirst){
				text_gunun_hadisi.setText("Bir Hadis");
				isHadisFirst = false;
			}
		}
	}

	/**
	 * capture_type 0 renders the ayet block and 1 the hadis block; any other value reuses whatever
	 * bitmap an earlier call left. The result is stored in bitmap_result.
	 */
	public void start_capture(int capture_type) 
		{
			// Inflated without a parent, so it is never shown on screen; loadBitmapFromView type 1
			// measures and lays it out itself.
			view_result = LayoutInflater.from(this).inflate(R.layout.fullscreen_image, null);
			RelativeLayout relative_full_image = view_result.findViewById(R.id.relative_full_image);
			
			if(capture_type == 0){
				bitmap = loadBitmapFromView(linear_ayet,0);
				// The container is made square at the block's width: a block 720 px wide gives a
				// 720x720 container.
				relative_full_image.setLayoutParams(new RelativeLayout.LayoutParams(linear_ayet.getWidth(), linear_ayet.getWidth()));
			}
			else if(capture_type == 1){
				bitmap = loadBitmapFromView(linear_hadis,0);
				relative_full_image.setLayoutParams(new RelativeLayout.LayoutParams(linear_hadis.getWidth(), linear_hadis.getWidth()));
			}
			
			ImageView img = view_result.findViewById(R.id.image_fullscreen);
			img.setImageBitmap(bitmap);
			
			bitmap_result = loadBitmapFromView(view_result,1);
		}

	/**
	 * type_intent 0 to 2 target one app each and 3 lets the system choose; any other value saves
	 * the file but starts nothing.
	 */
	public void start_intent(int type_intent) 
	{
		File direct = new File(Environment.getExternalStorageDirectory() + "/BirAyetBirHadis");
		
		if(!direct.exists())
		{
		    direct.mkdirs();
		}
		
		// The file name is fixed, so each share overwrites the previous image.
		String filepath = Environment.getExternalStorageDirectory() + File.separator + "BirAyetBirHadis/upload.png";
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap_result.compress(Bitmap.CompressFormat.PNG, 100, bytes);

		File f = new File(filepath);

		try {
			// write the bytes in file
			f.createNewFile();
			FileOutputStream fo = new FileOutputStream(f);
			try {
				fo.write(bytes.toByteArray());
			} finally {
				// remember close de FileOutput
				fo.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Without the image there is nothing to share.
			Toast.makeText(this, "Resim kaydedilemedi", Toast.LENGTH_LONG).show();
			return;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text_share + " bit.ly/birayetbirhadis");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filepath));
		
		if(type_intent == 0){
			try{
				// setPackage limits the intent to that app; when the app is not installed,
				// startActivity throws and the catch shows a toast.
				shareIntent.setPackage("com.facebook.katana");
				startActivity(shareIntent);
			}
			catch (Exception e) {				
				Toast.makeText(this, "Facebook uygulamasi bulunamadi", Toast.LENGTH_LONG).show();
			}
		}
		else if(type_intent == 1){
			try{
				shareIntent.setPackage("com.twitter.android");
				startActivity(shareIntent);
			}
			catch (Exception e) {				
				Toast.makeText(this, "Twitter uygulamasi bulunamadi", Toast.LENGTH_LONG).show();
			}
		}
		else if(type_intent == 2){
			try{
				shareIntent.setPackage("com.instagram.android");
				startActivity(shareIntent);
			}
			catch (Exception e) {				
				Toast.makeText(this, "Instagram uygulamasi bulunamadi", Toast.LENGTH_LONG).show();
			}
		}
		else if(type_intent == 3){
			// With no package set the system picks the target; this call has no catch.
			startActivity(shareIntent);
		}
	}

	/**
	 * Type 0 draws the view at its current on-screen size, so it must already have been laid out
	 * with a non-zero width and height. Any other type re-measures the view with no size limit,
	 * lays it out at that size and draws it into a square bitmap as wide as the measured width. A
	 * 720x900 measurement gives a 720x720 bitmap with the bottom 180 rows cut off, while a 720x500
	 * measurement leaves the bottom 220 rows transparent.
	 */
	public Bitmap loadBitmapFromView(View v,int type) {
		
		Bitmap returnedBitmap;
		
		if(type==0){
			returnedBitmap = Bitmap.createBitmap(v.getWidth(),v.getHeight(), Bitmap.Config.ARGB_8888);
		}
		else{
			v.setLayoutParams(new ViewGroup.LayoutParams(
			        ViewGroup.LayoutParams.WRAP_CONTENT, 
			        ViewGroup.LayoutParams.WRAP_CONTENT));
			
			v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			 
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			
			returnedBitmap = Bitmap.createBitmap(v.getMeasuredWidth(),v.getMeasuredWidth(), Bitmap.Config.ARGB_8888);
		}
		
		
        
		Canvas c = new Canvas(returnedBitmap);
		v.draw(c);

		return returnedBitmap;
	}
	
	
	/**
	 * Shows the rating dialog on each Back press until the user has answered Yes or No once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	sharedPref = this.getSharedPreferences("rate_control", Context.MODE_PRIVATE);
	    	sharedEditor = sharedPref.edit();
	    	
	    	// Defaults to false, so the dialog appears until one of the answers below stores true.
	    	boolean rate_cont = sharedPref.getBoolean("rate_control", false);
	    	
	    	if(rate_cont)
	    		finish_app();
	    	else{
	    		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setMessage("Siz de oy vererek destek olmak ister misiniz?");
				builder1.setCancelable(true);
				// This answer stores nothing, so the dialog appears again on the next Back press.
				builder1.setPositiveButton("Simdi Degil",	new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						
						Answers.getInstance().logCustom(new CustomEvent("Rate App")
				    		   .putCustomAttribute("Answer", "Not Now"));
						
						finish_app();
							}
				});
				builder1.setNegativeButton("Evet", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
							
						Answers.getInstance().logCustom(new CustomEvent("Rate App")
					    		   .putCustomAttribute("Answer", "Yes"));
							
						// clear wipes every key in the rate_control preferences before the single
						// flag is written back.
						sharedEditor.clear();
						sharedEditor.putBoolean("rate_control", true);
						sharedEditor.commit();
							
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Opens the app's store page.
						intent.setData(Uri.parse("market://details?id=com.welvinix.birayetbirhadis"));
						startActivity(intent);
						finish_app();
						}
				});
				builder1.setNeutralButton("Hayir", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						Answers.getInstance().logCustom(new CustomEvent("Rate App")
					    		   .putCustomAttribute("Answer", "No"));
						
						sharedEditor.clear();
						sharedEditor.putBoolean("rate_control", true);
						sharedEditor.commit();
						
						finish_app();
						}
				});
				AlertDialog alert11 = builder1.create();
				alert11.show();
	    	}
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	public void finish_app(){
		finish();
	}
	
}
