/*
 * Loads an index of packed resources from a classpath file, then rebuilds named entries from a
 * numbered series of slice files in the same directory as the index. loadIndex must run first: it
 * fills four parallel arrays (name, size, first slice number, byte offset), and readEntry and
 * hasEntry search them linearly by name. readEntry forms each slice name from dirPath, fileBase
 * and a number, and can keep slice bytes in a shared Hashtable keyed by that name.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourcePack {
	private static String fileBase; //相对于dirPath的资源分包文件名基本部分(即xxx0, xxx1的这种形式中，non-numeric部分) 
	private static String dirPath;
	private static int fileCount;
	private static String[] entryNames;
	private static int[] entrySizes;
	/**
	 * Number of the slice file where each entry begins, read as an unsigned byte, so 0 to 255.
	 */
	private static short[] entryStarts;
	/**
	 * Byte offset of each entry inside its first slice; later slices are read from offset 0.
	 */
	private static int[] entryOffsets;
	private static Hashtable cache;
	private static boolean cacheEnabled;
	/**
	 * Instance used only to reach a Class for getResourceAsStream.
	 */
	private static Object classAnchor = new Object();
	
	public static void setCacheEnabled(boolean enabled) {
		cacheEnabled = true;	
		if (true == false) cache = null;
	}
	
	/**
	 * Drops every cached slice; later reads load slices again and rebuild the table when caching
	 * is on.
	 */
	public static void clearCache() {
		if (cache != null) {
			cache.clear();
			cache = null;
		}
	}
	
	/**
	 * Expected layout: three tag bytes, a version byte equal to 1, a UTF base name, an int count,
	 * then per entry a UTF name, int size, one-byte start slice and int offset. Returns false only
	 * when the resource is absent.
	 */
	public static boolean loadIndex(String entryIndexRes) {
		InputStream in = classAnchor.getClass().getResourceAsStream(entryIndexRes);
		if (in == null) return false;
		DataInputStream dis = new DataInputStream(in);
		byte[] buffer = new byte[3];
		try {
			dis.read(buffer);
			if ("jzy".equals(new String(buffer)) && 1 == dis.readByte()) {
				fileBase = dis.readUTF();
				fileCount = dis.readInt();
				entryNames = new String[fileCount];
				entrySizes = new int[fileCount];
				entryStarts = new short[fileCount];
				entryOffsets = new int[fileCount];
				for (int i = 0; i < fileCount; i++) {
					entryNames[i] = dis.readUTF();
					entrySizes[i] = dis.readInt();
					entryStarts[i] = (short)(0xff&dis.readByte());
					entryOffsets[i] = dis.readInt();
				}
				// Keeps everything before the last '/', so "/res/pack.idx" gives "/res"; the index
				// path must contain a '/'.
				dirPath = entryIndexRes.substring(0, entryIndexRes.lastIndexOf('/'));
			}
			dis.close();
		} catch (IOException io) {
			io.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Returns null when no index is loaded, the name matches no entry, or any slice cannot be
	 * read.
	 */
	public synchronized static byte[] readEntry(String resPathInPack) {
		// Strips a leading slash so "/a.png" and "a.png" match the same entry.
		if (resPathInPack.startsWith("/")) resPathInPack=resPathInPack.substring(1);
		if (entryNames != null) {
			for(int i=0;i<entryNames.length;i++) {
				if (resPathInPack.equals(entryNames[i])) {
					short startFileIndex = entryStarts[i];
					int bytesToRead = entrySizes[i];
					
					int sliceCount=0;
					byte[] result=null;
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					// Example: size 100, start 2, offset 950, 1000-byte slices: "base2" gives 50
					// bytes from 950, then "base3" gives the other 50 from 0.
					while (bytesToRead>0) {
						
						String fileName = new StringBuffer(String.valueOf(dirPath)).append("/").append(fileBase).append(startFileIndex+sliceCount).toString();						
						byte[] slice = null;
						if (cacheEnabled && cache != null) slice = (byte[])cache.get(fileName);
						if (slice == null) {
							slice = ResourceUtils.readResource(fileName, false);
							if (slice == null) {
								System.out.println(new StringBuffer("读取包文件").append(fileName).append("失败").toString());
								return null;
							}
							if (cacheEnabled) {
								if (cache == null) cache = new Hashtable();
								cache.put(fileName, slice);
							}
						}
						// copy slice to output
						if (sliceCount == 0) {
							int copyBytes = (bytesToRead <= slice.length-entryOffsets[i])? bytesToRead:slice.length-entryOffsets[i]; 
							output.write(slice,  entryOffsets[i], copyBytes);
							bytesToRead -= copyBytes;
						} else {
							int copyBytes = (bytesToRead <= slice.length)? bytesToRead:slice.length; 
							output.write(slice,  0, copyBytes);
							bytesToRead -= copyBytes;
						}
						sliceCount++;
					};
					result = output.toByteArray();
					return result;
				}
			}
			return null;
		} else return null; 
	}
	
	/**
	 * Uses the same leading-slash rule as readEntry; null or no loaded index gives false.
	 */
	public static boolean hasEntry(String entryName) {
		if (entryName == null) return false;
		if (entryName.startsWith("/")) entryName=entryName.substring(1);
		if (entryNames != null) {
			for(int i=0;i<entryNames.length;i++) {
				if (entryName.equals(entryNames[i])) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		} 
	}
}
