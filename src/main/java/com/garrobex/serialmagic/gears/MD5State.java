/*
 * Holds a copyable MD5 working state of a 64-entry block buffer, a running count and four state
 * words; one constructor seeds the words from an initial array, the other duplicates another
 * instance.
 */
package com.garrobex.serialmagic.gears;

public class MD5State
{
	short[] buffer ;
	long count ;
	int[] state ;
	
	public MD5State(MD5State from) 
	{
		this(from.state) ;
		
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = from.buffer[i] ;
		
		for (int i = 0; i < state.length; i++)
			state[i] = from.state[i] ;
		
		count = from.count ;
	}
	
	/**
	 * Only the first four entries of initState are read, so it must hold at least four.
	 */
	public MD5State(int[] initState)
	{
		buffer = new short[64] ;
		count = 0 ;
		state = new int[4];

		state[0] = initState[0];
		state[1] = initState[1];
		state[2] = initState[2];
		state[3] = initState[3];
	}
}
