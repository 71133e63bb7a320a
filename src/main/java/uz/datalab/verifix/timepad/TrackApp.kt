/*
 * Application class that sets up process-wide services at startup and supplies the shared HTTPS
 * client used by ScanRestApi. onCreate stores the instance first, because the companion accessors
 * and the client getter dereference it and throw if called earlier. The client delegates
 * certificate checks to the platform trust store and adds a host filter, and the same socket
 * factory and verifier are also set as HttpsURLConnection defaults for the whole process.
 */
package uz.datalab.verifix.timepad

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDex
import androidx.work.Configuration
import androidx.work.WorkManager

import com.google.firebase.FirebaseApp

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier

import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.verifix.timepad.kernel.TrackDatabase
import uz.datalab.verifix.timepad.worker.AuthWorker
import uz.datalab.verifix.timepad.worker.SyncTrackWorker
import uz.mold.MoldApplication
import uz.mold.dialog.DialogApi
import uz.mold.util.CharSequenceUtil

class TrackApp : MoldApplication() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext so secondary dex files are loaded before onCreate touches any
        // class in them.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Must come first: the companion getters and okHttpClient use instance with !!, so they
        // fail before this line runs.
        instance = this
        DialogApi.init(this)
        FirebaseApp.initializeApp(this)
        TrackDatabase.getInstance(this)
        // WorkManager throws if initialized twice, so this manual setup relies on no default
        // initializer having run; the periodic sync is scheduled only afterwards.
        WorkManager.initialize(this, Configuration.Builder().setDefaultProcessName(packageName).build())
        SyncTrackWorker.startByPeriodic()
    }

    /**
     * Built lazily on first request and then reused, so every ScanRestApi instance shares one
     * client and its connection pool.
     */
    private var httpClient: OkHttpClient? = null
    private fun makeHttpClient(): OkHttpClient {
        if (httpClient == null) httpClient = secureClientBuilder().build()
        return httpClient!!
    }

    // Server certificates are checked by the system's trust store; the verifier below also needs the
    // certificate to match the host, and restricts the hosts
    private fun secureClientBuilder(): OkHttpClient.Builder {
        try {
            // Initializing with a null KeyStore loads the platform's default CA certificates.
            val systemTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers[0] as X509TrustManager
            // Wrapper whose three methods all delegate to the system trust manager, so trust
            // decisions match the platform's.
            val trustCerts = arrayOf<TrustManager>(object : X509TrustManager {
                override fun getAcceptedIssuers(): Array<X509Certificate> {
                    return systemTrust.acceptedIssuers
                }

                override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) =
                    systemTrust.checkClientTrusted(certs, authType)
                override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) =
                    systemTrust.checkServerTrusted(certs, authType)
            })
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustCerts, SecureRandom())
            val sslSocketFactory = sslContext.socketFactory
            // Process-wide side effect: any HttpsURLConnection opened afterwards uses this factory
            // too.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory)
            // A host passes only if the standard certificate-to-host match succeeds and the host
            // contains "smartup" or "verifix" (any case), appears within the stored user URL or
            // AuthWorker.globalUrl, or contains a non-empty globalUrl.
            val defaultHostnameVerifier = HostnameVerifier { s, session ->
                println(s)
                OkHostnameVerifier.verify(s, session) && when {
                    CharSequenceUtil.containsIgnoreCase(s, "smartup") -> true
                    CharSequenceUtil.containsIgnoreCase(s, "verifix") -> true
                    // Checked on each handshake, so a URL saved later by the user is honoured
                    // without rebuilding the client.
                    CharSequenceUtil.containsIgnoreCase(PrefApi.user?.url ?: "", s) -> true
                    CharSequenceUtil.containsIgnoreCase(AuthWorker.globalUrl, s) -> true
                    AuthWorker.globalUrl.isNotEmpty() && CharSequenceUtil.containsIgnoreCase(s, AuthWorker.globalUrl) -> true
                    else -> false
                }
            }
            // Also installed for HttpsURLConnection, so both HTTP stacks apply the same host
            // rules.
            HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier)
            val builder = OkHttpClient.Builder()
            builder.sslSocketFactory(sslSocketFactory, trustCerts[0] as X509TrustManager)
            builder.hostnameVerifier(defaultHostnameVerifier)
            return builder
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only when the TLS setup throws; the plain builder keeps OkHttp's own default
        // certificate and hostname checks.
        return OkHttpClient.Builder()
    }

    companion object {
        /**
         * Kept as a string; it matches the number in parentheses in the version name.
         */
        var APPLICATION_VERSION_CODE = 80.toString()
        var APPLICATION_VERSION_NAME = "1.0 (80)"

        var DEBUG = false
        private var instance: TrackApp? = null
        /**
         * Throws NullPointerException if read before onCreate has set instance.
         */
        val okHttpClient: OkHttpClient
            get() = instance!!.makeHttpClient()

        /**
         * All resource helpers resolve through the application context, so they ignore any
         * activity theme or configuration override.
         */
        fun getColor(@ColorRes resId: Int): Int {
            return ContextCompat.getColor(instance!!, resId)
        }

        fun getString(@StringRes resId: Int): String {
            return instance!!.resources.getString(resId)
        }

        fun getDrawable(@DrawableRes resId: Int): Drawable? {
            return ContextCompat.getDrawable(instance!!, resId)
        }

        fun getSharedPreferences(name: String, mode: Int): SharedPreferences {
            return instance!!.getSharedPreferences(name, mode)
        }
    }
}
