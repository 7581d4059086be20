/*
 * Locates the bundled 128-pixel application icon resources relative to this class's package and
 * supplies the main icon colour. requireNonNull turns a missing resource into an immediate
 * NullPointerException.
 */
package ch.jaldania.common.clients.gui;

import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

public class IconService {

    private IconService() {
    }

    public static InputStream getLargestIconAsStream() {
        return Objects.requireNonNull(IconService.class.getResourceAsStream("crow_backup_128x128.png"));
    }

    /**
     * Picks the monochrome or the coloured variant. Both are looked up next to this class.
     */
    public static URL getLargestIcon(boolean monochrome) {
        final URL icon;
        if (monochrome) {
            icon = Objects.requireNonNull(IconService.class.getResource("crow_backup_128x128_monochrome.png"));
        } else {
            icon = Objects.requireNonNull(IconService.class.getResource("crow_backup_128x128.png"));
        }
        return icon;
    }

    public static String getMainIconColor() {
        // Hex colour string in CSS notation.
        return "#90ba12";
    }
}
