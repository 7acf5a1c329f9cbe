package com.melnevo.landing.mailchimp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Helper methods for the interfacing with MailChimp. */
public class MailChimpUtils {

	/** Sends a POST request with the given (JSON) data to the given URL. */
	private static String sendPostRequest(String urlAsString, String data) throws IOException {
		URL url = new URL(urlAsString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");

			try (OutputStream os = connection.getOutputStream()) {
				// The body is written with the platform default charset.
				os.write(data.getBytes());
				os.flush();
			}
			// Any status other than 200 is read as a MailChimp error; the List_AlreadySubscribed
			// error counts as success and returns "Already Subscribed".
			if (connection.getResponseCode() != 200) {
				String content = FileSystemUtils.readStream(connection.getErrorStream());
				MailchimpErrorMessage errorMessage = JsonUtils.deserializeFromJSON(content,
						MailchimpErrorMessage.class);
				// A null name in the error response throws NullPointerException here rather than
				// IOException.
				if (!errorMessage.name.equals("List_AlreadySubscribed")) {
					throw new IOException("Received error from MailChimp API:" + errorMessage.error);
				}
				return "Already Subscribed";
			}
			return FileSystemUtils.readStreamUTF8(connection.getInputStream());
		} catch (SolmeRioException e) {
			// thrown if the error response cannot be deserialized
			throw new IOException("Failed : HTTP error code : " + connection.getResponseCode());
		} finally {
			connection.disconnect();
		}
	}

	/** Executes the given request against the MailChimp API. */
	private static String executeRequest(MailChimpRequestBase request) throws IOException {
		// The API key must contain a "-"; the part after the first dash is the server name, and a
		// key without one throws ArrayIndexOutOfBoundsException.
		String serverEndPoint = request.apikey.split("-")[1];
		String address = " https://" + serverEndPoint + ".api.mailchimp.com/2.0/" + request.getAPIEndPoint();

		String call = JsonUtils.serializeToJSON(request);
		return sendPostRequest(address, call);
	}

	/** Subscribes the user to the given list and, if given, to the specified groups. */
	public static void subscribeUser(String apiKey, String listId, String email, MailChimpGrouping... groupings)
			throws IOException {
		// The response text, including "Already Subscribed", is discarded.
		executeRequest(new SubscribeRequest(apiKey, listId, email, groupings));
	}
}
