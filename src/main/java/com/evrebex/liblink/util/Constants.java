package com.evrebex.liblink.util;

import android.os.Environment;

import java.io.File;

public class Constants {

    /** TCP port of the PC host program; a setting, so runs and tests can point it elsewhere. */
    public static int HOST_PORT = 9530;

    /** Folder that UpdateApplicationService downloads into; ends with a separator. */
    public static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "Link" + File.separator + "download" + File.separator;
}
