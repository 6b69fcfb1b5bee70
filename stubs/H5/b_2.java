/*
 * Stand-in for the premium helper library's rate dialog type enum H5.b_2.f_2 (the library is served
 * by no registry); only the constant r3.PremiumUtils passes to the rate dialog builder.
 */
package H5;

public final class b_2 {

    private b_2() {
    }

    public enum f_2 {
        STARS
    }
}
