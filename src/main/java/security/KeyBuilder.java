package security;

/**
 * Joins two parts of a key kept in string resources. It decodes nothing: the parts are joined as
 * they are stored.
 */
public class KeyBuilder {

    public String combine(String first, String second) {
        return first + second;
    }
}
