/*
 * Unit tests for EventDefinitionProvider covering its three outcomes: an unchanged existing
 * definition is reused, a changed one is replaced, and a missing one is created. The environment,
 * format reader and data table are Mockito mocks. Mocked TableFormat instances compare by
 * identity, so the tests make formats "equal" or "changed" by returning the same mock or a
 * different one.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.junit.Test;
import org.mockito.ArgumentMatcher;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;
import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class EventDefinitionProviderTests {
	
	
	/**
	 * Both getFormat and readFrom return the same mock, so the equality check holds and the
	 * provider must hand back the very instance the environment returned, without removing or
	 * adding anything.
	 */
	@Test
	public void testReturnsExistingEventDefinitionIfExistsInContextAndNotChanged() {
		EventDefinition eEventDefinition = mock(EventDefinition.class);
		when(environment.getEventDefinition(eventName)).thenReturn(eEventDefinition);
		
		TableFormat eventFormat = mock(TableFormat.class);
		when(eEventDefinition.getFormat()).thenReturn(eventFormat);
		when(formatReader.readFrom(eventFormatDataTable)).thenReturn(eventFormat);
		
		EventDefinition actualEventDefinition = sud.provide(eventName, eventFormatDataTable, environment, 31_536_000_000L);
		assertThat(actualEventDefinition, is(sameInstance(eEventDefinition)));
	}
	
	
	/**
	 * Two distinct TableFormat mocks are unequal, which forces the replace path. The returned
	 * definition is a real EventDefinition built by the provider, so its getName and getFormat are
	 * checked directly. The stubbed getName on the old mock is what removeEventDefinition is
	 * verified with.
	 */
	@Test
	public void testRemovesOldAndAddsAndReturnsNewEventDefinitionIfHasChanged() {
		EventDefinition eventDefinition = mock(EventDefinition.class);
		when(environment.getEventDefinition(eventName)).thenReturn(eventDefinition);
		
		when(eventDefinition.getName()).thenReturn(eventName);
		
		TableFormat eventFormat = mock(TableFormat.class);
		when(eventDefinition.getFormat()).thenReturn(eventFormat);
		
		TableFormat changedEventFormat = mock(TableFormat.class);
		when(formatReader.readFrom(eventFormatDataTable)).thenReturn(changedEventFormat);
		
		EventDefinition actualEventDefinition = sud.provide(eventName, eventFormatDataTable, environment, 31_536_000_000L);
		assertThat(actualEventDefinition.getName(), is(sameInstance(eventName)));
		assertThat(actualEventDefinition.getFormat(), is(sameInstance(changedEventFormat)));
		
		verify(environment).removeEventDefinition(eventName);
		verify(environment).addEventDefinition(eventDefinitionNamedWith(eventName, changedEventFormat));
	}
	
	
	/**
	 * With no definition in the environment, the provider builds one from the format the reader
	 * returns and must register it under the requested name.
	 */
	@Test
	public void testReturnsNewEventDefinitionIfDoesNotExistsInContextAndNotChanged() {
		EventDefinition eEventDefinition = mock(EventDefinition.class);
		when(environment.getEventDefinition(eventName)).thenReturn(null);
		
		TableFormat eventFormat = mock(TableFormat.class);
		when(eEventDefinition.getFormat()).thenReturn(eventFormat);
		when(formatReader.readFrom(eventFormatDataTable)).thenReturn(eventFormat);
		
		EventDefinition actualEventDefinition = sud.provide(eventName, eventFormatDataTable, environment, 31_536_000_000L);
		
		assertThat(actualEventDefinition.getName(), is(sameInstance(eventName)));
		assertThat(actualEventDefinition.getFormat(), is(sameInstance(eventFormat)));
		verify(environment).addEventDefinition(eventDefinitionNamedWith(eventName, eventFormat));
	}
	
	
	/**
	 * JUnit creates a fresh test instance per test method, so every test gets new mocks. The
	 * fields are initialized in textual order, so formatReader already holds its mock when sud is
	 * constructed below.
	 */
	private final String eventName = "eventName";
	private final DataTable eventFormatDataTable = mock(DataTable.class);
	
	private final AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
	private final FormatReader formatReader = mock(FormatReader.class);
	
	
	
	EventDefinitionProvider sud = new EventDefinitionProvider(formatReader);
	
	
	
	
	/**
	 * Used inside verify, this matches an EventDefinition argument by name and format rather than
	 * by instance, because the provider creates the instance itself.
	 */
	static EventDefinition eventDefinitionNamedWith(String eventNameString, TableFormat aTableFormat) {
		return argThat(new EventDefinitionMatcher(eventNameString, aTableFormat));
	}
	
	
	static class EventDefinitionMatcher implements ArgumentMatcher<EventDefinition> {
		
		
		private final String name;
		private final TableFormat format;
		
		
		
		
		public EventDefinitionMatcher(String eventNameString, TableFormat aTableFormat) {
			name = eventNameString;
			format = aTableFormat;
		}
		
		
		@Override
		public boolean matches(EventDefinition anEventDefinition) {
			// Both parts use equals. For a mocked TableFormat, that means the exact mock instance
			// must have been passed to the constructor.
			return anEventDefinition.getName().equals(name) && anEventDefinition.getFormat().equals(format);
		}
		
		
	}
	
	
}
