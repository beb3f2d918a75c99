package uk.co.teldera.isubway.ui;

import android.os.Bundle;

/**
 * What station screens need of the activity that hosts them.
 */
public interface HomeInterface {

    void showFragment(String tag);

    void showFragment(String tag, Bundle args);

    void prepareStoreOpening();
}
