/*
 * Wraps an InputStream, counting every byte read and copying at most captureLimit bytes into
 * captureBuffer, then hands the captured bytes and the total count to each registered PayloadSink
 * when the stream ends. The end is detected either by a read returning -1 or by close. The
 * completed flag makes notifyCompleted deliver only once. Listeners have to be added to the public
 * list before the end is reached, because later ones are never notified.
 */
package com.soltefen.mobile.capture2;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class MonitoredInputStream extends InputStream {

    public final InputStream source;
    /**
     * Each sink receives exactly one writeChunk call, from notifyCompleted.
     */
    public final ArrayList<PayloadSink> listeners = new ArrayList<PayloadSink>(1);
    public final int captureLimit;
    public final ByteArrayOutputStream captureBuffer;
    /**
     * Once true, no more bytes are copied, although bytesRead keeps counting every byte.
     */
    public boolean captureFull = false;
    /**
     * Total bytes delivered to callers, including those beyond the capture limit; this is what
     * sinks receive as the length.
     */
    public long bytesRead;
    public boolean completed = false;

    public static final Logger LOG = LoggerFactory.getLogger(MonitoredInputStream.class);

    public MonitoredInputStream(InputStream is, int captureLimit) {
        if (is == null) {
            throw new NullPointerException("Internal InputStream can't be null");
        }
        this.captureLimit = captureLimit;
        source = is;
        captureBuffer = new ByteArrayOutputStream();
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        try {
            // Sinks are notified before the source closes, so they get the data even if the
            // source's close throws. That exception is thrown outside the try, so the caller still
            // sees it.
            notifyCompleted();

            captureBuffer.close();
        } catch (Exception e) {
            LOG.logException('e', "Failed closing stream", e);
        }
        source.close();
    }

    @Override
    public boolean equals(Object o) {
        return source.equals(o);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public void mark(int readLimit) {
        source.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public int read() throws IOException {
        int res = source.read();
        Logger logger = LOG;
        try {
            if (res != -1) {
                bytesRead++;
                if (!captureFull) {
                    int myLimit = captureLimit;
                    ByteArrayOutputStream out = captureBuffer;
                    boolean isFull = false;
                    try {
                        // A byte that finds the buffer already at the limit is dropped and marks
                        // the capture full. For example, with a limit of 3, bytes 1 to 3 are
                        // stored and byte 4 sets captureFull, while a body of exactly 3 bytes
                        // never becomes full.
                        if (out.size() >= myLimit) {
                            isFull = true;
                        } else {
                            out.write(res);
                        }
                    } catch (Exception ex) {
                        logger.logException('e', "Failed writing to stream", ex);
                    }
                    captureFull = isFull;
                }
            } else {
                // Reaching -1 ends the stream, so sinks are notified without waiting for close.
                notifyCompleted();
            }
        } catch (Exception e) {
            logger.log('e', "Failed to write internal oneByte in inputstream!");
        }
        return res;
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return source.skip(byteCount);
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public int read(byte[] b) throws IOException {
        int read = source.read(b);
        // A count of 0 adds nothing, and -1 triggers completion inside captureBytes.
        captureBytes(b, 0, read);
        return read;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = source.read(b, off, len);
        captureBytes(b, off, read);
        return read;
    }

    public void captureBytes(byte[] b, int off, int len) {
        try {
            if (len > -1) {
                // Updating received bytes
                bytesRead += len;
                // Capturing body if needed
                if (!captureFull) {
                    // copyUpToLimit copies into captureBuffer within captureLimit and returns the
                    // flag that becomes captureFull.
                    boolean isFull = SdkUtils.copyUpToLimit(b, off, len, captureLimit, captureBuffer, LOG);
                    captureFull = isFull;
                }
            } else {
                // Any negative count is treated as end of stream.
                notifyCompleted();
            }
        } catch (Exception e) {
            LOG.log('e', "Failed to write into internal in inputstream event!");
        }
    }

    public void notifyCompleted() {
        // Guards against the double notification that a -1 read followed by close would otherwise
        // cause.
        if (!completed) {
            completed = true;
            try {
                // The body is built once and shared with all sinks, together with the full count
                // rather than the captured size, so a sink can tell when the capture was
                // truncated.
                byte[] bodyArr = SdkUtils.capturedBytes(captureBuffer, captureFull);
                for (PayloadSink callback : listeners) {
                    callback.writeChunk(bodyArr, bytesRead, captureFull);
                }
            } catch (Exception e) {
                // The catch surrounds the whole loop, so an exception from one sink also skips the
                // sinks after it.
                LOG.logException('e', "Failed handling on completed inputstream event", e);
            }
        }
    }
}
