/*
 * Names the two rail board kinds, and toString yields each one's lowercase value.
 */
package uk.co.teldera.isubway.model.rail

enum class BoardType(val value: String) {
    DEPARTURES("departures"), ARRIVALS("arrivals");

    override fun toString(): String {
        return value
    }
}
