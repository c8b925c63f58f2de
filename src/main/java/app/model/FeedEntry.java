/*
 * Holds the identity and place of one area a feed covers: county, state and country ids and codes,
 * display names and coordinates. Each field is filled by its own setter and read back by its
 * getter.
 */
package app.model;

import java.io.Serializable;

/**
 * One county that a feed covers, with its state and country; it counts as located only after
 * both setLatitude and setLongitude are called.
 */
public class FeedEntry
    implements Serializable
{
    private String stateCode;
    private String countryId;
    private String countryCode;
    private String details;
    private String countyId;
    private String name;
    private String label;
    private String stateId;
    private String stateName;
    /**
     * These flags record whether the setters ran, because 0.0 is a valid coordinate and cannot
     * mark a missing value.
     */
    private boolean latitudeSet;
    private boolean longitudeSet;
    /**
     * Both coordinates read as 0.0 until set, so callers should check isLocated before using them.
     */
    private double latitude;
    private double longitude;

    public FeedEntry()
    {
    }

    public String getLabel()
    {
        return label;
    }

    public String getCountryId()
    {
        return countryId;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public String getDetails()
    {
        return details;
    }

    public String getCountyId()
    {
        return countyId;
    }

    public String getName()
    {
        return name;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public String getStateCode()
    {
        return stateCode;
    }

    public String getStateId()
    {
        return stateId;
    }

    public String getStateName()
    {
        return stateName;
    }

    // True only once both coordinates have been set
    public boolean isLocated()
    {
        return latitudeSet && longitudeSet;
    }

    public void setLabel(String s)
    {
        label = s;
    }

    public void setCountryId(String s)
    {
        countryId = s;
    }

    public void setCountryCode(String s)
    {
        countryCode = s;
    }

    public void setDetails(String s)
    {
        details = s;
    }

    public void setCountyId(String s)
    {
        countyId = s;
    }

    public void setName(String s)
    {
        name = s;
    }

    /**
     * Nothing clears this flag again, so an entry stays located once both setters have run.
     */
    public void setLatitude(double d)
    {
        latitude = d;
        latitudeSet = true;
    }

    public void setLongitude(double d)
    {
        longitude = d;
        longitudeSet = true;
    }

    public void setStateCode(String s)
    {
        stateCode = s;
    }

    public void setStateId(String s)
    {
        stateId = s;
    }

    public void setStateName(String s)
    {
        stateName = s;
    }
}
