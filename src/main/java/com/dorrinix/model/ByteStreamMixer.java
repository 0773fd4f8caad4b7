package com.dorrinix.model;

public final class ByteStreamMixer 
{
	int size = 0;
	public byte[] buffer = null;
	int position = 0;
	long count = 0;
	
	public ByteStreamMixer( int size ) 
	{
		// Sizes below 1 become 1, so the position modulo never divides by zero.
		if( size <= 1 ) {
			size = 1;
		}		
		this.size = size;
		reset();
	}

	public final void reset() 
	{
		buffer = new byte[ size ];
		for( int i = 0; i < size; i ++ ) {
			buffer[ i ] = 0;
		}
		position 	 = 0;
		// Counting starts at 3, so the first byte after reset gets count 4 and a rotation of 5.
		count = 3;
	}

	public final void update( byte[] input, int nread ) 
	{
		for( int i = 0; i < nread; i ++ ) {
			updateByte( input[ i ] );
		}
	}

	// Rotates the incremented byte by 1 to 8 bits and XORs it into the
	// buffer at the current position, which wraps around the buffer size.
	public final void updateByte( byte inByte )
	{
		count ++;
		byte	b;
		b  = (byte)( inByte + 1 );
		int n = (int)(count % 8 ) + 1;
		b = (byte)( ( b >> n ) | (byte)( b << ( 8 - n ) ) );
		buffer[ position ] ^= b;
		position ++;
		position %= size;
	}
}
