package nortetor.app.common

import android.content.Context
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import nortetor.app.model.api.ApiClient
import okhttp3.OkHttpClient
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Glide configuration that loads images through a configured OkHttp client
 */
@GlideModule
@Suppress("unused")
class GlideConfiguration : com.bumptech.glide.module.AppGlideModule() {

    /**
     * Glide image loads go through this OkHttp client, with 60 second connect and read timeouts.
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Create OkHttpClient with connect and read timeouts
        ApiClient.getInstance()
        val builder = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)

        // The builder gets the same TLS setup as ApiClient before it is built, so image requests
        // reach the same servers the API calls do.
        ApiClient.enableLegacyTls(builder)

        val client = builder.build()



        // Register OkHttp client as the network fetcher
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(client)
        )
    }
}
