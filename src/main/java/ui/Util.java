package ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class Util
{
	static Random random=new Random();

	/**
	 * Makes one read into a new array; bytes not delivered stay zero. On an I/O error the result
	 * may be null.
	 */
	public final static byte[] readResourceBytes(String fileName, int offset, int length)
	{
		byte[] b=null;
		DataInputStream in=openResource(fileName);
		try {
			in.skip(offset);
			b=new byte[length];
			in.read(b);
		} catch (IOException e) {
		} finally {
			closeQuietly(in);
		}
		return b;
	}

	/**
	 * The length is a big-endian two-byte prefix at offset; the array holds only the bytes after
	 * it.
	 */
	public final static byte[] readPrefixedResource(String fileName, int offset)
	{
		byte[] b=null;
		DataInputStream in=openResource(fileName);
		try {
			in.skip(offset);
			b=new byte[in.readUnsignedShort()];
			in.read(b);
		} catch (IOException e) {
		} finally {
			closeQuietly(in);
		}
		return b;
	}

	public final static String decodeUtf8Range(byte[] s, int offset, int length)
	{
		String str=null;
		try {
			str=new String(s, offset, length, "UTF-8");
		} catch (Exception e) {
		}
		return str;
	}

	public final static String decodeUtf8(byte[] s)
	{
		String str=null;
		try {
			str=new String(s, "UTF-8");
		} catch (Exception e) {
		}
		return str;
	}

	/**
	 * The name is resolved through String's class, so it should be absolute, starting with '/'.
	 */
	public final static DataInputStream openResource(String fileName)
	{
		Class cls = fileName.getClass();
		InputStream in = cls.getResourceAsStream(fileName);
		return new DataInputStream(in);
	}

	public final static void closeQuietly(DataInputStream in)
	{
		try { if (in != null) { in.close(); in = null; } } catch (IOException e) {}
	}

	public final static int randomBelow(int bound)
	{
		// Result lies in 0..bound-1 for a positive bound; bound must not be zero.
		int r=random.nextInt()%bound;
		return r<0?-r:r;
	}

	/**
	 * Bytes 01 02 03 04 give 0x04030201.
	 */
	public final static int readIntLE(byte[] buf, int ofs)
	{
		return ((int)buf[ofs++]&0xff) | (((int)buf[ofs++]<<8)&0xff00) |
			(((int)buf[ofs++]<<16)&0xff0000) | (((int)buf[ofs]<<24)&0xff000000);
	}

	public final static long readLongLE(byte[] buf, int ofs)
	{
		int l0=(((int)buf[ofs++]&0xff) | (((int)buf[ofs++]<<8)&0xff00) |
			(((int)buf[ofs++]<<16)&0xff0000) | (((int)buf[ofs++]<<24)&0xff000000));
		int l1=(((int)buf[ofs++]&0xff) | (((int)buf[ofs++]<<8)&0xff00) |
			(((int)buf[ofs++]<<16)&0xff0000) | (((int)buf[ofs]<<24)&0xff000000));
		// the low word is taken unsigned, the high word above it
		return (((long)l0&0xffffffffL)|((long)l1<<32));
	}

	public final static void writeIntLE(int val, byte[] buf, int ofs)
	{
		buf[ofs++]=(byte)(val & 0xff);
		buf[ofs++]=(byte)((val & 0xff00) >> 8);
		buf[ofs++]=(byte)((val & 0xff0000) >> 16);
		buf[ofs]=(byte)((val & 0xff000000) >> 24);
	}

	/**
	 * Loads /image/<name>.png and returns null if it cannot be read.
	 */
	public final static Image loadImage(String fileName)
	{
		Image image=null;
		try {
			image=Image.createImage("/image/"+fileName+".png");
		} catch (IOException e) {
			System.out.println("file:"+fileName);
		}
		return image;
	}

	/**
	 * Little-endian UTF-16 code units without terminator; null gives a single zero code unit.
	 */
	public final static byte[] toUtf16Bytes(String s)
	{
		if(s==null){
			byte[] b={0,0};
			return b;
		}
		char[] chars=s.toCharArray();
		int i, p, len=chars.length;
		byte[] bytes=new byte[len<<1];
		for(i=0, p=0; i<len; ++i){
			bytes[p++]=(byte)(chars[i]&0xff);
			bytes[p++]=(byte)((chars[i]&0xff00)>>8);
		}
		return bytes;
	}

	/**
	 * maxLen counts bytes, so 8 reads at most 4 chars; a zero char ends the string early.
	 */
	public final static String readUtf16String(byte[] b, int p, int maxLen)
	{
		if(b==null) return null;
		int i, len=maxLen>>1;
		char[] str=new char[len];
		for(i=0; i<len; ++i){
			str[i]=(char)((b[p++]&0xff) | ((b[p++]<<8)&0xff00));
			if(str[i]=='\0') return new String(str, 0, i);
		}
		return new String(str);
	}

	/**
	 * Determines whether 2 rectangles, each given as {x, y, width, height}, overlap.
	 * Rectangles whose left edges or top edges line up are not reported.
	 * @param r1 The 1st rectangle.
	 * @param r2 The 2nd rectangle.
	 * @return true if the rectangles overlap.
	 */
	public static boolean rectsOverlap(int[] r1, int[] r2)
	{
		return ((r1[0]<r2[0] && r1[0]+r1[2]>r2[0] && r1[1]<r2[1] && r1[1]+r1[3]>r2[1]) ||
				(r1[0]<r2[0] && r1[0]+r1[2]>r2[0] && r2[1]<r1[1] && r2[1]+r2[3]>r1[1]) ||
				(r2[0]<r1[0] && r2[0]+r2[2]>r1[0] && r1[1]<r2[1] && r1[1]+r1[3]>r2[1]) ||
				(r2[0]<r1[0] && r2[0]+r2[2]>r1[0] && r2[1]<r1[1] && r2[1]+r2[3]>r1[1]));
	}

	/**
	 * Determines whether 2 rectangles overlap.
	 * @param x1 Left of 1st rectangle.
	 * @param y1 Top of 1st rectangle.
	 * @param x2 Right of 1st rectangle.
	 * @param y2 Bottom of 1st rectangle.
	 * @param x3 Left of 2nd rectangle.
	 * @param y3 Top of 2nd rectangle.
	 * @param x4 Right of 2nd rectangle.
	 * @param y4 Bottom of 2nd rectangle.
	 * @return true if the rectangles overlap.
	 */
	public static boolean rectsOverlapCoords(int x1, int y1, int x2, int y2,
		int x3, int y3, int x4, int y4)
	{
		// Comparisons are strict: rectangles sharing only an edge, such as right edge 10 and left
		// edge 10, do not overlap.
		return (x3<x2 && x4>x1 && y3<y2 && y4>y1);
	}

}
