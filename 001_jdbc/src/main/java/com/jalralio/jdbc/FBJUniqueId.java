package com.jalralio.jdbc;

/**
 * A single shared generator. Each id holds 4 bytes of seconds, 2 bytes of sequence, 2 bytes of
 * seed and 4 random bytes.
 */
public class FBJUniqueId {
	private int now;
	private int sequence;
	private int seed;
	private int random1;
	private int random2;
	private byte[] r;
	
	private static final FBJUniqueId INSTANCE = new FBJUniqueId();
	
	private FBJUniqueId() {
		try {
			r = new FBJSecurePRNG().genrand32();
		} catch (Exception e) {
			// If the random source fails, r stays null and all counters stay 0.
			return;
		}
        
		now = (int)(System.currentTimeMillis()/1000);
		sequence = 0xffff;
		seed = now >> 16 ^ now;
		
		// fold bytes 0, 8, 16, 24
		int x = (r[0]^r[8]^r[16]^r[24]) & 0xff;
		
		// fold bytes 2, 10, 18, 26
		int y = (r[2]^r[10]^r[18]^r[26]) & 0xff;
		
		// fold bytes 4, 12, 20, 28
		int z = (r[4]^r[12]^r[20]^r[28]) & 0xff;
		
		// fold bytes 6, 14, 22, 30
		int w = (r[6]^r[14]^r[22]^r[30]) & 0xff;
		
		random1 = (x << 8) + (y << 0);
		random2 = (z << 8) + (w << 0);
	}
	
	public static final FBJUniqueId getInstance() {
		return INSTANCE;
	}
	
	public synchronized byte[] generate() {
		return generate(12);
	}
	
	public synchronized byte[] generate(int length) {
		if(length < 12)
			return null;
		
		byte[] ret = new byte[length];
		int previousTime, i;
		
		sequence = (sequence + 1) & 0xffff;
		
		// the sequence wrapped around: take a new time stamp and reseed.
		// We assume there are no 65536 objects with the same time stamp.
		if (sequence == 0) {
			previousTime = now;
			now = (int)(System.currentTimeMillis() / 1000);
		
			// Keeps the timestamp strictly increasing even if the clock stalls or goes back.
			if(now <= previousTime)
				now = previousTime+1;
		
			seed = now >> 16 ^ now ^ random1 ^ random2;
		}
        
		// For example, a seed of 10 becomes 63. The short cast can make the seed negative, but
		// only its low 16 bits are written.
		seed = (short)((seed*5+13)%65536);
    
		/*
		 * update the data.
		 */
		ret[0] = (byte)(now >> 24 );
		ret[1] = (byte)(now >> 16 );
		ret[2] = (byte)(now >> 8  );
		ret[3] = (byte)(now >> 0  );
		ret[4] = (byte)(sequence >> 8);
		ret[5] = (byte)(sequence >> 0);
		ret[6] = (byte)(seed >> 8);
		ret[7] = (byte)(seed >> 0);
		ret[8] = (byte)(random1 >> 8);
		ret[9] = (byte)(random1 >> 0);
		ret[10] = (byte)(random2 >> 8);
		ret[11] = (byte)(random2 >> 0);
	
		/*
		 * For any size larger than twelve, we use random
		 * data from the table, up to the max possible
		 * of 32 bytes.
		 */
		for(i=12;i<length;i++) {
			// Bytes 12 to 43 copy r[0] to r[31]; any bytes after that are zero.
			if(i<44) {
				ret[i] = r[i-12];
			} else {
				ret[i] = 0;
			}
		}

		return ret;
	}
	
	/**
	 * Builds an SQL hex literal with two uppercase digits per byte, so {0x0A, 0xFF} gives X'0AFF'.
	 */
	public static String uniqueString(byte[] p) {
		char[] heximal = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		StringBuffer sb = new StringBuffer(2*p.length+3);
    	int x;
    	
    	sb.append("X\'");
    	for (int i = 0; i < p.length; i++) {
    		x = p[i] & 0xff;
			sb.append(heximal[x/16]);
			sb.append(heximal[x%16]);	
    	}
    	sb.append("'");
        
    	return sb.toString();
	}
}
