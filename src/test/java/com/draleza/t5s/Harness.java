package com.draleza.t5s;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.Intent;
import android.os.Looper;

import com.draleza.t5s.activity.LoginActivity;
import com.draleza.t5s.activity.MainActivity;
import com.draleza.t5s.util.Preferences;
import com.draleza.t5lib.net.T5RestClient;
import com.loopj.android.http.AsyncHttpClient;
import com.sromku.simple.fb.SimpleFacebook;

import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The tests' one helper: the stand-in server (started once, emptied before each test), the
 * sign-in account and idling the main looper until an answer came.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	/**
	 * Port 0 lets the system pick a free port. Being static, one server serves every test class.
	 */
	protected static final stubserver.StubServer server = stubserver.StubServer.start(0);

	static {
		// These properties are set in the static block, before any app class reads them. S3.BUCKET
		// is fixed when S3 loads, so a later setting would be missed.
		String base = "http://127.0.0.1:" + server.getPort();
		System.setProperty("t5.api", base + "/api/");
		System.setProperty("t5.bucket", base + "/images/");
		// loopj hands its one HttpContext to every request, so a request's proxy-auth step could read
		// the connection of one running beside it, already released (ConnectionShutdownException,
		// not retried). Each request thread keeps its own attributes here.
		ThreadLocal<HttpContext> own = ThreadLocal.withInitial(BasicHttpContext::new);
		try {
			// This is a private field of loopj's client, reached by reflection. Every request of
			// the app's client now sees its own thread's context.
			Field context = AsyncHttpClient.class.getDeclaredField("httpContext");
			context.setAccessible(true);
			context.set(client(), new HttpContext() {
				public Object getAttribute(String id) { return own.get().getAttribute(id); }
				public void setAttribute(String id, Object value) { own.get().setAttribute(id, value); }
				public Object removeAttribute(String id) { return own.get().removeAttribute(id); }
			});
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The app's one loopj client. */
	private static AsyncHttpClient client() throws ReflectiveOperationException {
		// client is a static field, so it is read with a null instance.
		Field client = T5RestClient.class.getDeclaredField("client");
		client.setAccessible(true);
		return (AsyncHttpClient) client.get(null);
	}

	@Before
	public void resetServer() {
		// Every test starts from an empty server and an empty contact list. The provider is
		// registered anew on each run.
		server.reset();
		contacts.clear();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		SimpleFacebook.signInAs(null, null, null, null);
	}

	/**
	 * Runs the main looper until no request to the server is under way and every answer came,
	 * so that none lands on a later step, or on the next test.
	 */
	@After
	public void settle() {
		try {
			ThreadPoolExecutor pool = (ThreadPoolExecutor) client().getThreadPool();
			int[] quiet = { 0 };
			// The pool must be idle on three checks in a row. An answer handled on the looper may
			// start another request, so one idle check is not enough. The count resets to 0
			// whenever a thread is busy.
			waitFor(() -> (quiet[0] = pool.getActiveCount() == 0 ? quiet[0] + 1 : 0) > 2);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The phone's contacts: rows of id, lookup key, name, photo uri and number. */
	public static final List<Object[]> contacts = new ArrayList<>();

	public static class ContactsProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns follow the caller's projection. Each row in contacts must have exactly
			// as many values, or addRow throws.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : contacts) {
				cursor.addRow(row);
			}
			return cursor;
		}

		/**
		 * Only query is used; the other operations change nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/** Runs the main looper until the condition holds; fails after 30 seconds (an unreachable server takes loopj five retries). */
	public static void waitFor(BooleanSupplier condition) {
		// Wall-clock time is used, not the looper's clock, because requests run on real threads.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling runs every task posted to the main looper, loopj's answers included.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Calls the stand-in server as another phone would; answers a JSONObject or JSONArray. */
	public static Object http(String method, String path, String token, String... form) {
		try {
			// The token is sent as the raw Authorization value.
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("t5.api") + path).openConnection();
			c.setRequestMethod(method);
			if (token != null) {
				c.setRequestProperty("Authorization", token);
			}
			if (form.length > 0) {
				StringBuilder body = new StringBuilder();
				// form holds name, value pairs. An odd count throws, wrapped in RuntimeException.
				// Only the values are URL-encoded.
				for (int i = 0; i < form.length; i += 2) {
					body.append(i > 0 ? "&" : "").append(form[i]).append('=')
							.append(URLEncoder.encode(form[i + 1], "UTF-8"));
				}
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			// Status 400 and above is read from the error stream, so an error body is returned
			// instead of thrown.
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			// nextValue returns a JSONObject or a JSONArray, depending on the body's first
			// character.
			return new JSONTokener(bytes.toString("UTF-8")).nextValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers a player on the server as their own phone would; answers the user with api_token. */
	public static JSONObject register(String fbToken, String first, String last, String phone) {
		// nick_name is always the first name plus "y".
		return (JSONObject) http("POST", "users", null, "facebook_oauth_token", fbToken,
				"first_name", first, "last_name", last, "nick_name", first + "y", "phone_number", phone);
	}

	/**
	 * A registered player returns to the app: the saved Facebook token signs them in silently and
	 * LoginActivity hands on to MainActivity, which is then started and answered.
	 */
	public static ActivityController<MainActivity> signIn(String fbToken, String first, String last, String phone) {
		register(fbToken, first, last, phone);
		SimpleFacebook.signInAs(fbToken, first, last, first + "@example.com");
		// The token must be stored before LoginActivity is built, as the activity reads it at
		// start.
		Preferences.add(Preferences.FACEBOOK_TOKEN, fbToken);
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// The login screen finishes once it has started MainActivity.
		waitFor(() -> login.get().isFinishing());
		Intent next = shadowOf(login.get()).getNextStartedActivity();
		// The login activity is torn down before MainActivity is built from its intent.
		login.pause().stop().destroy();
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}
}
