package com.brisaren.khotabafdalmiya;

import android.widget.AdapterView;

/**
 * Parent class for list based dashboard Activities.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity
implements AdapterView.OnItemClickListener {
}
