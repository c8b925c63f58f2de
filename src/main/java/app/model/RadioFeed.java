/*
 * Describes one streamed radio feed: its key, URL, stream details and the FeedEntry areas it
 * covers. Entries are added one at a time through addEntry and are exposed only as a read-only
 * view. Equality needs both feedKey and the stored url to match, while the hash uses feedKey
 * alone, so equal feeds always share a hash.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RadioFeed
    implements Serializable
{
    private String name;
    private String feedKey;
    private String bitrate;
    /**
     * The setter stores the caller's Date reference, so later changes to that Date object show up
     * here.
     */
    private Date dateAddedToFavorites;
    private List entries;
    private String genre;
    private String host;
    private String status;
    private String listeners;
    private String path;
    private String url;

    public RadioFeed()
    {
        // The list is created up front so that addEntry and getEntries never meet a null list.
        entries = new ArrayList();
    }

    public void addEntry(FeedEntry entry)
    {
        entries.add(entry);
    }

    public String getBitrate()
    {
        return bitrate;
    }

    public Date getDateAddedToFavorites()
    {
        return dateAddedToFavorites;
    }

    public String getGenre()
    {
        return genre;
    }

    public String getHost()
    {
        return host;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean flag = true;
        if (obj != this)
        {
            if (obj != null && obj instanceof RadioFeed)
            {
                RadioFeed other = (RadioFeed)obj;
                // A null feedKey fails here, so such a feed equals only itself.
                if (feedKey != null && feedKey.equals(other.getFeedKey()))
                {
                    // This compares the raw url field with the other feed's getUrl(), which may be
                    // built from its path; a feed whose own url is null is never equal to another
                    // object.
                    if (url != null && url.equals(other.getUrl()))
                        return flag;
                }
            }
            flag = false;
        }
        return flag;
    }

    public String getListeners()
    {
        return listeners;
    }

    public List getEntries()
    {
        // The view follows later addEntry calls, and any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(entries);
    }

    public String getPath()
    {
        return path;
    }

    @Override
    public int hashCode()
    {
        // A null feedKey falls back to the identity hash, which matches equals because such a feed
        // equals only itself.
        return feedKey == null ? super.hashCode() : feedKey.hashCode();
    }

    public String getName()
    {
        return name;
    }

    public String getFeedKey()
    {
        return feedKey;
    }

    public String getStatus()
    {
        return status;
    }

    public String getUrl()
    {
        // Without an explicit URL the relay address is built from the path
        if (url == null)
            return "http://relay.radioreference.com" + path;
        // An explicitly set url always takes precedence over the path.
        return url;
    }

    public void setBitrate(String s)
    {
        bitrate = s;
    }

    public void setDateAddedToFavorites(Date date)
    {
        dateAddedToFavorites = date;
    }

    public void setGenre(String s)
    {
        genre = s;
    }

    public void setHost(String s)
    {
        host = s;
    }

    public void setListeners(String s)
    {
        listeners = s;
    }

    public void setPath(String s)
    {
        path = s;
    }

    public void setName(String s)
    {
        name = s;
    }

    public void setFeedKey(String s)
    {
        feedKey = s;
    }

    public void setStatus(String s)
    {
        status = s;
    }

    public void setUrl(String s)
    {
        url = s;
    }
}
