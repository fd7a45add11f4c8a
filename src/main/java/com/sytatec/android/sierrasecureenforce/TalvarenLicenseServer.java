/*
 * Requests a license key for one device UID from a remote HTTPS server in the background and
 * reports the outcome on the UI thread. doInBackground builds a MyHttpClient whose connection
 * manager uses a MySSLSocketFactory that trusts only the embedded keystore, sends basic-auth
 * credentials, and stores a 32-character reply in licensekey. onPostExecute then reads that shared
 * field, shows a toast, and hands the key to the context when it is an LPREnforcementActivity. As
 * an AsyncTask, each instance can be executed only once.
 */
package com.sytatec.android.sierrasecureenforce;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.sytatec.android.sierrasecureenforce.activity.LPREnforcementActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;

public final class TalvarenLicenseServer extends AsyncTask<Void, Void, Boolean> {
	
	public static final int LICENSESERVER_SUCCEEDED = 9999;
	public static final int LICENSESERVER_FAILED    = 7777;
	/**
	 * doInBackground uses these lengths: the UID needs at least VALID_UID_LENGTH characters, and a
	 * reply counts as a key only when it is exactly VALID_KEY_LENGTH characters after trimming.
	 */
	public static final int VALID_UID_LENGTH        = 32;
	public static final int VALID_KEY_LENGTH        = 32;

	private static final String identity = "licensing-client.example";
	/**
	 * The login, password and URL prefix are stored Base64-encoded and decoded once, at class
	 * initialisation, through decodeString.
	 */
	private static final String TalvarenLicenseServerLogin    = decodeString("TG9naW40MDIxMDA=");
	private static final String TalvarenLicenseServerPassword = decodeString("d3BoJ1ziUtrwu3D1");
	private static final String TalvarenLicenseServerURL      = decodeString("aHR0cHM6Ly9saWNlbnNpbmcuaW1lbnNlLmNvbS9r" +
                                                                           "ZXlnZW4yL2luZGV4LmpzcD91aWQ9");

	private Context androidAppContext = null;                           // Context of our Android application.
	private String licensekey         = null;                           // The key we got from Talvaren Key Server.
	/**
	 * Holds the trimmed server reply when it begins with "Error:"; otherwise it stays null.
	 */
	private String serverResponseMessage = null;
	private String device_uid            = null;                           // Must be at least VALID_UID_LENGTH characters.
	
	// Constructor
	public TalvarenLicenseServer (Context androidAppContext, String device_uid) {
		this.androidAppContext = androidAppContext;
		this.device_uid = device_uid;
	}

