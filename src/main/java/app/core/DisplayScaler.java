/*
 * Holds shared display metrics and rescales them so density follows the screen's pixel size. It
 * also has little-endian int helpers, a capacity growth helper and the oz, sq0 and er1 methods.
 */
package app.core;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import app.lifecycle.er1;
import app.lifecycle.iq0;
import app.lifecycle.iz0;
import app.lifecycle.oz;
import app.lifecycle.sq0;
import app.lifecycle.xs0;

import org.json.JSONObject;

public class DisplayScaler
	implements oz, sq0, er1
{
	/**
	 * fontScale is filled by FontScaleListener with a scaledDensity value; applyDensity divides it
	 * by baseDensity, so baseDensity must be set before that call.
	 */
	public static float baseDensity;
	public static float fontScale;
	
	public static DisplayMetrics displayMetrics;
	
	public static final oz ENC = new DisplayScaler();
	public static final sq0 ENC_WRITER = new DisplayScaler();
	
	public static final xs0 WRITER = new xs0(1);
	public static final iz0 READER = new iz0(1);
	
	/**
	 * Reads four bytes at off as a little-endian unsigned 32-bit value; e.g. FF FF FF FF gives
	 * 4294967295, since the final long mask removes the int's sign.
	 */
	public static long readUnsignedInt(byte[] b, int off)
	{
		int i=b[  off]; if (i<0) i&=0xFF;
		int j=b[1+off]; if (j<0) j&=0xFF;
		int k=b[2+off]; if (k<0) k&=0xFF;
		int h=b[3+off]; if (h<0) h&=0xFF;
		return (long)(i|(j<<8)|(k<<16)|(h<<24))&0xFFFFFFFFL;
	}

	/**
	 * Below 3 adds one; otherwise returns oldCapacity/0.75+1 truncated, e.g. 12 gives 17, and from
	 * 2^30 upward returns Integer.MAX_VALUE.
	 */
	public static int growCapacity(int oldCapacity)
	{
		if (oldCapacity < 3)
			return oldCapacity + 1;
		return oldCapacity < 1073741824 ?
			(int)(oldCapacity/.75f+1.0f) : Integer.MAX_VALUE;
	}
	
	/**
	 * Writes the low four bytes of e least significant first, the inverse of readUnsignedInt; e.g.
	 * 0x12345678 becomes 78 56 34 12.
	 */
	public static void writeIntLE(byte[] b, long e, int off)
	{
		for (int i=0;i<4;i++,e>>=8)
			b[i+off]=(byte)(e&0xFF);
	}

	/**
	 * Density is heightPixels/720 for "height", else widthPixels/360, rounded to two decimals;
	 * e.g. height 1280 gives 1.78 and densityDpi 284. displayMetrics must be set and orientation
	 * non-null.
	 */
	public static void applyDensity(Context context, String orientation) 
	{
		float density = 0.00f;
		try
		{
			Double density_ = null;
			
			if (orientation.equals("height"))
			{
				density_ = (double) displayMetrics.heightPixels / 720;
			}
			else {
				density_ = (double) displayMetrics.widthPixels / 360;
			}
			
			// Fixed symbols so that parseFloat always sees '.' as the separator
			DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
			String p = decimalFormat.format(density_);
			density = Float.parseFloat(p);
		}
		catch (NumberFormatException nfe)
		{
			// On a parse failure density stays 0, so zeros are written into the metrics.
			nfe.printStackTrace();
		}
		float fontDensity = (fontScale / baseDensity) * density;

		int densityDpi = (int) (160 * density);
		DisplayMetrics metrics = null;
		if (context != null)
		{
			metrics = context.getResources().getDisplayMetrics();
		} 
		else
		{
			metrics = displayMetrics;
		}

		metrics.density = density;
		metrics.scaledDensity = fontDensity;
		metrics.densityDpi = densityDpi;
	}

	@Override
	public Object d(JSONObject json)
	{return new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8));}
	
	@Override
	public void zza(Object value)
	{((iq0) value).zze();}
	
	@Override
	public Object zza_2()
	{return -1;}
}
