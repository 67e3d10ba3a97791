/*
 * Sends the app's JSON requests to a cloud backend over HTTP and returns the server's parsed JSON
 * replies. Each public method builds one of two request kinds against a servlet path appended to a
 * base URL. It is either a POST whose body is a JSON object as UTF-8 text, or a GET whose query
 * string holds URL-encoded parameters. The request then goes to a private execute overload, and
 * both overloads share one client with fixed timeouts. Errors are logged, not thrown: a failed
 * request or unreadable reply yields null, or an error code for registration.
 */
package com.obrivio.socialproximity.services;

import android.content.Context;
import android.util.Log;

import com.obrivio.socialproximity.controller.Constants;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.controller.Utils;

import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {

	private static final String CLOUD_APP_URL = System.getProperty("socialproximity.cloudAppUrl", "https://cloud-service.example/");
	private static final String MESSAGE_SERVLET = "socialproximity_cloudapp/messagesService";
	private static final String REGISTRATION_SERVLET = "socialproximity_cloudapp/registrationService";
	private static final String LOCATION_SERVLET = "socialproximity_cloudapp/locationService";
	private static final String AUTHENTICATION_SERVLET = "socialproximity_cloudapp/authenticationService";
	private static final String USER_INFORMATION_SERVLET = "socialproximity_cloudapp/userInformationsService";
	private static final String RESEARCH_SERVLET = "socialproximity_cloudapp/researchService";
	private static final String LISTS_SERVLET = "socialproximity_cloudapp/listService";
	private static final String INTEREST_SERVLET = "socialproximity_cloudapp/interestService";
	private static final String KEEPACTIVE_SERVLET = "socialproximity_cloudapp/keepActiveService";
	
	/**
	 * These hold only the most recent request; each public method replaces one of them before
	 * sending.
	 */
	private HttpPost httpPost = null;
	private HttpGet httpGet = null;
	private HttpClient httpClient = null;
	private Context context = null;

	/**
	 * One client is built per instance and reused for every call. The context is kept only for the
	 * session lookup in sendMessage.
	 */
	public HttpService(Context context) {
		this.httpClient = getMyDefaultHttpClient();
		this.context = context;
	}

	/*
	 * Send a message via the cloud
	 * @param JSONObject containing the information about message to send
	 */
	public JSONObject sendMessage(JSONObject message) {
		JSONObject ret = null;
		// Add sessionid
		try{
			// This adds the key to the caller's own object before it is serialized. If the lookup
			// throws, the message is still sent, without a sessionid.
			message.put("sessionid", Controller.getInstance().getSessionInfo(context).getKey());
		} catch (Exception e){
			Log.e("Social Proximity", "Unable to find sessionId to send message");
		}
		// Serializing must come after the put above, or the sessionid would be missing from the
		// body.
		String toSend = message.toString();
		httpPost = new HttpPost(CLOUD_APP_URL + MESSAGE_SERVLET);
		try {
			// If building the entity fails, the error is only logged and the POST goes out with no
			// body.
			httpPost.setEntity(new StringEntity(toSend, "UTF-8"));
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
		}
		// execute returns null on failure, so rep.getEntity() then throws a NullPointerException.
		// The catch below absorbs it and the method returns null.
		HttpResponse rep = this.execute(httpPost);
		try {
			ret = Utils.readResponse(rep.getEntity().getContent());
		} catch (Exception e) {
			Log.e("Social Proximity", "Error during message reading" + e.toString());
		}
		return ret;
	}
	
	/**
	 * The caller's JSON is posted as is; no sessionid is added, unlike sendMessage.
	 */
	public JSONObject updateUserInformations(JSONObject userInfo){
		JSONObject ret = null;
		String toSend = userInfo.toString();
		httpPost = new HttpPost(CLOUD_APP_URL + USER_INFORMATION_SERVLET);
		try {
			httpPost.setEntity(new StringEntity(toSend, "UTF-8"));
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
		}
		HttpResponse rep = this.execute(httpPost);
		try {
			ret = Utils.readResponse(rep.getEntity().getContent());
		} catch (Exception e) {
			Log.e("Social Proximity", "Error during message reading" + e.toString());
		}
		return ret;
	}
	
	public int registration(JSONObject registrationInfo){
		String toSend = registrationInfo.toString();
		httpPost = new HttpPost(CLOUD_APP_URL + REGISTRATION_SERVLET);
		try {
			httpPost.setEntity(new StringEntity(toSend, "UTF-8"));
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
		}
		HttpResponse rep = this.execute(httpPost);
		JSONObject response = null;
		// This default is returned when any step fails: no response, an unreadable body, or a
		// missing or non-integer "code" field.
		int ret = Constants.CODE_ERROR;
		try {
			response = Utils.readResponse(rep.getEntity().getContent());
			// getInt throws JSONException when "code" is absent or not numeric; the catch keeps
			// CODE_ERROR.
			ret = response.getInt("code");
		} catch (Exception e) {
			Log.e("Social Proximity", "Unable to read response : " + e.toString());
		}
		return  ret;
	}
	
	/**
	 * Posts to the same servlet that getSessionInformations queries with GET; the HTTP method
	 * selects the operation.
	 */
	public JSONObject authentication(JSONObject authenticationInfo){
		String toSend = authenticationInfo.toString();
		JSONObject ret = null;
		httpPost = new HttpPost(CLOUD_APP_URL + AUTHENTICATION_SERVLET);
		try {
			httpPost.setEntity(new StringEntity(toSend, "UTF-8"));
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
		}
		HttpResponse rep = this.execute(httpPost);
		try {
			ret = Utils.readResponse(rep.getEntity().getContent());
		} catch (Exception e) {
			Log.e("Social Proximity", "Error during authentication" + e.toString());
		}
		return ret;
	}
	
	/**
	 * Posts to LISTS_SERVLET, which getLists reads with GET.
	 */
	public JSONObject manageFriend(JSONObject info) {
		String toSend = info.toString();
		JSONObject ret = null;
		httpPost = new HttpPost(CLOUD_APP_URL + LISTS_SERVLET);
		try {
			httpPost.setEntity(new StringEntity(toSend, "UTF-8"));
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
		}
		HttpResponse rep = this.execute(httpPost);
		try {
			ret = Utils.readResponse(rep.getEntity().getContent());
		} catch (Exception e) {
			Log.e("Social Proximity", "Error during authentication" + e.toString());
		}
		return ret;
	}
	
	public JSONObject getSessionInformations(String sessionId, String username, String regId){
		JSONObject ret = null;
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("regid", regId));
		// URLEncodedUtils.format joins the pairs with & and percent-encodes them in UTF-8. For
		// example, sessionid "s1", username "bob" and regid "r9" give
		// "?sessionid=s1&username=bob&regid=r9".
		httpGet = new HttpGet(CLOUD_APP_URL + AUTHENTICATION_SERVLET + "?" + URLEncodedUtils.format(params, "utf-8"));
		HttpResponse rep = this.execute(httpGet);
		try {
			ret = Utils.readResponse(rep.getEntity().getContent());
		} catch (Exception e) {
			Log.e("Social Proximity", "Error during session information retrieve : " + e.toString());
		}
		return ret;
	}
	
	public JSONObject getInterests(String sessionId, String username, String listOwnerName, boolean areLinked){
		JSONObject ret = null;
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("listOwnerName", listOwnerName));
		// The boolean travels as the text "true" or "false".
		params.add(new BasicNameValuePair("areLinked", Boolean.toString(areLinked)));
		httpGet = new HttpGet(CLOUD_APP_URL + INTEREST_SERVLET + "?" + URLEncodedUtils.format(params, "utf-8"));
		HttpResponse rep = this.execute(httpGet);
		try {
			ret = Utils.readResponse(rep.getEntity().getContent());
		} catch (Exception e) {
			Log.e("Social Proximity", "Error during interests retrieve : " + e.toString());
		}
		return ret;
	}
	
	public JSONObject getLists(String sessionId, String username){
		JSONObject ret = null;
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("username", username));
		// A GET on the lists servlet reads the lists, while manageFriend POSTs to the same path to
		// change them.
		httpGet = new HttpGet(CLOUD_APP_URL + LISTS_SERVLET + "?" + URLEncodedUtils.format(params, "utf-8"));
		HttpResponse rep = this.execute(httpGet);
		try {
			ret = Utils.readResponse(rep.getEntity().getContent());
		} catch (Exception e) {
			Log.e("Social Proximity", "Error during session information retrieve : " + e.toString());
		}
		return ret;
	}
	
	/**
	 * The caller supplies the whole search body; nothing is added here before posting.
	 */
	public JSONObject getConnectedUsers(JSONObject info){
		String toSend = info.toString();
		JSONObject ret = null;
		httpPost = new HttpPost(CLOUD_APP_URL + RESEARCH_SERVLET);
		try {
			httpPost.setEntity(new StringEntity(toSend, "UTF-8"));
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
		}
		HttpResponse rep = this.execute(httpPost);
		try {
			ret = Utils.readResponse(rep.getEntity().getContent());
		} catch (Exception e) {
			Log.e("Social Proximity", "Error during authentication" + e.toString());
		}
		return ret;
	}
	
	public void updateLocation(JSONObject location){
		String toSend = location.toString();
		// Unlike most methods here, nothing is read back from the server.
		httpPost = new HttpPost(CLOUD_APP_URL + LOCATION_SERVLET);
		try {
			httpPost.setEntity(new StringEntity(toSend, "UTF-8"));
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
		}
		// The response is ignored, so "Location update" is logged whether or not the request
		// reached the server.
		this.execute(httpPost);
		Log.i("Social Proximity", "Location update");
	}
	
	public void stayActive(String sessionId, String username, boolean stayActive){
		// Unlike the other POST methods, this builds its own body from three fields, with
		// "available" carrying the flag.
		JSONObject jsonToSend = new JSONObject();
		try{
			jsonToSend.put("username", username);
			jsonToSend.put("sessionid", sessionId);
			jsonToSend.put("available", stayActive);
		} catch (JSONException e) {
			Log.e("Social Proximity", e.toString());
		}
		String toSend = jsonToSend.toString();
		httpPost = new HttpPost(CLOUD_APP_URL + KEEPACTIVE_SERVLET);
		try {
			httpPost.setEntity(new StringEntity(toSend, "UTF-8"));
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
		}
		// The reply is discarded, and a failure here is visible only in the log.
		this.execute(httpPost);
		
	}
	
	/**
	 * Posts to INTEREST_SERVLET, which getInterests reads with GET.
	 */
	public JSONObject updateInterests(JSONObject jsonRequest){
		String toSend = jsonRequest.toString();
		JSONObject ret = null;
		httpPost = new HttpPost(CLOUD_APP_URL + INTEREST_SERVLET);
		try {
			httpPost.setEntity(new StringEntity(toSend, "UTF-8"));
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
		}
		HttpResponse rep = this.execute(httpPost);
		try {
			ret = Utils.readResponse(rep.getEntity().getContent());
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
		}
		return ret;
	}

	/*
	 * Execute a GET request
	 */
	private HttpResponse execute(HttpGet hg) {
		// All three catches log and print the stack trace, and the method returns null.
		// InterruptedIOException covers connection and read timeouts. UnknownHostException arises
		// when the base URL's host cannot be resolved.
		HttpResponse rep = null;
		try {
			rep = httpClient.execute(hg);
		} catch (InterruptedIOException e) {
			Log.e("Social Proximity", e.toString());
			e.printStackTrace();
		} catch (UnknownHostException e) {
			Log.e("Social Proximity", e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
			e.printStackTrace();
		}
		return rep;
	}

	/*
	 * Execute a POST request
	 */
	private HttpResponse execute(HttpPost hp) {
		// This mirrors the GET overload; Java picks the overload from the request's static type.
		HttpResponse rep = null;
		try {
			rep = httpClient.execute(hp);
		} catch (InterruptedIOException e) {
			Log.e("Social Proximity", e.toString());
			e.printStackTrace();
		} catch (UnknownHostException e) {
			Log.e("Social Proximity", e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("Social Proximity", e.toString());
			e.printStackTrace();
		}
		return rep;
	}
	
	/*
	 * Gets and sets the http client parameters
	 */
	private HttpClient getMyDefaultHttpClient() {
		// The limits are in milliseconds.
		HttpParams httpParameters = new BasicHttpParams();
		// The connection must be established within 10 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		// Reading stops once 5 seconds pass without data; execute then catches the timeout and
		// returns null.
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		return new DefaultHttpClient(httpParameters);
	}
}
