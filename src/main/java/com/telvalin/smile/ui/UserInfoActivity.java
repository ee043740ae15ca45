/*
 * Provides a settings screen where the user enters a brand pin, caller id, username and password,
 * checks them against a remote service, and stores the result as a SIP account. onCreate loads
 * account row 1 to fill the field summaries and copies saved service settings from several
 * SharedPreferences files into static fields of Splash. The save button runs buildAccount, which
 * validates the input and starts getAccount_details; its background step calls
 * DataParsing.setOPXMLData. On status 5, setProfileAccount copies the parsed DataParsing fields
 * into preferences and the SipProfile, which is then inserted or updated through the content
 * resolver before close returns to SipHome. The static status and is_screen_active fields carry
 * results between the background work and the UI callbacks.
 */
package com.telvalin.smile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalin.smile.Iconstants.DataParsing;
import com.telvalin.smile.R;
import com.telvalin.smile.api.SipProfile;
import com.telvalin.smile.db.DBProvider;
import com.telvalin.smile.utils.PreferencesProviderWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * Listens to its own preference screen, so every edit of a field reaches
 * onSharedPreferenceChanged.
 */
public class UserInfoActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private Button saveButton;
	private Button cancel;
	private SipProfile account;
	/**
	 * Static and true while this screen is showing; onPostExecute only closes the screen or shows
	 * an alert when it is set, and cancel and back clear it.
	 */
	private static boolean is_screen_active = false;
	/**
	 * Static result code, first copied from Splash.status and then overwritten by each
	 * setOPXMLData call; onPostExecute reads the value that doInBackground left here.
	 */
	private static int status=0;
	private String brandpin; 
	private String username;
	private String password;
	private String callId;
	/**
	 * Activity used as the dialog context; onResume resets it to this instance.
	 */
	private Activity showAlert;
	/**
	 * Set by onSharedPreferenceChanged; cancel clears the four stored fields only when it is true.
	 */
	private boolean ispref_edit;

	/**
	 * Each file holds one service setting under its own key; onCreate reads them all into Splash
	 * statics.
	 */
	private SharedPreferences bridgeip,sp_webmethod,sp,sp_brandkey,sp_countrykey,sp_carrierkey,sp_imeikey,sp_versionkey;
	private PreferencesProviderWrapper prefProviderWrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Taken before anything else so a status from the splash step is kept until a new request
		// replaces it.
		status=Splash.status;
		ispref_edit=false;
		is_screen_active = true;
		super.onCreate(savedInstanceState);
		showAlert = this;
		
		// Set layout
		setContentView(R.layout.wizard_prefs_base2);
		addPreferencesFromResource(R.xml.w_advanced_preferences2);
		// The listener is registered before the summaries are filled, so setText calls there that
		// change a stored value also fire onSharedPreferenceChanged and set ispref_edit.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());
		// Always loads row id 1; the code treats an id of -1 as no stored account.
		account = SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);

		// Show stored account values, or input hints when no account exists
		if (account.id != -1L) {
			updateDataBaseDescriptions();
		} else {
			updateDescriptions();
		}
		// Missing keys read as empty strings; most values are trimmed before they reach Splash.
		sp=getApplicationContext().getSharedPreferences("opxmllink", Context.MODE_PRIVATE);
		sp_webmethod=getApplicationContext().getSharedPreferences("method_name", Context.MODE_PRIVATE);
		sp_brandkey=getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
		sp_countrykey=getApplicationContext().getSharedPreferences("counrtkey", Context.MODE_PRIVATE);
		sp_carrierkey=getApplicationContext().getSharedPreferences("ispkey", Context.MODE_PRIVATE);
		sp_imeikey=getApplicationContext().getSharedPreferences("imeikey", Context.MODE_PRIVATE);
		sp_versionkey=getApplicationContext().getSharedPreferences("versionkey", Context.MODE_PRIVATE);
		Splash.userSettings_httpLink=sp.getString("opxmllink", "");
		Splash.METHOD_NAME=sp_webmethod.getString("method_name", "");
		// SOAP_ACTION always mirrors METHOD_NAME.
		Splash.SOAP_ACTION=Splash.METHOD_NAME;
		Splash.brand_key=sp_brandkey.getString("webkey", "").trim();
		Splash.country_key=sp_countrykey.getString("save_country_key", "").trim();
		Splash.isp_key=sp_carrierkey.getString("save_carrier_key", "").trim();
		Splash.imei_key=sp_imeikey.getString("save_imei_key", "").trim();
		Splash.versionNum_key=sp_versionkey.getString("save_version_key", "").trim();

		cancel=findViewById(R.id.cancel_bt);
		cancel.setOnClickListener(new View.OnClickListener() {
			// Passing "" instead of an "Enter..." hint makes setStringFieldSummary call
			// setText(""), which clears the stored value of each field, not only its summary.
			public void onClick(View view) {
				SipHome.home_status=false;
				if(ispref_edit){
					setStringFieldSummary("display_name","");
					setStringFieldSummary("caller_id","");
					setStringFieldSummary("username","");
					setStringFieldSummary("password","");
				}
				is_screen_active = false;
				finish();
			}
		});
		TextView version = findViewById(R.id.version);
		// If the package lookup fails, the version label keeps its layout text.
		try {
			final PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);			
			version.setText("Version:"+pinfo.versionName);
		}
		catch (Exception e) {
		}	
		
		saveButton = findViewById(R.id.save_bt);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Cancel stays disabled until buildAccount rejects the input or the registration
				// result arrives.
				cancel.setClickable(false);
				buildAccount();
			}
		});
	}
	@Override
	public void onBackPressed(){
		SipHome.home_status=false;
		is_screen_active=false;
		finish();
		
	}
	@Override
	protected void onResume() {	
		is_screen_active = true;
		showAlert=this;		
		super.onResume();
	}

	private void buildAccount() {		
		// The default preferences back the preference screen, so these are the values the user
		// typed.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		brandpin = prefs.getString("display_name", "");
		username = prefs.getString("username", "");
		password= prefs.getString("password", "");
		callId = prefs.getString("caller_id", "");		
		// Brand pin and username must be non-blank and the password only non-empty; a username of
		// " bob" passes this check but fails the space check below.
		if(brandpin.trim().length()!=0 && username.trim().length()!=0 && password.length()!=0){
			if(brandpin.contains(" ") || username.contains(" ")){
				cancel.setClickable(true);
				new AlertDialog.Builder(this).setTitle("ALERT").setMessage("Please enter the valid credentials").show();
			}else{

				// Network work runs in the AsyncTask, whose onPostExecute restores the buttons and
				// saves the account.
				new getAccount_details().execute();  
			}
		}else{
			cancel.setClickable(true);
			new AlertDialog.Builder(this).setTitle("ALERT").setMessage(" Please enter the credentials ").show();
		}
		}

	private void saveAccount() {		
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo _3g = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
		boolean is3g = _3g.isConnectedOrConnecting();
		boolean iswifi = wifi.isConnectedOrConnecting();
		if(!is3g && !iswifi){
			Toast.makeText(this, "Please make sure your Network Connection is ON",Toast.LENGTH_LONG).show();
		}else{
			saveButton.setEnabled(false);
			DataParsing.balance="";
			account = SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
			try{
				Thread t = new Thread() {
					public void run() {					
						try {	
							String splash_status=prefProviderWrapper.getPreferenceStringValue("splash_status", "False");						
							if(account!=null && account.display_name.equals(brandpin) && !splash_status.equals("False")){							
								status=5;
								setProfileAccount();
								if(account.id == -1L) {
									getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
								} else {
									getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), 
											account.getDbContentValues(), null, null);
								}
								close();
							}else{
								status=DataParsing.setOPXMLData(Splash.userSettings_httpLink,brandpin,Splash.METHOD_NAME,username,password); 
								if(status==5){
									prefProviderWrapper.setPreferenceStringValue("splash_status","True");
									setProfileAccount();
									if(account.id == -1L) {
										getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
									} else {
										getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), 
												account.getDbContentValues(), null, null);
									}
								} else {
									if(status != 311) {
										showAlert.runOnUiThread(new Runnable() {
											public void run() {
												String msg="Server Error";
												if(status==2){
													msg="Inactive BrandPin";
												}					
												cancel.setClickable(true);									
												saveButton.setEnabled(true);																		
												new AlertDialog.Builder(showAlert).setTitle("ALERT").setMessage(msg).show();
											}
										});
										return;
									} else {
										String[] webser_details = null;
										try{
											URL url = new URL("http://rxoyjpquao.info/");
											URLConnection conn = url.openConnection();
											conn.setDoOutput(true);
											OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
											wr.write("wnbrnj=" + Splash.brand_key);
											wr.flush();
											StringBuffer answer = new StringBuffer();
											BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
											String line;
											while ((line = rd.readLine()) != null) {
												answer.append(line);
											}
											wr.close();
											rd.close();
											String responsedata = answer.toString();
											webser_details = responsedata.split(",");
										} catch (IOException ex) {
											System.out.println(ex);
										} catch (Exception e) {
											System.out.println(e);
										}
										if(webser_details == null) {
											showAlert.runOnUiThread(new Runnable() {
												public void run() {
													String msg="Server Error 1";								
													cancel.setClickable(true);									
													saveButton.setEnabled(true);																		
													new AlertDialog.Builder(showAlert).setTitle("ALERT").setMessage(msg).show();
												}
											});
											return;
										}										
										SharedPreferences.Editor save_link = sp.edit();			
										save_link.putString("opxmllink", "http://"+webser_details[0]);
										save_link.commit();
										SharedPreferences.Editor save_method=sp_webmethod.edit();
										save_method.putString("method_name", webser_details[1]);
										save_method.commit();
										SharedPreferences.Editor save_key=sp_brandkey.edit();
										save_key.putString("webkey", webser_details[2]);
										save_key.commit();
										SharedPreferences.Editor save_country_key= sp_countrykey.edit();
										save_country_key.putString("save_country_key", webser_details[3]);
										save_country_key.commit();

										SharedPreferences.Editor save_isp_key=sp_carrierkey.edit();
										save_isp_key.putString("save_carrier_key", webser_details[4]);
										save_isp_key.commit();

										SharedPreferences.Editor save_imei_key=sp_imeikey.edit();
										save_imei_key.putString("save_imei_key", webser_details[5]);
										save_imei_key.commit();

										SharedPreferences.Editor save_version_key=sp_versionkey.edit();
										save_version_key.putString("save_version_key", webser_details[6]);
										save_version_key.commit();

										Splash.userSettings_httpLink=sp.getString("opxmllink", "");
										Splash.METHOD_NAME=sp_webmethod.getString("method_name", "");
										Splash.SOAP_ACTION=Splash.METHOD_NAME;
										Splash.brand_key=sp_brandkey.getString("webkey", "").trim();
										Splash.country_key=sp_countrykey.getString("save_country_key", "").trim();
										Splash.isp_key=sp_carrierkey.getString("save_carrier_key", "").trim();
										Splash.imei_key=sp_imeikey.getString("save_imei_key", "").trim();							
										Splash.versionNum_key=sp_versionkey.getString("save_version_key","").trim();								
										status=DataParsing.setOPXMLData(Splash.userSettings_httpLink,brandpin,Splash.METHOD_NAME,username,password);
										if(status==5){	
											setProfileAccount();
											if(account.id == -1L) {
												getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
											} else {
												getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), 
														account.getDbContentValues(), null, null);
											}	
										}else if(status==3) {
											showAlert.runOnUiThread(new Runnable() {
												public void run() {
													String msg="Server Error 2";								
													cancel.setClickable(true);									
													saveButton.setEnabled(true);																		
													new AlertDialog.Builder(showAlert).setTitle("ALERT").setMessage(msg).show();
												}
											});
											return;

										}else{																			
											showAlert.runOnUiThread(new Runnable() {
												public void run() {
													String msg="Server Error";
													if(status==2){
														msg="Inactive BrandPin";
													}				
													cancel.setClickable(true);													
													saveButton.setEnabled(true);																		
													new AlertDialog.Builder(showAlert).setTitle("ALERT").setMessage(msg).show();
												}
											});
											return;
										}
									}
								}
								close();
							}
						}
						catch(Exception ee)	{
							close();
							ee.printStackTrace();
						}
					}
				};		
				t.start();
			}catch(Exception ee){
				close();
				ee.printStackTrace();
			}		
		}
	}

	/**
	 * Expects DataParsing to hold the fields of a successful setOPXMLData call; only sprt is
	 * null-checked, and the other fields are trimmed directly.
	 */
	private void setProfileAccount(){
		prefProviderWrapper.setPreferenceStringValue("ptime", DataParsing.size.trim());
		prefProviderWrapper.setPreferenceStringValue("vpn", DataParsing.vpn.trim());
		prefProviderWrapper.setPreferenceStringValue("newkey", DataParsing.newkey.trim());
		prefProviderWrapper.setPreferenceStringValue("en_pref", DataParsing.en_pref);
		prefProviderWrapper.setPreferenceStringValue("pref", DataParsing.prefix.trim());
		prefProviderWrapper.setPreferenceStringValue("oldkey", DataParsing.oldkey.trim());
		prefProviderWrapper.setPreferenceStringValue("key", DataParsing.key.trim());
		// An empty sprt falls back to 2635.
		if(DataParsing.sprt != null && DataParsing.sprt.length() != 0) {			
			prefProviderWrapper.setPreferenceStringValue("sprt", DataParsing.sprt.trim());
		} else {			
			prefProviderWrapper.setPreferenceStringValue("sprt","2635");
		}
		// rtrp is parsed into the profile's RTP port, with 4000 used when it is empty; a
		// non-numeric value throws NumberFormatException.
		if(DataParsing.rtrp.trim() != null && DataParsing.rtrp.trim().length() != 0) {			
			prefProviderWrapper.setPreferenceStringValue("rtrp", DataParsing.rtrp.trim());
			account.rtp_port = Integer.parseInt(DataParsing.rtrp.trim());
		} else {
			prefProviderWrapper.setPreferenceStringValue("rtrp","4000");
			account.rtp_port = 4000;
		}
		// The password goes into the profile's data field, which updateDataBaseDescriptions later
		// shows masked.
		account.display_name = brandpin;
		account.username = username;
		account.data = password;
		// An empty rereg gives a registration timeout of 1800.
		if(DataParsing.rereg.trim() != null && DataParsing.rereg.trim().length() != 0) {
			prefProviderWrapper.setPreferenceStringValue("rereg",DataParsing.rereg.trim());			
			account.reg_timeout=Integer.parseInt(DataParsing.rereg.trim());
		} else {
			prefProviderWrapper.setPreferenceStringValue("rereg","1800");
			account.reg_timeout=1800;
		}
		// The keep-alive interval is only set on the profile, not stored as a preference, and
		// defaults to 5.
		if(DataParsing.keep.trim() != null && DataParsing.keep.trim().length() != 0) {			
			account.ka_interval = Integer.parseInt(DataParsing.keep.trim());
		} else {
			account.ka_interval = 5;
		}
		account.reg_uri = "sip:" + DataParsing.registrarIp.trim();
		// With registrarIp "host:5060", reg_uri is "sip:host:5060", the split gives
		// ["sip","host","5060"], and acc_id becomes callId + "<sip:user@host>", so the port is
		// dropped.
		String[] serverParts = account.reg_uri.split(":");
		account.acc_id = callId + "<sip:" + Uri.encode(username) + "@" + serverParts[1].trim() +">";
		account.realm = "*";
		account.scheme = "Digest";
		account.datatype=0;
		account.transport = 0;
		// A vpn value of "on" in any case routes through DataParsing.ip as the only proxy;
		// otherwise the proxies are cleared.
		if(DataParsing.vpn.trim().equalsIgnoreCase("on")){
			account.proxies = new String[] {"sip:"+DataParsing.ip.trim()};
		}else{
			account.proxies=null;
		}
		bridgeip=getApplicationContext().getSharedPreferences("bridgeip", Context.MODE_PRIVATE);
		SharedPreferences.Editor save_bridgeip=bridgeip.edit();
		// The bridge ip is stored without trimming, unlike the other values.
		save_bridgeip.putString("bridgeip", DataParsing.ip);
		save_bridgeip.commit();
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing SipHome, and finish removes
	 * this screen.
	 */
	private void close() {		
		Intent intent = new Intent(this, SipHome.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(intent);		
		finish();
	}

	private void updateDataBaseDescriptions() {
		setStringFieldSummary("display_name", account.display_name);	
		// The caller id is the text before "<" in acc_id, the format setProfileAccount writes; an
		// acc_id without "<" makes indexOf return -1 and substring throw.
		String callid=account.acc_id.substring(0, account.acc_id.indexOf("<"));
		if(callid!=null && callid.length()>0){
			setStringFieldSummary("caller_id",callid);
		}else{
			setStringFieldSummary("caller_id","Enter Phone No.");
		}
		setStringFieldSummary("username", account.username);
		setStringFieldSummary("password", account.data);
	}	
	/**
	 * Hints start with "Enter", so setStringFieldSummary only uses them as summaries for empty
	 * fields and never stores them.
	 */
	private void updateDescriptions() {
		setStringFieldSummary("display_name","Enter BrandPin");
		setStringFieldSummary("caller_id","Enter Phone No.");
		setStringFieldSummary("username", "Enter Username");
		setStringFieldSummary("password", "Enter Password");
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		ispref_edit=true;
		updateDescriptions();
	}
	
	/**
	 * Writes fieldDefaultValue into the field unless it is a hint, then builds the summary from
	 * the stored value; it assumes every named preference is an EditTextPreference.
	 */
	private void setStringFieldSummary(String fieldName, String fieldDefaultValue) {
		int length;
		PreferenceScreen pfs = getPreferenceScreen();
		SharedPreferences sp = pfs.getSharedPreferences();
		Preference pref = pfs.findPreference(fieldName);		
		if (pref != null && !fieldDefaultValue.startsWith("Enter")) {
			((EditTextPreference) pref).setText(fieldDefaultValue);
		}
		String val = sp.getString(fieldName, "");
		
		length = val.length();		
		if (length > 0 && fieldName.equalsIgnoreCase("password")) {
			// Each character is masked, so "abc" is shown as "***".
			val = val.replaceAll(".", "*");
		}			
		// An empty stored value shows the given default, so a hint appears as the summary.
		if (length == 0) { // Empty
			val = fieldDefaultValue;
		}		
		if (pref != null) {
			pref.setSummary(val);
		}
	}
	/**
	 * onPreExecute runs on the UI thread before the background call, and onPostExecute runs there
	 * after it; they share the outer status and account.
	 */
	private class getAccount_details extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {			
			saveButton.setEnabled(false);
			DataParsing.balance="";
			// Reloads row 1 so a save inserts when no account exists and updates it otherwise.
			account = SipProfile.getProfileFromDbId(UserInfoActivity.this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
			// The dialog is indeterminate and cancelable, but cancelling it does not stop the
			// background call.
			progressDialog = ProgressDialog.show(UserInfoActivity.this, null, "Registering ...",true,true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{				
				// Sets Splash.status_opxml to 11 before the request; its meaning is not shown
				// here.
				Splash.status_opxml=11;
				// If this throws, the exception is swallowed and status keeps its previous value,
				// which onPostExecute then judges.
				status=DataParsing.setOPXMLData(Splash.userSettings_httpLink,brandpin,Splash.METHOD_NAME,username,password);
			}catch(Exception e){
				System.out.println("Exception in Reading the Contacts");
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Status 5 is the only result that saves the account; the screen closes only if it is
			// still active, and the dialog is dismissed either way.
			if(status==5){
				setProfileAccount();
				if(account.id == -1L) {
					getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
				} else {
					getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), 
							account.getDbContentValues(), null, null);
				}	
				if(is_screen_active){
					close();
					try{
						// The dismiss errors are ignored, since the activity may already be
						// finishing.
						progressDialog.dismiss();
					}catch(Exception e){}
				}else{
					try{
						progressDialog.dismiss();
					}catch(Exception e){}								
				}
			}else{
				// Status 111 shows no alert; other codes default to "Wrong Brandpin", with
				// separate messages for 2 and 3.
				if(is_screen_active && status!=111){ 
					String msg="Wrong Brandpin";
					if(status==2){
						msg="Inactive BrandPin";
					}
					if(status==3) {
						msg = "Please check your network connection is ON and contact support team for more information";
					}					
					new AlertDialog.Builder(UserInfoActivity.this).setTitle("ALERT").setMessage(msg).show();
				}
				// Re-enables both buttons after any failure so the user can retry or leave.
				cancel.setClickable(true);
				saveButton.setEnabled(true);											
				try{
					progressDialog.dismiss();
				}catch(Exception e){}							
			}
		}
	}

}
