/*
 * Stand-in for the premium helper library's rate dialog configuration and its builders (the
 * library is served by no registry), as r3.PremiumUtils builds it. The values are kept; the stand-in
 * rate dialog (com.telriro.premiumhelper.b_2.c_2) is shown from its own arguments and reads none
 * of them.
 */
package com.telriro.premiumhelper.ui.rate;

public class d_2 {

    private final H5.b_2.f_2 dialogType;
    private final e_2.b_2 mode;
    private final b_2 style;
    private final int valueE;
    private final String title;
    private final String message;

    private d_2(a_2 builder) {
        dialogType = builder.dialogType;
        mode = builder.mode;
        style = builder.style;
        valueE = builder.valueE;
        title = builder.title;
        message = builder.message;
    }

    /**
     * Builder: each setter keeps its value and returns this builder; a() builds.
     */
    public static class a_2 {

        private H5.b_2.f_2 dialogType;
        private e_2.b_2 mode;
        private b_2 style;
        private int valueE;
        private String title;
        private String message;

        public a_2() {
        }

        public a_2 d(H5.b_2.f_2 dialogType) {
            this.dialogType = dialogType;
            return this;
        }

        public a_2 b(e_2.b_2 mode) {
            this.mode = mode;
            return this;
        }

        public a_2 c(b_2 style) {
            this.style = style;
            return this;
        }

        public a_2 e(int value) {
            this.valueE = value;
            return this;
        }

        public a_2 f(String title) {
            this.title = title;
            return this;
        }

        public a_2 g(String message) {
            this.message = message;
            return this;
        }

        public d_2 a() {
            return new d_2(this);
        }
    }

    /**
     * The dialog's style: one resource id, set through its builder a_2.
     */
    public static class b_2 {

        private final int resourceId;

        private b_2(int resourceId) {
            this.resourceId = resourceId;
        }

        public static class a_2 {

            private int resourceId;

            public a_2() {
            }

            public a_2 b(int resourceId) {
                this.resourceId = resourceId;
                return this;
            }

            public b_2 a() {
                return new b_2(resourceId);
            }
        }
    }
}
