/*
 * Lists the row kinds a drawer item can be, from close button to spacer.
 */
package uk.co.teldera.isubway.drawer

class DrawerItem {
    enum class DrawerRowType {
        CLOSE_BUTTON, MAIN_ROW, DIVIDER_ROW, BOTTOM_ROW, SPACER_ROW
    }
}
