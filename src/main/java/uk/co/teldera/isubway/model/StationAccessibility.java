/*
 * Holds the accessibility details of one platform: four numeric levels and a set of text notes
 * copied from a StationInfo.Platform by fromData. Each level turns into a label string resource
 * and into small or large icon drawables through the same scale, where 0 is not accessible, 1
 * caution and 2 accessible. fromData does not set the notes or the available flag; they are set
 * separately.
 */
package uk.co.teldera.isubway.model;

import uk.co.teldera.isubway.model.stationmaster.StationInfo;
import uk.co.teldera.newyorksub.R;

public class StationAccessibility
{
    private String name;
    private String address;
    /**
     * Levels start at 0, so a level that is never set reads as not accessible.
     */
    private int entranceLevel = 0;
    private int exitLevel = 0;
    private int liftLevel = 0;
    private int toiletLevel = 0;
    private String entranceInfo;
    private String exitInfo;
    private String liftInfo;
    private String toiletInfo;
    private String ticketInfo;
    private String platformInfo;
    private String assistanceInfo;
    private String helpPointInfo;
    private String notes;

    /**
     * Stays false until setAvailable is called.
     */
    private boolean available;

    /**
     * Name and address come from the platform name and direction. The text fields follow a fixed
     * pairing of StationInfo getters, so getEntranceInfo returns the getLesException value and
     * getHelpPointInfo returns the getTimeToPlatform value.
     */
    public static StationAccessibility fromData(StationInfo.Platform info)
    {
        StationAccessibility ac = new StationAccessibility();

        ac.setName(info.getPlatformName());
        ac.setAddress(info.getDirection());
        // The four ratings are the levels the adapter shows as on foot, luggage, buggy and
        // wheelchair.
        ac.setExitLevel(info.getFootRating());
        ac.setEntranceLevel(info.getLuggageRating());
        ac.setLiftLevel(info.getBuggyRating());
        ac.setToiletLevel(info.getWheelchairRating());

        ac.setEntranceInfo(info.getLesException());
        ac.setExitInfo(info.getAccessibilityStairsInfo());
        ac.setLiftInfo(info.getAccessibilityPlatformsWithoutEscalators());
        ac.setToiletInfo(info.getGapUp());
        ac.setTicketInfo(info.getTheGap());
        ac.setPlatformInfo(info.getGroundLevel());

        ac.setAssistanceInfo(info.getAccessibilityStairsCount());
        ac.setHelpPointInfo(info.getTimeToPlatform());

        return ac;
    }

    public int getEntranceLevel()
    {
        return entranceLevel;
    }

    public int getExitLevel()
    {
        return exitLevel;
    }

    public int getLiftLevel()
    {
        return liftLevel;
    }

    public int getToiletLevel()
    {
        return toiletLevel;
    }

    public String getEntranceInfo()
    {
        return entranceInfo;
    }

    private void setEntranceInfo(String entranceInfo)
    {
        this.entranceInfo = entranceInfo;
    }

    public String getExitInfo()
    {
        return exitInfo;
    }

    private void setExitInfo(String exitInfo)
    {
        this.exitInfo = exitInfo;
    }

    public String getLiftInfo()
    {
        return liftInfo;
    }

    private void setLiftInfo(String liftInfo)
    {
        this.liftInfo = liftInfo;
    }

    public String getToiletInfo()
    {
        return toiletInfo;
    }

    private void setToiletInfo(String toiletInfo)
    {
        this.toiletInfo = toiletInfo;
    }

    public String getTicketInfo()
    {
        return ticketInfo;
    }

    private void setTicketInfo(String ticketInfo)
    {
        this.ticketInfo = ticketInfo;
    }

    public String getPlatformInfo()
    {
        return platformInfo;
    }

    private void setPlatformInfo(String platformInfo)
    {
        this.platformInfo = platformInfo;
    }

    public String getAssistanceInfo()
    {
        return assistanceInfo;
    }

    private void setAssistanceInfo(String assistanceInfo)
    {
        this.assistanceInfo = assistanceInfo;
    }

    public String getHelpPointInfo()
    {
        return helpPointInfo;
    }

    private void setHelpPointInfo(String helpPointInfo)
    {
        this.helpPointInfo = helpPointInfo;
    }

    public String getName()
    {
        return name;
    }

    private void setName(String name)
    {
        this.name = name;
    }

    public String getAddress()
    {
        return address;
    }

    private void setAddress(String info)
    {
        this.address = info;
    }

    public String getNotes()
    {
        return notes;
    }

    /**
     * The only public text setter; fromData leaves notes null.
     */
    public void setNotes(String note)
    {
        this.notes = note;
    }

    private void setEntranceLevel(int level)
    {
        this.entranceLevel = level;
    }

    private void setExitLevel(int level)
    {
        this.exitLevel = level;
    }

    private void setLiftLevel(int level)
    {
        this.liftLevel = level;
    }

    private void setToiletLevel(int level)
    {
        this.toiletLevel = level;
    }


    /**
     * The four label getters share labelFor, so each returns a string resource id, not text, and a
     * Context is needed to resolve it.
     */
    public int getEntranceLabel()
    {
        return labelFor(entranceLevel);
    }

    public int getExitLabel()
    {
        return labelFor(exitLevel);
    }

    public int getLiftLabel()
    {
        return labelFor(liftLevel);
    }

    public int getToiletLabel()
    {
        return labelFor(toiletLevel);
    }

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    /**
     * Any value outside 0 to 2, such as -1 or 3, falls to the not-accessible label, the same as 0.
     */
    private int labelFor(int level)
    {
        switch (level)
        {
            case 0:
                return R.string.acc_not_accessible;
            case 1:
                return R.string.acc_caution_access;
            case 2:
                return R.string.acc_accessible;
            default:
                return R.string.acc_not_accessible;
        }
    }

    /**
     * Unlike the label getters, this takes the level as an argument, as in
     * smallIconFor(getLiftLevel()). Level 1 gives the caution icon, and values outside 0 to 2 give
     * the bad icon.
     */
    public int smallIconFor(int level)
    {
        switch (level)
        {
            case 0:
                return R.drawable.bad_small;
            case 1:
                return R.drawable.caution_small;
            case 2:
                return R.drawable.good_small;
            default:
                return R.drawable.bad_small;
        }
    }

    /**
     * Uses the same scale and fallback as smallIconFor but returns the large drawables.
     */
    public int largeIconFor(int level)
    {
        switch (level)
        {
            case 0:
                return R.drawable.bad_large;
            case 1:
                return R.drawable.caution_large;
            case 2:
                return R.drawable.good_large;
            default:
                return R.drawable.bad_large;
        }
    }
}
