/*
 * Builds PrinterACLEntry objects from strings and checks their getters, toString and equals; each
 * test makes its own entries, so no state is shared between them.
 */
package com.norberen.service.iprint.auth.authentication.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The rules of a printer ACL entry "type#guid#displayName#role[#objectType]": how it is read,
 * written and compared.
 */
class PrinterACLEntryTest {

	@Test
	void readsTheFieldsAndWritesThemBack() {
		// The type is matched regardless of case, and everything after the fourth separator, here
		// group#x, stays one object type.
		PrinterACLEntry entry = new PrinterACLEntry("azure#g-1#Print Operators#iPrintPrinterUserRole#group#x");
		assertEquals(PrinterACLEntry.PrinterACLType.AZURE, entry.getType());
		assertEquals("g-1", entry.getGuid());
		assertEquals("Print Operators", entry.getDisplayName());
		assertEquals("group#x", entry.getObjectType());
		// toString writes the type in upper case and joins the fields with # again, so a
		// lower-case type does not come back as it was written.
		assertEquals("AZURE#g-1#Print Operators#iPrintPrinterUserRole#group#x", entry.toString());
		// With only four fields there is no object type, so no trailing # is written.
		assertEquals("AZURE#g-1#G#r", new PrinterACLEntry("AZURE#g-1#G#r").toString());
	}

	@Test
	void anEmptyOrShortFieldKeepsTheDefaultAndAnUnknownTypeIsRefused() {
		// An empty role field keeps the default role instead of becoming empty.
		assertEquals("iPrintPrinterUserRole", new PrinterACLEntry("AZURE#g-1#G#").getRole());
		// With fewer than four fields nothing is read, not even the type and guid in front.
		PrinterACLEntry shortEntry = new PrinterACLEntry("AZURE#g-1#G");
		assertNull(shortEntry.getType());
		assertNull(shortEntry.getGuid());
		assertThrows(IllegalArgumentException.class, () -> new PrinterACLEntry("LDAP#g-1#G#r"));
		assertThrows(IllegalArgumentException.class, () -> new PrinterACLEntry(null));
	}

	@Test
	void entriesAreEqualByGuidAndRoleOnly() {
		PrinterACLEntry entry = new PrinterACLEntry("AZURE#g-1#Print Operators#r#group");
		// Type, display name and a missing object type make no difference to equality.
		assertEquals(entry, new PrinterACLEntry("NONE#g-1#Operators#r"));
		assertNotEquals(entry, new PrinterACLEntry("AZURE#g-2#Print Operators#r#group"));
		assertNotEquals(entry, new PrinterACLEntry("AZURE#g-1#Print Operators#other#group"));
		// An entry from the no-argument constructor differs from a parsed one.
		assertNotEquals(new PrinterACLEntry(), entry);
	}
}
