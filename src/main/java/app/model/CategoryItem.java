package app.model;

/**
 * A category as a list shows it (label) and as the server receives it (code).
 */
public class CategoryItem
{
    private final String label;
    private final String code;

    public CategoryItem(String label, String code)
    {
        this.label = label;
        this.code = code;
    }

    public String getLabel()
    {
        return label;
    }

    public String getCode()
    {
        return code;
    }
}
