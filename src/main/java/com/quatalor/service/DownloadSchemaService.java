package com.quatalor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quatalor.core.FillrSchemaConfig;

import net.nordedex.helper.SchemaDownloader;
import net.nordedex.preferences.AuthenticationStore_;

import org.greenrobot.eventbus.EventBus;

/**
 * Brings the profile schema up to date (the system property quatalor.schema.endpoint points it elsewhere, e.g. at
 * a local stand-in) and tells the screens "SchemaDownloaded" when it is.
 */
public class DownloadSchemaService extends Service {
    public static final String ENDPOINT_PROPERTY = "quatalor.schema.endpoint";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(() -> {
            String url = System.getProperty(ENDPOINT_PROPERTY, FillrSchemaConfig.schema.getEndPoint());
            // performDownload answers true when the download has to be tried again.
            if (!SchemaDownloader.performDownload(this, AuthenticationStore_.getInstance_(this), url,
                    FillrSchemaConfig.schema.getFileName())) {
                EventBus.getDefault().post("SchemaDownloaded");
            }
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
