package com.bumptech.glide.load;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

/**
 * An interface for decoding resources.
 *
 * @param <T> The type of the data the resource will be decoded from.
 * @param <Z> The type of resource that will be decoded.
 */
public interface ResourceDecoder<T, Z> {

  /**
   * Returns {@code true} if this decoder can decode the given source.
   *
   * @param source  The data to decode.
   * @param options The options for this decode.
   */
  boolean handles(@NonNull T source, @NonNull Options options) throws IOException;

  /**
   * Decodes the given source into a resource.
   *
   * @param source  The data to decode.
   * @param width   The ideal width of the output resource.
   * @param height  The ideal height of the output resource.
   * @param options The options for this decode.
   */
  Resource<Z> decode(@NonNull T source, int width, int height, @NonNull Options options)
      throws IOException;
}
