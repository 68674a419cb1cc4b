/*
 * Passes every write through to the wrapped stream unchanged while keeping a copy of at most limit
 * bytes in memory, so a payload can be captured without altering what the wrapped stream receives.
 * bytesWritten counts every byte forwarded, and truncated records that bytes went past the limit.
 */
package com.soltefen.mobile.capture2;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * LimitedCaptureStream uses an intermediate ByteArrayOutputStream buffer to validate against
 * the given limit. After this buffer reaches the limit it stops writing to it.
 */
public final class LimitedCaptureStream extends OutputStream {
    public static final Logger LOG = LoggerFactory.getLogger(LimitedCaptureStream.class);
    public final int limit;
    public final ByteArrayOutputStream buffer;
    // stream that the capture is wrapping
    public final OutputStream output;
    public boolean truncated = false;
    public long bytesWritten = 0;

    /**
     * With a limit of 0, write(int) buffers nothing and marks truncated on the first byte.
     */
    public LimitedCaptureStream(int maxBytesToRead, OutputStream stream) {
        if (stream == null) {
            throw new NullPointerException("Internal InputStream can't be null");
        }
        limit = maxBytesToRead;
        output = stream;
        buffer = new ByteArrayOutputStream();
    }

    /**
     * A failure closing the buffer is only logged, so the wrapped stream is still closed and its
     * IOException reaches the caller.
     */
    public void close() throws IOException {
        try {
            buffer.close();
        } catch (Exception e) {
            LOG.logException('e', "Failed closing stream", e);
        }
        output.close();
    }

    /**
     * equals, hashCode and toString all delegate to the wrapped stream rather than to this
     * wrapper.
     */
    public boolean equals(Object arg0) {
        return output.equals(arg0);
    }

    public void flush() throws IOException {
        output.flush();
    }

    public int hashCode() {
        return output.hashCode();
    }

    public String toString() {
        return output.toString();
    }


    /**
     * The wrapped stream is written first, so an IOException there ends the call before counting
     * or buffering. With limit 4, six single-byte writes buffer the first four, the fifth and
     * sixth set truncated, and bytesWritten ends at 6.
     */
    @Override
    public void write(int oneByte) throws IOException {
        output.write(oneByte);
        bytesWritten++;
        boolean limitReached = false;
        try {
            if (buffer.size() < limit) {
                buffer.write(oneByte);
            } else {
                limitReached = true;
            }

        } catch (Exception e) {
            LOG.logException('e', "Failed writing to stream", e);
        }
        truncated = limitReached;
    }


    @Override
    public void write(byte[] bytes) throws IOException {
        output.write(bytes);
        int len = bytes.length;
        bytesWritten += len;
        // Once truncated, later bulk writes skip copying; otherwise the result of copyUpToLimit
        // becomes the new truncated value.
        if (!truncated) {
            truncated = SdkUtils.copyUpToLimit(bytes, 0, len, limit, buffer, LOG);
        }
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        output.write(bytes, off, len);
        bytesWritten += len;
        if (!truncated) {
            truncated = SdkUtils.copyUpToLimit(bytes, off, len, limit, buffer, LOG);
        }
    }
}
