/*
 * Holds six fixed coordinates with a club name for each and finds which is nearest to a position.
 * GetClosestTeam returns that index and leaves an approximate distance in kilometres, rounded to
 * one decimal, in distanceInKM.
 */
package org.dorveza.shark;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Locations {
    /**
     * Row i holds latitude then longitude for klub[i]; both arrays keep the same six-entry order.
     */
    double loc[][] = {
            { 44.788728, 20.459111},  //0
            { 44.783185, 20.464916},  //1
            { 46.081777, 19.676950},  //2
            { 43.897852, 20.341365},  //3
            { 43.586095, 20.227076},  //4
            { 45.246832, 19.842233}   //5
    };
    String klub[] = {"Partizan","Crvena Zvezda","Spartak","Borac","Javor","Vojvodina"};
    public double distanceInKM = 0.0;

    public String GetClubName(int nr) {
        // Indices outside 0 to 5 give null.
        if (nr>=0 && nr<6) return klub[nr];
        else return null;
    }

    public int GetClosestTeam(double latitude, double longitude) {
        double distance = Double.MAX_VALUE;
        // A zero latitude or longitude counts as no position: -1 is returned and distanceInKM
        // keeps its previous value.
        if (longitude==0 || latitude==0) {
            return -1;
        }

        int closest = -1;
        for (int i=0;i<6;i++) {
            double d_lat = latitude - loc[i][0];
            d_lat *= d_lat;
            double d_lon = longitude - loc[i][1];
            d_lon *= d_lon;
            // Straight-line distance in raw degrees; the smallest wins, and a tie keeps the
            // earlier index.
            double d = Math.sqrt(d_lat + d_lon);
            if (d < distance) {
                closest = i;
                distance = d;
            }
        }

        // rough conversion of degrees to kilometres, rounded to one decimal
        distanceInKM = 111 * distance;
        // For example, 0.1 degrees gives 111 * 0.1 = 11.1 km. Root symbols keep the decimal point
        // that parseDouble reads, whatever the device's locale.
        DecimalFormat df = new DecimalFormat("#0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String dkm = df.format(distanceInKM);
        // Going through text leaves distanceInKM rounded to one decimal, for example 12.345
        // becomes 12.3.
        distanceInKM = Double.parseDouble(dkm);

        return closest;
    }
}
