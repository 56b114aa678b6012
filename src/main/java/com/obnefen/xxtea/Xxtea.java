package com.obnefen.xxtea;

/**
 *
 * Implementation of the XXTEA block cipher.
 *
 */
public class Xxtea {

	private static final int DELTA = 0x9e3779b9;

	/**
	 * Calculates mx value
	 */
	private static int MX(int sum,int y,int z,int p,int e,int[] k){
		return (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
	}

	/**
	 * Encrypts a vector of 32-bit integers with the supplied secret key. The input
	 * vector is left untouched; a copy is encrypted and returned. Vectors with
	 * fewer than two elements are returned unchanged.
	 *
	 * @param v
	 *            A vector of 32-bit integers.
	 * @param k
	 *            The secret 128-bit key.
	 */
	public static int[] encrypt(final int[] v, final int[] k) {
		int[] res = v.clone();
	
	    final int n = res.length;
	    if (n < 2) {
	    	return res;
	    }
	    int z=res[n-1], y=res[0], sum=0, e;
	    int p, q = 6 + 52 / n;
		
		while (0 < q--) { 
			sum += DELTA;
			e=sum >>> 2 & 3; 
			for (p=0; p<n-1; p++) {
				y=res[p+1]; 
				z=res[p] += MX(sum, y, z, p, e, k);
			}
			y=res[0]; 
			z=res[n-1] += MX(sum, y, z, p, e, k); 			
		}
		return res;
	}


	/**
	 * Decrypts a vector of 32-bit integers with the supplied secret key. The input
	 * vector is left untouched; a copy is decrypted and returned. Vectors with
	 * fewer than two elements are returned unchanged.
	 *
	 * @param v
	 *            A vector of 32-bit integers.
	 * @param k
	 *            The secret 128-bit key.
	 */
	public static int[] decrypt(final int[] v,final int[] k) {
		int[] res = v.clone();
	
		final int n = res.length;
		if (n < 2) {
			return res;
		}
		int z, y=res[0], sum=0, e;
		int p, q = 6 + 52 / n;
		
		   sum = q*DELTA;
		
		   while (sum != 0) { 
		      e=sum >>> 2 & 3;
		      
		      for (p=n-1; p > 0; p--) {
		    	z=res[p-1]; 
		        y=res[p] -= MX(sum, y, z, p, e, k);
		      }
		      z=res[n-1]; 
		      y=res[0] -= MX(sum, y, z, p, e, k); 
		      sum -= DELTA;
		    }
		   
		return res;
	}


}
