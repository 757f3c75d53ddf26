package quabero.ffw_alarm;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

public class URLConnection {
	
	private static final String DEFAULT_HOST = "alarmierung.server.example";
	
	private String host = DEFAULT_HOST;
	
	private int read_timeout = 10000;
	private int http_con_timeout = 5000;
	private int https_con_timeout = 7000;
	
	private String params = null;
	private String strURL = DEFAULT_HOST;
	
	private boolean use_secure = true;
	private boolean http_fallback = false;
	
	private int responseCode = 0;
	private String responseText = "";
	private long duration = 0;
	
	private HashMap<String,String> map_properties = new HashMap<String,String>();
	
	private String request_method = "POST";
	

	/**
	 * Instanziiert eine neue URL-Klasse ohne Host/StrURL.
	 */
	public URLConnection() { }
	
	/**
	 * Instanziiert eine neue URL-Klasse und den String-URL mit 'string_url'.
	 * 
	 * @param string_url Strings-URL
	 */
	public URLConnection(String string_url) {
		setURLPath(string_url);
	}
	
	/**
	 * Instanziiert eine neue URL-Klasse und den String-URL mit 'string_url',
	 * 'http_fallback' definiert, ob es erneut über HTTP versucht werden soll,
	 * falls der Versuch mit HTTPS fehlschlägt.
	 * 
	 * @param string_url Strings-URL
	 * @param http_fallback HTTP-Fallback
	 */
	public URLConnection(String string_url, boolean http_fallback) {
		setURLPath(string_url);
		this.http_fallback = http_fallback;
	}
	
	/**
	 * Instanziiert eine neue URL-Klasse und den String-URL mit 'string_url'
	 * und baut automatisch eine Verbindung per GET auf.
	 * 
	 * @param string_url Strings-URL
	 * @param http_fallback HTTP-Fallback
	 * @param threaded optional auf true setzbar um den Verbindungsaufbau in einem neuen Thread zu starten
	 */
	public URLConnection(String string_url, boolean http_fallback, boolean threaded) {
		setURLPath(string_url);
		this.http_fallback = http_fallback;
		
		setGETMethod();
		
		if(threaded) {
			threadConnect();
		
		} else {
			connect();
		}
	}
	
	/**
	 * Instanziiert eine neue URL-Klasse und setzt 'http_fallback'.
	 * 
	 * @param http_fallback HTTP-Fallback
	 */
	public URLConnection(boolean http_fallback) {
		this.http_fallback = http_fallback;
	}
	

	/**
	 * Setzt die Verbindungsmethode auf POST.
	 */
	public void setPOSTMethod() {
		request_method = "POST";
	}
	
	/**
	 * Setzt die Verbindungsmethode auf GET.
	 */
	public void setGETMethod() {
		request_method = "GET";
	}
	
	/**
	 * Setzt den internal String-URL auf 'host' + 'url'.
	 * 
	 * @param url
	 */
	public void setURLPath(String url) {
		if(url.startsWith("/")) {
			strURL = host + url;
		
		} else {
			strURL = host + "/" + url;
		}
	}
	
	public void setCompleteURL(String url) {
		strURL = removeSchema(url);
		
		int idx = strURL.indexOf("/");
		if(idx == -1) {
			// ohne Pfad ist die ganze URL der Host
			host = strURL;
		} else {
			host = strURL.substring(0, idx);
		}
	}
	
	/**
	 * Setzt den Host-Addresse.
	 * 
	 * @param host
	 */
	public void setHost(String host) {
		this.host = removeSchema(host);
		
		if(this.host.endsWith("/")) {
			this.host = this.host.substring(0, this.host.length() - 1);
		}
		
		strURL = this.host;
	}
	
	/**
	 * Entfernt das Schema von 'url', z.B., "http://" und "https://".
	 * 
	 * @param url
	 * @return
	 */
	private String removeSchema(String url) {
		if(url.toLowerCase().startsWith("http")) {
			if(url.toLowerCase().startsWith("http://")) {
				return url.substring("http://".length());

			} else if(url.toLowerCase().startsWith("https://")) {
				return url.substring("https://".length());
			}
			
		}
		
		return url;
	}
	
	
	/**
	 * Legt fest ob eine Verbindung über SSL/HTTPS stattfinden soll.
	 * 
	 * @param secure
	 */
	public void setSecure(boolean secure) {
		use_secure = secure;
	}
	
	
	public boolean connect(String url) {
		setURLPath(url);
		
		return connect();
	}
	
