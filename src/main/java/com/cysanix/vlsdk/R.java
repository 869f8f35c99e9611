package com.cysanix.vlsdk;

public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name=0x7f06000a;

        private string() {
        }
    }
}
