/*
 * Stand-in for the premium helper library's rate mode enum e_2.b_2 (the library is served by no
 * registry); only the constant r3.PremiumUtils passes to the rate dialog builder.
 */
package com.telriro.premiumhelper.ui.rate;

public final class e_2 {

    private e_2() {
    }

    public enum b_2 {
        VALIDATE_INTENT
    }
}