	/**
	 * Baut eine Verbindung zu 'strURL' auf.
	 * Ruft je nach 'use_secure' entweder connectHTTPS() oder connectHTTP() auf.
	 * 
	 * @return true bei einer fehlerfreien Verbindungsabwicklung
	 */
	public boolean connect() {
		if(use_secure) {
			if(connectHTTPS() == true) {
				return true;	
			
			} else {
				if(http_fallback) {
					return connectHTTP();
				}
			}
			
		} else {
			return connectHTTP();
		}
		
		return false;
	}
	
	/**
	 * Baut eine HTTPS-Verbindung zu 'strURL' auf.
	 * 
	 * @return true bei einer fehlerfreien Verbindungsabwicklung
	 */
	public boolean connectHTTPS() {
		Log.d("URLC", "https://" + strURL);
		
		if(strURL == null) return false;
		
		HttpsURLConnection url_connection = null;
		boolean result = false;
		
		clear();
		
		long start = System.currentTimeMillis();
		
		try {
			// GET sendet die Parameter in der URL, POST im Body
			boolean isGet = request_method.equals("GET");
			URL url = new URL("https://" + strURL + (isGet && params != null && params.length() > 0 ? (strURL.contains("?") ? "&" : "?") + params : ""));
			
			url_connection = (HttpsURLConnection) url.openConnection();

			url_connection.setReadTimeout(read_timeout);
			url_connection.setConnectTimeout(https_con_timeout);
			url_connection.setRequestMethod(request_method);
			url_connection.setRequestProperty("User-Agent", "alarmclient007");
			
			Iterator<String> it = map_properties.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				url_connection.setRequestProperty(key, map_properties.get(key));
			}
			
			url_connection.setDoInput(true);
			url_connection.setDoOutput(!isGet);
			
			if(!isGet) {
				OutputStream os = url_connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			
				if(params != null && params.length() > 0) {
					writer.write(params);
				}
			
				writer.flush();
				writer.close();
				os.close();
			}
			
			responseCode = url_connection.getResponseCode();

			if(responseCode < 400) {
				responseText = fromInputStream(url_connection.getInputStream());
				
				result = true;
			
			} else {
				responseText = fromInputStream(url_connection.getErrorStream());
				
				Log.e("URLC", "Error, URL:" + strURL + " Status:" + responseCode + ": " + responseText);
			}
			
		} catch(Exception ex) {
			responseCode = -1;
			responseText = "Server ist nicht erreichbar!\nBitte Verbindungseinstellungen prüfen.";
			
			Log.e("URLC", strURL + "\nE: " + ex.getMessage());
			
		} finally {
			if(url_connection != null) {
				url_connection.disconnect();
			}
		}
		
		long end = System.currentTimeMillis();
		
		duration = end - start;
		Log.d("URLC", "HTTPS DURATION (ms): " + duration);
		Log.d("URLC", responseCode + ": " + responseText);
		
