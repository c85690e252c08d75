package download;

import P7.A_2;
import P7.C_2;
import P7.E_2;
import P7.q_2;
import P7.x_2;

import android.content.Context;

import app.cachesize.ThumbCache;
import app.files.FileUtils;
import app.text.TextBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Fetches a URL into a temporary file and reports progress to a DownloadCallback. The instance
 * passes itself to the client call, and its onFailure and onResponse overrides report the result
 * to listener.
 */
public abstract class AbstractDownloader implements P7.f_2 {

    protected A_2 httpClient = null;
    
    protected C_2 request = null;
    
    protected DownloadCallback listener = null;
        
    protected String targetPath = "";    

    public String user = "";
    
    public String password = "";    
    
    public boolean anonymous = false;   
    
    /**
     * Holds host, user, password and anonymous flag joined into one string. While it is empty, the
     * next download counts as a change.
     */
    protected String lastSignature = ""; //last user, password and host name
    
    public AbstractDownloader() {
        // Anonymous mode blanks user and password whatever is passed.
        setCredentials("", "", true);
    }

    public AbstractDownloader(String user, String password, boolean anonymous) {                
        setCredentials(user, password, anonymous);            
    }     
    
    /**
     * Uses the platform's default HTTPS hostname verifier, so the custom client keeps the standard
     * host name check.
     */
    private static boolean verifyHostname(String hostName, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
    }

    /**
     * cancel and stop do the same thing. Both end in reset, which also deletes the file at
     * targetPath.
     */
    public void cancel() {
        if(httpClient != null) {
            try{ httpClient.p().a(); } catch(Exception ex) {}
            httpClient = null;
        }
        reset();
    }
    
    public void stop() {
        if(httpClient != null) {
            try{ httpClient.p().a(); } catch(Exception ex) {}
            httpClient = null;
        }
        reset();
    }

    /**
     * Clearing httpClient and request is what makes a running onResponse stop writing and return.
     * A missing file only makes delete return false, so repeated calls are harmless.
     */
    public void reset() {
        if(httpClient != null) {
            try{ httpClient.p().a(); } catch(Exception ex) {}
            httpClient = null;            
        }
        if(request != null) {
            request = null;
        }
        new File(getTargetPath()).delete();
    }

    /**
     * Builds the client only when none exists. It is then reused until reset clears it. If
     * building throws, reset runs and this returns false.
     */
    public boolean initClient() {
        try {
            if (httpClient == null) {
                final ConcurrentHashMap cache = new ConcurrentHashMap<>();
                // The carrier keeps the user and password values read now. Later setCredentials
                // calls only reach it after the client is rebuilt.
                final T0.b_2 carrier = new T0.b_2(user, this.password);
                final S0.a_2 basic = new S0.a_2(carrier); //basic
                final T0.c_2 digest = new T0.c_2(carrier); //digest                
                final R0.f_2 authProvider = new R0.f_2.b_2()
                        .b("Basic", basic)
                        .b("Digest", digest)
                        .a();
                final A_2.a_2 mainBuilder = new A_2.a_2()
                        .h(B3.c_2.p(P7.l_2.k, P7.l_2.i, P7.l_2.j, P7.l_2.h))                        
                        .O((hostName, session) -> verifyHostname(hostName, session))
                        .b(new R0.c_2(authProvider, cache))
                        .a(new R0.a_2(cache) {
                            @Override
                            public E_2 intercept(x_2.a_2 chain) {
                                // Every request passes through authenticate, which reads the user
                                // and password fields at call time.
                                return authenticate(chain);
                            }
                        })
                        .S(true)
                        .P(25, TimeUnit.SECONDS);
                httpClient = mainBuilder.c();
            }
        }
        catch (Exception ex) {
            reset();
        }
        return httpClient != null;
    }    

