/*
 * Uncaught-exception handler: it writes the thread id, message and stack trace through
 * Logger.gLogger, starts ForceCloseActivity with the device id and current log file name, then
 * ends the process.
 */
package com.garrobex.serialmagic.gears;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.loggerlib.Logger;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context myContext;

    public GlobalExceptionHandler(Context context) {
        myContext = context;
    }

    public void uncaughtException(Thread thread, Throwable exception) {
		Logger.gLogger.putt ("CustomUncaughtExceptionHandler.uncaughtException: \n\tThread %d \n\tMessage %s\r\n", thread.getId(), exception.getMessage());
		Logger.gLogger.putt ("Stack trace:\r\n%s\n", Log.getStackTraceString(exception));

        Intent forceCloseActivityIntent = new Intent(myContext, ForceCloseActivity.class);
        forceCloseActivityIntent.putExtra("deviceid", SerialMagicGears.getDeviceID());
        forceCloseActivityIntent.putExtra("logname", Logger.gLogger.getFilename());
        myContext.startActivity(forceCloseActivityIntent);

        // The process is killed right after the start request is sent; System.exit with status 10
        // follows as a second exit path.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
