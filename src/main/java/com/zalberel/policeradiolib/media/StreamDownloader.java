package com.zalberel.policeradiolib.media;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.IoUtils;

/**
 * Downloads a URL on its own thread into temp files in the app's files directory. When rolling and
 * over the size limit, it closes the current file, posts it to the listener, and continues in a
 * new one. The Handler binds to the constructing thread's Looper, and all listener calls run
 * there.
 */
class StreamDownloader {
    /** Max allowed size of buffer file before new buffer slice is used instead **/
    private long maxBufferBytes;

    /** Context used to get file output **/
    private Context context;

    /** URL of the stream     **/
    private String url;

    /** If we should currently be downloading content **/
    private volatile boolean downloading;

    private DownloadListener listener;

    /** Current buffer file for this stream **/
    private File bufferFile;

    /** Current handler that will handle downloader events **/
    private Handler handler;

    /** If this downloader will rotate buffer files when it hits the max slice size */
    private boolean rolling;

    /**
     * Guards rolling between setRolling on the caller thread and the download thread.
     */
    private Object lock;

    public StreamDownloader(Context context, String url, long maxBufferBytes) {
        this.context = context;
        this.url = url;
        this.maxBufferBytes = maxBufferBytes;
        this.handler = new Handler();
        this.lock = new Object();
    }

    /**
     * Generates a new temp file used for buffering the stream
     */
    private File createBufferFile() throws IOException {
        return File.createTempFile("RadioBuffer", ".tmp", context.getFilesDir());
    }

    /**
     * Main download task that is used to download and rotate when needed
     * @param maxBufferBytes the maximum number of bytes per slice
     */
    private void download(String url, long maxBufferBytes) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        InputStream streamIn = null;
        OutputStream fileOut = null;

        try {
            urlConnection.connect();
            streamIn = urlConnection.getInputStream();
            // createTempFile put the buffer file in getFilesDir, so opening it by name writes to
            // that same file, starting empty.
            fileOut = context.openFileOutput(this.bufferFile.getName(), Context.MODE_PRIVATE);

            int count = 0;
            // Counts the bytes of the current slice. A rotation resets it.
            long readBytes = 0;
            byte[] data = new byte[8192];
            while (downloading) {
                count = streamIn.read(data);
                // A read of -1 means the server closed the stream. count stays -1 so that only
                // this exit calls notifyFinished, not a stopDownload.
                if (count == -1) break;
                fileOut.write(data, 0, count);
                readBytes += count;

                synchronized (lock) {
                    if (rolling && readBytes > maxBufferBytes) {
                        // Finish the current slice before handing it off
                        IoUtils.closeOutput(fileOut);
                        rotateBufferFile();
                        readBytes = 0;
                        // Cleared so that each setRolling(true) causes exactly one hand-off.
                        rolling = false;

                        // Open the new slice for writing
                        fileOut = context.openFileOutput(this.bufferFile.getName(), Context.MODE_PRIVATE);
                    }
                }
            }

            // If the data is no longer read and we exited the loop because there was no data
            // Then the stream has ended, so notify our listener asynchronously
            if (count == -1)
                notifyFinished();
        } finally {
            downloading = false;
            IoUtils.closeOutput(fileOut);
            IoUtils.closeInput(streamIn);
            // Only the slice being filled is deleted here. Slices already handed off belong to the
            // listener.
            if (this.bufferFile != null)
                this.bufferFile.delete();
            try { urlConnection.disconnect(); } catch (Exception e) {}
        }
    }

    private void notifyFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onStreamEnded();
            }
        });
    }

    private void notifyFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onDownloadFailed();
            }
        });
    }

    private void notifyFileReady(final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no listener attached, a finished slice is deleted so that it does not stay
                // on disk.
                if (listener == null)
                    file.delete();
                else
                    listener.onFileReady(file);
            }
        });
    }

    /**
     * Swaps in a new buffer file and hands the current one to the listener
     * @throws IOException if the next buffer file cannot be created
     */
    private void rotateBufferFile() throws IOException {
        File f = this.bufferFile;
        this.bufferFile = createBufferFile();
        notifyFileReady(f);
    }

    public void stopDownload() {
        this.downloading = false;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setRolling(boolean rolling) {
        synchronized (lock) {
            this.rolling = rolling;
        }
    }

    /**
     * The first buffer file is created on the calling thread, so its IOException reaches the
     * caller. Failures inside the thread arrive through onDownloadFailed.
     */
    public void start() throws IOException {
        this.downloading = true;
        this.bufferFile = createBufferFile();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, maxBufferBytes);
                } catch (Exception e) {
                    Log.w("StreamDownloader", "Error occurred while downloading stream", e);
                    notifyFailed();
                }
            }
        }).start();
    }

    interface DownloadListener {
        public void onFileReady(File f);

        public void onStreamEnded();

        public void onDownloadFailed();
    }
}
