/*
 * Holds a parsed directions reply: routes made of legs, legs made of steps, each step carrying an
 * encoded polyline, with the top-level status beside them. The object is shared through
 * getInstance and setModel. getPointsList flattens the first route into one list of map
 * coordinates by decoding every step's polyline in leg and step order. Constructors create every
 * nested object and list, so a freshly constructed tree has no null object or list branches.
 */
package com.valvivel.appDataModels;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

public class RouteDirectionModel
{
    private static RouteDirectionModel instance = null;

    public static RouteDirectionModel getInstance()
    {
        if (instance == null)
        {
            instance = new RouteDirectionModel();
        }
        return instance;
    }

    public void setModel(RouteDirectionModel obj)
    {
        instance = obj;
    }

    public static final String STATUS_OK = "OK";

    /**
     * The JSON uses names such as routes, legs, end_location and html_instructions; these
     * annotations bind them to the differently named fields.
     */
    @SerializedName("routes")
    public ArrayList<Route> routeArrayList;

    public String status;

    public RouteDirectionModel()
    {
        routeArrayList = new ArrayList<>();
    }

    public class Route
    {
        public Bounds bounds;
        @SerializedName("legs")
        public ArrayList<Legs> legsArrayList;

        public Route()
        {
            bounds = new Bounds();
            legsArrayList = new ArrayList<>();
        }
    }

    public class Bounds
    {
        public NorthEast northeast;
        public SouthWest southwest;

        public Bounds()
        {
            northeast = new NorthEast();
            southwest = new SouthWest();

        }
    }


    public class NorthEast
    {
        public double lat;
        public double lng;
    }

    public class SouthWest
    {
        public double lat;
        public double lng;
    }

    public class Legs
    {
        public Distance distance;
        public Duration duration;
        @SerializedName("end_address")
        public String endAddress;
        @SerializedName("end_location")
        public EndLocation endLocation;
        @SerializedName("start_address")
        public String startAddress;
        @SerializedName("start_location")
        public StartLocation startLocation;

        @SerializedName("steps")
        public ArrayList<Step> stepArrayList;

        public Legs()
        {
            distance = new Distance();
            duration = new Duration();
            endLocation = new EndLocation();
            startLocation = new StartLocation();

            stepArrayList = new ArrayList<>();
        }
    }

    /**
     * text and value are both kept as strings, so numeric use requires parsing value first.
     */
    public class Distance
    {
        public String text;
        public String value;
    }

    public class Duration
    {
        public String text;
        public String value;
    }

    public class EndLocation
    {
        public double lat;
        public double lng;
    }

    public class StartLocation
    {
        public double lat;
        public double lng;
    }

    public class Step
    {
        public Distance distance;
        public Duration duration;
        @SerializedName("end_location")
        public EndLocation endLocation;
        @SerializedName("start_location")
        public StartLocation startLocation;
        public Polyline polyline;
        @SerializedName("html_instructions")
        public String instructions;
        @SerializedName("travel_mode")
        public String travelMode;

        public Step()
        {
            distance = new Distance();
            duration = new Duration();
            endLocation = new EndLocation();
            startLocation = new StartLocation();
            polyline = new Polyline();
        }
    }

    public class Polyline
    {
        public String points;
    }


    /**
     * Reads the shared instance, not this, and builds a new list on each call; a null or empty
     * route list gives an empty result, e.g. for a reply with no routes.
     */
    public ArrayList<LatLng> getPointsList()
    {
        ArrayList<LatLng> tempList = new ArrayList<>();
        if (RouteDirectionModel.getInstance().routeArrayList == null || RouteDirectionModel.getInstance().routeArrayList.isEmpty())
            return tempList;

        // First we will take first object from list
        Route route = RouteDirectionModel.getInstance().routeArrayList.get(0);

        // Only route 0 is used, and any further routes are ignored. Null legs, steps or polylines
        // are skipped rather than failing.
        if (route != null && route.legsArrayList != null && !route.legsArrayList.isEmpty())
        {
            // Now getting the latlng list
            for (Legs cLeg : route.legsArrayList)
            {
                if (cLeg != null && cLeg.stepArrayList != null && !cLeg.stepArrayList.isEmpty())
                {


                    for (Step cStep : cLeg.stepArrayList)
                    {
                        if (cStep != null && cStep.polyline != null)
                        {
                            // Concatenating with an empty string turns a null points value into
                            // the text "null", which the next check rejects along with an empty
                            // string.
                            String encodedPoly = "" + cStep.polyline.points;
                            if (!encodedPoly.equalsIgnoreCase("null") && !encodedPoly.isEmpty())
                            {
                                // PolyUtil.decode turns the encoded polyline text into its
                                // sequence of LatLng points, which are appended in order to the
                                // running list.
                                List<LatLng> localList = PolyUtil.decode(encodedPoly);
                                if (localList != null && !localList.isEmpty())
                                {
                                    for (LatLng cPoint : localList)
                                        tempList.add(cPoint);
                                }
                            }
                        }
                    }
                }
            }
        }


        // Holds the points of every step of every leg of route 0, in order.
        return tempList;

    }

}
