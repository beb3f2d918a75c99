/*
 * Defines the row kinds of a station facilities list. Each row keeps its display data in public
 * fields, names a layout and a view type, builds a holder of view references from an inflated
 * view, and copies its data into that holder. The holder from a row's createHolder must go back to
 * bindHolder of the same row class, since each bindHolder casts to its own private holder type.
 * GeneralRow is filled from a StationInfo through load, and EntranceRow from a
 * StationInfo.Ticketing through loadFrom. The header and list item rows are filled by setting
 * their fields directly.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import uk.co.teldera.isubway.model.stationmaster.StationInfo;
import uk.co.teldera.newyorksub.R;

/**
 * Class containing the row item definitions for the station facilities list.
 */
public abstract class FacilityRows {

    /**
     * Empty base type, so each row kind can keep its own private holder class while the shared
     * FacilityRow methods pass holders around under one type.
     */
    public static abstract class FacilityHolder {

    }

    /**
     * Contract shared by every row kind: getViewType and getLayoutId pick the layout to inflate,
     * createHolder runs on the inflated view, and bindHolder takes that holder to show this row's
     * data.
     */
    public interface FacilityRow {
        public int getViewType();

        public FacilityHolder createHolder(View view);

        public void bindHolder(FacilityHolder holder);

        public int getLayoutId();
    }

    /**
     * Top-level heading row that shows only its name text.
     */
    public static class HeaderRow implements FacilityRow {
        public String name;

        @Override
        public int getViewType() {
            // The five row classes here return 0 to 4, one distinct value each, so the type alone
            // tells which layout and holder a view carries.
            return 0;
        }

        @Override
        public int getLayoutId() {
            return R.layout.station_facilities_list_header;
        }

        private static class HeaderHolder extends FacilityHolder {
            TextView nameText;
        }

        @Override
        public FacilityHolder createHolder(View view) {
            HeaderHolder holder = new HeaderHolder();

            holder.nameText = (TextView) view.findViewById(R.id.facilities_name);
            // The holder is stored as the view's tag so it can be read back from the view later
            // without repeating the findViewById lookups.
            view.setTag(holder);
            return holder;
        }

        @Override
        public void bindHolder(FacilityHolder holder) {
            // The cast throws ClassCastException if the holder was made by another row class.
            HeaderHolder h = (HeaderHolder) holder;
            h.nameText.setText(name);
        }
    }

    /**
     * Second-level heading; it looks up the same facilities_name id as HeaderRow but inflates its
     * own sub-header layout.
     */
    public static class SubHeaderRow implements FacilityRow {
        public String name;

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public int getLayoutId() {
            return R.layout.station_facilities_list_sub_header;
        }

        private static class SubHeaderHolder extends FacilityHolder {
            TextView nameText;
        }

        @Override
        public FacilityHolder createHolder(View view) {
            SubHeaderHolder holder = new SubHeaderHolder();

            holder.nameText = (TextView) view.findViewById(R.id.facilities_name);
            view.setTag(holder);
            return holder;
        }

        @Override
        public void bindHolder(FacilityHolder holder) {
            SubHeaderHolder h = (SubHeaderHolder) holder;
            h.nameText.setText(name);
        }
    }

    /**
     * Named entry with body text; highlighted switches the row background between transparent and
     * white.
     */
    public static class ListItemRow implements FacilityRow {
        public String name;
        public String body;
        public boolean highlighted;

        @Override
        public int getViewType() {
            return 2;
        }

        @Override
        public int getLayoutId() {
            return R.layout.station_facilities_list_item;
        }

        private static class ListItemHolder extends FacilityHolder {

            TextView nameText;
            TextView bodyText;

            LinearLayout rowLayout;
        }

        @Override
        public FacilityHolder createHolder(View view) {
            ListItemHolder holder = new ListItemHolder();

            holder.nameText = (TextView) view.findViewById(R.id.facilities_name);
            holder.bodyText = (TextView) view.findViewById(R.id.facilities_body);
            holder.rowLayout = (LinearLayout) view.findViewById(R.id.facilities_list_row);

            // Typeface and background are first set here, when the holder is created, from the row
            // that creates it; bindHolder sets the background again for each row. Highlighted rows get a
            // transparent background, others white. The typeface is reset to NORMAL so the bold
            // applied in bindHolder starts from a plain face.
            holder.nameText.setTypeface(null, Typeface.NORMAL);
            if (highlighted) {
                int color = ContextCompat.getColor(holder.rowLayout.getContext(), R.color.transparent);
                holder.rowLayout.setBackgroundColor(color);
            } else {
                int color = ContextCompat.getColor(holder.rowLayout.getContext(), R.color.white);
                holder.rowLayout.setBackgroundColor(color);
            }
            view.setTag(holder);
            return holder;
        }

