/*
 * Stand-in for the push-service client's application base class: the push service is not part of
 * this project, so this is a plain Application.
 */
package com.brisaren.khotabafdalmiya;

import android.app.Application;

public class AirBopApplication extends Application {
}
