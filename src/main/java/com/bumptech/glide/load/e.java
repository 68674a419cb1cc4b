package com.bumptech.glide.load;

import java.io.IOException;

/**
 * An {@link IOException} whose message carries a status code.
 */
public final class e extends IOException {
    private static final long serialVersionUID = 1L;

    public e(final String message, final int statusCode, final IOException e) {
        // The cause is kept; the status code survives only inside the message text.
        super(message + ", status code: " + statusCode, e);
    }
}
