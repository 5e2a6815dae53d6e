package mivavo.lib.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files under a folder of a storage root. The roots are tried in order: external storage, then
 * the app's files dir. Every method takes the same roots in the same order, so a file written
 * through one is found through the others.
 */
public class UtilStorage {

	private static File[] getRoots(Context context) {
		return new File[] { Environment.getExternalStorageDirectory(), context.getFilesDir() };
	}

	/**
	 * root/folder on the first root with minFree bytes usable where that folder is (or, when
	 * create is true, can be made); null when there is none.
	 */
	public static File getStorageDirByMinFreeSpace(Context context, String folder, long minFree,
			boolean create) {
		for (File root : getRoots(context)) {
			if (root == null || root.getUsableSpace() < minFree)
				continue;
			File dir = new File(root, folder);
			if (create)
				dir.mkdirs();
			if (dir.isDirectory())
				return dir;
		}
		return null;
	}

	/** root/folder/name on the first root where it exists, else null. */
	public static File getCacheFile(Context context, String folder, String name) {
		for (File root : getRoots(context)) {
			if (root == null)
				continue;
			File file = new File(new File(root, folder), name);
			if (file.exists())
				return file;
		}
		return null;
	}

	/**
	 * Makes root/folder/subFolder/name on the first root with minFree bytes usable and gives it;
	 * an existing file is kept, or made anew when deleteOld is true. Null when no root will do.
	 */
	public static File createCacheFile(Context context, long minFree, String folder,
			String subFolder, String name, boolean deleteOld) {
		File dir = getStorageDirByMinFreeSpace(context, folder + File.separator + subFolder,
				minFree, true);
		if (dir == null)
			return null;
		File file = new File(dir, name);
		if (deleteOld)
			file.delete();
		try {
			file.createNewFile();
		} catch (IOException e) {
			return null;
		}
		return file;
	}

	/** Copies the asset file or folder tree at path to destRoot/path. */
	public static void copyFileOrDir(AssetManager assets, Context context, String path,
			String destRoot) {
		try {
			String[] names = assets.list(path);
			if (names == null || names.length == 0) {
				copyFile(assets, path, new File(destRoot, path));
				return;
			}
			new File(destRoot, path).mkdirs();
			for (String name : names) {
				copyFileOrDir(assets, context, path + "/" + name, destRoot);
			}
		} catch (IOException e) {
			Log.e("UtilStorage", "copyFileOrDir " + path + ": " + e);
		}
	}

	private static void copyFile(AssetManager assets, String path, File dest) throws IOException {
		InputStream in = assets.open(path);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A partial copy would pass for the whole file on the next start, so it is dropped.
			dest.delete();
			throw e;
		} finally {
			in.close();
		}
	}
}
