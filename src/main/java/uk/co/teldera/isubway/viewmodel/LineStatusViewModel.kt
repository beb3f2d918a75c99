/*
 * Maps an index to a time period together with its string value.
 */
package uk.co.teldera.isubway.viewmodel

class LineStatusViewModel {

    enum class TimePeriod(private val index: Int, val value: String) {
        NOW(0, "live"), WEEKEND(1, "weekend"), FUTURE(2, "planned");

        companion object {

            /**
             * Any unmatched index, such as 5 or -1, falls back to NOW.
             */
            fun fromIndex(index: Int): TimePeriod {
                values().forEach {
                    if (it.index == index) {
                        return it
                    }
                }
                return NOW
            }

        }
    }

}
