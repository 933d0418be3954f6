package com.velvorix.rdf_psf_lite.util;

/**
 * File path helpers for the file-based layer compilers.
 */
public class FindFiles {

	/**
	 * Returns a path relative to the first root that contains it, with '/' as separator and no leading
	 * separator. The comparison is textual, so paths inside zip files work too.
	 * @param rootDirs root directories
	 * @param path path of a file below one of the roots
	 * @return the relative path, or null if no root contains the path
	 */
	public static String getRelativePath(String[] rootDirs, String path) {
		String p = path.replace('\\', '/');
		for (String root : rootDirs) {
			String r = root.trim().replace('\\', '/');
			while (r.endsWith("/"))
				r = r.substring(0, r.length() - 1);
			if (p.startsWith(r + "/"))
				return p.substring(r.length() + 1);
		}
		return null;
	}
}
