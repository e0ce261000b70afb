package com.garrobex.serialmagic.gears;

public final class BuildConfig {
    public static boolean DEBUG;
}
