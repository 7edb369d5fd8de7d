/*
 * Holds posts that cannot be sent yet and drains them through QueueManager once it reports ready,
 * rerunning every retryDelayMs (500 ms) while any remain. enqueue starts the task only when it is
 * not already running, and the task clears running once the list is empty, so the next enqueue
 * starts it again. The first run happens inside enqueue, on the caller's thread and under the
 * lock. Later runs come through the Handler, which is bound to the looper of the thread that built
 * it.
 */
package com.brarinex.connectsdk;

import android.os.Handler;

import java.util.Date;
import java.util.LinkedList;

final class RequestQueue {
    private Object lock = new Object();

    boolean running;
    long retryDelayMs = 500L;
    Handler handler;

    Runnable sendTask;
    LinkedList<PendingRequest> pending = new LinkedList<>();

    public RequestQueue() {
        ensureHandler();
        sendTask = new Runnable(){
            @Override
            public final void run()
            {
                try
                {
                    QueueManager.getInstance();
                    boolean readyToSend = QueueManager.isReadyToSend();
                    if (readyToSend)
                    {
                        RequestQueue.log(String.format("Will send requests: %s", (new Date()).toString()));
                        PendingRequest request = null;
                        while (pending.size() > 0)
                        {
                            synchronized(lock)
                            {
                                request = pending.poll();
                            }
                            RequestQueue.log(String.format("Will send request: %s", request.path));
                            // Each request goes back through QueueManager.post, which checks
                            // readiness again and queues the request anew if readiness has since
                            // changed.
                            QueueManager.getInstance().post(request.path, request.params, request.callback);
                        }

                        RequestQueue.log("No more requests to send.");
                    }
                    if(pending.size() > 0)
                    {
                        RequestQueue.log("Will restart task.");
                        if(handler != null)
                        {
                            handler.postDelayed(sendTask, retryDelayMs);
                        }
                    }
                    else
                    {
                        RequestQueue.log("All requests sent.");
                        running = false;
                    }
                }
                catch(Exception ex)
                {
                    Logger.error();
                }
            }
        };
    }
    private void ensureHandler()
    {
        try
        {
            if(handler == null)
            {
                // new Handler() binds to the calling thread's looper and throws if that thread has
                // none; the catch turns this into a log line and leaves handler null.
                handler = new Handler();
            }
        }
        catch(Exception ex)
        {
            log(String.format("Not possible to create handler: %s", ex.getMessage()));
        }
    }
    static void log(String msg)
    {
        Logger.debug(String.format("%s - %s", "QueueManager", msg));
    }
    public final void enqueue(PendingRequest request)
    {
        synchronized(lock)
        {
            log("Request not ready to send. Will add to queue.");
            pending.add(request);
            if(!running)
            {
                log("Will start task.");
                // Retries creating the handler, since the constructor's attempt may have run on a
                // thread without a looper.
                ensureHandler();
                running = true;
                sendTask.run();
            }
        }
    }
}
