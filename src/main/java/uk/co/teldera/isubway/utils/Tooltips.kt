/*
 * Pairs each tooltip constant with a fixed string id, and every id here is distinct, so callers
 * can tell the tooltips apart by id.
 */
package uk.co.teldera.isubway.utils

class Tooltips {

    enum class Tooltip(val id: String){
        STATION_INFO_1("station_info_plan"),
        STATION_INFO_2("station_info_departures"),
        STATION_INFO_3("station_info_more_info"),
        MAP_1("map_switch"),
        MAP_2("map_menu"),
        BETA_FEEDBACK("beta_feedback"),
        BETA_MAP_SWITCH("beta_map_switch"),
        LINE_STATUS_1("line_status_pin"),
        LINE_STATUS_2("line_status_show_pins"),
        FAVOURITES_HOME("favourites_home"),
        ROUTE_FAVOURITE("route_set_favourite")
    }

}