	// BKS keystore holding the licensing server's certificate.
	private final static byte[] talvaren_ssl_certificate = {0, 0, 0, 1, 0, 0, 0, 20, 86, -19, -54, -100, 125, 92, -62, 29,
			-66, -105, 61, -11, -91, -79, 54, -47, -69, -62, 9, 109, 0, 0, 7, -2, 1, 0, 11, 115, 115, 108, 116, 101,
			115, 116, 99, 101, 114, 116, 0, 0, 1, 65, -52, 95, 122, 30, 0, 0, 0, 0, 0, 5, 88, 46, 53, 48, 57, 0, 0, 3,
			-92, 48, -126, 3, -96, 48, -126, 2, -120, -96, 3, 2, 1, 2, 2, 4, 82, 97, 91, -108, 48, 13, 6, 9, 42, -122,
			72, -122, -9, 13, 1, 1, 5, 5, 0, 48, -127, -112, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 71, 66, 49, 23, 48,
			21, 6, 3, 85, 4, 8, 19, 14, 67, 97, 109, 98, 114, 105, 100, 103, 101, 115, 104, 105, 114, 101, 49, 18, 48,
			16, 6, 3, 85, 4, 7, 19, 9, 67, 97, 109, 98, 114, 105, 100, 103, 101, 49, 19, 48, 17, 6, 3, 85, 4, 10, 19,
			10, 73, 109, 101, 110, 115, 101, 32, 76, 116, 100, 49, 32, 48, 30, 6, 3, 85, 4, 11, 19, 23, 65, 112, 112,
			108, 105, 99, 97, 116, 105, 111, 110, 32, 68, 101, 118, 101, 108, 111, 112, 109, 101, 110, 116, 49, 29, 48,
			27, 6, 3, 85, 4, 3, 19, 20, 108, 105, 99, 101, 110, 115, 105, 110, 103, 46, 105, 109, 101, 110, 115, 101,
			46, 99, 111, 109, 48, 32, 23, 13, 49, 51, 49, 48, 49, 56, 49, 54, 48, 50, 50, 56, 90, 24, 15, 50, 50, 56,
			55, 48, 56, 48, 50, 49, 54, 48, 50, 50, 56, 90, 48, -127, -112, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 71,
			66, 49, 23, 48, 21, 6, 3, 85, 4, 8, 19, 14, 67, 97, 109, 98, 114, 105, 100, 103, 101, 115, 104, 105, 114,
			101, 49, 18, 48, 16, 6, 3, 85, 4, 7, 19, 9, 67, 97, 109, 98, 114, 105, 100, 103, 101, 49, 19, 48, 17, 6, 3,
			85, 4, 10, 19, 10, 73, 109, 101, 110, 115, 101, 32, 76, 116, 100, 49, 32, 48, 30, 6, 3, 85, 4, 11, 19, 23,
			65, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 32, 68, 101, 118, 101, 108, 111, 112, 109, 101, 110,
			116, 49, 29, 48, 27, 6, 3, 85, 4, 3, 19, 20, 108, 105, 99, 101, 110, 115, 105, 110, 103, 46, 105, 109, 101,
			110, 115, 101, 46, 99, 111, 109, 48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0,
			3, -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1, 0, -84, -85, -107, -94, -27, -87, 95, -54, 99, -119,
			-118, 69, 126, -27, 41, -74, 55, 81, 73, -28, 123, -82, -53, -52, -38, 47, 99, -8, 80, -94, 9, 118, -34,
			-112, -86, 21, 65, 52, 89, 6, 117, 86, 81, -56, -90, -89, -93, -119, 109, -2, 123, 28, 75, 50, -18, -99, 13,
			-116, -71, -76, -108, 107, -52, 92, 71, 99, 69, -83, -69, -23, -117, 70, -36, -123, 4, -80, 110, 31, -102,
			-124, -89, -115, 88, 95, 49, -72, -78, -15, 32, -118, 105, 122, -63, 71, 49, 60, -53, -99, 36, 22, -4, -113,
			39, 67, 37, 93, -20, 0, -6, -89, 64, -110, 55, -5, -57, 98, -97, -3, 104, -116, 76, 26, -82, 127, -90, -35,
			27, -4, -43, -64, 83, 94, -19, -125, -91, 39, 0, -54, -102, 78, 115, 72, -100, 116, -104, 123, -17, -81, 63,
			-59, 116, -65, -118, -6, -60, 94, -26, 68, 51, 5, 18, 25, 112, 0, 30, 59, -41, -111, -121, -74, 50, 8, -43,
			-29, 106, -23, 106, -9, -65, 22, 53, -28, 117, -46, 21, 71, -2, 3, 7, 127, 82, 8, 48, 18, -44, 90, 126, -40,
			48, -57, -102, 35, 114, -118, 100, -39, 103, 122, -94, -48, 46, 116, 62, -39, 127, -59, 56, -77, 122, 10,
			-11, -116, 61, -119, 91, 112, -78, -17, -117, 95, 50, -124, -83, -39, 103, -120, -99, -103, 62, -62, 12,
			-104, 89, -109, -16, 84, 32, -62, -48, -12, 106, -2, 68, -117, 112, -87, 2, 3, 1, 0, 1, 48, 13, 6, 9, 42,
			-122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 3, -126, 1, 1, 0, 41, 104, -69, 53, -29, -73, -58, -108, -59, -85,
			-6, -70, 111, 122, -4, -26, -102, -11, -127, -2, -107, 59, 96, -12, -118, 111, 73, -37, 24, 65, 4, -109, 63,
			-83, -59, -79, 124, -27, 122, -46, -79, 102, 29, -2, 6, -84, -29, 112, 70, -99, 109, 67, -26, 63, 79, -67,
			-13, 105, -71, -82, 90, 64, -64, 125, -114, 76, 1, 0, 26, -30, -20, 40, 59, -123, -75, 117, 1, -118, 92, 11,
			101, 43, -95, -18, 106, -82, -106, -12, -64, -96, -38, -108, -46, 11, -50, 117, -34, 20, -127, 48, -36, -42,
			68, 56, 109, -26, 122, -91, -46, -102, -13, -46, 30, -102, -96, -71, -14, -38, 94, 83, -38, 40, 73, -91,
			-72, 88, -48, 72, 108, -120, -91, -31, 56, 124, 100, 65, -75, -33, -78, -68, -22, 12, 39, -77, 122, -95,
			-21, 14, 19, 102, -111, -1, 79, 89, 43, 108, -101, -11, -18, 15, 17, -24, 127, 45, -68, 37, 46, -2, -16, 83,
			118, 53, -6, -119, -46, 100, -103, 27, 36, 99, 13, -40, -37, -122, -11, -125, -33, -10, -98, 98, -37, 49,
			68, 22, -91, -101, -96, -41, -68, 117, -46, -42, 19, -78, -61, 80, -68, 17, 28, 104, -85, -88, -67, 7, -57,
			-57, 71, -81, -115, -87, 34, -100, -118, -70, 13, 65, -127, -57, -78, 77, 126, 51, 60, -112, -30, 89, 58,
			-128, -60, 83, -40, -7, -111, 111, 12, -34, 93, 50, 97, -25, -92, 54, -8, 1, 3, 89, 0, 23, 44, -110, -14,
			-14, -73, 65, -40, -101, -8, 47, -15, -120, 98, -30, 38, 70, 41, 71, 119};
	
