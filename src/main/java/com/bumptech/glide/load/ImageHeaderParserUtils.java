package com.bumptech.glide.load;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs a list of {@link ImageHeaderParser}s over a stream or buffer and returns the first known
 * result.
 */
public final class ImageHeaderParserUtils {

  /**
   * Parsers are tried in list order and the first non-UNKNOWN answer wins; an empty list gives
   * UNKNOWN.
   */
  @NonNull
  public static ImageType getType(@NonNull ArrayPool byteArrayPool,
      InputStream is, @NonNull List<ImageHeaderParser> parsers)
      throws IOException {
    if (is == null) {
      return ImageType.UNKNOWN;
    }

    // Every parser must start from the same marked position, so a stream without mark support is
    // wrapped in a pooled buffered stream.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    // Need to mark and reset so that we can pass the input stream to multiple parsers sequentially.
    is.mark(5242880);
    final int size = parsers.size();
    for (int i = 0; i < size; i++) {
      final ImageHeaderParser parser = parsers.get(i);
      // The reset in finally also runs on return or exception, so the caller gets the stream back
      // at the marked position.
      try {
        final ImageType type = parser.getType(is);
        if (type != ImageType.UNKNOWN) {
          return type;
        }
      } finally {
        // Rewind so the next parser reads from the marked start.
        is.reset();
      }
    }

    return ImageType.UNKNOWN;
  }

  @NonNull
  public static ImageType getType(@NonNull List<ImageHeaderParser> parsers,
      final ByteBuffer byteBuffer) throws IOException {
    if (byteBuffer == null) {
      return ImageType.UNKNOWN;
    }

    final int size = parsers.size();
    for (int i = 0; i < size; i++) {
      final ImageHeaderParser parser = parsers.get(i);
      try {
        final ImageType type = parser.getType(byteBuffer);
        if (type != ImageType.UNKNOWN) {
          return type;
        }
      } finally {
          // Runs after every parser, including the one whose result is returned.
          ByteBufferUtil.c(byteBuffer);
      }
    }

    return ImageType.UNKNOWN;
  }

  public static int getOrientation(@NonNull ArrayPool byteArrayPool, InputStream is,
      @NonNull List<ImageHeaderParser> imageHeaderParsers) throws IOException {
    if (is == null) {
      return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    // Need to mark and reset so that we can pass the input stream to multiple parsers sequentially.
    is.mark(5242880);
    final int size = imageHeaderParsers.size();
    for (int i = 0; i < size; i++) {
      final ImageHeaderParser imageHeaderParser = imageHeaderParsers.get(i);
      int result;
      try {
        result = imageHeaderParser.getOrientation(is, byteArrayPool);
      } finally {
        // Resetting before the result check rewinds the stream for the caller as well as for the
        // next parser.
        is.reset();
      }
      if (result != ImageHeaderParser.UNKNOWN_ORIENTATION) {
        return result;
      }
    }

    return ImageHeaderParser.UNKNOWN_ORIENTATION;
  }
}
