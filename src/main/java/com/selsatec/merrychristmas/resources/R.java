package com.selsatec.merrychristmas.resources;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int pw_notification=0x7f0600a3;
    }
}
