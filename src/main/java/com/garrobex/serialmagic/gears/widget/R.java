package com.garrobex.serialmagic.gears.widget;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020023;
        public static final int icon_background=0x7f020024;
        public static final int icon_shadow=0x7f020025;
        public static final int label=0x7f02002c;
        public static final int label_background=0x7f02002d;
        public static final int label_shadow=0x7f02002e;
    }
    public static final class id {
        public static final int action=0x7f0d00bf;
        public static final int device=0x7f0d00bd;
        public static final int icon=0x7f0d00bb;
        public static final int label=0x7f0d00bc;
        public static final int status=0x7f0d00be;
    }
    public static final class layout {
        public static final int widget=0x7f03002a;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int label=0x7f06002b;
    }
    public static final class xml {
        public static final int widget=0x7f04001b;
    }
}