    /**
     * Every call writes to the same fixed temporary name in the thumbnail cache.
     */
    public boolean download(Context context, String absolURL, DownloadCallback callback) {
        String fileURL = absolURL;
        listener = callback;
        targetPath = ThumbCache.getThumbFilePath(context, "_$_temp_$_.tmp");
        // A change of host or credentials forces a new client. The reset this triggers also stops
        // any download in progress and deletes the temporary file.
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
            request = new C_2.a_2().n(fileURL).b();
            httpClient.b(request).a(this);
            // True only means the request was handed over. Success or failure arrives later
            // through the callbacks.
            return true;
        }
        catch (Exception ex) {
            if (listener != null) {
                listener.onError("error");
            }
            return false;
        }
    }
    
    /**
     * onResponse deletes the temporary file in its finally block, so this must run inside
     * onComplete or onFinish to find any data.
     */
    public boolean saveTo(Context context, TextBuffer buffer) {        
        try{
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
        // Example: host "h", user "u", password "p", not anonymous gives "h@u/p@false". Because
        // the password is included, changing only the password also rebuilds the client.
        String currentSignature = extractHost(path) + "@" + this.user + "/" + this.password + "@" + this.anonymous;
        if (lastSignature.isEmpty() || !currentSignature.equals(lastSignature)) {
            lastSignature = currentSignature;
            return true;
        }
        return false;
    }

    public E_2 authenticate(x_2.a_2 chain) {
        String authorisation = q_2.a(this.user, this.password);
        C_2 originalRequest = chain.b();
        String originalMethod = originalRequest.g();
        C_2.a_2 authorizedRequest = originalRequest.h();        
        if(!originalRequest.g().equals("PROPFIND"))authorizedRequest = authorizedRequest.g("Authorization", authorisation);
        authorizedRequest = authorizedRequest.g("Authorization", authorisation);
        E_2 response = chain.a(authorizedRequest.b());
        // Only PROPFIND gets a retry, and only once. The first response is closed before the
        // retry, and a second 401 is returned as it is.
        if (response.h() == 401 && originalMethod.equalsIgnoreCase("PROPFIND")) {
            String nonce = response.t("WWW-Authenticate");            
            response.close();
            //for PROPFIND
            authorizedRequest = authorizedRequest.g("WWW-Authenticate", nonce).g("Authorization", authorisation).g("Nonce", nonce).g("cnonce", nonce);
            response = chain.a(authorizedRequest.b());
        }
        return response;
    }    
    
    /**
     * When anonymous is true, the given user and password are ignored.
     */
    public void setCredentials(String user, String password, boolean anonymous) {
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
    
    /**
     * The message falls back to "error" only if getLocalizedMessage throws. A null message is
     * passed on as null.
     */
    @Override
    public void onFailure(P7.e_2 call, IOException error) {
        String msg = "error";
        try{ msg = error.getLocalizedMessage();}catch(Exception ec) {}
        try{
            if (listener != null)listener.onError(msg);
        }
        catch (Exception ex) {

        }
    }

    @Override
    public void onResponse(P7.e_2 call, E_2 response) {
        try{
            // If the download was cancelled before the response came, nothing is written, no
            // callback fires and no file is deleted.
            if (httpClient == null || request == null) {
                return;
            }
            File targetFile = new File(getTargetPath());
            try {
                //get the input stream of the http response to read the data
                //prepare the output file to save the download data
                try (InputStream inputStream = response.a().a();
                        FileOutputStream outputStream = new FileOutputStream(targetFile);
                        BufferedOutputStream bufferedOutStream = new BufferedOutputStream(outputStream)) {
                    long contentLength = 0;
                    try {
                        // Stays 0 if the length cannot be read, so listeners must accept a zero
                        // total.
                        contentLength = response.a().c();
                    }
                    catch (Exception ex) {}
                    long bytesRead;
                    long totalBytesRead = 0;
                    byte[] buffer = new byte[16384]; // 16KB buffer
                    if(this.listener!=null) listener.onStart(0,contentLength);
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        // Checking after each chunk lets cancel from another thread stop the copy
                        // within one 16 KB read. No onError is sent, and the partial file is
                        // deleted below.
                        if (httpClient == null || request == null) {
                            return;
                        }
                        totalBytesRead += bytesRead;
                        // The cast cannot truncate because read returns at most 16384.
                        bufferedOutStream.write(buffer, 0, (int)bytesRead);
                        if(this.listener!=null) listener.onProgress(totalBytesRead,contentLength);
                    }
                    bufferedOutStream.flush();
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
            if (listener != null) {
                listener.onError("error");
            }
        }
    }

}
