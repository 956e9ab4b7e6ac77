/*
 * Checks Locations' nearest-club lookup and its distance under two locales, the -1 result when
 * either coordinate is zero, and club names by index.
 */
package org.dorveza.shark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;

public class LocationsTest {

    @Test
    public void closestTeamAndItsDistanceInAnyLocale() {
        Locale before = Locale.getDefault();
        try {
            // US and Serbian write decimals differently, so the distance must not depend on the
            // default locale, which the finally block restores.
            for (Locale locale : new Locale[] {Locale.US, new Locale("sr")}) {
                Locale.setDefault(locale);
                Locations locations = new Locations();
                // 0.1 degrees north of club 0, a little further from club 1.
                assertEquals(0, locations.GetClosestTeam(44.888728, 20.459111));
                // 0.1 degrees of latitude is about 11.1 km; the distance is compared exactly, at
                // one decimal.
                assertEquals(11.1, locations.distanceInKM, 0);
                assertEquals(5, locations.GetClosestTeam(45.25, 19.85));
                assertEquals(0.9, locations.distanceInKM, 0);
            }
        }
        finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void zeroCoordinateGivesNoTeamAndKeepsTheDistance() {
        Locations locations = new Locations();
        locations.GetClosestTeam(45.25, 19.85);
        // A zero latitude or longitude gives -1 and leaves distanceInKM at the 0.9 from the
        // previous call.
        assertEquals(-1, locations.GetClosestTeam(0, 19.85));
        assertEquals(-1, locations.GetClosestTeam(45.25, 0));
        assertEquals(0.9, locations.distanceInKM, 0);
    }

    @Test
    public void clubNamesInAndOutOfRange() {
        Locations locations = new Locations();
        assertEquals("Partizan", locations.GetClubName(0));
        assertEquals("Vojvodina", locations.GetClubName(5));
        // Indices 0 to 5 name clubs; -1 and 6 fall outside and give null.
        assertNull(locations.GetClubName(-1));
        assertNull(locations.GetClubName(6));
    }
}
