package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Android's AndroidHttpClient, which Android 15 no longer holds: only the helper
 * that reads a response entity, gunzipping it when the server sent it gzip-encoded.
 */
public final class AndroidHttpClient {

    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream content = entity.getContent();
        Header encoding = entity.getContentEncoding();
        // Matches case-insensitively, unlike Android's helper, which tests the header value as
        // sent.
        if (content != null && encoding != null && encoding.getValue() != null
                && encoding.getValue().toLowerCase(Locale.ROOT).contains("gzip")) {
            return new GZIPInputStream(content);
        }
        return content;
    }
}
