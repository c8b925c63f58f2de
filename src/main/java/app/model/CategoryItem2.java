package app.model;

/**
 * Holds a category name, code and sort key; fields stay null or 0 until set.
 */
public class CategoryItem2
{
    private String name;
    private String code;
    private int sortKey;

    public CategoryItem2()
    {
    }

    public String getName()
    {
        return name;
    }

    public int getSortKey()
    {
        return sortKey;
    }

    public void setName(String s)
    {
        name = s;
    }

    public void setCode(String s)
    {
        code = s;
    }

    public void setSortKey(int i)
    {
        sortKey = i;
    }
}
