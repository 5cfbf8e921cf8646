/*
 * Orders strings so that runs of digits compare by numeric value while other characters compare
 * one by one. A single shared instance comes from getInstance, and compare casts both arguments to
 * String and delegates to compareNatural.
 */
package org.ralmeza.sort;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compare strings using a natural order algorithm.<br>
 * Consecutive digits are compared numerically: <br>
 * Thus "a2" < "a10" < "a20".<br>
 */
public class NaturalOrderComparator implements Comparator {
	
	private static NaturalOrderComparator instance= null;
	
	private NaturalOrderComparator() {}
	
	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized NaturalOrderComparator getInstance() {
		
		if(instance== null) {
			
			instance= new NaturalOrderComparator();
		}
		
		return instance;
	}
	
	public int compareNatural(String s1, String s2) {
		
		char[] charArray1= s1.toCharArray();
		char[] charArray2= s2.toCharArray();
		
		int length1= charArray1.length;
		int length2= charArray2.length;
		
		int i1= 0;
		int i2= 0;
		
		while(i1< length1 && i2< length2) {
			
			// Both indices move together until a digit run is met in both strings; from then on
			// they can drift apart.
			char c1= charArray1[i1++];
			char c2= charArray2[i2++];
			
			if(c1>= '0' && c1<= '9' && c2>= '0' && c2<= '9') {	//numbers
				
				// Digit runs build up as BigIntegers, so long runs keep every digit; "a007" and
				// "a7" both read as 7.
				BigInteger n1= BigInteger.valueOf(c1- '0');
				BigInteger n2= BigInteger.valueOf(c2- '0');
				
				while(i1< length1) {
					
					char c= charArray1[i1];
					
					if(c>= '0' && c<= '9') {
						
						n1= n1.multiply(BigInteger.TEN).add(BigInteger.valueOf(c- '0'));
						
						i1++;
					}else{
						
						break;
					}
					
				}
				
				while(i2< length2) {
					
					char c= charArray2[i2];
					
					if(c>= '0' && c<= '9') {
						
						n2= n2.multiply(BigInteger.TEN).add(BigInteger.valueOf(c- '0'));
						
						i2++;
					}else{
						
						break;
					}
					
				}
				
				int d= n1.compareTo(n2);
				
				// Equal numbers fall through and scanning goes on after each run.
				if(d!= 0) {
					
					if(d> 0) {
						
						return 1;
					}else{
						
						return -1;
					}
					
				}
				
			}else if(c1!= c2) {
				
				// When exactly one char is above 255, the order is reversed, so that char sorts
				// first: c1 = 300 and c2 = 97 gives 97-300 = -203.
				if((c1> 255)^ (c2> 255)) {
					
					return c2- c1;
				}else{
					
					return c1- c2;
				}
				
			}
			
		}
		
		// The string with fewer chars consumed sorts first: "a7" against "a007" ends with i1 = 2
		// and i2 = 4, giving -1. When both consumed equal counts, the shorter string sorts first:
		// "a1" against "a1b" returns 2-3 = -1.
		int d= i1- i2;
		
		if(d< 0) {
			
			return -1;
		}else if(d> 0) {
			
			return 1;
		}else{
			
			return length1- length2;
		}
		
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		
		// A non-String argument fails the cast with ClassCastException.
		return compareNatural((String) o1, (String) o2);
	}
	
}
