/*
 * Stand-in for the APK expansion zip library: finds this version's expansion files where Google
 * Play puts them.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class APKExpansionSupport
{
	/** Full paths of main.V.PKG.obb and patch.V.PKG.obb under Android/obb/PKG that exist. */
	public static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion)
	{
		ArrayList<String> found = new ArrayList<String>();
		String pkg = ctx.getPackageName();
		// This stub skips the library's check that external storage is mounted and looks for the
		// files regardless.
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
		if(mainVersion > 0)
			addIfExists(found, new File(obbDir, "main." + mainVersion + "." + pkg + ".obb"));
		if(patchVersion > 0)
			addIfExists(found, new File(obbDir, "patch." + patchVersion + "." + pkg + ".obb"));
		return found.toArray(new String[0]);
	}

	private static void addIfExists(ArrayList<String> found, File file)
	{
		if(file.isFile())
			found.add(file.getPath());
	}
}
