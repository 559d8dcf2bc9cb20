// Stand-in for an outside text codec that can't be had (the app's vendor.text.codec.ColorPalette;
// its maker is unknown). Modules.urlEncodeData passes URL-encoded data to the app's server through it.
// This is the plainest such transform: the text's UTF-8 bytes, and back to text.
package vendor.text.codec;

import java.nio.charset.StandardCharsets;

public class ColorPalette {

    public byte[] transform(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String toText(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
