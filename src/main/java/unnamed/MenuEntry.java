package unnamed;

/**
 * The menu entry type some screens' getMenuItems return; it hides MXBaseActivity's, so it is a
 * MenuItem2.
 */
public class MenuEntry extends MenuItem2 {
}
