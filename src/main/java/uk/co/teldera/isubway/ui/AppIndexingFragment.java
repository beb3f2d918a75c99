package uk.co.teldera.isubway.ui;

/**
 * A screen that can be indexed: its subclasses name their index entry and path.
 */
public abstract class AppIndexingFragment extends BaseFragment {
}
