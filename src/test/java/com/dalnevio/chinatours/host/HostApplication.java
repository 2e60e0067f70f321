package com.dalnevio.chinatours.host;

import com.dalnevio.chinatours.base.BaseApplication;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import tourserver.TourServer;

/**
 * The host's part of the app under Robolectric (named in robolectric.properties): SoLoader's test
 * mode before Fresco starts, the tour server stand-in on 127.0.0.1, and an OkHttp client that
 * sends the app's *.example hosts to it.
 */
public class HostApplication extends BaseApplication {
    public static TourServer server;

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        if (Fresco.hasBeenInitialized()) {
            Fresco.shutDown();
        }
        super.onCreate();
        if (server == null) {
            server = TourServer.start();
        }
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                HttpUrl url = chain.request().url();
                if (url.host().endsWith(".example")) {
                    url = url.newBuilder().scheme("http").host("127.0.0.1").port(server.port()).build();
                }
                return chain.proceed(chain.request().newBuilder().url(url).build());
            }
        }).build());
    }
}
