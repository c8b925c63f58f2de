package app.model;

/**
 * Holds a list row's position, key and label; fields stay null or 0 until set.
 */
public class ListItem
{
    private int position;
    private String key;
    private String label;

    public ListItem()
    {
    }

    public int getPosition()
    {
        return position;
    }

    public String getKey()
    {
        return key;
    }

    public String getLabel()
    {
        return label;
    }

    public void setPosition(int i)
    {
        position = i;
    }

    public void setKey(String s)
    {
        key = s;
    }

    public void setLabel(String s)
    {
        label = s;
    }
}
