/*
 * Robolectric tests of UserInfoActivity, the account screen. A provisioning server process from
 * stubs is started once per class, and each test points the screen at it through the "opxmllink"
 * preference, fills the fields, clicks buttons and checks the stored SipProfile row, the
 * preferences written, the next activity and the alerts shown. AsyncTasks go to a paused executor,
 * so save() must run the queued background work and then idle the main looper before results
 * appear.
 */
package com.telvalin.smile.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.telvalin.smile.R;
import com.telvalin.smile.api.SipProfile;
import com.telvalin.smile.db.DBProvider;
import com.telvalin.smile.utils.PreferencesProviderWrapper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
	private static Process server;
	private static String serverLink;
	private PausedExecutorService executor;

	/** Starts the provisioning stand-in from stubs/ on a free port. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Runs the single-file source with the same JVM as the tests; port argument 0 makes the
		// server pick a free port.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ProvisioningServer.java", "0")
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		serverLink = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1) + "/";
	}

	@AfterClass
	public static void stopServer() {
		// The server runs until killed, so it must be destroyed here.
		server.destroy();
	}

	@Before
	public void runAsyncTasksOnDemand() {
		// A fresh executor per test holds AsyncTasks queued until save calls runAll.
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@Test
	public void opensWithHintsAndVersionWhenNoAccountIsStored() {
		UserInfoActivity activity = open(serverLink);
		// With no account stored, each field's summary shows its hint.
		assertEquals("Enter BrandPin", summary(activity, "display_name"));
		assertEquals("Enter Phone No.", summary(activity, "caller_id"));
		assertEquals("Enter Username", summary(activity, "username"));
		assertEquals("Enter Password", summary(activity, "password"));
		assertEquals("Version:1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void editedFieldShowsItsValueAndEmptiedFieldItsHint() {
		UserInfoActivity activity = open(serverLink);
		field(activity, "display_name").setText("1234");
		field(activity, "password").setText("secret");
		assertEquals("1234", summary(activity, "display_name"));
		// The password summary shows one asterisk per character: "secret" has 6, giving "******".
		assertEquals("******", summary(activity, "password"));
		field(activity, "display_name").setText("");
		assertEquals("Enter BrandPin", summary(activity, "display_name"));
	}

	@Test
	public void cancelAndBackLeaveTheScreen() {
		UserInfoActivity activity = open(serverLink);
		field(activity, "username").setText("alice");
		// Setting the flag first shows that leaving through Cancel is what clears it.
		SipHome.home_status = true;
		activity.findViewById(R.id.cancel_bt).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(SipHome.home_status);
		// Cancel also empties the fields it leaves.
		assertEquals("", field(activity, "username").getText());

		activity = open(serverLink);
		SipHome.home_status = true;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertFalse(SipHome.home_status);
	}

	@Test
	public void saveWithActiveBrandPinStoresAccountAndSettingsThenOpensSipHome() {
		UserInfoActivity activity = register("1234", "5551234");
		assertEquals(SipHome.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// Id 1 because each test starts with an empty database, where the first insert gets 1.
		SipProfile account = SipProfile.getProfileFromDbId(activity, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals("1234", account.display_name);
		assertEquals("alice", account.username);
		assertEquals("pw", account.data);
		assertEquals("5551234<sip:alice@127.0.0.1>", account.acc_id);
		assertEquals("sip:127.0.0.1:5060", account.reg_uri);
		assertArrayEquals(new String[] {"sip:127.0.0.1:5070"}, account.proxies);
		assertEquals(600, account.reg_timeout);
		assertEquals(15, account.ka_interval);
		assertEquals(4020, account.rtp_port);
		PreferencesProviderWrapper settings = new PreferencesProviderWrapper(activity);
		assertEquals("20", settings.getPreferenceStringValue("ptime", ""));
		assertEquals("5080", settings.getPreferenceStringValue("sprt", ""));
		// The bridge address is kept in its own "bridgeip" preferences file, not
		// PreferencesProviderWrapper's.
		assertEquals("127.0.0.1:5070", activity.getSharedPreferences("bridgeip", Context.MODE_PRIVATE).getString("bridgeip", ""));
	}

	@Test
	public void reopenShowsStoredAccountAndSecondSaveUpdatesIt() {
		register("1234", "5551234");
		// After this the default preferences can't supply the summaries below, so they have to
		// match the account register saved.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		UserInfoActivity activity = open(serverLink);
		assertEquals("1234", summary(activity, "display_name"));
		assertEquals("5551234", summary(activity, "caller_id"));
		assertEquals("alice", summary(activity, "username"));
		// "pw" has two characters, giving "**".
		assertEquals("**", summary(activity, "password"));

		// A brand with vpn off and no timers: no proxy, the default timers and ports
		activity = register("4321", "5559999");
		assertTrue(activity.isFinishing());
		SipProfile account = SipProfile.getProfileFromDbId(activity, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals("4321", account.display_name);
		assertEquals("5559999<sip:alice@127.0.0.1>", account.acc_id);
		assertNull(account.proxies);
		assertEquals(1800, account.reg_timeout);
		assertEquals(5, account.ka_interval);
		assertEquals(4000, account.rtp_port);
		assertEquals("2635", new PreferencesProviderWrapper(activity).getPreferenceStringValue("sprt", ""));
		// The second save changed row 1 instead of inserting a row, so looking up id 2 finds
		// nothing and gives id -1.
		assertEquals(-1L, SipProfile.getProfileFromDbId(activity, 2, DBProvider.ACCOUNT_FULL_PROJECTION).id);
	}

	@Test
	public void saveAlertsWhenCredentialsOrBrandPinAreRefused() throws Exception {
		UserInfoActivity activity = open(serverLink);
		enter(activity, "1234", "5551234", "alice", "");
		// The checks share one activity; save resets earlier dialogs, so each message is that
		// save's own.
		assertEquals("Please enter the credentials", save(activity).trim());
		enter(activity, "12 34", "5551234", "alice", "pw");
		assertEquals("Please enter the valid credentials", save(activity));
		enter(activity, "2222", "5551234", "alice", "pw");
		assertEquals("Inactive BrandPin", save(activity));
		enter(activity, "9999", "5551234", "alice", "pw");
		// The server answers a pin it doesn't know with status 1, which the screen shows as a
		// wrong pin.
		assertEquals("Wrong Brandpin", save(activity));
		// Refused saves leave the screen open and Cancel still usable.
		assertFalse(activity.isFinishing());
		assertTrue(activity.findViewById(R.id.cancel_bt).isClickable());

		int closedPort;
		// The socket is closed again before use, so nothing listens on that port and the request
		// is refused, which shows the network alert.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		activity = open("http://127.0.0.1:" + closedPort + "/");
		enter(activity, "1234", "5551234", "alice", "pw");
		assertEquals("Please check your network connection is ON and contact support team for more information", save(activity));
	}

	private static UserInfoActivity open(String link) {
		// Written before the activity is created, because the screen takes its server link from
		// this preference.
		RuntimeEnvironment.getApplication().getSharedPreferences("opxmllink", Context.MODE_PRIVATE)
				.edit().putString("opxmllink", link).commit();
		return Robolectric.setupActivity(UserInfoActivity.class);
	}

	private UserInfoActivity register(String brandPin, String callerId) {
		UserInfoActivity activity = open(serverLink);
		enter(activity, brandPin, callerId, "alice", "pw");
		save(activity);
		return activity;
	}

	private static void enter(UserInfoActivity activity, String brandPin, String callerId, String username, String password) {
		field(activity, "display_name").setText(brandPin);
		field(activity, "caller_id").setText(callerId);
		field(activity, "username").setText(username);
		field(activity, "password").setText(password);
	}

	/** Clicks Save, lets the registration finish and gives the alert's message, or null when none showed. */
	private String save(UserInfoActivity activity) {
		// Clears dialogs from earlier saves so getLatestAlertDialog gives null when this save
		// shows none.
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.save_bt).performClick();
		// runAll first performs the background registration, then idling the main looper delivers
		// its result, which shows the alert or starts SipHome; in the other order nothing would
		// show yet.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	@SuppressWarnings("deprecation")
	private static EditTextPreference field(UserInfoActivity activity, String key) {
		// Every key looked up here must be an EditTextPreference on the screen, or the cast fails.
		return (EditTextPreference) activity.findPreference(key);
	}

	private static String summary(UserInfoActivity activity, String key) {
		// valueOf turns a null summary into the text "null".
		return String.valueOf(field(activity, key).getSummary());
	}
}
