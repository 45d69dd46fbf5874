/*
 * Reads the full bytes of an image on a pool of background threads and reports them on the thread
 * whose Looper the handler took, which is the thread that first called getInstance. load files the
 * listener under the reference's hashCode and starts a download job only if none is running for
 * that id. Each job reads the stream into memory, drops its id from the loading list and posts a
 * finished or failed message; handleMessage then hands the result to every listener filed under
 * that id and discards the list.
 */
package org.appcelerator.titanium.util;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.view.TiDrawableReference;

public class GifLoadManager implements Handler.Callback {
    /**
     * At most two downloads run at once; further jobs wait in the executor's queue.
     */
    public static final int THREAD_POOL_SIZE = 2;
    protected static GifLoadManager _instance;

    private static final int MSG_FIRE_LOAD_FINISHED = 1008;
    private static final int MSG_FIRE_LOAD_FAILED = 1009;

    /**
     * Keyed by the reference's hashCode, so two references with the same hash share one listener
     * list and one download.
     */
    protected SparseArray<ArrayList<GifLoadListener>> listeners = new SparseArray<ArrayList<GifLoadListener>>();
    /**
     * Ids with a job queued or running; guarded by its own lock, separate from listeners.
     */
    protected ArrayList<Integer> loadingBufferRefs = new ArrayList<Integer>();
    protected Handler handler = new Handler(this);
    protected ExecutorService threadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

    public static GifLoadManager getInstance() {
        if (_instance == null) {
            _instance = new GifLoadManager();
        }
        return _instance;
    }

    protected GifLoadManager() {
    }

    public void load(TiDrawableReference imageref, GifLoadListener listener) {
        int ref = imageref.hashCode();

        synchronized (listeners) {
            ArrayList<GifLoadListener> lst = listeners.get(ref);
            if (lst == null) {
                lst = new ArrayList<GifLoadListener>();
                listeners.put(ref, lst);
            }

            // Identity comparison: a listener already waiting for this id is not added again and
            // no new job is considered.
            for (GifLoadListener old : lst) {
                if (old == listener) {
                    return;
                }
            }
            lst.add(listener);
        }

        synchronized (loadingBufferRefs) {
            // Only the first request for an id starts a job; later callers just wait on the same
            // delivery.
            if (!loadingBufferRefs.contains(ref)) {
                loadingBufferRefs.add(ref);
                threadPool.execute(new LoadBufferJob(imageref));
            }
        }
    }

    /*
     * Handler.Callback
     */

    @Override
    public boolean handleMessage(Message msg) {
        // Unrecognized message codes return false so the Handler's default handling still applies.
        switch (msg.what) {
        case MSG_FIRE_LOAD_FINISHED: {
            // The job puts the id in arg1 and, on success, the buffer in obj.
            int ref = msg.arg1;
            byte[] buffer = (byte[])msg.obj;
            handleLoadBufferMessage(MSG_FIRE_LOAD_FINISHED, ref, buffer);
            return true;
        }
        case MSG_FIRE_LOAD_FAILED: {
            int ref = msg.arg1;
            handleLoadBufferMessage(MSG_FIRE_LOAD_FAILED, ref, null);
            return true;
        }
        }
        return false;
    }

    /*
     * Internal
     */

    protected void handleLoadBufferMessage(int what, int ref, byte[] data) {
        ArrayList<GifLoadListener> lst = null;
        synchronized (listeners) {
            // Taking and removing the list under the lock means listeners registered after this
            // point go into a new list, and the callbacks below run without holding the lock.
            lst = listeners.get(ref);
            listeners.remove(ref);
        }

        if (lst != null) {
            for (GifLoadListener listener : lst) {
                if (listener != null) {
                    if (what == MSG_FIRE_LOAD_FINISHED) {
                        listener.loadBufferFinished(ref, data);
                    } else {
                        listener.loadBufferFailed();
                    }
                }
            }
            // Emptied after delivery, as the list is no longer reachable from the map.
            lst.clear();
        }
    }

    protected class LoadBufferJob implements Runnable {
        protected TiDrawableReference imageref;
        public LoadBufferJob(TiDrawableReference imageref) {
            this.imageref = imageref;
        }

        @Override
        public void run() {
            // Runs on a pool thread; only the handler message hands the result back.
            byte[] buffer = downloadFile();

            synchronized (loadingBufferRefs) {
                // Integer.valueOf selects remove(Object) rather than remove(int index). The id is
                // released before posting, so a load arriving after this point starts a fresh
                // download.
                loadingBufferRefs.remove(Integer.valueOf(imageref.hashCode()));
            }
            if (buffer != null) {
                Message msg = handler.obtainMessage(MSG_FIRE_LOAD_FINISHED);
                msg.obj = buffer;
                msg.arg1 = imageref.hashCode();
                msg.sendToTarget();
            } else {
                Message msg = handler.obtainMessage(MSG_FIRE_LOAD_FAILED);
                msg.arg1 = imageref.hashCode();
                msg.sendToTarget();
            }
        }

        private byte[] downloadFile() {
            byte[] data = null;
            InputStream inputStream = null;
            ByteArrayOutputStream outputStream = null;

            try {
                inputStream = TiFileHelper.getInstance().openInputStream(imageref.getUrl(), false);
                // The whole resource is copied into memory in 8 KB chunks before anyone is
                // notified.
                outputStream = new ByteArrayOutputStream(8 * 1024);
                byte[] buffer = new byte[8 * 1024];
                int readBytes = -1;
                while ((readBytes = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readBytes);
                }
                data = outputStream.toByteArray();
            } catch (Throwable t) {
                Log.e("[HOP][JDT][GIF]", "GifLoadManager:LoadBufferJob - failed to read data from " + imageref.getUrl(), t);
            } finally {
                if (inputStream != null) {
                    // Close errors are ignored so they can't replace the bytes already read.
                    try { inputStream.close(); } catch (Exception e) {}
                }
                if (outputStream != null) {
                    try { outputStream.close(); } catch (Exception e) {}
                }
            }
            return data;
        }
    }
}
