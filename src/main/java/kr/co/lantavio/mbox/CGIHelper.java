/*
 * Sends commands to a device's cgiv2 web interface through Apache HttpClient. httpPost posts a
 * form with a single method field and only logs the reply. httpGet sends the command and any extra
 * pairs as a query string with credentials, parses the JSON reply, and returns its data object as
 * a map when the error code is 0, or null otherwise. Each call builds its own client and shuts it
 * down, while the password set by setUserPassword is shared by all later httpGet calls.
 */
package kr.co.lantavio.mbox;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class CGIHelper 
{
	static final String	TAG="CGIHelper";
	
	/**
	 * The first builds a full URL from host and category; the second is a host-relative path that
	 * carries the command as the method parameter and is sent to an explicit HttpHost.
	 */
	private static String protocolFormat="http://%s/cgiv2/%s";
	private static String protocolFormat2="/cgiv2/%s?method=%s";
	/**
	 * Static, so one password serves every httpGet until it is replaced.
	 */
	private static String	user_password;
	
	static public void setUserPassword(String pw) {
		user_password=pw;
	}
	
	static public String getRequestCommand(String ip, String category) 
	{
		return String.format(protocolFormat, ip, category);
	}

	static public void httpPost(String ip, String category, String command) 
	{
		DefaultHttpClient http = new DefaultHttpClient();
		
		try
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", command));

			HttpParams httpParams = http.getParams();
			// Allows five seconds to connect and five seconds for each socket read.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			HttpPost httpPost = new HttpPost(getRequestCommand(ip, category));

			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs);
			httpPost.setEntity(entityRequest);

			HttpResponse responsePost = http.execute(httpPost);

			HttpEntity resEntity = responsePost.getEntity();

			BufferedReader rd = new BufferedReader(new InputStreamReader(resEntity.getContent()));
		
	        // Each reply line is logged together with the request URI; nothing is returned to the
	        // caller.
	        for (String line = rd.readLine(); line != null; line = rd.readLine())
	        {
	        	Log.d(TAG, line);
	        	Log.d(TAG, httpPost.getURI().toASCIIString());
	        }
		}
		catch(Exception e)
		{
			// Errors, timeouts included, are only logged, and only when they carry a message.
			if(e.getMessage() != null)
			{
		    	Log.d(TAG, e.getMessage());
			}
		}
		finally
		{
			// Closes the client's connections, and with them the reply stream.
			http.getConnectionManager().shutdown();
		}
	}
	
	static public Map<String, Object> httpGet(String ip, String category, String command, List<NameValuePair> nameValuePairs) 
	{
		DefaultHttpClient http = new DefaultHttpClient();
        // Port 80 is fixed, and the credentials apply only to this host and port.
        HttpHost targetHost = new HttpHost(ip, 80, "http");
        
        http.getCredentialsProvider().setCredentials(
		        new AuthScope(targetHost.getHostName(), targetHost.getPort()), 
		        					new UsernamePasswordCredentials("admin", user_password));
		try
		{
	        String params="";
	        if(nameValuePairs!=null) {
	        	// Worked example: the pairs a=1 and b="x y" give "&a=1&b=x+y", which is appended
	        	// after method=command.
	        	params = URLEncodedUtils.format(nameValuePairs, "UTF-8");
	        	params="&"+params;        	
	        }
	        URI uri = new URI(String.format(protocolFormat2, category, command)+params);
	        
			HttpGet httpGet = new HttpGet(uri);

			HttpResponse responseGet = http.execute(targetHost, httpGet);
			HttpEntity resEntity = responseGet.getEntity();

			if (resEntity != null) 		
			{
				String data = EntityUtils.toString(resEntity);

				Gson gson = new Gson();
			
				// The reply must be a JSON object holding data and error objects; a missing error
				// object throws inside the try, and the caught exception leads to a null return.
				JsonObject jobjects = new JsonParser().parse(data).getAsJsonObject();
				JsonObject jdata = jobjects.getAsJsonObject("data");
	
				JsonObject jerror = jobjects.getAsJsonObject("error");
				
				// toString gives the JSON text of the code, so a numeric 0 matches; any other code
				// yields null.
				String errorCode=jerror.get("ErrorCode").toString();
				if(errorCode.equals("0")) {
					// Gson fills a plain HashMap, so JSON numbers arrive as Double and nested
					// objects as maps.
					Map<String, Object> map = gson.fromJson(jdata, new HashMap<String, Object>().getClass());
					Log.d(TAG, map.toString());
					
					return map;
				}
			}
		}
		catch(Exception e)
		{
			if(e.getMessage() != null)
			{
		    	Log.d(TAG, e.getMessage());
			}
		}
		finally
		{
			http.getConnectionManager().shutdown();
		}
		// Null covers a missing body, a nonzero error code and any exception.
		return null;
	}
}
