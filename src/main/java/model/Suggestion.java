package model;

/**
 * One entry of a suggestion list: a name (also its title, the text the autocomplete inserts) and
 * the category path "Label - Sub" it belongs to; the callers' array index is not kept. Receipt
 * suggestions, job names and the highlighting adapter's items all use this one class.
 */
public class Suggestion {

    private final String name;
    private final String category;

    public Suggestion(String name, String category, int index) {
        this.name = name;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}
