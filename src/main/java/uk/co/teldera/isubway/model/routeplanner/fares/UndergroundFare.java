/*
 * Underground fare filled by Fare.create. isPayAsYouGoAdult is true only for an adult
 * pay-as-you-go ticket whose time is anything but off peak, with every comparison ignoring case.
 */
package uk.co.teldera.isubway.model.routeplanner.fares;

public class UndergroundFare extends Fare {

    public int exactCost;
    public String ticketType, ticketTime;

    public boolean isPayAsYouGoAdult() {
        return passengerType.equalsIgnoreCase("adult") &&
                !ticketTime.equalsIgnoreCase("off peak") &&
                ticketType.equalsIgnoreCase("pay as you go");
    }

}
