package com.slidingmenu.lib;

public final class Manifest {
    public static final class permission {
        /**
         * Names the app package com.zalraria, not this library's package.
         */
        public static final String C2D_MESSAGE=
                                 "com.zalraria.permission.C2D_MESSAGE";
    }
}
