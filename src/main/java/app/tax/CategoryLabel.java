package app.tax;

/**
 * Represents a news item
 *
 */
public class CategoryLabel
{
    private int id;
    private String title;
    private String text;
    private String linkName;
    private String category;
    private String company;
    private String brief;
    private String link;

    /**
     * Create a news item
     *
     * @param id              - id, also the sort order
     * @param title           - title
     * @param text            - full text
     * @param brief           - short text
     * @param category        - category
     * @param company         - company
     * @param link            - link address
     * @param linkName        - the words of the text that link to it, or "EMAIL"
     */
    public CategoryLabel(int id, String title, String text, String brief, String category, String company, String link, String linkName)
    {
        // The argument order (brief before category, linkName last) differs from the field order.
        // All of them are Strings, so swapped arguments still compile.
        this.id = id;
        this.title = title;
        this.text = text;
        this.category = category;
        this.brief = brief;
        this.company = company;
        this.link = link;
        this.linkName = linkName;
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getText()
    {
        return text;
    }

    public String getCategoryUpper()
    {
        // This throws if category is null and uses the default locale.
        return category.toUpperCase();
    }

    public String getBrief()
    {
        return brief;
    }

    public String getCompany()
    {
        return company;
    }

    public String getLink()
    {
        return link;
    }
    public String getLinkName()
    {
        return linkName;
    }

    @Override
    public String toString()
    {
        // String conversion yields the text, not the title.
        return text;
    }
}
