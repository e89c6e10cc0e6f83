/*
 * MoPubAdUnits holds the ad unit ids for one placement location as a list of type and unit pairs.
 * createFromMap turns each key of an outer map into one instance. The private constructor turns
 * the matching inner map into AdUnits entries. getValue flattens the list back to a type-to-unit
 * map. Instances also travel through a Parcel as location, keywords and then a typed list read
 * back with AdUnits.CREATOR.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoPubAdUnits implements Parcelable {

    @Expose
    private String location;
    @Expose
    private String keywords;
    @Expose
    private List<AdUnits> adUnits = new ArrayList<AdUnits>();
    private Date startsAtDate;
    private Date endsAtDate;

    public MoPubAdUnits()
    {
    }

    /**
     * Each inner-map key becomes an AdUnits type and its value becomes the unit. Both are cast to
     * String, so any other type fails with a ClassCastException. keywords stays null on this path.
     */
    private MoPubAdUnits(String loc, Map Ad)
    {
        location = loc;
        for(Object key : Ad.keySet().toArray())
        {
            String unit = (String)Ad.get(key);
            adUnits.add(new AdUnits((String)key,unit));
        }
    }


    public String getLocation() {
        return location;
    }

    public String getKeywords() {
        return keywords;
    }

    public List<AdUnits> getAdUnits() {
        return adUnits;
    }

    /**
     * When two entries share a type, the later one in list order overwrites the earlier one in the
     * returned map.
     */
    public HashMap<String,String> getValue(){
        HashMap<String,String> map = new HashMap<>();

        for (AdUnits unit : adUnits)
        {
            map.put(unit.type,unit.unit);
        }

        return map;
    }


    //Parcel Methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in CREATOR.createFromParcel.
        dest.writeString(this.location);
        dest.writeString(this.keywords);
        dest.writeTypedList(this.adUnits);
    }

    public static final Parcelable.Creator<MoPubAdUnits> CREATOR = new Parcelable.Creator<MoPubAdUnits>() {
        @Override
        public MoPubAdUnits createFromParcel(Parcel source) {
            // The default constructor leaves adUnits as an empty list, which readTypedList then
            // fills in place.
            MoPubAdUnits units = new MoPubAdUnits();
            units.location = source.readString();
            units.keywords = source.readString();
            source.readTypedList(units.adUnits, AdUnits.CREATOR);
            return units;
        }

        @Override
        public MoPubAdUnits[] newArray(int size) {
            return new MoPubAdUnits[size];
        }
    };

    @Nullable
    public static MoPubAdUnits[] createFromMap(@Nullable Map map) {
        if (map == null) return null;
        else {
            ArrayList<MoPubAdUnits> moPubAdUnitsArray = new ArrayList<>();

            // Every outer value is cast to Map and passed on. A value that is not a Map throws
            // here.
            for (Object location : map.keySet().toArray())
            {
                Map value = ((Map)map.get(location));
                moPubAdUnitsArray.add(new MoPubAdUnits((String)location,value));
            }

            // The array is sized to the key count, which equals the list size, so toArray fills it
            // without making a new array.
            MoPubAdUnits[] res = new MoPubAdUnits[map.keySet().size()];
            moPubAdUnitsArray.toArray(res);
            return res;
        }
    }

    /**
     * Every instance returns the same constant key, whatever its location.
     */
    public String getKey() {
        return "moPubAdInfo";
    }

    /**
     * AdUnits is one type and unit pair. It parcels its two strings in the same order that its
     * CREATOR reads them.
     */
    public static class AdUnits implements Parcelable {

        @Expose
        private String type;
        @Expose
        private String unit;

        public AdUnits() { }

        public AdUnits(String type, String unit)
        {
            this.type = type;
            this.unit = unit;
        }

        public String getType() {
            return type;
        }

        public String getUnit() {
            return unit;
        }


        //Parcel Methods
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.type);
            dest.writeString(this.unit);
        }

        public static final Creator<AdUnits> CREATOR = new Creator<AdUnits>() {
            @Override
            public AdUnits createFromParcel(Parcel source) {
                AdUnits units = new AdUnits();
                units.type = source.readString();
                units.unit = source.readString();
                return units;
            }

            @Override
            public AdUnits[] newArray(int size) {
                return new AdUnits[size];
            }
        };

    }


}