	/**
	 * Decodes with Base64.DEFAULT and builds the String with the platform default charset; input
	 * that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
	 */
	private static String decodeString(String in) {
		byte[] out = Base64.decode(in, Base64.DEFAULT);
		return new String(out);
	}
	
    @Override
    protected Boolean doInBackground(Void... unused) {
		try {
			// A null or short UID is turned into an exception, so the catch below ends the attempt
			// before any request is made, licensekey stays null, and the method returns false.
			if (device_uid == null || device_uid.length() < VALID_UID_LENGTH) throw new Exception("Invalid UID");

			MyHttpClient httpclient = new MyHttpClient( androidAppContext.getApplicationContext() );
            CredentialsProvider cprovider = new BasicCredentialsProvider();
            cprovider.setCredentials(new AuthScope(AuthScope.ANY_HOST,
     		        AuthScope.ANY_PORT),
		            new UsernamePasswordCredentials(TalvarenLicenseServerLogin,TalvarenLicenseServerPassword)); 
            httpclient.setCredentialsProvider(cprovider);

		    // The UID is appended unencoded to the decoded URL prefix, so a 32-character UID
		    // becomes exactly those 32 characters at the end of the request URL.
		    HttpResponse response = httpclient.execute(new HttpGet(TalvarenLicenseServerURL + device_uid));
		    HttpEntity entity = response.getEntity();

            if(entity != null) {
                // The response from the server is just the license key.
			    String key = EntityUtils.toString(entity).trim();
			    // Example: a body of the 32 key characters plus a trailing newline trims to 32 and
			    // is stored as the key; "Error: unknown uid" goes to serverResponseMessage; a
			    // 20-character reply without "Error:" sets neither field.
			    if (key.length() == VALID_KEY_LENGTH && !key.startsWith("Error:")) {
				    licensekey = key;
			    } else if (key.startsWith("Error:")) {
				    serverResponseMessage = key;
			    }
            }
            
            // Consuming the entity drains its stream, which releases the single managed connection
            // before shutdown.
            if(entity != null) {
                entity.consumeContent() ;
            }

            // Shutting down the SingleClientConnManager closes its connection; each run builds its
            // own client, so no connection is reused across executions.
            httpclient.getConnectionManager().shutdown();
		}
		catch(Exception e) {
		}
		
		// Returns true only for a stored key of exactly 32 characters; an empty reply, an "Error:"
		// reply or any exception leaves licensekey null and gives false.
		if (licensekey != null && licensekey.length() == VALID_KEY_LENGTH) 
			return true; 
		else 
			return false;
	}

