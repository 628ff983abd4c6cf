// Stand-in for the licensing library (not served): the policy that would keep the licence server's answers.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    /**
     * Arguments are ignored; the library keeps answers in preferences.
     */
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
