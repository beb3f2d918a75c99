/*
 * Kinds of route segment, each tied to a fixed integer code that fromValue maps back to its
 * constant.
 */
package uk.co.teldera.isubway.model.routeplanner;

public enum RouteSegmentType
{
    START(0),
    CHANGE(1),
    STOP(2),
    WALK(3),
    LINE(4),
    /**
     * Codes skip 5, so fromValue(5) throws.
     */
    INTERMEDIATE(6),
    SHOW_HIDE_BUTTON(7),
    CARRIAGE_EXITS(8),
    ;
    
    private final int value;
    private RouteSegmentType(int value) {
        this.value = value;
    }
    public final int getValue() {
        return value;
    }
    /**
     * Scans values() linearly; any unmatched code, such as 9, throws IllegalArgumentException.
     */
    public static RouteSegmentType fromValue(int value) {
        for (RouteSegmentType type : RouteSegmentType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid integer value: " + value);
    }
}
