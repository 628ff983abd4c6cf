package shdd.android.components.news.data;

import com.evrivo.core.BinaryEncoder;

import java.net.URL;
import java.util.Map;

/**
 * An advertisement from the news server: banner images by size and the link it opens.
 */
public class Advertisement {

    public static class Banner {
        private final String data;

        Banner(String data) {
            this.data = data;
        }

        public byte[] getBytes() {
            // Decoded anew on every call; nothing is cached.
            return BinaryEncoder.decode(data);
        }
    }

    private final String id;
    private final URL link;
    /**
     * Banner data keyed by size; the key "default" serves a null size.
     */
    private final Map<String, String> banners;

    public Advertisement(String id, URL link, Map<String, String> banners) {
        this.id = id;
        this.link = link;
        this.banners = banners;
    }

    public String getId() {
        return id;
    }

    public URL getLink() {
        return link;
    }

    /**
     * The banner for the given size; null asks for the default one.
     */
    public Banner getBanner(String size) {
        // A size with no entry gives null, not the default banner.
        final String data = banners.get(size == null ? "default" : size);
        return data == null ? null : new Banner(data);
    }
}
