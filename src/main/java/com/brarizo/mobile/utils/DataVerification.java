/*
 * Rejects strings dominated by one repeated character. isEffective sorts the characters, counts
 * each run of equal ones, takes the largest count, and tests how many characters remain outside
 * it. Null, empty input or any exception gives false.
 */
package com.brarizo.mobile.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataVerification {
	
	/**
	 * A string counts as effective when more than two of its characters
	 * differ from its most frequent character.
	 */
	public static boolean isEffective(String str){
		try {
			 if (null == str || "".equals(str)) {
				 return false;
			 }

			 char[] chs = str.toCharArray();
			 // Taken before sorting and seeded with 0, so whichever run reaches this key first
			 // still ends with the right count.
			 char previous=chs[0];
			 
			 Arrays.sort(chs);
			 Map<Character, Integer> nums = new HashMap<Character, Integer>();
			 nums.put(previous, 0);
			 // Sorting puts equal characters next to each other, so each run is counted as it goes
			 // by.
			 for (int i = 0; i < chs.length; i++) {
				 if(previous==chs[i]){
					 int n = nums.get(previous);
					 nums.put(previous, ++n);
				 }else{
					 nums.put(chs[i], 1);
				 }
				 previous=chs[i];
			 }
			 
			 Iterator<Character> iterator = nums.keySet().iterator();
			 int maxNumber=0;
			 while(iterator.hasNext()) {
				 char key = iterator.next();
				 int value = nums.get(key);
				 if (value > maxNumber)
					 maxNumber= value;
			 }

			 // Example: "aaab" gives 4-3=1, so false; "abcd" gives 4-1=3, so true.
			 if (chs.length-maxNumber > 2) {
				 return true;
			 }else{
				 return false;
			 }
        } catch (Exception e) {
            e.printStackTrace();
        }
		return false;
	}

}
