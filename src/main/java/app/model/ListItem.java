package app.model;

/**
 * Holds a list row's key, label and feed count; fields stay null or 0 until set.
 */
public class ListItem
{
    private int feedCount;
    private String key;
    private String label;

    public ListItem()
    {
    }

    public int getFeedCount()
    {
        return feedCount;
    }

    public String getKey()
    {
        return key;
    }

    public String getLabel()
    {
        return label;
    }

    public void setFeedCount(int i)
    {
        feedCount = i;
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
