package com.brisaren.khotabafdalmiya;

import android.widget.AdapterView;

/**
 * Parent class for list based Activities.
 */
public abstract class ActionBarListActivity extends AndromoActivity
implements AdapterView.OnItemClickListener {
}
