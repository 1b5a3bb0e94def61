package com.pedro.library;

public final class R {

    public static final class attr {
        public static int aspectRatioMode = 2130968639;
        public static int isFlipHorizontal = 2130969222;
        public static int isFlipVertical = 2130969223;

        private attr() {
        }
    }

    public static final class id {
        public static int adjust = 2131296332;
        public static int fill = 2131296506;
        public static int none = 2131296667;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] OpenGlView = {2130968639, 2130969222, 2130969223};
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;

        private styleable() {
        }
    }

    private R() {
    }
}
