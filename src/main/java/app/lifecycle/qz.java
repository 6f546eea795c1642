package app.lifecycle;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charset JSON text is written in.
 */
public final class qz {
    public static final Charset a = StandardCharsets.UTF_8;
}