		return result;
	}
	
	/**
	 * Baut eine HTTP-Verbindung zu 'strURL' auf.
	 * 
	 * @return true bei einer fehlerfreien Verbindungsabwicklung
	 */
	public boolean connectHTTP() {
		Log.d("URLC", "http://" + strURL);
		
		if(strURL == null) return false;
		
		HttpURLConnection url_connection = null;
		boolean result = false;
		
		clear();
		
		long start = System.currentTimeMillis();
		
		try {
			// GET sendet die Parameter in der URL, POST im Body
			boolean isGet = request_method.equals("GET");
			URL url = new URL("http://" + strURL + (isGet && params != null && params.length() > 0 ? (strURL.contains("?") ? "&" : "?") + params : ""));
			
			url_connection = (HttpURLConnection) url.openConnection();

			url_connection.setReadTimeout(read_timeout);
			url_connection.setConnectTimeout(http_con_timeout);
			url_connection.setRequestMethod(request_method);
			url_connection.setRequestProperty("User-Agent", "alarmclient007");
			
			Iterator<String> it = map_properties.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				url_connection.setRequestProperty(key, map_properties.get(key));
			}
			
			url_connection.setDoInput(true);
			url_connection.setDoOutput(!isGet);
		
			if(!isGet) {
				OutputStream os = url_connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			
				if(params != null && params.length() > 0) {
					writer.write(params);
				}
			
				writer.flush();
				writer.close();
				os.close();
			}
			
			responseCode = url_connection.getResponseCode();
			
			if(responseCode < 400) {
				responseText = fromInputStream(url_connection.getInputStream());
				
				result = true;
			
			} else {
				responseText = fromInputStream(url_connection.getErrorStream());
				
				Log.e("URLC", "Error, URL:" + strURL + " Status: " + responseCode + ": " + responseText);
			}
			
		} catch(Exception ex) {
			responseCode = -1;
			responseText = "Server ist nicht erreichbar!\nBitte Verbindungseinstellungen prüfen.";

			Log.e("URLC", ex.getMessage());
			
		} finally {
			if(url_connection != null) {
				url_connection.disconnect();
			}
		}
		
		long end = System.currentTimeMillis();
		
		duration = end - start;
		Log.d("URLC", "HTTP DURATION (ms): " + duration);
		Log.d("URLC", responseCode + ": " + responseText);
		
		return result;
	}

	
	private String fromInputStream(InputStream in) throws Exception {
		String text = "";
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		
		char[] buffer = new char[1024];
		
		int length;
		while((length = reader.read(buffer)) != -1){
			text += new String(buffer, 0, length);
		}
		
		reader.close();
		
		return text;
	}
	
	
	/**
	 * Fügt einen Parameter hinzu.
	 * 
	 * @param key
	 * @param value
	 */
	public void addParams(String key, String value) {
		String param = null;
		
		try {
			param = 
					URLEncoder.encode(key, "UTF-8") + "=" +
					URLEncoder.encode(value, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			param = key + "=" + value;
			
			Log.e("URLC",e.getMessage());
		}

		if(params == null || params.length() == 0) {
			params = param;
			
		} else {
			params += "&" + param;
		}
		
	}
	
	/**
	 * Setzt den Parameter-Text.
	 * 
	 * @param params
	 */
	public void setParams(String params) {
		this.params = params;
	}
	
	/**
	 * Löscht den Parameter-Text/String.
	 */
	public void clearParams() {
		this.params = null;
	}
	
	/**
	 * Liefert den zuletzt empfangenen Respons-Status-Code.
	 * 
	 * @return Code oder -1, falls keine Verbindung aufgebaut werden konnte
	 */
	public int getResponseCode() {
		return responseCode;
	}
	
	/**
	 * Liefert den zuletzt empfangenen Respons-Text.
	 * 
	 * @return Text
	 */
	public String getResponseText() {
		return responseText;
	}
	
	/**
	 * Liefert den zuletzt empfangenen Respons-Text und falls es kein Respons-Text gibt den Parameter. 
	 * 
	 * @param default_text Standard-Text
	 * @return
	 */
	public String getResponseText(String default_text) {
		if(responseOK() && responseText != null && responseText.length() > 0) {
			return responseText;
			
		} else {
			return default_text;
		}
	}
	
	/**
	 * Liefert True zurück, wenn der Status-Code größer 0 und kleiner 400 ist.
	 * 
	 * @return
	 */
	public boolean responseOK() {
		return responseCode > 0 && responseCode < 400;
	}
	
	
	/**
	 * Setzt Status-Code, Respons-Text und Dauer zurück.
	 */
	private void clear() {
		responseCode = 0;
		responseText = "";
		duration = 0;
	}
	
	public long getDuration() {
		return duration;
	}
	
	/**
	 * Setzt den Read-Timeout in milliseconds.
	 * 
	 * @param timeout
	 */
	public void setReadTimeout(int timeout) {
		read_timeout = timeout;
	}
	
	/**
	 * Setzt den Verbindungs-Timeout für HTTP in milliseconds.
	 * 
	 * @param timeout
	 */
	public void setHTTPConTimeout(int timeout) {
		http_con_timeout = timeout;
	}

	/**
	 * Setzt den Verbindungs-Timeout für HTTPS in milliseconds.
	 * 
	 * @param timeout
	 */
	public void setHTTPSConTimeout(int timeout) {
		https_con_timeout = timeout;
	}

	/**
	 * Setzt sichere/hohe Timeouts für alle Verbindungs-Methoden.
	 */
	public void setSaveTimeouts() {
		read_timeout = 10000;
		http_con_timeout = 15000;
		https_con_timeout = 15000;
	}
	
	/**
	 * Setzt schnelle/niedrige Timeouts für alle Verbindungs-Methoden.
	 */
	public void setFastTimeouts() {
		read_timeout = 7000;
		http_con_timeout = 5000;
		https_con_timeout = 6000;
	}
	
	
	/**
	 * Fügt einen Request-Property hinzu.
	 * 
	 * @param key
	 * @param value
	 */
	public void setRequestProperty(String key, String value) {
		map_properties.put(key, value);
	}
	
	/**
	 * Löscht alle Properties.
	 */
	public void clearProperties() {
		map_properties.clear();
	}
	

	/**
	 * Rufe connect() in einem Thread auf.
	 */
	public void threadConnect() {
		Runnable runnable = new Runnable() {
			public void run() {
				connect();
			}
		};
		
		new Thread(runnable).start();
	}
	
}
