// Stand-in for the support library's android.support.v4.content.ContextCompat, on the platform's Context.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    /**
     * Unlike the library, no explicit null check on permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
