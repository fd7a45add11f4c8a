package com.sytatec.android.sierrasecureenforce.network

import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import com.sytatec.android.sierrasecureenforce.ContextHolder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Builds the Retrofit client of the backend. Its base URL is the one setting "server_url" of the
 * default SharedPreferences, which Reachability pings too.
 */
object RetrofitClientInstance {
    const val SERVER_URL_KEY = "server_url"
    const val DEFAULT_SERVER_URL = "http://127.0.0.1:8080/api/"

    @JvmStatic
    fun serverUrl(): String {
        val context = ContextHolder.getInstance().context ?: return DEFAULT_SERVER_URL
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(SERVER_URL_KEY, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
    }

    val retrofitInstance: Retrofit
        @JvmName("retrofitInstance") get() = getRetrofitInstance()

    @JvmStatic
    @JvmOverloads
    fun getRetrofitInstance(includeAuth: Boolean = true): Retrofit {
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(includeAuth))
            .addInterceptor(OfflineModeInterceptor())
            .addInterceptor(LoggingInterceptor().httpLoggingInterceptor)
            .build()
        // Scalars first, so ZPL/Get's Call<String> gets the raw text; Gson takes the rest.
        // Callbacks run on the main thread, as the screens that enqueue calls expect.
        return Retrofit.Builder()
            .baseUrl(serverUrl())
            .client(client)
            .callbackExecutor(Handler(Looper.getMainLooper())::post)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
