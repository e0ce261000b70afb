package com.garrobex.serialmagickeys;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Adds one file to the media store, so that the gallery shows it at once.
 */
public class SingleMediaScanner {

	public SingleMediaScanner(Context context, File f) {
		SoftKeyboard.gLogger.putt("SingleMediaScanner: %s\n", f);
		MediaScannerConnection.scanFile(context, new String[] { f.getAbsolutePath() }, null, null);
	}
}
