/*
 * Fetches a URL asynchronously with OkHttp, streams the body into a temporary file, and reports
 * start, progress, completion and errors to a DownloadCallback. download stores the callback and
 * target path. When the host or credentials have changed, it rebuilds the client through reset and
 * initClient, then enqueues the request with this object as the OkHttp callback. The client and
 * request fields also serve as a cancellation flag: cancel, stop and reset null them, and
 * onResponse checks them between chunks. Credentials are read only when the client is built, so
 * new ones reach the authenticators only after a signature change forces a rebuild.
 */
package download;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;

import app.cachesize.ThumbCache;
import app.files.FileUtils;
import app.text.TextBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public abstract class AbstractDownloader implements okhttp3.Callback {

    /**
     * Built lazily by initClient and nulled by reset; onResponse treats a null value as a
     * cancelled download.
     */
    protected OkHttpClient httpClient = null;
    
    protected Request request = null;
    
    protected DownloadCallback listener = null;
        
    protected String targetPath = "";    

    public String user = "";
    
    public String password = "";    
    
    public boolean anonymous = false;   
    
    /**
     * Starts empty, so the first call to signatureChanged always reports a change and the first
     * download builds a fresh client.
     */
    protected String lastSignature = ""; //last user, password and host name
    
    public AbstractDownloader() {
        // Anonymous mode, so setCredentials blanks user and password.
        setCredentials("", "", true);
    }

    public AbstractDownloader(String user, String password, boolean anonymous) {                
        setCredentials(user, password, anonymous);            
    }     
    
    private static boolean verifyHostname(String hostName, SSLSession session) {
        // Delegates to the platform's default HTTPS hostname verifier, so OkHttp applies the same
        // check as HttpsURLConnection.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
    }

    public void cancel() {
        if(httpClient != null) {
            // Cancels every queued and running call of this client; exceptions are swallowed so
            // the fields are still cleared.
            try{ httpClient.dispatcher().cancelAll(); } catch(Exception ex) {}
            httpClient = null;
        }
        // With httpClient already null here, reset only drops the request and deletes the
        // temporary file.
        reset();
    }
    
    public void stop() {
        if(httpClient != null) {
            try{ httpClient.dispatcher().cancelAll(); } catch(Exception ex) {}
            httpClient = null;
        }
        reset();
    }

    public void reset() {
        if(httpClient != null) {
            try{ httpClient.dispatcher().cancelAll(); } catch(Exception ex) {}
            httpClient = null;            
        }
        if(request != null) {
            request = null;
        }
        // Removes any partly written temporary file; File.delete just returns false when the file
        // is absent.
        new File(getTargetPath()).delete();
    }

    public boolean initClient() {
        try {
            // An existing client is reused, so new credentials take effect only after reset has
            // nulled it.
            if (httpClient == null) {
                final ConcurrentHashMap cache = new ConcurrentHashMap<>();
                // One credentials holder is shared by the Basic and Digest authenticators and
                // captures user and password as they are at this moment.
                final com.burgstaller.okhttp.digest.Credentials carrier = new com.burgstaller.okhttp.digest.Credentials(user, this.password);
                final BasicAuthenticator basic = new BasicAuthenticator(carrier); //basic
                final DigestAuthenticator digest = new DigestAuthenticator(carrier); //digest                
                // On a 401, the authenticator whose scheme matches the server's challenge is
                // chosen.
                final DispatchingAuthenticator authProvider = new DispatchingAuthenticator.Builder()
                        .with("Basic", basic)
                        .with("Digest", digest)
                        .build();
                // Allows modern, compatible and restricted TLS as well as cleartext, so both http
                // and https URLs are accepted; the authenticator and the interceptor share the
                // same cache map.
                final OkHttpClient.Builder mainBuilder = new OkHttpClient.Builder()
                        .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT, ConnectionSpec.RESTRICTED_TLS))                        
                        .hostnameVerifier((hostName, session) -> verifyHostname(hostName, session))
                        .authenticator(new CachingAuthenticatorDecorator(authProvider, cache))
                        .addInterceptor(new AuthenticationCacheInterceptor(cache) {
                            @Override
                            public Response intercept(Interceptor.Chain chain) throws IOException {
                                // Replaces the cache interceptor's own handling with authenticate,
                                // which adds preemptive credentials and the PROPFIND retry.
                                return authenticate(chain);
                            }
                        })
                        .retryOnConnectionFailure(true)
                        .readTimeout(25, TimeUnit.SECONDS);
                httpClient = mainBuilder.build();
            }
        }
        catch (Exception ex) {
            // A failed build leaves httpClient null, so the method reports false.
            reset();
        }
        return httpClient != null;
    }    

    public boolean download(Context context, String absolURL, DownloadCallback callback) {
        String fileURL = absolURL;
        listener = callback;
        // Every download writes to the same fixed file name inside the thumbnail cache folder, so
        // a new download overwrites the previous temporary file.
        targetPath = ThumbCache.getThumbFilePath(context, "_$_temp_$_.tmp");
        // Example: switching from host a to host b, or changing the password, alters the
        // signature, so reset discards the old client and initClient builds one with the current
        // credentials.
        if (signatureChanged(absolURL)) {
            reset();
        }
        if (!initClient()) {
            if (listener != null) {
                listener.onError("error");
            }
            return false;
        }
        try {
            listener = callback;
            request = new Request.Builder().url(fileURL).build();
            // Returns at once; the result arrives later on an OkHttp thread through onFailure or
            // onResponse.
            httpClient.newCall(request).enqueue(this);
            return true;
        }
        catch (Exception ex) {
            if (listener != null) {
                listener.onError("error");
            }
            return false;
        }
    }
    
    public boolean saveTo(Context context, TextBuffer buffer) {        
        try{
            // Reads the temporary file into the buffer; any exception is reported as a false
            // result.
            return FileUtils.readTextInto(context, buffer, getTargetPath());
        }
        catch(Exception ex) {}
        return false;
    }

    protected String extractHost(String networkPath) {

        if(networkPath == null || networkPath.isEmpty()) return "";
        
        try{
            int i = networkPath.indexOf("://");
            if (i >= 0) {
                networkPath = networkPath.substring(i + 3);
            }
            i = networkPath.indexOf('/');
            if (i >= 0) {
                networkPath = networkPath.substring(0, i);
            }
            return networkPath;
        }
        catch (Exception ex) {
            return "";
        }
    }    

    public String getTargetPath() {
        return targetPath;
    }   
    
    protected boolean signatureChanged(String path) {
        if (lastSignature == null) {
            lastSignature = "";
        }
        // Example: user u, password p, not anonymous, on host h gives h@u/p@false.
        String currentSignature = extractHost(path) + "@" + this.user + "/" + this.password + "@" + this.anonymous;
        // An empty stored signature counts as a change; either way the current signature is stored
        // for the next comparison.
        if (lastSignature.isEmpty() || !currentSignature.equals(lastSignature)) {
            lastSignature = currentSignature;
            return true;
        }
        return false;
    }

    public Response authenticate(Interceptor.Chain chain) throws IOException {
        // Builds a Basic header from the current fields, even when anonymous mode has left them
        // empty.
        String authorisation = Credentials.basic(this.user, this.password);
        Request originalRequest = chain.request();
        String originalMethod = originalRequest.method();
        Request.Builder authorizedRequest = originalRequest.newBuilder();        
        // HTTPS requests get the Basic header up front; plain HTTP requests go out without it and
        // rely on the authenticator after a 401.
        if(originalRequest.isHttps() && !originalRequest.method().equals("PROPFIND"))authorizedRequest = authorizedRequest.header("Authorization", authorisation);
        if(originalRequest.isHttps())authorizedRequest = authorizedRequest.header("Authorization", authorisation);
        Response response = chain.proceed(authorizedRequest.build());
        // A PROPFIND that is still refused gets one retry, carrying the server's WWW-Authenticate
        // value in several headers.
        if (response.code() == 401 && originalMethod.equalsIgnoreCase("PROPFIND")) {
            String nonce = response.header("WWW-Authenticate");            
            // The refused response is closed before the chain is called again, which releases its
            // connection.
            response.close();
            //for PROPFIND
            authorizedRequest = authorizedRequest.header("WWW-Authenticate", nonce).header("Authorization", authorisation).header("Nonce", nonce).header("cnonce", nonce);
            response = chain.proceed(authorizedRequest.build());
        }
        return response;
    }    
    
    public void setCredentials(String user, String password, boolean anonymous) {
        // With anonymous set, the given user and password are ignored and both fields become
        // empty.
        this.anonymous = anonymous;
        if(this.anonymous) {
            this.user = "";
            this.password = "";
        }
        else {
            this.user = user;
            this.password = password;
        }
    }
    
    @Override
    public void onFailure(okhttp3.Call call, IOException error) {
        // Falls back to the generic message if reading the exception's message throws; listener
        // exceptions are swallowed so they do not escape into OkHttp's thread.
        String msg = "error";
        try{ msg = error.getLocalizedMessage();}catch(Exception ec) {}
        try{
            if (listener != null)listener.onError(msg);
        }
        catch (Exception ex) {

        }
    }

    @Override
    public void onResponse(okhttp3.Call call, Response response) {
        try{
            // A null client or request means cancel, stop or reset ran after the call was
            // enqueued; the response is closed and the listener is not told.
            if (httpClient == null || request == null) {
                response.close();
                return;
            }
            // Non-2xx statuses are reported as a generic error without touching the file.
            if (!response.isSuccessful()) {
                response.close();
                if (listener != null) {
                    listener.onError("error");
                }
                return;
            }
            File targetFile = new File(getTargetPath());
            try {
                //get the input stream of the http response to read the data
                //prepare the output file to save the download data
                try (InputStream inputStream = response.body().byteStream();
                        FileOutputStream outputStream = new FileOutputStream(targetFile);
                        BufferedOutputStream bufferedOutStream = new BufferedOutputStream(outputStream)) {
                    // Stays 0 if reading the length throws; OkHttp gives -1 for an unknown length,
                    // and that value is passed to the listener unchanged.
                    long contentLength = 0;
                    try {
                        contentLength = response.body().contentLength();
                    }
                    catch (Exception ex) {}
                    long bytesRead;
                    long totalBytesRead = 0;
                    byte[] buffer = new byte[16384]; // 16KB buffer
                    // Progress is cumulative bytes against contentLength; for example, a
                    // 40000-byte body read with full buffers reports 16384, 32768 and then 40000.
                    if(this.listener!=null) listener.onStart(0,contentLength);
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        // Checked after each read so a cancel stops writing mid-stream; returning
                        // still closes the streams and the finally block deletes the partial file,
                        // with no onError or onFinish.
                        if (httpClient == null || request == null) {
                            return;
                        }
                        totalBytesRead += bytesRead;
                        bufferedOutStream.write(buffer, 0, (int)bytesRead);
                        if(this.listener!=null) listener.onProgress(totalBytesRead,contentLength);
                    }
                    bufferedOutStream.flush();
                    // Rechecked between callbacks, so a cancel during the last chunk or inside
                    // onComplete suppresses the callbacks that follow.
                    if (httpClient == null || request == null) {
                        return;
                    }
                    if(this.listener!=null) listener.onComplete(totalBytesRead,contentLength);
                    if (httpClient == null || request == null) {
                        return;
                    }
                    if(this.listener!=null) listener.onFinish();
                }
                catch (Exception ex) {
                    // Read or write failures become a generic error; the finally block still
                    // deletes the file.
                    if (listener != null) {
                        listener.onError("error");
                    }
                }
            }
            finally {
                //the temporary file is removed once the listener has been notified
                try { targetFile.delete(); } catch (Exception ex) {}
            }
        }
        catch (Exception ex) {
            // Last-resort catch so no exception leaves the OkHttp callback.
            if (listener != null) {
                listener.onError("error");
            }
        }
    }

}
