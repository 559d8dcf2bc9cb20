/*
 * Static helpers for device files: listing filters and a name comparator, stream copying,
 * cache-file creation, recursive deletion, path-string splitting, moving, and building and
 * extracting zip archives. getFileExtension feeds getMimeType, which drives audioFileFilter, while
 * getParentPath and getFileName split paths for moveFile. Most methods log failures through
 * AppUtils and answer null or false; copy and addToZip instead pass IOException to their caller.
 */
package com.valtalio.goalist.filesystem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.valtalio.goalist.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@SuppressLint("NewApi")
public class FileUtils {
	
	
	/**
	 * Accepts visible regular files that getMimeType classifies as audio, so "Song.MP3" passes but
	 * ".x.mp3" and "notes.txt" do not.
	 */
	public static FileFilter audioFileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			String filename = file.getName();
			return file.isFile() &&
					!filename.startsWith(".") &&
					FileUtils.getMimeType(file).equals("audio/*");
		}
	};
	
	
	public static FileFilter visibleFileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			String filename = file.getName();
			return file.isFile() &&
					!filename.startsWith(".");
		}
	};


	public static FileFilter gexFileFilter = new FileFilter() {
		@Override
		public boolean accept(final File file) {
			String filename = file.getName();
			return file.isFile() &&
				!filename.startsWith(".") &&
				file.getName().endsWith(".gex");
		}
	};

	/**
	 * Directories only, skipping hidden ones and one named exactly "LOST.DIR".
	 */
	public static FileFilter directoryFilter = new FileFilter() {
		@Override
		public boolean accept(final File dir) {
			String name = dir.getName();
			return dir.isDirectory() && 
					!name.startsWith(".") &&
					!name.equals("LOST.DIR");
		}
	};

	
	
	/**
	 * Case-insensitive by name, using the default-locale lowercase of each name.
	 */
	public static Comparator<File> nameComparator = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
	};


	/**
	 * Logs instead of rethrowing so it can run in finally blocks after an earlier failure.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				AppUtils.logThrowable(e);
			}
		}
	}

	
	
	
	/**
	 * Neither stream is closed or flushed here; the caller owns both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	
	public static File createCacheFile(Context ctx, String fname, String ext) {
		if (ctx==null || AppUtils.isBlank(fname) || AppUtils.isBlank(ext)) {
			AppUtils.logWithTag("e", "ctx is null or empty prefix or extension");
			return null;
		} else {
			File f = null;
			File tempDir = ctx.getCacheDir();
			try {
				// createTempFile adds a generated part between prefix and suffix so calls do not
				// collide, and needs a prefix of at least three characters; a bare "html" becomes
				// ".html".
				f = File.createTempFile(
					fname, 
					ext.startsWith(".")  ?  ext  :  "."+ext, 
					tempDir
				);
			} catch (IOException e) {
				AppUtils.logThrowable(e);
			}
			return f;
		}
	}
	
	
	/**
	 * Returns null when context or content is blank, no cache file could be made, or writing
	 * failed.
	 */
	public static File createTempHtmlFile(Context ctx, String content) {
		if (ctx==null || AppUtils.isBlank(content)) {
			AppUtils.logWithTag("e", "ctx is null or empty content");
		} else {
			File f = createCacheFile(ctx, "goalist-temp", "html");
			if (f != null) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(f);
					fos.write(content.getBytes());
					fos.close();
				} catch (Exception e) {
					AppUtils.logError("e", "Error writing to file", e);
					closeQuietly(fos);
					return null;
				}
				
				return f;
			} else {
				AppUtils.logWithTag("e", "got null file");
			}
		}
		
		return null;
	}
	
	
	
	
	
	/**
	 * Deletes depth first, because File.delete does not remove a non-empty directory; for a plain
	 * file listFiles yields null and only dir itself is deleted.
	 */
	public static void deleteRecursively(File dir) {
    	File[] files = dir.listFiles();
    	if (files != null) {
    		for (File f : files) {
    			if (f.isDirectory()) {
    				deleteRecursively(f);
    			} else {
    				f.delete();
    			}
    		}
    	}
    	dir.delete();
    }






	/**
	 * Null, a path that is not a directory (listFiles gives null) and an empty directory all count
	 * as empty.
	 */
	public static boolean isDirectoryEmpty(final File dir) {
		if (dir == null) {
			return true;
		} else {
			File[] children = dir.listFiles();
			return children == null  ||  children.length==0;
		}
	}





	public static boolean isLocalFileUri(Uri uri) {
		if (uri == null) {
			return false;
		} else {
			if (uri.toString().startsWith(AppUtils.externalStoragePath)) {
				if (new File(uri.toString()).exists()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}





	/**
	 * Text before the last "/": "/a/b/c.txt" gives "/a/b", while "c.txt" or "/c.txt" gives null
	 * and a blank path comes back as is.
	 */
	public static String getParentPath(final String path) {
		if (AppUtils.isBlank(path)) {
			return path;
		} else {
			int idx = path.lastIndexOf( "/" );
			if (idx > 0) {
				return path.substring(0, idx);
			} else {
				return null;
			}
		}
	}


	/**
	 * Text after the last dot, with the dot when dot is true: "a.MP3" gives "MP3" or ".MP3";
	 * ".profile" and "README" give null.
	 */
	public static String getFileExtension(final String filename, final boolean dot) {
		if (AppUtils.isBlank(filename)) {
			return null;
		} else {
			int lastIdx = filename.lastIndexOf( "." );
			if ( lastIdx <= 0  ||  filename.length()<2 ) {
				return null;
			} else {
				if (dot) {
					return filename.substring( lastIdx );
				} else {
					return filename.substring( lastIdx+1 );
				}
			}
		}
	}

    /**
     * Text after the last "/", e.g. "/a/b.txt" gives "b.txt"; as in getParentPath, no slash past
     * index 0 gives null.
     */
    public static String getFileName( final String path) {
	    if (AppUtils.isBlank( path)) {
		    return path;
	    } else {
		    int idx = path.lastIndexOf( "/" );
		    if (idx > 0) {
			    return path.substring(idx+1);
		    } else {
			    return null;
		    }
	    }
    }

    /**
     * split drops trailing empty segments, so "/a/b/" yields "b".
     */
    public static String getLastPathComponent( final String filePath) {
	    String[] segments = filePath.split("/");
	    String lastPathComponent = segments[ segments.length - 1 ];
		AppUtils.logError("filePath="+filePath+", lastComp="+lastPathComponent);
	    return lastPathComponent;
    }

	
	public static String getMimeType(File file) {
		String type = "*/*";
		
		String extension = getFileExtension(file.getName(), false);
		
		if (! AppUtils.isBlank(extension)) {
			/* 
			 *  MUST ignore the case as there are upper case file
			 *  extensions !
			 */
			if (	extension.matches("(?i:" +
					"(3gp|3gpp|mp3|mp2|mpga|m4a|m4p|wav|ogg|mid|midi|amr|aac|m3u|ram|ra|aif|aiff|aifc))") ) {
				type = "audio/*";
			}
		}
		
		return type;
	}
	
	
	
	/**
	 * Copies to destPath/name, creating destPath as a directory, and deletes the source only after
	 * both streams closed without an exception; failures are logged and the original stays.
	 */
	public static void moveFile(String sourcePath, String destPath) {
	    InputStream inStream = null;
	    OutputStream outStream = null;
	    try { 
	        //create destination directory if necessary
	    	File destDir = new File(destPath);
	    	if (!destDir.exists()) destDir.mkdirs();
	 
	        String sourceParent = getParentPath(sourcePath);
	        String fname = getFileName(sourcePath);
	        
	        //open the input stream for the file to be moved
	        inStream = new FileInputStream(sourceParent + "/" + fname);
	        //create the output stream for the file to be moved to destination
	        outStream = new FileOutputStream(destPath + "/" + fname);
	
	        //now perform the move
	        copy(inStream, outStream);
	        inStream.close();
	        outStream.flush();
	        outStream.close();
	        
	        //delete the original file after copying
	        new File(sourceParent + "/" + fname).delete();
	
	    } catch (Exception e) {
	        AppUtils.logError("e", "Error", e);
	    } finally {
	        closeQuietly(inStream);
	        closeQuietly(outStream);
	    }
	}


    /**
     * Returns path without its extension when that extension, dot included, is in
     * acceptableExtensions, e.g. ("song.mp3", ".mp3") gives "song"; the list test is skipped only
     * for a null array, and anything else returns path unchanged.
     */
    public static String removeExtension(String path, String... acceptableExtensions) {
	    if (AppUtils.isBlank(path)) {
		    return path;
	    } else {
		    String ext = getFileExtension(path, true);

			if (AppUtils.isBlank( ext )) {
				return path;
			} else {
				if (acceptableExtensions!=null  &&  ! AppUtils.containsString( ext, acceptableExtensions )) {
					AppUtils.logError(ext+" not in the list of extensions");
					return path;
				} else {
					int lastIdx = path.length() - ext.length();
					AppUtils.logError( "lastIdx="+lastIdx );
					if (lastIdx <= 0) {
						return path;
					}
					AppUtils.logError( "Returning "+path.substring( 0, lastIdx ) );
					return path.substring( 0, lastIdx );
				}
			}
	    }
    }
	
	
	/**
	 * Extracts srcPath/zipFile into dstPath and returns a name from the first accepted entry, or
	 * null on an IOException.
	 */
	public static String unzipFile(final String srcPath, final String zipFile, final String dstPath) {
		AppUtils.logError("START: srcPath="+srcPath+", zipname="+zipFile+", dstPath="+dstPath);
		
		String baseDirname = null;
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		
    	try {
			FileInputStream fis = new FileInputStream(srcPath + "/" + zipFile);
			zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[1024];
			// The trailing separator makes the prefix test reject siblings such as "/out2" for
			// "/out", and entries resolving to the destination itself.
			String dstCanonical = new File(dstPath).getCanonicalPath() + File.separator;
			
			boolean first = true;
			while ((ze = zis.getNextEntry()) != null) {
				AppUtils.logWithTag("e", "INSIDE while");
				String filename = ze.getName();
				File fmd = new File(dstPath + "/" + filename);

				// skip entries that would be written outside the destination directory
				if (!fmd.getCanonicalPath().startsWith(dstCanonical)) {
					zis.closeEntry();
					continue;
				}
				
				// First entry "docs/img/a.png" gives "img", its immediate parent; a directory
				// entry "docs/" gives "docs"; a top-level "a.txt" gives "a.txt".
				if (first) {
					if (filename.contains("/") && !ze.isDirectory()) {
						baseDirname = fmd.getParentFile().getName();
					} else {
						baseDirname = fmd.getName();
					}
					AppUtils.logError("First dir: " + baseDirname);
					first = false;
				}
				
				if (ze.isDirectory()) {
					fmd.mkdirs();
                    continue;
				}

				new File(fmd.getParent()).mkdirs();
				// Reassigned per entry; finally closes whichever stream was open when an exception
				// struck.
				fout = new FileOutputStream(fmd);

				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);             
				}

				fout.close();               
				zis.closeEntry();
			}
			AppUtils.logWithTag("e", "OUTSIDE while");
			zis.close();
		} catch(IOException e) {
			AppUtils.logError("e", "Error", e);
			return null;
		} finally {
			closeQuietly(fout);
			closeQuietly(zis);
		}
    	
    	return baseDirname;
    }


	/**
	 * Returns false on any exception, and then nothing is deleted, since deletion follows the
	 * close that completes the archive.
	 */
	public static boolean zipFile(String src, String dstZipFileName,
								  boolean deleteOriginal) {
    	File srcFile = new File(src);
		ZipOutputStream out = null;
		BufferedInputStream origin = null;

		try{
			FileOutputStream dest = new FileOutputStream(dstZipFileName); 
			out = new ZipOutputStream(new BufferedOutputStream(dest));

			int count;
			byte data[] = new byte[2048];

			if (!srcFile.isDirectory()) { 
				FileInputStream fi = new FileInputStream(src); 
				origin = new BufferedInputStream(fi, 2048); 
				out.putNextEntry(new ZipEntry(getLastPathComponent(src)));

				while((count = origin.read(data, 0, 2048)) != -1) { 
					out.write(data, 0, count); 
				} 
			} else {
				// The parent's length keeps the directory's own name in entry names: for src
				// "/sd/data", "/sd/data/x.txt" becomes "/data/x.txt", leading separator included.
				addToZip(out, srcFile, srcFile.getParent().length());
			}

			out.close();

			if (deleteOriginal) {
				if (srcFile.isDirectory()) {
					FileUtils.deleteRecursively(srcFile);
				} else {
					srcFile.delete();
				}
			}

		} catch (Exception e) { 
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(origin);
			closeQuietly(out);
		}

		return true;
    }

	/**
	 * Adds each regular file under file, named by its path minus the first basePathLength
	 * characters; directories get no entries, so empty ones are omitted.
	 */
	private static void addToZip(ZipOutputStream out, File file, 
			int basePathLength) throws IOException { 
		int count;
		byte data[] = new byte[2048];
		BufferedInputStream origin = null;

		File[] children = file.listFiles();
		for (File f : children) {
			if (!f.isDirectory()) { 
				String filePath = f.getPath(); 
				String zipEntryPath = filePath.substring(basePathLength);
				
				FileInputStream fi = new FileInputStream(filePath); 
				origin = new BufferedInputStream(fi, 2048);

				ZipEntry entry = new ZipEntry(zipEntryPath);
				out.putNextEntry(entry);
				while((count = origin.read(data, 0, 2048)) != -1) { 
					out.write(data, 0, count); 
				} 
				origin.close(); 
			} else {
				addToZip(out, f, basePathLength); 
			}
		}
	}
	
	
}
