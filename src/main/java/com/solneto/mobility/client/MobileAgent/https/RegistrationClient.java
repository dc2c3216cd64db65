/*
 * Sends a Register as JSON in an HTTPS POST and parses the JSON reply into a DeviceRegistration.
 * Failures are shown as dialogs posted through runOnUiThread, and the method returns null. The
 * context must be an Activity for that cast to work, and since the request is made synchronously,
 * callers on Android must run it off the main thread.
 */
package com.solneto.mobility.client.MobileAgent.https;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.solneto.mobility.client.MobileAgent.R;
import com.solneto.mobility.client.MobileAgent.model.DeviceRegistration;
import com.solneto.mobility.client.MobileAgent.model.Register;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class RegistrationClient {

	/**
	 * Wrapped as a Runnable so it can be handed to runOnUiThread. The null button listener just
	 * dismisses the dialog.
	 */
	private class ErrorDialogTask implements Runnable {
		public final Context context;

		public final String message;

		public final String title;

		public ErrorDialogTask(final Context ctxt, final String ttl, final String msg) {
			context = ctxt;
			message = msg;
			title = ttl;
		}

		@Override
		public void run() {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message).setCancelable(false)
					.setPositiveButton(R.string.ok, null);
			final AlertDialog alertDialog = builder.create();
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.show();

		}
	}

	/**
	 * Dates are read as epoch milliseconds, e.g. 0 becomes the epoch start. The adapter only
	 * deserializes, so Dates being sent are written in Gson's default form.
	 */
	private GsonBuilder createGson() {
		final GsonBuilder gson = new GsonBuilder();
		gson.registerTypeAdapter(Date.class, new JsonDeserializer() {

			public Date deserializeDate(final JsonElement json, final Type typeOfT,
					final JsonDeserializationContext context) {
				return new Date(json.getAsJsonPrimitive().getAsLong());
			}

			@Override
			public Object deserialize(final JsonElement json, final Type typeOfT,
					final JsonDeserializationContext context)  {
				return deserializeDate(json, typeOfT, context);
			}
		});
		return gson;
	}

	public DeviceRegistration registerDevice(final Context context,
			final Register register) {
		String json = null;
		StringEntity entity = null;
		String url = null;

		DeviceRegistration reg = null;

		final Gson gson = createGson().create();
		json = gson.toJson(register);

		try {
			entity = new StringEntity(json, "application/json", "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			// Returns before any connection manager exists, so nothing needs shutting down.
			return reg;
		}

		entity.setContentType("application/json");

		// Only the https scheme on port 443 is registered, and the single-connection manager is
		// shut down after the loop.
		final BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		final SchemeRegistry schemeReg = new SchemeRegistry();
		schemeReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		final SingleClientConnManager singleManager = new SingleClientConnManager(
				params, schemeReg);
		final DefaultHttpClient client = new DefaultHttpClient(singleManager,
				params);
		url = "https://mobility.example/devmgmt/rest/registration";
		final HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-type", "application/json");

		final BasicResponseHandler handler = new BasicResponseHandler();

		// At most two attempts. On the first, an IllegalStateException sets a new route planner
		// and sets retry true. A second one shows the error dialog, and the loop ends.
		boolean firstTry = true;
		boolean retry = true;

		while (retry) {
			retry = false;
			try {
				// BasicResponseHandler throws HttpResponseException for status codes of 300 and
				// above, so a body is returned only on success.
				final String result = client.execute(post, handler);
				if (result != null) {
					reg = gson.fromJson(result,
							DeviceRegistration.class);
				}
				// We made it this far...so don't execute again
				firstTry = false;
			} catch (final IllegalStateException e) {
				if (firstTry) {
					// This will cause the client to retry the same host again
					client.setRoutePlanner(new DefaultHttpRoutePlanner(
							schemeReg));
					firstTry = false;
					retry = true;
				} else {
					final String msg = e.getMessage();
					((Activity) context)
							.runOnUiThread(new ErrorDialogTask(context, context
									.getResources().getString(
											R.string.registration_failed), msg));
					firstTry = false;
					reg = null;
				}
			} catch (final HttpResponseException e) {
				final String msg = e.getMessage();
				String postMsg = msg;
				// A 400 reply shows the check-credentials text instead of the server message.
				if (e.getStatusCode() == 400) {
					postMsg = context.getResources().getString(
							R.string.check_credentials);
				}
				((Activity) context).runOnUiThread(new ErrorDialogTask(context,
						context.getResources()
								.getString(R.string.auth_failed), postMsg));
				firstTry = false;
				reg = null;
			} catch (final Exception e1) {
				final String msg = e1.getMessage();
				((Activity) context)
						.runOnUiThread(new ErrorDialogTask(context, context
								.getResources().getString(
										R.string.registration_failed), msg));
				firstTry = false;
				reg = null;
			}
		}
		// Runs on every path through the loop, releasing the connection whether registration
		// succeeded or not.
		singleManager.shutdown();
		return reg;
	}
}