        @Override
        public void bindHolder(FacilityHolder holder) {
            ListItemHolder h = (ListItemHolder) holder;
            h.nameText.setText(name);
            // Bold is applied on top of the view's current typeface, so the font family set by the
            // layout is kept.
            h.nameText.setTypeface(h.nameText.getTypeface(), Typeface.BOLD);
            h.bodyText.setText(body);
            // The background is decided again on every bind. Example: a holder created by a
            // highlighted row starts transparent, and binding a non-highlighted row to it turns it
            // white here.
            int color = ContextCompat.getColor(h.rowLayout.getContext(), highlighted ? R.color.transparent : R.color.white);
            h.rowLayout.setBackgroundColor(color);
        }
    }

    /**
     * Station-wide facilities summary; every field is display text, filled by load and shown by
     * bindHolder.
     */
    public static class GeneralRow implements FacilityRow {
        public String wifi;
        public String mobile;
        public String waitingRoom;
        public String bikeStand;
        public String taxi;
        public String carPark;
        public String lift;
        public String escalator;
        public String toilet;
        public String shops;
        public String click;

        @Override
        public int getViewType() {
            return 3;
        }

        @Override
        public int getLayoutId() {
            return R.layout.station_facilities_general_item;
        }

        /**
         * The two cards and two layouts are held next to the texts because bindHolder toggles
         * their visibility.
         */
        private static class GeneralHolder extends FacilityHolder {

            TextView wifiText;
            TextView mobileText;
            TextView waitingRoomText;
            TextView bikeStandText;
            TextView taxiText;
            TextView carParkText;
            TextView liftText;
            TextView escalatorText;
            TextView toiletText;
            TextView shopsText;
            TextView clickText;

            CardView toiletCard;
            CardView shopsCard;

            RelativeLayout shopsLayout;
            RelativeLayout clickLayout;
        }

        @Override
        public FacilityHolder createHolder(View view) {
            GeneralHolder holder = new GeneralHolder();

            holder.wifiText = (TextView) view.findViewById(R.id.wifi_text);
            holder.mobileText = (TextView) view.findViewById(R.id.mobile_text);
            holder.waitingRoomText = (TextView) view.findViewById(R.id.waitingroom_text);
            holder.bikeStandText = (TextView) view.findViewById(R.id.bikestand_text);
            holder.taxiText = (TextView) view.findViewById(R.id.taxi_text);
            holder.carParkText = (TextView) view.findViewById(R.id.carpark_text);
            holder.liftText = (TextView) view.findViewById(R.id.lift_text);
            holder.escalatorText = (TextView) view.findViewById(R.id.escalator_text);
            holder.toiletText = (TextView) view.findViewById(R.id.toilet_text);
            holder.shopsText = (TextView) view.findViewById(R.id.shops_text);
            holder.clickText = (TextView) view.findViewById(R.id.click_text);

            holder.toiletCard = (CardView) view.findViewById(R.id.general_toilet_card);
            holder.shopsCard = (CardView) view.findViewById(R.id.general_shops_card);

            holder.shopsLayout = (RelativeLayout) view.findViewById(R.id.shops_layout);
            holder.clickLayout = (RelativeLayout) view.findViewById(R.id.click_layout);

            view.setTag(holder);
            return holder;
        }

