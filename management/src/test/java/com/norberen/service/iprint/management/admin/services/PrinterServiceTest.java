/*
 * Calls the private gateway builder by reflection on a new service and checks the resulting string
 * for LPR and RAW, with both numeric and named hosts.
 */
package com.norberen.service.iprint.management.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norberen.service.iprint.management.request.dto.PrinterParameter;
import com.norberen.service.iprint.management.request.dto.PrinterParameter.NetworkIdentifier;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The gateway load string a new printer gets from its address and network settings.
 */
class PrinterServiceTest {

	private static String gateway(String address, NetworkIdentifier network, String lprName, String rawPort) {
		PrinterParameter parameter = new PrinterParameter();
		parameter.setPrinterHostAddress(address);
		parameter.setNetworkIdentifier(network);
		parameter.setLprPrinterName(lprName);
		parameter.setRawPortNumber(rawPort);
		return ReflectionTestUtils.invokeMethod(new PrinterService(), "formGatewayLoadString", parameter);
	}

	@Test
	void gatewayNamesTheHostAndTheLprQueueOrTheRawPort() {
		// A numeric address becomes HOSTADDRESS and the queue is added as PRINTERNAME; the raw
		// port is ignored for LPR.
		assertEquals("iprintgw PORT=LPR HOSTADDRESS=10.0.0.5 PRINTERNAME=queue1",
				gateway("10.0.0.5", NetworkIdentifier.LPR, "queue1", "9101"));
		// A host name becomes HOSTNAME, and an empty queue name adds nothing.
		assertEquals("iprintgw PORT=LPR HOSTNAME=printer.example.com", gateway("printer.example.com", NetworkIdentifier.LPR, "", null));
		// RAW appends port 9101 after a colon and ignores the queue name.
		assertEquals("iprintgw PORT=RAW HOSTNAME=printer.example.com:9101",
				gateway("printer.example.com", NetworkIdentifier.RAW, "queue1", "9101"));
		// Ports 9100 and 515 leave the address without a port.
		assertEquals("iprintgw PORT=RAW HOSTADDRESS=10.0.0.5", gateway("10.0.0.5", NetworkIdentifier.RAW, null, "9100"));
		assertEquals("iprintgw PORT=RAW HOSTADDRESS=10.0.0.5", gateway("10.0.0.5", NetworkIdentifier.RAW, null, "515"));
	}
}
