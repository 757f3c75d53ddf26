/*
 * Runs one HTTP or HTTPS request per call on a new background thread and reports the outcome on
 * the main thread to an OnResponse listener, as a toast, or both. Callers first configure the
 * instance (host or full URL, parameters, headers, timeouts, secure mode, fallback), then call
 * connect, GET, POST or SimpleGET, each of which starts connectionThread. The worker checks
 * connectivity and runs doConnection. The connect methods write the shared responseCode and
 * responseText fields, which the main-thread callback then reads. Both connect methods add a lang
 * query parameter taken from the app's language string.
 */
package quabero.ffw_alarm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class UrlC {

    /**
     * Starting value of host and strURL, so a bare path passed to GET or POST is appended to it
     * until setHost or setCompleteURL changes host.
     */
    private static final String DEFAULT_HOST = "service.example";
    /**
     * Any request_method other than GET is sent as POST, since only GET is tested.
     */
    public static final int GET = 0;
    public static final int POST = 1;

    private String host = DEFAULT_HOST;
    /**
     * Timeouts are in milliseconds, with separate connect timeouts for HTTP and HTTPS.
     */
    private int read_timeout = 10000;
    private int http_con_timeout = 5000;
    private int https_con_timeout = 7000;


    /**
     * URL-encoded name=value pairs joined by '&'. They are appended to the query for GET and sent
     * as the body for POST. null or empty means none, and they persist across requests until
     * cleared.
     */
    private String params = null;
    /**
     * Host plus path without a scheme; each connect method prepends its own scheme.
     */
    private String strURL = DEFAULT_HOST;
    private boolean use_secure = true;
    private boolean disableHTTPSverify = false;
    private boolean http_fallback = false;
    /**
     * 0 before a result, -1 when offline or on any exception, otherwise the HTTP status.
     */
    private int responseCode = 0;
    private String responseText = "";
    private long duration = 0;
    /**
     * Applied after the User-Agent header, so an entry with that name replaces it.
     */
    private HashMap<String, String> map_properties = new HashMap<String, String>();

    private int request_method = GET;
    private Context ctx;
    private OnResponse listener = null;
    private boolean toast_response = false;


    public UrlC(Context c){
        ctx = c;
    }

    public UrlC(Context c, OnResponse listener){
        ctx = c;
        this.listener = listener;
    }

    public UrlC(Context c, boolean toast_response){
        ctx = c;
        this.toast_response = toast_response;
    }

    /**
     * Returns at once, and the result arrives later through the callback. All threads of one
     * instance write the same response fields, so results stay separate only when one request per
     * instance runs at a time.
     */
    public void connect(String url, int request_method){
        this.request_method = request_method;
        setURLPath(url);
        connectionThread();
    }

    public void SimpleGET(String url, boolean secure){
        request_method = GET;
        setSecure(secure);
        setCompleteURL(url);
        connectionThread();
    }

    public void setDisableHTTPSverify(){
        disableHTTPSverify = true;
    }

    public void setEnableHTTPSverify(){
        disableHTTPSverify = false;
    }

    public void GET(String url) {
        request_method = GET;
        setURLPath(url);
        connectionThread();
    }

    public void POST(String url) {
        request_method = POST;
        setURLPath(url);
        connectionThread();
    }

    /**
     * Networking runs off the main thread, while the callback is posted to the main looper, where
     * a Toast must be shown. When offline, code -1 reaches the listener as success false.
     */
    private void connectionThread(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(isOnline()) doConnection();
                else{
                    Log.d("UrlC", "No Internet Connection");
                    responseCode = -1;
                    responseText = getCodeResponse(responseCode);
                }

                Handler handler = new Handler(Looper.getMainLooper());// Use the Main Looper
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (listener != null) {
                            listener.onResponse(responseOK(), responseText);
                        }

                        if (toast_response) {
                            Toast.makeText(ctx, responseText, Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
        }).start();
    }



    /**
     * Returns true only for a status below 400. Without fallback, a failed HTTPS attempt leaves
     * its own response fields for the callback.
     */
    public boolean doConnection(){
        if(use_secure){
            if(connectHTTPS()){
                return true;
            }else{
                if(http_fallback){
                    return connectHTTP();
                }
            }
        }else{
            return connectHTTP();
        }

        return false;
    }



    public void setSecure(boolean b){
        use_secure = b;
    }

    public void setHttpFallback(boolean b){
        http_fallback = b;
    }

    /**
     * "api/x" and "/api/x" both give host + "/api/x".
     */
    public void setURLPath(String s){
        if (s.startsWith("/")) {
            strURL = host + s;
        }else{
            strURL = host + "/" + s;
        }
    }

    public void setCompleteURL(String s){
        strURL = removeSchema(s);
        int i = strURL.indexOf("/");
        if(i == -1){
            host = strURL;
        }else{
            host = strURL.substring(0, i);
        }
    }

    /**
     * Resets strURL to the bare host, dropping any earlier path.
     */
    public void setHost(String h){
        //prüfen ob host mit / endet
        host = removeSchema(h);
        if(host.endsWith("/")){
            host = host.substring(0, host.length() - 1);
        }
        strURL = host;
    }

    /**
     * The prefix test ignores case. Text that starts with "http" but has no "://" after it, such
     * as "httphost/x", is returned unchanged.
     */
    private String removeSchema(String s){
        if(s.toLowerCase().startsWith("http")){
            if(s.toLowerCase().startsWith("http://")){
                s = s.substring(7);
            }else if(s.toLowerCase().startsWith("https://")){
                s = s.substring(8);
            }
        }
        return s;
    }



    /**
     * Clears the previous result, builds the URL, sends the request and returns true for a status
     * below 400. A timeout or failed handshake throws and ends as code -1.
     */
    public boolean connectHTTPS() {

        Log.d("URLC", "https://" + strURL);
        if (strURL == null) return false;

        clear();
        boolean isGet = (request_method == GET);
        boolean isSuccess = false;

        String url;
        // lang is the first query parameter after those of a complete URL. GET parameters follow
        // it in the query, while POST parameters are sent in the body.
        if (isGet && hasParams()) {
            // Example: strURL "a.b/x?y=1" and params "k=v" with language string L give
            // "a.b/x?y=1&lang=L&k=v".
            url = strURL + (strURL.contains("?") ? "&" : "?") + "lang="+ctx.getString(R.string.language) +"&" + params;
        } else {
            url = strURL + (strURL.contains("?") ? "&" : "?") + "lang="+ctx.getString(R.string.language);
        }

        HttpsURLConnection conn = null;
        long start = System.currentTimeMillis();
        try {
            conn = (HttpsURLConnection) (new URL("https://" + url)).openConnection();
            conn.setReadTimeout(read_timeout);
            conn.setConnectTimeout(https_con_timeout);

            if (isGet) {
                conn.setRequestMethod("GET");
            } else {
                conn.setRequestMethod("POST");
            }
            conn.setRequestProperty("User-Agent", "appagent007");
            for(String propName : map_properties.keySet()) {
                conn.setRequestProperty(propName, map_properties.get(propName));
            }
            conn.setDoInput(true);
            conn.setDoOutput(!isGet);   // with output enabled, Android sends a GET as POST
            // The certificate is checked against host, without its port, when it is set, and only
            // otherwise against the name the connection passes in.
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String arg0, SSLSession arg1) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host != null ? host.replaceFirst(":\\d+$", "") : arg0, arg1);
                }
            });

            // The body must be written before getResponseCode, because asking for the response
            // sends the request.
            if (!isGet && hasParams()) writeOutputParams(conn.getOutputStream());

            responseCode = conn.getResponseCode();
            if (responseCode < 400){
                responseText = fromInputStream(conn.getInputStream());
                isSuccess = true;
            }else {
                // When the server sends no error body, getErrorStream returns null. Reading it
                // then throws, and the catch replaces the status with -1.
                responseText = fromInputStream(conn.getErrorStream());
                Log.e("URLC", "Error, URL:" + strURL + " Status:" + responseCode +": "+ responseText);
            }

        }catch (Exception e){
            responseCode = -1;
            Log.e("URLC", strURL + "\nE: " + e.getMessage());
        }finally {
            // Runs on every path, including exceptions.
            if(conn != null) conn.disconnect();
        }

        // Measures connecting, sending and reading together.
        duration = System.currentTimeMillis() - start;
        Log.d("URLC", duration+"ms, " + responseCode + ": " + responseText);
        // Failures and bodies of four characters or fewer are replaced with a localized message
        // from getCodeResponse. A longer body is kept even for an error status.
        if(responseCode == -1 || responseText.length() <= 4){ //empty Message or Code (Failure)
            responseText = getCodeResponse(responseCode);
        }

        return isSuccess;
    }


    /**
     * Same steps as connectHTTPS, but over plain HTTP with its own connect timeout and no custom
     * hostname check.
     */
    public boolean connectHTTP() {

        Log.d("URLC", "http://" + strURL);
        if (strURL == null) return false;

        clear();
        boolean isGet = (request_method == GET);
        boolean isSuccess = false;

        String url;
        if (isGet && hasParams()) {
            url = strURL + (strURL.contains("?") ? "&" : "?") + "lang="+ctx.getString(R.string.language) +"&" + params;
        } else {
            url = strURL + (strURL.contains("?") ? "&" : "?") + "lang="+ctx.getString(R.string.language);
        }

        HttpURLConnection conn = null;
        long start = System.currentTimeMillis();
        try {
            conn = (HttpURLConnection) (new URL("http://" + url)).openConnection();
            conn.setReadTimeout(read_timeout);
            conn.setConnectTimeout(http_con_timeout);

            if (isGet) {
                conn.setRequestMethod("GET");
            } else {
                conn.setRequestMethod("POST");
            }
            conn.setRequestProperty("User-Agent", "appagent007");
            for(String propName : map_properties.keySet()) {
                conn.setRequestProperty(propName, map_properties.get(propName));
            }
            conn.setDoInput(true);
            conn.setDoOutput(!isGet);   // with output enabled, Android sends a GET as POST

            if (!isGet && hasParams()) writeOutputParams(conn.getOutputStream());

            responseCode = conn.getResponseCode();
            if (responseCode < 400) {
                responseText = fromInputStream(conn.getInputStream());
                isSuccess = true;
            } else {
                responseText = fromInputStream(conn.getErrorStream());
                Log.e("URLC", "Error, URL:" + strURL + " Status: " + responseCode + ": " + responseText);
            }

        }catch (Exception e){
            responseCode = -1;
            Log.e("URLC", strURL + "\nE: " + e.getMessage());
        }finally {
            if(conn != null) conn.disconnect();
        }

        duration = System.currentTimeMillis() - start;
        Log.d("URLC", duration+"ms, " + responseCode + ": " + responseText);
        if(responseCode == -1 || responseText.length() <= 4){
            responseText = getCodeResponse(responseCode);
        }
        return isSuccess;
    }




    /**
     * Writes params as UTF-8 and closes the stream, which ends the request body.
     */
    private void writeOutputParams(OutputStream os) throws Exception {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(params);
        writer.flush();
        writer.close();
        os.close();
    }

    /**
     * Reads to end of stream in 1024-character chunks and always decodes as UTF-8, whatever
     * charset the response declares.
     */
    private String fromInputStream(InputStream is) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        char[] buffer = new char[1024];
        String out = "";
        int l;
        while ((l = in.read(buffer)) != -1) {
            out += new String(buffer, 0, l);
        }
        in.close();
        return out;
    }


    /**
     * Uses form encoding, where a space becomes '+'. Example: addParams("a","x y") followed by
     * addParams("b",2) gives "a=x+y&b=2".
     */
    public void addParams(String s, String v){
        String txt_ex;
        try {
            txt_ex = URLEncoder.encode(s, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8");
        }catch(UnsupportedEncodingException e){
            txt_ex = s + "=" + v;
            Log.e("URLC","ERR: "+e.getMessage());
        }

        if(params == null || params.length() == 0) {
            params = txt_ex;
        }else{
            params += "&" + txt_ex;
        }
    }

    public void addParams(String s, int v){
        String txt_ex;
        try {
            txt_ex = URLEncoder.encode(s, "UTF-8") + "=" + v;
        }catch(UnsupportedEncodingException e){
            txt_ex = s + "=" + v;
            Log.e("URLC","ERR: "+e.getMessage());
        }

        if(params == null || params.length() == 0) {
            params = txt_ex;
        }else{
            params += "&" + txt_ex;
        }
    }

    /**
     * Replaces all pairs with the string exactly as given, so it must already be encoded.
     */
    public void setParams(String params) {
        this.params = params;
    }

    public void clearParams() {
        params = null;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    /**
     * Falls back to errmsg on failure or empty text. A success with a short body still returns the
     * code message that replaced it.
     */
    public String getResponseText(String errmsg) {
        if(responseOK() && responseText != null && responseText.length() > 0){
            return responseText;
        }
        return errmsg;
    }



    /**
     * Both 0 (no result yet) and -1 (offline or exception) count as failure.
     */
    public  boolean responseOK() {
        return (responseCode > 0 && responseCode < 400);
    }

    /**
     * Parameters and headers are not reset here, so they go with every later request until
     * cleared.
     */
    private void clear(){
        responseCode = 0;
        responseText = "";
        duration = 0;
    }

    public long getDuration() {
        return duration;
    }

    public void setReadTimeout(int timeout){
        read_timeout = timeout;
    }

    public void setHTTPConTimeout(int timeout){
        http_con_timeout = timeout;
    }

    public void setHTTPSConTimeout(int timeout){
        https_con_timeout = timeout;
    }

    /**
     * Connect timeouts are longer than the read timeout here, unlike the defaults.
     */
    public void setSaveTimeouts(){
        read_timeout = 10*1000;
        http_con_timeout = 15*1000 ;
        https_con_timeout = 15*1000 ;
    }

    public void setFastTimeouts(){
        read_timeout = 7*1000;
        http_con_timeout = 5*1000 ;
        https_con_timeout = 6*1000 ;
    }

    public void setRequestProperty(String Name, String Value){
        map_properties.put(Name, Value);
    }

    public void clearProperties(){
        map_properties.clear();
    }

    public boolean hasParams(){
        return (params != null) && params.length() > 0;
    }

    /**
     * Called on the main thread with responseOK() and the final text.
     */
    public interface OnResponse {
        void onResponse(boolean success, String responseText);
    }


    /**
     * Uses the responseText field, not a parameter. A four-character body starting with 'c', such
     * as "cxyz", is looked up as connect_code_cxyz. Anything else is looked up by status, e.g.
     * connect_code_404. When no resource exists, the result is connect_code_notfound.
     */
    public String getCodeResponse(int responseCode){
        if(responseCode == -1) return ctx.getString(R.string.connect_server_not_reachable);
        int id = 0;
        if(responseText.length() == 4 && responseText.startsWith("c")){
            id = ctx.getResources().getIdentifier("connect_code_" + responseText, "string", ctx.getPackageName()); //resString
        }else {
            id = ctx.getResources().getIdentifier("connect_code_" + responseCode, "string", ctx.getPackageName()); //resString
        }
        if(id == 0){
            return ctx.getString(R.string.connect_code_notfound);
        }else {
            return ctx.getString(id);
        }
    }

    /**
     * A missing ConnectivityManager counts as online, so the request is still tried. Otherwise an
     * active, connected network is required.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm == null) return true;
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

}
