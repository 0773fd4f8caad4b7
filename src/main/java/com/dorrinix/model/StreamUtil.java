/*
 * Fills a byte array completely from a stream, repeating reads because one read may return fewer
 * bytes than asked.
 */
package com.dorrinix.model;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * 
 * @brief Stream reading utilities.
 */
public final class StreamUtil 
{
	private StreamUtil() {}

	public static final void readFully( InputStream in, byte[] buf ) throws IOException 
	{
		int nread = 0;
		int offset = 0;
		int total = 0; 
		
		if( ( in == null ) || ( buf == null ) ) {
			throw new IOException( "Read failed.  Bad input data or buffer" );
		}

		total = buf.length;

		while( offset < total ) 
		{
			nread = in.read( buf, offset, total - offset ); 
			
			if( nread < 0 ) {
				throw new IOException( "Read failed.  End of input data reached." );
			}
			
			// For example, a 10-byte buffer read as 4 then 6 bytes ends with offset 10; a
			// zero-byte read just retries.
			if( nread > 0 ) {
				offset += nread;	
			}
		}
	}
}
