package app.model;

import java.io.Serializable;

/**
 * Detail for one channel of a feed; it counts as located only after both setLatitude and
 * setLongitude are called.
 */
public class FeedEntry
    implements Serializable
{
    private String system;
    private String stream;
    private String ident;
    private String channel;
    private String talkgroup;
    private String title;
    private String label;
    private String tone;
    private String site;
    /**
     * Set by setLatitude, since 0.0 is both the default and a valid coordinate.
     */
    private boolean located;
    /**
     * Set by setLongitude, for the same reason.
     */
    private boolean located2;
    private double latitude;
    private double longitude;

    public FeedEntry()
    {
    }

    public String getLabel()
    {
        return label;
    }

    public String getStream()
    {
        return stream;
    }

    public String getIdent()
    {
        return ident;
    }

    public String getChannel()
    {
        return channel;
    }

    public String getTalkgroup()
    {
        return talkgroup;
    }

    public String getTitle()
    {
        return title;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public String getSystem()
    {
        return system;
    }

    public String getTone()
    {
        return tone;
    }

    public String getSite()
    {
        return site;
    }

    // True only once both coordinates have been set
    public boolean isLocated()
    {
        return located && located2;
    }

    public void setLabel(String s)
    {
        label = s;
    }

    public void setStream(String s)
    {
        stream = s;
    }

    public void setIdent(String s)
    {
        ident = s;
    }

    public void setChannel(String s)
    {
        channel = s;
    }

    public void setTalkgroup(String s)
    {
        talkgroup = s;
    }

    public void setTitle(String s)
    {
        title = s;
    }

    public void setLatitude(double d)
    {
        latitude = d;
        // Set even when d is 0.0; nothing clears it once set.
        located = true;
    }

    public void setLongitude(double d)
    {
        longitude = d;
        located2 = true;
    }

    public void setSystem(String s)
    {
        system = s;
    }

    public void setTone(String s)
    {
        tone = s;
    }

    public void setSite(String s)
    {
        site = s;
    }
}
