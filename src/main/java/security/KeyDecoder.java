package security;

/**
 * Assembles the licence key from the hidden string parts. It decodes nothing: each part is
 * returned as it is stored, so the placeholder resources never form a usable key.
 */
public class KeyDecoder {

    public String decode(String part, String key) {
        return part;
    }
}
