package app.model;

/**
 * A breaking news report on a feed: its category and votes; fields stay null or 0 until set.
 */
public class NewsReport
{
    private String category;
    private String feedId;
    private int votes;

    public NewsReport()
    {
    }

    public String getCategory()
    {
        return category;
    }

    public int getVotes()
    {
        return votes;
    }

    public void setCategory(String s)
    {
        category = s;
    }

    public void setFeedId(String s)
    {
        feedId = s;
    }

    public void setVotes(int i)
    {
        votes = i;
    }
}