	  @Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
			// Success is judged from licensekey rather than result; the two agree because
			// licensekey is only ever set to a 32-character value.
			if (licensekey != null) {
				Toast labtoast = Toast.makeText(androidAppContext, "License key obtained and verified.", Toast.LENGTH_LONG);
				labtoast.show();
				// The key is handed over by writing the activity's licenseKey field; if the
				// context is not an LPREnforcementActivity, the cast throws, the exception is
				// ignored, and the success toast has already shown.
				try {
					((LPREnforcementActivity)androidAppContext).licenseKey = licensekey; 
				} catch (Exception e) {};
			} else {
				Toast badtoast = Toast.makeText(androidAppContext, "Error getting key. Please make sure WiFi Internet access is working.", Toast.LENGTH_LONG);
				badtoast.show();
			}
	    }
	
	/**
	 * HTTP client whose connection manager DefaultHttpClient builds on first use through the
	 * overridden createClientConnectionManager below.
	 */
	final class MyHttpClient extends DefaultHttpClient {
		
		final Context context;

		public MyHttpClient(Context context) {
			this.context = context;
		}

		@Override 
		protected ClientConnectionManager createClientConnectionManager() {
			SchemeRegistry r = new SchemeRegistry();

			// Only the https scheme on port 443 is registered, so requests go through the
			// keystore-backed socket factory.
			r.register(new Scheme("https", newSslSocketFactory(), 443));
			// SingleClientConnManager holds one connection at a time, which fits the single GET
			// each task sends.
			return new SingleClientConnManager(getParams(), r);
		}

        // Trusts only the certificate held in the embedded keystore.
        private SSLSocketFactory newSslSocketFactory() {
            try {
                // The embedded byte table is read as a BKS keystore, unlocked with a
                // Base64-decoded password; the stream is closed in finally even when loading
                // fails.
                KeyStore trusted = KeyStore.getInstance("BKS");
                ByteArrayInputStream in = new ByteArrayInputStream(talvaren_ssl_certificate);
            try {
                trusted.load(in, decodeString("ZnN3NDJrOA==").toCharArray());
            } finally {
                in.close();
            }
            SSLSocketFactory f = new MySSLSocketFactory(trusted);
            f.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            return f;
        } catch (Exception e) {
            // Any keystore or factory failure is rethrown as AssertionError, which is an Error
            // rather than an Exception.
            throw new AssertionError(e);
            }
        }
    }
		
	/**
	 * Layered socket factory whose sockets come from its own TLS SSLContext, set up with trust
	 * managers built from the given keystore and no client key managers.
	 */
	final class MySSLSocketFactory extends SSLSocketFactory {
		
			/**
			 * This field initialiser runs after super(truststore) and before the rest of the
			 * constructor body, so sslContext already exists when the body initialises it.
			 */
			SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            	super(truststore);

                // Trust managers of the default algorithm over the keystore accept only server
                // chains that lead to certificates held in it.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(truststore);

                // Null key managers mean no client certificate is offered, and a null SecureRandom
                // selects the default source.
                sslContext.init(null, tmf.getTrustManagers(), null);
                
            }

            /**
             * Wrapping an existing socket in TLS goes through sslContext rather than the
             * superclass's own context.
             */
            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
                return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            }

            /**
             * Unconnected sockets also come from sslContext, so both socket-creation paths use the
             * same trust managers.
             */
            @Override
            public Socket createSocket() throws IOException {
                return sslContext.getSocketFactory().createSocket();
            }

		
	}

}
