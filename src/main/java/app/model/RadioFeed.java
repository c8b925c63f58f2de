package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Feed description with its entries; equals and hashCode rest on feedKey and url.
 */
public class RadioFeed
    implements Serializable
{
    private String category;
    private String feedKey;
    private String agency;
    private Date updatedAt;
    private List entries;
    private String description;
    private String mode;
    private String region;
    private String county;
    private String path;
    private String url;

    public RadioFeed()
    {
        entries = new ArrayList();
    }

    public void addEntry(FeedEntry entry)
    {
        entries.add(entry);
    }

    public String getAgency()
    {
        return agency;
    }

    public Date getUpdatedAt()
    {
        return updatedAt;
    }

    public String getDescription()
    {
        return description;
    }

    public String getMode()
    {
        return mode;
    }

    /**
     * Equal only when this feed's feedKey and url fields are both set and match the other's; the
     * other side's url comes from getUrl, which may be built from its path. A feed with a null key
     * or url equals only itself.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean flag = true;
        if (obj != this)
        {
            if (obj != null && obj instanceof RadioFeed)
            {
                RadioFeed other = (RadioFeed)obj;
                if (feedKey != null && feedKey.equals(other.getFeedKey()))
                {
                    if (url != null && url.equals(other.getUrl()))
                        return flag;
                }
            }
            flag = false;
        }
        return flag;
    }

    public String getCounty()
    {
        return county;
    }

    /**
     * Read-only view that still shows entries added later through addEntry.
     */
    public List getEntries()
    {
        return Collections.unmodifiableList(entries);
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Hashes feedKey only, which equal feeds always share; a null key falls back to the identity
     * hash, in line with equals.
     */
    @Override
    public int hashCode()
    {
        return feedKey == null ? super.hashCode() : feedKey.hashCode();
    }

    public String getCategory()
    {
        return category;
    }

    public String getFeedKey()
    {
        return feedKey;
    }

    public String getRegion()
    {
        return region;
    }

    /**
     * The path is appended with no separator, so a path of "/42" ends the address in "/42".
     */
    public String getUrl()
    {
        // Without an explicit URL the relay address is built from the path
        if (url == null)
            return (new StringBuilder()).append("http://relay.radioreference.com").append(path).toString();
        return url;
    }

    public void setAgency(String s)
    {
        agency = s;
    }

    public void setUpdatedAt(Date date)
    {
        updatedAt = date;
    }

    public void setDescription(String s)
    {
        description = s;
    }

    public void setMode(String s)
    {
        mode = s;
    }

    public void setCounty(String s)
    {
        county = s;
    }

    public void setPath(String s)
    {
        path = s;
    }

    public void setCategory(String s)
    {
        category = s;
    }

    public void setFeedKey(String s)
    {
        feedKey = s;
    }

    public void setRegion(String s)
    {
        region = s;
    }

    public void setUrl(String s)
    {
        url = s;
    }
}
