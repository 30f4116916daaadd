package com.brisaren.khotabafdalmiya;

/**
 * Parent class for dashboard Activities.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
