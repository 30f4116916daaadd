/*
 * Stand-in for the support library's ActionBar under its obfuscated member names, as the app calls
 * them, delegating to the platform action bar.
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

    /** setDisplayHomeAsUpEnabled. */
    public void a(final boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled. */
    public void b(final boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayUseLogoEnabled. */
    public void c(final boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** setTitle. */
    public void a(final CharSequence title) {
        bar.setTitle(title);
    }
}