        @Override
        public void bindHolder(FacilityHolder holder) {
            // Every text is set before visibility is decided, so a line that is hidden now still
            // holds current text.
            GeneralHolder h = (GeneralHolder) holder;
            h.wifiText.setText(wifi);
            h.mobileText.setText(mobile);
            h.waitingRoomText.setText(waitingRoom);
            h.bikeStandText.setText(bikeStand);
            h.taxiText.setText(taxi);
            h.carParkText.setText(carPark);
            h.liftText.setText(lift);
            h.escalatorText.setText(escalator);
            h.toiletText.setText(toilet);
            h.shopsText.setText(shops);
            h.clickText.setText(click);

            // Each optional line is set to GONE when StationInfo.isBlank reports its text blank,
            // so it takes no space in the card.
            if (StationInfo.isBlank(shops)) {
                h.shopsLayout.setVisibility(View.GONE);
            } else {
                h.shopsLayout.setVisibility(View.VISIBLE);
            }

            if (StationInfo.isBlank(click)) {
                h.clickLayout.setVisibility(View.GONE);
            } else {
                h.clickLayout.setVisibility(View.VISIBLE);
            }

            // The shops card is hidden only when both shops and click are blank. Example: blank
            // shops with click text present keeps the card visible, showing only the click line.
            if (StationInfo.isBlank(shops) && StationInfo.isBlank(click)) {
                h.shopsCard.setVisibility(View.GONE);
            } else {
                h.shopsCard.setVisibility(View.VISIBLE);
            }

            // The toilet card's visibility depends on the toilet text alone.
            if (StationInfo.isBlank(toilet)) {
                h.toiletCard.setVisibility(View.GONE);
            } else {
                h.toiletCard.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Loads the information from the {@link StationInfo} given.
         * @param info    The {@link StationInfo} to load.
         */
        public void load(Context context, StationInfo info) {

            // Counts the platforms that report WiFi, mobile signal and a waiting room. Null
            // platforms are skipped but still count in platforms, so they can turn a full count
            // into partial.
            int platforms = info.getPlatformCount();
            int platformWifiCount = 0;
            int platformMobileCount = 0;
            int platformWaitingCount = 0;
            // Example: 4 platforms with WiFi on 2 give platformWifiCount 2, which is neither 0 nor
            // 4, so wifi becomes the partial string. With 0 platforms every count is 0, and all
            // three texts become the no string, because the zero test comes first.
            for (int i = 0; i < platforms; i++) {
                StationInfo.Platform p = info.getPlatform(i);
                if (p != null) {
                    if (p.getWifiAvailable().equalsIgnoreCase("yes")) {
                        ++platformWifiCount;
                    }
                    // Mobile signal counts when it is "yes" or "some", case ignored, while WiFi
                    // and the waiting room need "yes".
                    if (p.getMobileSignal().equalsIgnoreCase("yes") || p.getMobileSignal().equalsIgnoreCase("some")) {
                        ++platformMobileCount;
                    }
                    if (p.getWaitingRoom().equalsIgnoreCase("yes")) {
                        ++platformWaitingCount;
                    }
                }
            }

            // WiFi
            if (platformWifiCount == 0)
                wifi = context.getString(R.string.no);
            else if (platformWifiCount == platforms)
                wifi = context.getString(R.string.yes);
            else
                wifi = context.getString(R.string.partial);

            // Mobile
            if (platformMobileCount == 0)
                mobile = context.getString(R.string.no);
            else if (platformMobileCount == platforms)
                mobile = context.getString(R.string.yes);
            else
                mobile = context.getString(R.string.partial);

            // Waiting room
            if (platformWaitingCount == 0)
                waitingRoom = context.getString(R.string.no);
            else if (platformWaitingCount == platforms)
                waitingRoom = context.getString(R.string.yes);
            else
                waitingRoom = context.getString(R.string.partial);

            // Bicycle Stand
            bikeStand = info.getBikeRack();
            // The raw bike rack value goes through StationInfo.capitalize before display, as do
            // taxi, car park, toilet details, shops and click-and-collect; the lift and escalator
            // counts are used as given.
            bikeStand = StationInfo.capitalize(bikeStand);

            // Taxi Rank
            taxi = info.getTaxiRank();
            taxi = StationInfo.capitalize(taxi);

            // Car Park
            carPark = info.getCarPark();
            carPark = StationInfo.capitalize(carPark);

            // Lift count
            lift = info.getLiftCount();

            // Escalator count
            escalator = info.getEscalatorCount();

            // Toilet
            String toiletDetails = info.getToiletsDetails();
            // Free-text toilet details take precedence. Only when they are empty is the yes/no
            // flag turned into a default sentence, and any other flag value leaves toilet as an
            // empty string.
            if (toiletDetails.length() == 0) {
                // No toilet details.
                if (info.getToilets().equalsIgnoreCase("yes"))
                    toilet = context.getString(R.string.facilities_toilets_default_yes);
                else if (info.getToilets().equalsIgnoreCase("no"))
                    toilet = context.getString(R.string.facilities_toilets_default_no);
                else
                    toilet = "";
            } else {
                toilet = toiletDetails;
                toilet = StationInfo.capitalize(toilet);
            }

            // Shops
            shops = info.getShopsBusinesses();
            shops = StationInfo.capitalize(shops);

            // Click and collect.
            click = info.getClickCollect();
            click = StationInfo.capitalize(click);
            // The test runs after capitalize and ignores case, so "no" in any case becomes the
            // default no-click-and-collect text; a null value passes through unchanged.
            if (click != null && click.equalsIgnoreCase("no")) {
                click = context.getString(R.string.facilities_click_default_no);
            }
        }
    }

    /**
     * Entrance equipment counts: ticket machines, gates, ATMs and payphones, copied as strings
     * from a Ticketing by loadFrom and shown one per TextView.
     */
    public static class EntranceRow implements FacilityRow {

        private static class EntranceHolder extends FacilityHolder {

            TextView standardTicketText;
            TextView miniTicketText;
            TextView quickTicketText;
            TextView paperTicketText;

            TextView standardGateText;
            TextView wideGateText;
            TextView luggageGateText;
            TextView flapGateText;

            TextView atmText;
            TextView phoneText;
        }

        public String standardTicket;
        public String miniTicket;
        public String quickTicket;
        public String paperTicket;

        public String standardGate;
        public String wideGate;
        public String luggageGate;
        public String flapGate;

        public String atm;
        public String phone;

        /**
         * Loads this with the given {@link uk.co.teldera.isubway.model.stationmaster.StationInfo.Ticketing}.
         *
         * @param t The {@link uk.co.teldera.isubway.model.stationmaster.StationInfo.Ticketing} to load.
         */
        public void loadFrom(StationInfo.Ticketing t) {
            // Values are stored as given, with no capitalizing or default texts, unlike
            // GeneralRow.load.
            standardTicket = t.getRegularMachines();
            miniTicket = t.getMiniMachines();
            quickTicket = t.getQuickMachines();
            paperTicket = t.getPaperMachines();

            standardGate = t.getGatesRegularCount();
            wideGate = t.getGatesWideCount();
            luggageGate = t.getGatesLuggageCount();
            flapGate = t.getGatesLuggageFlapsCount();

            atm = t.getAtmCount();
            phone = t.getPayphoneCount();
        }

        @Override
        public int getViewType() {
            return 4;
        }

        @Override
        public int getLayoutId() {
            return R.layout.station_facilities_entrance_item;
        }

        @Override
        public FacilityHolder createHolder(View view) {
            EntranceHolder holder = new EntranceHolder();

            holder.standardTicketText = (TextView) view.findViewById(R.id.standard_ticket_text);
            holder.miniTicketText = (TextView) view.findViewById(R.id.mini_ticket_text);
            holder.quickTicketText = (TextView) view.findViewById(R.id.quick_ticket_text);
            holder.paperTicketText = (TextView) view.findViewById(R.id.paper_ticket_text);

            holder.standardGateText = (TextView) view.findViewById(R.id.standard_gate_text);
            holder.wideGateText = (TextView) view.findViewById(R.id.wide_gate_text);
            holder.luggageGateText = (TextView) view.findViewById(R.id.luggage_gate_text);
            holder.flapGateText = (TextView) view.findViewById(R.id.flap_gate_text);

            holder.atmText = (TextView) view.findViewById(R.id.atm_text);
            holder.phoneText = (TextView) view.findViewById(R.id.phone_text);

            view.setTag(holder);
            return holder;
        }

        @Override
        public void bindHolder(FacilityHolder holder) {
            // As in the other rows, the cast requires a holder made by EntranceRow.createHolder.
            EntranceHolder h = (EntranceHolder)holder;

            h.standardTicketText.setText(standardTicket);
            h.miniTicketText.setText(miniTicket);
            h.quickTicketText.setText(quickTicket);
            h.paperTicketText.setText(paperTicket);

            h.standardGateText.setText(standardGate);
            h.wideGateText.setText(wideGate);
            h.luggageGateText.setText(luggageGate);
            h.flapGateText.setText(flapGate);

            h.atmText.setText(atm);
            h.phoneText.setText(phone);
        }
    }
}
