/*
 * Tracks the device position through the Android LocationManager and its compass heading through
 * the orientation sensor, and answers location and address requests from the core API. The
 * listener callbacks keep the latest fix in lastLocation and the latest rounded heading in
 * heading; startTracking and stopTracking register and unregister those listeners and reset this
 * shared state. handleRequest sends either the cached fix or a last-known fallback, or it runs
 * Geocoder forward or reverse lookups. Each answer is packed into parallel integer key and string
 * value lists, which sendToApi turns into arrays for setClientLocation.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class LocationTracker implements LocationListener, SensorEventListener
{
    /**
     * Key codes that sendLocation and forward geocoding pair with values in the location arrays;
     * no key 4 is used in this class.
     */
    private final static int PROVIDER_KEY = 0;
    private final static int LATITUDE_KEY = 1;
    private final static int LONGITUDE_KEY= 2;
    private final static int ALTITUDE_KEY = 3;
    private final static int ACCURACY_KEY = 5;
    private final static int SPEED_KEY    = 6;
    private final static int TIME_KEY     = 7;
    private final static int HEADING_KEY  = 8;

    /**
     * Key codes for the address arrays; codes 4 to 7 come from the *_TAG constants below, so
     * geocodeAndLog mixes both groups to cover the address fields.
     */
    private final static int ADDRESS_LINES_KEY = 0;
    private final static int LOCALITY_KEY      = 1;
    private final static int SUB_LOCALITY_KEY  = 2;
    private final static int COUNTRY_NAME_KEY  = 3;
    private final static int FEATURE_NAME_KEY  = 8;
    private final static int THOROUGHFARE_KEY  = 9;
    private final static int SUB_THOROUGHFARE_KEY = 10;
    private final static int PHONE_KEY         = 11;
    private final static int URL_KEY           = 12;
    private final static int PREMISES_KEY      = 13;


    static final int NO_RESULT = -1;
    static final int STATUS_FIRST  = 0;
    static final int STATUS_SECOND = 1;


    private final static int ADDRESS_LINES_TAG = 0;
    private final static int LOCALITY_TAG      = 1;
    private final static int SUB_LOCALITY_TAG  = 2;
    private final static int COUNTRY_NAME_TAG  = 3;
    private final static int COUNTRY_CODE_TAG  = 4;
    private final static int POSTAL_CODE_TAG   = 5;
    private final static int ADMIN_AREA_TAG    = 6;
    private final static int SUB_ADMIN_AREA_TAG= 7;

    /**
     * Holds the latest fix from onLocationChanged; it is null before the first update, after
     * stopTracking, and after the provider that produced it is disabled.
     */
    private Location lastLocation = null;
    /**
     * Holds the rounded degrees from the last sensor event; it is null until one arrives, and
     * sendLocation then omits HEADING_KEY.
     */
    private Float heading = null;
    /**
     * Stays -1 while nothing is tracked; a value of 0 also enables the network provider in
     * requestUpdates and the network fallback in getBestLocation.
     */
    long updateInterval = -1;

    /**
     * Compares two strings where null is allowed: two nulls count as equal, and a null never
     * equals a non-null string.
     */
    private boolean sameText(String a, String b) {
        if (a == null)
            return b == null;
        else
            return a.equals(b);
    }

    /**
     * Returns null before the application context is set, so every caller checks the result and
     * then skips its work.
     */
    LocationManager getLocationManager() {
       if (MobileTogetherActivityBase.s_m_oApplicationContext != null)
           return (LocationManager) MobileTogetherActivityBase.s_m_oApplicationContext.getSystemService(Context.LOCATION_SERVICE);
       else
           return null;
    }

    SensorManager getSensorManager() {
        if (MobileTogetherActivityBase.s_m_oApplicationContext != null)
            return (SensorManager) MobileTogetherActivityBase.s_m_oApplicationContext.getSystemService(Context.SENSOR_SERVICE);
        else
            return null;
    }

    /**
     * Each provider is queried in its own try block, so an exception from one still lets the other
     * be checked; a provider that throws counts as disabled.
     */
    boolean hasEnabledProvider() {
        LocationManager locationManager = getLocationManager();
        boolean isGPS = false, isNetwork = false;
        if (locationManager != null) {
            try {
                isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        return isGPS || isNetwork;
    }


    void release() { stopTracking(); }

    /**
     * Removes both listeners and clears all cached state, so handleRequest uses getBestLocation
     * until a new fix arrives.
     */
    void stopTracking() {
        LocationManager locationManager = getLocationManager();
        if (locationManager != null)
            locationManager.removeUpdates(this);

        SensorManager sensorManager = getSensorManager();
        if (sensorManager != null)
            sensorManager.unregisterListener(this);

        updateInterval = -1;
        lastLocation = null;
        heading = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        LogInfo("onLocationChanged");
        // acceptLocation returns true, so every update replaces the cached fix regardless of its
        // provider or accuracy.
        if (acceptLocation(location)) {
            lastLocation = location;
            LogInfo("onLocationChanged => take it");
        }
        else {
            LogInfo("onLocationChanged => ignore");
        }
    }


    @Override
    public void onProviderDisabled(String provider) {
        LogInfo("onProviderDisabled " + provider);
        // Drops the cached fix only when it came from the provider being disabled; for example, a
        // GPS fix survives the network provider being turned off.
        if (lastLocation != null && sameText(lastLocation.getProvider(), provider))
            lastLocation =null;
    }

    @Override
    public void onProviderEnabled(String provider) {
        LogInfo("onProviderEnabled " + provider);
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
       // Takes values[0] of the orientation event and rounds it to whole degrees, so 123.6 is
       // stored as 124.0.
       float angle = Math.round(event.values[0]);
       if (heading == null)
           heading = angle;
       else
           heading = angle;

       LogInfo("Heading: " + Float.toString(angle) + " degrees");
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if(status== LocationProvider.OUT_OF_SERVICE)
            LogInfo("onStatusChanged " + provider + " out of service");
        else if(status== LocationProvider.TEMPORARILY_UNAVAILABLE)
            LogInfo("onStatusChanged " + provider + " temporary unavailable");
        else if(status== LocationProvider.AVAILABLE)
            LogInfo("onStatusChanged " + provider + " available");
        else
            LogInfo("onStatusChanged " + provider + " UNKNOWN");
    }

    /**
     * Always subscribes to GPS with zero minimum time and distance, and adds the network provider
     * only for interval 0. It returns 0 when GPS is enabled, whatever the network state, and also
     * when no LocationManager exists. When GPS is disabled: interval 1 gives 27; otherwise network
     * off gives 25 and network on gives 26.
     */
    int requestUpdates(long locationUpdateInterval) {
        LocationManager locationManager = getLocationManager();
        if (locationManager != null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            if (locationUpdateInterval == 0)
                locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, this);

            boolean isGPS = false, isNetwork = false;
            try {
                isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            catch(Exception e) {
                e.printStackTrace();
            }


            if (!isGPS)
                return locationUpdateInterval == 1 ? 27 : (!isNetwork ? 25 : 26); //location error code
        }

        return 0; //no error
    }

    /**
     * Stopping first prevents duplicate listener registrations and clears old state.
     * updateInterval is set before the request so getBestLocation sees it. On an error code the
     * sensor is not registered, but the location listeners that requestUpdates added stay active.
     */
    int startTracking(long locationUpdateInterval) {
       stopTracking();

       if (getLocationManager() != null)
           updateInterval = locationUpdateInterval;

       int errorCode = requestUpdates(locationUpdateInterval);
       if (errorCode > 0)
           return errorCode;

       SensorManager sensorManager = getSensorManager();
       if (sensorManager != null)
           sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);

       return 0;
    }

    boolean acceptLocation(Location location) {
        return true;
    }

    /**
     * Skips null and empty strings, so the key and value lists only grow together and stay the
     * same length.
     */
    void addIfNotEmpty(int key, String val, ArrayList<Integer> keys, ArrayList<String> vals) {
        if (val != null && val.length() > 0) {
            keys.add(key);
            vals.add(val);
        }
    }

    private static final boolean LOG_ENABLED = false;
    void LogInfo(String msg) {
        MobileTogetherActivityBase.LogI("MobileTogetherLocation", msg);
    }

    /**
     * A non-null address triggers a forward lookup whose coordinates go into the geoLoc lists;
     * otherwise it does a reverse lookup of the coordinates. At most one result is requested.
     * Address fields are filled only when both address lists are passed. An IOException is
     * printed, and the lists keep whatever was added before it.
     */
    private void geocodeAndLog(double latitude, double longitude, String address, ArrayList<Integer> geoLocKeys, ArrayList<String> geoLocVals, ArrayList<Integer> addrKeys, ArrayList<String> addrVals) {
        try {
            List<Address> addresses;
            Geocoder geocoder = new Geocoder(MobileTogetherActivityBase.s_m_oApplicationContext, Locale.getDefault());
            if (address != null)
                addresses = geocoder.getFromLocationName(address, 1); //ForwardGecoding 
            else
                addresses = geocoder.getFromLocation(latitude, longitude, 1); //ReverseGecoding

            for(int i=0; i < addresses.size(); i++){
                Address result = addresses.get(i);
                if (address != null && geoLocKeys != null && geoLocVals != null) {
                    if(result.hasLatitude()) {
                        geoLocKeys.add(LATITUDE_KEY);
                        geoLocVals.add(String.valueOf(result.getLatitude()));
                    }

                    if(result.hasLongitude()) {
                        geoLocKeys.add(LONGITUDE_KEY);
                        geoLocVals.add(String.valueOf(result.getLongitude()));
                    }
                }

                if (addrKeys != null && addrVals != null) {
                    String addressLines = "";
                    // Joins the address lines with newlines, for example lines "A" and "B" become
                    // "A\nB". With no lines the maximum index is -1, so the loop is skipped and
                    // the empty string is not added.
                    for (int index=0; index <= result.getMaxAddressLineIndex(); index++) {
                        if (index > 0) addressLines += "\n";
                        addressLines += result.getAddressLine(index);
                    }
                    
                    addIfNotEmpty(ADDRESS_LINES_KEY, addressLines, addrKeys, addrVals);
                    addIfNotEmpty(LOCALITY_KEY, result.getLocality(), addrKeys, addrVals);
                    addIfNotEmpty(SUB_LOCALITY_KEY, result.getSubLocality(), addrKeys, addrVals);
                    addIfNotEmpty(COUNTRY_NAME_KEY, result.getCountryName(), addrKeys, addrVals);
                    addIfNotEmpty(COUNTRY_CODE_TAG, result.getCountryCode(), addrKeys, addrVals);
                    addIfNotEmpty(POSTAL_CODE_TAG, result.getPostalCode(), addrKeys, addrVals);
                    addIfNotEmpty(ADMIN_AREA_TAG, result.getAdminArea(), addrKeys, addrVals);
                    addIfNotEmpty(SUB_ADMIN_AREA_TAG, result.getSubAdminArea(), addrKeys, addrVals);
                    addIfNotEmpty(FEATURE_NAME_KEY, result.getFeatureName(), addrKeys, addrVals);
                    addIfNotEmpty(THOROUGHFARE_KEY, result.getThoroughfare(), addrKeys, addrVals);
                    addIfNotEmpty(SUB_THOROUGHFARE_KEY, result.getSubThoroughfare(), addrKeys, addrVals);
                    addIfNotEmpty(PHONE_KEY, result.getPhone(), addrKeys, addrVals);
                    addIfNotEmpty(URL_KEY, result.getUrl(), addrKeys, addrVals);
                    addIfNotEmpty(PREMISES_KEY, result.getPremises(), addrKeys, addrVals);
                    
                    LogInfo("AddressLines\t : " + addressLines);
                    LogInfo("Locality       : " + result.getLocality());
                    LogInfo("CountryName    : " + result.getCountryName());
                    LogInfo("PostalCode     : " + result.getPostalCode());
                    LogInfo("AdminArea      : " + result.getAdminArea());
                    LogInfo("SubAdminArea   : " + result.getSubAdminArea());
                    LogInfo("CountryCode    : " + result.getCountryCode());
                    LogInfo("FeatureName    : " + result.getFeatureName());
                    LogInfo("SubLocality    : " + result.getSubLocality());
                    LogInfo("Thoroughfare   : " + result.getThoroughfare());
                    LogInfo("SubThoroughfare: " + result.getSubThoroughfare());
                    LogInfo("Phone          : " + result.getPhone());
                    LogInfo("Url            : " + result.getUrl());
                    LogInfo("Premises       : " + result.getPremises());
                    
                    
                }
            }

           LogInfo("*****************************************");
           
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * A null location leaves both lists null, so sendToApi passes null location arrays. Time is
     * formatted in UTC without a zone suffix; for example, time 0 becomes "1970-01-01T00:00:00".
     * Any exception is printed and nothing is sent.
     */
    private void sendLocation(Location location,  boolean bAddress, MobileTogetherCoreAPI oMTApi) {
        try {
            ArrayList<Integer> keys = null;
            ArrayList<String> vals =  null;

            ArrayList<Integer> geoLocKeys = null;
            ArrayList<String> geoLocVals =  null;

            if (location != null) {
                keys = new ArrayList<>();
                vals = new ArrayList<>();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String timeTxt = dateFormat.format(new Date(location.getTime()));

                keys.add(PROVIDER_KEY); vals.add(String.valueOf(location.getProvider()));
                keys.add(LATITUDE_KEY); vals.add(String.valueOf(location.getLatitude()));
                keys.add(LONGITUDE_KEY);vals.add(String.valueOf(location.getLongitude()));
                if(location.hasAltitude()) {
                    keys.add(ALTITUDE_KEY);
                    vals.add(String.valueOf(location.getAltitude()));
                }
                if(location.hasAccuracy()) {
                    keys.add(ACCURACY_KEY);
                    vals.add(String.valueOf(location.getAccuracy()));
                }
                if(location.hasSpeed()) {
                    keys.add(SPEED_KEY);
                    vals.add(String.valueOf(location.getSpeed()));
                }

                keys.add(TIME_KEY);     vals.add(timeTxt);
                if (heading != null) {
                    keys.add(HEADING_KEY);  vals.add(String.valueOf(heading));
                }

                LogInfo("*****************************************");
                LogInfo("Provider : " + location.getProvider());
                LogInfo("Latitude : " + location.getLatitude());
                LogInfo("Longitude: " + location.getLongitude());
                LogInfo("Altitude : " + location.getAltitude());
                LogInfo("Accuracy : " + location.getAccuracy());
                LogInfo("Speed    : " + location.getSpeed());
                LogInfo("Time     : " + timeTxt);

                if (heading != null) {
                    LogInfo("Heading  : " + heading );
                }

                // The reverse-geocoded fields land in lists named geoLoc, which sendToApi receives
                // in its address parameters.
                if (bAddress) {
                    geoLocKeys = new ArrayList<>();
                    geoLocVals = new ArrayList<>();
                    geocodeAndLog(location.getLatitude(), location.getLongitude(), null, null, null, geoLocKeys, geoLocVals);

                }
            }

            sendToApi(keys, vals, geoLocKeys, geoLocVals, oMTApi);
        }
        catch(Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * Copies each key list into an int array and each value list into an Object array; a null or
     * empty key list yields null arrays. For example, keys [1, 2] with values ["47.1", "8.5"]
     * become {1, 2} and {"47.1", "8.5"}. Keys and values correspond by index, because the builders
     * always add them in pairs.
     */
    void sendToApi(ArrayList<Integer> keys, ArrayList<String> vals, ArrayList<Integer> addrKeys, ArrayList<String> addrVals, MobileTogetherCoreAPI oMTApi) {
        int[] locationKeys = null;
        Object[] locationVals = null;

        if (keys != null && vals != null && keys.size() > 0) {
            locationKeys = new int[keys.size()];
            for(int i=0; i < keys.size(); i++)
                locationKeys[i] = keys.get(i);
            locationVals = vals.toArray();
        }

        int[] addrLocationKeys = null;
        Object[] addrLocationVals = null;
        if (addrKeys != null && addrVals != null && addrKeys.size() > 0) {
            addrLocationKeys = new int[addrKeys.size()];
            for(int i=0; i < addrKeys.size(); i++)
                addrLocationKeys[i] = addrKeys.get(i);
            addrLocationVals = addrVals.toArray();
        }

        
        oMTApi.setClientLocation(locationKeys,locationVals, addrLocationKeys, addrLocationVals);
    }

    /**
     * Prefers the last known GPS fix; the network fix is read only when tracking with interval 0.
     * It returns null when neither provider gives a fix, when no LocationManager exists, or when a
     * lookup throws.
     */
    Location getBestLocation() {
        Location network_loc = null;
        Location gps_loc     = null;
        boolean isGPS = false, isNetwork = false;

        LocationManager locationManager = getLocationManager();
        if (locationManager != null) {
            try {
                isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                if (isGPS)
                    gps_loc=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (updateInterval == 0 && isNetwork)
                    network_loc=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                return gps_loc != null ? gps_loc : network_loc;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Type 2 reverse geocodes the API's adjusted coordinates and sends only address arrays. Type 3
     * forward geocodes the API's address text and sends only latitude and longitude keys. Types 0
     * and 1 send a fix, and type 1 also adds a reverse-geocoded address. Any other type sends
     * nothing.
     */
    void handleRequest(long requestType, MobileTogetherCoreAPI oMTApi) {
        if (requestType == 2) { //latLng -> address request
            double latitudeAdjusted = oMTApi.getAdjustedLatitude();
            double longitudeAdjusted = oMTApi.getAdjustedLongitude();
            ArrayList<Integer> keys = new ArrayList<>();
            ArrayList<String> vals  = new ArrayList<>();
            geocodeAndLog(latitudeAdjusted, longitudeAdjusted, null, null, null, keys, vals );

            sendToApi(null, null, keys, vals,  oMTApi );
        }
        else if (requestType == 0 || requestType == 1) { //last found  or single location
            // The cached listener fix comes first; when no update has arrived since tracking
            // started, the last-known fallback is used, which may itself be null.
            if (lastLocation != null)
                sendLocation(lastLocation, requestType == 1, oMTApi);
            else
                sendLocation(getBestLocation(), requestType == 1, oMTApi);
        }
        else if (requestType == 3) { //address -> latLng  request
            ArrayList<Integer> keys = new ArrayList<>();
            ArrayList<String> vals  = new ArrayList<>();
            geocodeAndLog(0, 0, oMTApi.getClientLocationAddress(), keys, vals, null, null);

            sendToApi(keys, vals, null, null,  oMTApi);
        }
    }
 }
