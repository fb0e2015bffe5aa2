package app.tax;

/**
 * Represents a news item
 *
 */
public class CategoryLabel
{
    private int identifier;
    private String key;
    private String label;
    private String value;
    private String symbol;
    private String description;
    private String hint;
    private String extra;

    /**
     * Create a news item
     *
     * @param identifier      - identifier
     * @param key             - key
     * @param label           - Category name
     * @param hint            - hint
     * @param symbol          - symbol
     * @param description     - description
     * @param extra           - extra
     * @param value           - value
     */
    public CategoryLabel(int identifier, String key, String label, String hint, String symbol, String description, String extra, String value)
    {
        // The argument order (hint before symbol, value last) differs from the field order. All of
        // them are Strings, so swapped arguments still compile.
        this.identifier = identifier;
        this.key = key;
        this.label = label;
        this.symbol = symbol;
        this.hint = hint;
        this.description = description;
        this.extra = extra;
        this.value = value;
    }

    public int getIdentifier()
    {
        return identifier;
    }

    public String getKey()
    {
        return key;
    }

    public String getLabel()
    {
        return label;
    }

    public String getSymbolUpper()
    {
        // This throws if symbol is null and uses the default locale.
        return symbol.toUpperCase();
    }

    public String getHint()
    {
        return hint;
    }

    public String getDescription()
    {
        return description;
    }

    public String getExtra()
    {
        return extra;
    }
    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // String conversion yields the label, not the key.
        return label;
    }
}
