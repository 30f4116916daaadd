/*
 * Stand-in for the support library's ActionBar, delegating to the platform action bar; a() and b()
 * keep the obfuscated names of two display setters whose constant argument the build dropped.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(final android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** A display setter whose constant argument was dropped by the build; nothing to do. */
    public void a() {
    }

    /** A display setter whose constant argument was dropped by the build; nothing to do. */
    public void b() {
    }

    public void setDisplayHomeAsUpEnabled(final boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(final boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayUseLogoEnabled(final boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    public void setTitle(final CharSequence title) {
        bar.setTitle(title);
    }
}
