package uk.co.teldera.isubway.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the screens that run outside the drawer: their own toolbar and a screen name.
 */
public abstract class BaseActivity extends AppCompatActivity {
    Toolbar toolbar;

    protected abstract String getScreenName();
}
