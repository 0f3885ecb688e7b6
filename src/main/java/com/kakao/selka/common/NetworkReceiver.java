package com.kakao.selka.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Runtime receiver for {@link ConnectivityManager#CONNECTIVITY_ACTION}. Each broadcast, including
 * the sticky one delivered at registration, is reported as connected or disconnected according to
 * the active network at that moment.
 */
public class NetworkReceiver extends BroadcastReceiver {

    public interface NetworkConnectionListener {
        void onNetworkConnected();

        void onNetworkDisconnected();
    }

    private final NetworkConnectionListener mListener;

    public NetworkReceiver(NetworkConnectionListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            mListener.onNetworkConnected();
        } else {
            mListener.onNetworkDisconnected();
        }
    }
}
