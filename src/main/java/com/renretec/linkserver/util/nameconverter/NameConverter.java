/*
 * Turns text into a context name. ASCII characters pass through and other characters go through a
 * lookup table; the result is normalized, and if it differs from the input, a hash of the input is
 * appended.
 */
package com.renretec.linkserver.util.nameconverter;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.Util;

import java.util.Map;

public class NameConverter
{
	public static String perform(String input)
	{
		if (input == null || input.isEmpty()) return input;
		
		String output = "";
		Map<Integer, String[]> charactersMap = Characters.getInstance().getCharactersMap();
		
		for (char c : input.toCharArray())
		{
			if ((int) c < 128)
			{
				output += c;
			} else
			{
				// The high byte selects a row of the map and the low byte indexes that row's
				// array. A missing row, or text with invalid name characters, becomes an
				// underscore.
				int h = c >> 8;
				int l = c & 0xFF;
				String res = "";
				
				if (charactersMap.containsKey(h))
				{
					res = charactersMap.get(h)[l];
				}
				
				if (check(res))
				{
					output += res;
				} else
				{
					output += "_";
				}
			}
		}
		
		output = Util.descriptionToName(output);
		output = output.replaceAll("_{2,}", "_");
		String withoutSpace = input.replaceAll(" ", "_");
		
		// Replacing spaces with underscores is the only change that does not count. For example,
		// "UnknownName1__" collapses to "UnknownName1_", which differs from the input, so the hash
		// is appended with no extra underscore.
		if (!output.equals(input) && !output.equals(withoutSpace))
		{
			if (!output.endsWith("_"))
			{
				output += "_";
			}
			
			output += calculateHash(input);
		}
		
		return output;
	}
	
	public static String calculateHash(String input)
	{
		return Integer.toHexString(input.hashCode()).toUpperCase();
	}
	
	private static boolean check(String res)
	{
		for (char c : res.toCharArray())
		{
			if (!ContextUtils.isValidContextNameChar(c))
			{
				return false;
			}
		}
		
		return true;
	}
}
