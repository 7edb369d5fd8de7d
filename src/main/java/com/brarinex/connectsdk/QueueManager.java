/*
 * Sends signed HTTP posts, holding each back until an HMAC key is set and the server clock is
 * synced. post hands a ready request to HttpPoster and otherwise parks it in the RequestQueue,
 * which later retries through post again. getQueryString supplies the date and auth parameters
 * from server-adjusted time. Exceptions raised in post are logged, not rethrown.
 */
package com.brarinex.connectsdk;

import android.os.SystemClock;
import android.util.Base64;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

final class QueueManager extends HttpPoster
{
    private RequestQueue requestQueue;
    static QueueManager instance;
    public static QueueManager getInstance()
    {
        if(instance == null)
        {
            instance = new QueueManager();
        }
        return instance;
    }
    private QueueManager()
    {
        requestQueue = new RequestQueue();
    }
    public static boolean isReadyToSend()
    {
        return (!StringUtils.isEmpty(ConnectTrackerImpl.getInstance().getHmacKey())
                && ServerClock.getInstance().isSynced());
    }
    @Override
    public final void post(String path, HashMap<String, String> params, ResponseCallback callback)
    {
        try
        {
            if (isReadyToSend())
            {
                Logger.debug(String.format("%s - %s", "QueueManager", "Request ready to send."));
                super.post(path, params, callback);
            }
            else
            {
                PendingRequest request = new PendingRequest (path, params, callback);
                requestQueue.enqueue(request);
            }
        }
        catch(Exception ex)
        {
            Logger.error();
        }
    }
    @Override
    protected final String getQueryString()
    {
        Date nowDate = null;
        String qsBuilder = "";
        ServerClock clock = ServerClock.getInstance();
        if(clock.isSynced())
        {
            // Server time in seconds, advanced by the time elapsed since the clock was synced
            long serverSeconds = clock.serverTimeSeconds + (SystemClock.elapsedRealtime() / 1000L - clock.elapsedAtSyncSeconds);
            // For example, serverTimeSeconds 1000, elapsedAtSyncSeconds 50 and an elapsed realtime
            // of 80500 ms (80 s after integer division) give 1030 s, stored as 1030000 ms.
            nowDate = new Date(serverSeconds * 1000L);
        }

        long unixTime = nowDate.getTime();
        // Back to whole seconds, so the date parameter and the signed string carry the same value.
        unixTime /= 1000;
        qsBuilder += "date=" + unixTime;
        String baseString = SessionStore.getInstance().appKey + unixTime;
        try {
            // Signs the app key and timestamp with the HMAC key
            String hmacCode = HmacSigner.computeHmacSha256(ConnectTrackerImpl.getInstance().getHmacKey(), baseString);
            // The HMAC string's UTF-8 bytes are Base64-encoded, then URL-encoded so that +, /, =
            // and the line break Base64.DEFAULT appends survive in the query.
            qsBuilder += "&auth=" + URLEncoder.encode(Base64.encodeToString(hmacCode.getBytes("UTF-8"), Base64.DEFAULT), "utf-8");
        } catch (Exception e) {
            Logger.error();
        }
        // If signing throws, only the date parameter is returned.
        return qsBuilder;
    }
}
