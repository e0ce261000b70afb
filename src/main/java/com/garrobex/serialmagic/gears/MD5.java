package com.garrobex.serialmagic.gears;

/**
 * MD5 message digest (RFC 1321) over MD5State, with the four starting state words given by the
 * caller. Input and output values are bytes held in shorts; output entries are 0..255.
 */
public class MD5
{
	private MD5State state;

	private static final int S[] = {
		7, 12, 17, 22,  5, 9, 14, 20,  4, 11, 16, 23,  6, 10, 15, 21
	};

	private static final int T[] = new int[64];

	static {
		for (int i = 0; i < 64; i++)
			T[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
	}

	public MD5(int[] init)
	{
		Init(init);
	}

	public void Init(int[] init)
	{
		state = new MD5State(init);
	}

	private void Transform(MD5State st, short[] block)
	{
		int x[] = new int[16];
		for (int i = 0; i < 16; i++)
			x[i] = (block[i * 4] & 0xff) | ((block[i * 4 + 1] & 0xff) << 8)
				| ((block[i * 4 + 2] & 0xff) << 16) | ((block[i * 4 + 3] & 0xff) << 24);

		int a = st.state[0], b = st.state[1], c = st.state[2], d = st.state[3];

		for (int i = 0; i < 64; i++) {
			int f, g;
			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (b & d) | (c & ~d);
				g = (5 * i + 1) % 16;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) % 16;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) % 16;
			}
			int tmp = d;
			d = c;
			c = b;
			b = b + Integer.rotateLeft(a + f + T[i] + x[g], S[(i / 16) * 4 + i % 4]);
			a = tmp;
		}

		st.state[0] += a;
		st.state[1] += b;
		st.state[2] += c;
		st.state[3] += d;
	}

	/**
	 * Adds the first len entries of buffer, one byte each.
	 */
	public void Update(short[] buffer, int len)
	{
		for (int i = 0; i < len; i++) {
			int index = (int) (state.count & 0x3f);
			state.buffer[index] = (short) (buffer[i] & 0xff);
			state.count++;
			if (index == 63)
				Transform(state, state.buffer);
		}
	}

	/**
	 * Pads, appends the bit length and returns the 16 digest bytes.
	 */
	public short[] Final()
	{
		MD5State fin = new MD5State(state);
		long bits = fin.count << 3;
		short pad[] = new short[72];
		int padlen = (int) (56 - (fin.count & 0x3f));
		if (padlen <= 0)
			padlen += 64;
		pad[0] = 0x80;
		for (int i = 0; i < 8; i++)
			pad[padlen + i] = (short) ((bits >>> (8 * i)) & 0xff);

		MD5State saved = state;
		state = fin;
		Update(pad, padlen + 8);
		state = saved;

		short digest[] = new short[16];
		for (int i = 0; i < 16; i++)
			digest[i] = (short) ((fin.state[i / 4] >>> (8 * (i % 4))) & 0xff);
		return digest;
	}
}
