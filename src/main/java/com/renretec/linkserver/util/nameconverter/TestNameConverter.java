/*
 * JUnit checks of NameConverter.perform. ASCII names pass unchanged, and a name whose spaces
 * become underscores gets no hash. Any other change yields the converted text plus calculateHash
 * of the original. The complex test converts many generated names and requires all outputs to stay
 * distinct.
 */
package com.renretec.linkserver.util.nameconverter;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.hamcrest.Matcher;
import org.junit.Test;

public class TestNameConverter
{
	@Test
	public void english()
	{
		String input1 = "Hello world";
		
		assertThat("Hello_world", is(NameConverter.perform(input1)));
		
		String input2 = "Hello_world";
		
		assertThat("Hello_world", is(NameConverter.perform(input2)));
	}
	
	@Test
	public void russian()
	{
		final String input1 = "Строка на русском";
		// Both inputs convert to the same text, so only the hash suffix differs between the two
		// expected results.
		assertThat("Stroka_na_russkom_" + NameConverter.calculateHash(input1), is(NameConverter.perform(input1)));
		
		final String input2 = "Строка_на_русском";
		assertThat("Stroka_na_russkom_" + NameConverter.calculateHash(input2), is(NameConverter.perform(input2)));
	}
	
	@Test
	public void china()
	{
		String input = "\u8334 \u839e, \u8341";
		
		assertThat("Hui_Wan_Huan_" + NameConverter.calculateHash(input), is(NameConverter.perform(input)));
	}
	
	@Test
	public void unknown()
	{
		String input1 = "UnknownName1 \u1366";
		
		assertThat("UnknownName1_" + NameConverter.calculateHash(input1), is(NameConverter.perform(input1)));
		
		String input2 = "UnknownName1";
		
		assertThat("UnknownName1", is(NameConverter.perform(input2)));
		
		String input3 = "UnknownName1_";
		
		// A single trailing underscore survives unchanged. Two underscores collapse to one, which
		// counts as a change and brings the hash.
		assertThat("UnknownName1_", is(NameConverter.perform(input3)));
		
		String input4 = "UnknownName1__";
		
		assertThat("UnknownName1_" + NameConverter.calculateHash(input4), is(NameConverter.perform(input4)));
	}
	
	@Test
	public void many_____()
	{
		String input = "Sample_Name________";
		
		assertThat("Sample_Name_" + NameConverter.calculateHash(input), is(NameConverter.perform(input)));
		
		String input2 = "Sample Name    ";
		
		assertThat("Sample_Name_" + NameConverter.calculateHash(input2), is(NameConverter.perform(input2)));
	}
	
	@Test
	public void opc()
	{
		final String input = "[TZ1_RDY]Li[0]_PV$[TZ1_RDY]Li[0]_PV";
		assertThat("_TZ1_RDY_Li_0_PV_TZ1_RDY_Li_0_PV_" + NameConverter.calculateHash(input), match(input));
	}
	
	protected Matcher<String> match(String input)
	{
		return is(NameConverter.perform(input));
	}
	
	@Test
	public void complex()
	{
		Set<String> src = generateNames();
		
		Set<String> dst = new HashSet<String>();
		
		for (Iterator<String> i = src.iterator(); i.hasNext(); )
		{
			String str = i.next();
			String result = NameConverter.perform(str);
			dst.add(result);
		}
		
		// Equal sizes mean that no two distinct inputs were mapped to the same name.
		assertThat(src.size(), is(dst.size()));
	}
	
	private Set<String> generateNames()
	{
		char[] c = {'!', '@', '$', '%', ':', '+', '0', '1', '.', '%', '=', '3', '[', ']', '{', '}'};
		
		Set<String> src = new HashSet<String>();
		
		String init = "Переменная ";
		
		// c has 16 entries, so the loop visits 65536 bit masks, and each mask appends its chosen
		// characters in array order. '%' appears twice, so a mask that picks only one of them
		// gives the same string as the mask that picks only the other, and the set keeps it once.
		for (int i = 0; i < (1 << c.length); i++)
		{
			String str = init;
			
			for (int n = 0; n < c.length; n++)
			{
				if ((1 << n & i) > 0)
				{
					str += c[n];
				}
			}
			
			src.add(str);
		}
		
		return src;
	}
}
