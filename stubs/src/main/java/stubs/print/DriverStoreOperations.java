/*
 * Part of the print server stand-in (PrintServerStandIn): the Driver Store (IDS) of each server it
 * answers as (localhost and PrintServerStandIn.SECOND_SERVER). A server's Driver Store runs or is
 * stopped, is configured with its directory object and that object's password by setConfig (the
 * stand-in writes the iPrintDriverStore object, with its IPP URI ipp://{server}/ids, into the
 * directory stand-in; deleting the configuration leaves the object, which a moved Driver Store
 * keeps), and holds the driver resources of its repositories, those of Misc.repoToPlatformMap:
 * printer drivers ("printer-driver"; a Mac one may name the driver package it goes with) and Mac
 * driver packages ("dmg"). Drivers reach it by upload, as at a print server: POST
 * /ids/{repository}?name={driver}&type={type} with the driver file as the body (Basic), or through
 * the SDK (IPPIDSResource). print-server.json names the Driver Store localhost starts with.
 */
package stubs.print;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.novell.service.iPrint.iprntman.Misc;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;

import stubs.print.PrintServerStandIn.Operation;
import stubs.print.PrintServerStandIn.Refusal;

class DriverStoreOperations {
	static final int NO_SUCH_OBJECT = PrinterOperations.NO_SUCH_OBJECT;
	static final int INVALID_FQDN = 42991620;
	/** IPP status "bad request" (0x0400) and "service unavailable" (0x0503). */
	static final int BAD_REQUEST = 0x0400;
	static final int UNAVAILABLE = 0x0503;
	static final String PRINTER_DRIVER = "printer-driver";
	static final String DRIVER_PACKAGE = "dmg";
	static final String NO_DRIVER_STORE = "IDS object does not exist. You must create an IDS object to proceed.";

	/** The Driver Store of one server. */
	private static class Store {
		final String host;
		volatile boolean running = true;
		String dn;
		String password;
		String directoryServer;
		/** The resources of each repository, by name. */
		final Map<String, Map<String, Resource>> repositories = new ConcurrentSkipListMap<>();

		Store(String host) {
			this.host = host;
		}
	}

	/** A driver resource: its name, type, data and, for a Mac printer driver, its driver package. */
	private record Resource(String name, String type, byte[] data, String pde) {
	}

	private final InMemoryDirectoryServer directory;
	private final Map<String, Store> stores = new ConcurrentSkipListMap<>();

	DriverStoreOperations(PrintServerStandIn server, InMemoryDirectoryServer directory) {
		this.directory = directory;
		JsonNode seed = server.seed.path("driverStore");
		Store store = store(seed.path("host").asText());
		store.dn = seed.path("dn").asText();
		store.password = seed.path("password").asText();
		store.directoryServer = seed.path("directoryServer").asText();
	}

	void register(Map<String, Operation> operations) {
		operations.put("Ids.start", (caller, host, args) -> run(host, args, true));
		operations.put("Ids.stop", (caller, host, args) -> run(host, args, false));
		operations.put("Ids.status", (caller, host, args) -> status(store(host)));
		operations.put("Ids.list", (caller, host, args) -> stores.values().stream().filter(store -> store.dn != null)
				.map(this::info).toList());
		operations.put("Ids.info", this::info);
		operations.put("Driver.list", this::listDrivers);
		operations.put("Driver.deleteDriverResource", (caller, host, args) -> deleteResource(host, args));
		operations.put("Driver.deleteMacPde", (caller, host, args) -> deleteMacPde(host, args));
		operations.put("IPPIDSRepository.listResources", (caller, host, args) -> listResources(host, args));
		operations.put("IPPIDSResource.addResource", (caller, host, args) -> add(running(host), repository(args),
				new Resource(args.path("resourceName").asText(), args.path("resourceType").asText(),
						PrintServerClient.MAPPER.convertValue(args.path("data"), byte[].class), null)));
		operations.put("IPPIDSResource.associatePPDtoPDE", (caller, host, args) -> associate(host, args));
		operations.put("IPPIDSResource.getResourceData", (caller, host, args) -> resource(host, args.path("uri").asText()).data());
	}

	private Store store(String host) {
		return stores.computeIfAbsent(host.toLowerCase(), Store::new);
	}

	/** The Driver Store of host, refused while it is stopped. */
	private Store running(String host) throws Refusal {
		Store store = store(host);
		if (!store.running) {
			throw new Refusal(503, UNAVAILABLE, "The Driver Store of " + host + " is stopped");
		}
		return store;
	}

	/** The DN of the Driver Store object host is configured with, or null. */
	String dnOf(String host) {
		return store(host).dn;
	}

	private static String status(Store store) {
		return store.running ? "ok" : "stopped";
	}

	// Configuration (IPPService on ipp://{server}/ids)

	synchronized Object setConfig(String host, JsonNode args) throws Refusal {
		Store store = store(host);
		String dn = undot(args.path("objectDN").asText());
		String password = args.path("objectPassword").asText();
		writeObject(directory, dn, password, "iPrintDriverStore");
		try {
			directory.modify(dn, new Modification(ModificationType.REPLACE, "iPrintDriverStoreIPPURI", "ipp://" + host + "/ids"));
		} catch (LDAPException ex) {
			throw new Refusal(500, 0, "The object " + dn + " could not be changed: " + ex.getMessage());
		}
		store.dn = dn;
		store.password = password;
		store.directoryServer = args.path("directoryServerName").asText();
		return null;
	}

	Object getConfig(String host) throws Refusal {
		Store store = configured(host);
		Map<String, String> config = new LinkedHashMap<>();
		config.put("objectName", store.dn);
		config.put("dsObjName", store.dn);
		config.put("objectPassword", store.password);
		config.put("directoryServerName", store.directoryServer);
		return config;
	}

	synchronized Object deleteService(String host) throws Refusal {
		Store store = configured(host);
		store.dn = null;
		store.password = null;
		return null;
	}

	synchronized Object setObjectName(String host, JsonNode args) {
		store(host).dn = args.path("objectName").isTextual() ? args.path("objectName").asText() : null;
		return null;
	}

	private Store configured(String host) throws Refusal {
		Store store = store(host);
		if (store.dn == null) {
			throw new Refusal(404, NO_SUCH_OBJECT, NO_DRIVER_STORE);
		}
		return store;
	}

	// The service (Ids)

	/** Starts or stops the Driver Store of host, which must be the one named, when one is named. */
	private Object run(String host, JsonNode args, boolean running) throws Refusal {
		Store store = store(host);
		String named = args.path("ids").isTextual() ? args.path("ids").asText() : null;
		if (named != null && store.dn != null && !same(store.dn, named)) {
			throw new Refusal(404, NO_SUCH_OBJECT, named + " is not the Driver Store of " + host);
		}
		store.running = running;
		return null;
	}

	/** The Driver Store named (the one of host when none is named), as its server reports it. */
	private Object info(String caller, String host, JsonNode args) throws Refusal {
		if (!args.path("ids").isTextual()) {
			return info(configured(host));
		}
		List<Store> candidates = new ArrayList<>(List.of(store(host)));
		candidates.addAll(stores.values());
		for (Store store : candidates) {
			if (same(store.dn, args.path("ids").asText())) {
				return info(store);
			}
		}
		throw new Refusal(404, NO_SUCH_OBJECT, NO_DRIVER_STORE);
	}

	private ObjectNode info(Store store) {
		ObjectNode info = PrintServerClient.MAPPER.createObjectNode().put("idsFDN", store.dn)
				.put("idsStatus", status(store)).put("idsAddress", store.host).put("idsEdirTree", store.directoryServer);
		repositoryNames().forEach(info.putArray("repositoryNamesSupported")::add);
		return info;
	}

	// Drivers

	/** The drivers of one repository, or of all ("all"), as PrinterDriverInfo. */
	private Object listDrivers(String caller, String host, JsonNode args) throws Refusal {
		Store store = running(host);
		String wanted = args.path("repository").asText();
		ArrayNode drivers = PrintServerClient.MAPPER.createArrayNode();
		for (String repository : wanted.equals("all") ? repositoryNames() : List.of(supported(wanted))) {
			for (Resource resource : resources(store, repository).values()) {
				drivers.addObject().put("resourceURI", uri(store, repository, resource)).put("driverName", resource.name())
						.put("driverType", resource.type()).put("pdeName", resource.pde()).put("size", resource.data().length)
						.set("resourceOS", PrinterOperations.os(repository));
			}
		}
		return drivers;
	}

	/** The resources of a repository, each with the attributes asked for (all when none are). */
	private Object listResources(String host, JsonNode args) throws Refusal {
		Store store = running(host);
		String repository = repository(args);
		ArrayNode groups = PrintServerClient.MAPPER.createArrayNode();
		for (Resource resource : resources(store, repository).values()) {
			Map<String, List<Object>> values = new LinkedHashMap<>();
			values.put("resource-driver-client-filename", List.of(resource.name()));
			values.put("resource-uri", List.of(uri(store, repository, resource)));
			values.put("resource-driver-file-type", List.of(resource.type()));
			if (resource.pde() != null) {
				values.put("resource-pde-name", List.of(resource.pde()));
			}
			JsonNode wanted = args.path("attributeIds");
			if (wanted.isArray() && wanted.size() > 0) {
				values.keySet().removeIf(name -> !PrinterOperations.contains(wanted, name));
			}
			groups.add(PrinterOperations.group(values));
		}
		return groups;
	}

	/**
	 * A driver uploaded to a repository of the Driver Store of host (path /ids/{repository}; query
	 * parameters name and type, printer-driver when none is given). It replaces one of that name.
	 */
	ObjectNode upload(String host, String path, String query, byte[] data) throws Refusal {
		Map<String, String> parameters = PrinterOperations.parameters(query);
		String name = parameters.get("name");
		if (name == null || name.isBlank()) {
			throw new Refusal(400, BAD_REQUEST, "The driver has no name");
		}
		Store store = running(host);
		String repository = supported(path.substring("/ids/".length()));
		Resource resource = new Resource(name, parameters.getOrDefault("type", PRINTER_DRIVER), data, null);
		add(store, repository, resource);
		return PrintServerClient.MAPPER.createObjectNode().put("resourceURI", uri(store, repository, resource))
				.put("driverName", name).put("driverType", resource.type()).put("size", data.length);
	}

	private Object add(Store store, String repository, Resource resource) {
		resources(store, repository).put(resource.name(), resource);
		return null;
	}

	private Object deleteResource(String host, JsonNode args) throws Refusal {
		Store store = running(host);
		URI uri = URI.create(args.path("resourceUri").asText());
		String[] parts = parts(uri);
		if (resources(store, parts[0]).remove(parts[1]) == null) {
			throw new Refusal(404, NO_SUCH_OBJECT, "No driver " + uri);
		}
		return null;
	}

	/** Deletes a Mac driver package and its association with the printer drivers given. */
	private synchronized Object deleteMacPde(String host, JsonNode args) throws Refusal {
		Map<String, Resource> resources = resources(running(host), supported(args.path("repository").asText()));
		String pde = args.path("pdeName").asText();
		Resource removed = resources.get(pde);
		if (removed == null || !removed.type().equals(DRIVER_PACKAGE)) {
			throw new Refusal(404, NO_SUCH_OBJECT, "No driver package " + pde);
		}
		for (JsonNode ppd : args.path("ppdResourceUris")) {
			Resource driver = resource(host, ppd.asText());
			resources.put(driver.name(), new Resource(driver.name(), driver.type(), driver.data(), null));
		}
		resources.remove(pde);
		return null;
	}

	/** Associates a printer driver (PPD) with a driver package of its repository; a blank one removes it. */
	private synchronized Object associate(String host, JsonNode args) throws Refusal {
		Map<String, Resource> resources = resources(running(host), repository(args));
		String ppd = args.path("ppd").asText();
		String pde = args.path("pde").asText().trim();
		Resource driver = resources.get(ppd);
		if (driver == null || !driver.type().equals(PRINTER_DRIVER)) {
			throw new Refusal(404, NO_SUCH_OBJECT, "No printer driver " + ppd);
		}
		if (!pde.isEmpty() && (resources.get(pde) == null || !resources.get(pde).type().equals(DRIVER_PACKAGE))) {
			throw new Refusal(404, NO_SUCH_OBJECT, "No driver package " + pde);
		}
		resources.put(ppd, new Resource(ppd, driver.type(), driver.data(), pde.isEmpty() ? null : pde));
		return null;
	}

	/** The resource at uri (https://{server}/ids/{repository}/{name}) of the Driver Store of host. */
	private Resource resource(String host, String uri) throws Refusal {
		String[] parts = parts(URI.create(uri));
		Resource resource = resources(running(host), parts[0]).get(parts[1]);
		if (resource == null) {
			throw new Refusal(404, NO_SUCH_OBJECT, "No driver " + uri);
		}
		return resource;
	}

	/** The repository and resource name of a resource URI. */
	private static String[] parts(URI uri) throws Refusal {
		String[] parts = uri.getPath().replaceFirst("^/ids/", "").split("/", 2);
		if (parts.length < 2) {
			throw new Refusal(404, NO_SUCH_OBJECT, "No driver " + uri);
		}
		return new String[] { supported(parts[0]), parts[1] };
	}

	/** The repository of an IPP request about one (its uri, ipp:// or https://{server}/ids/{repository}). */
	private static String repository(JsonNode args) throws Refusal {
		return supported(URI.create(args.path("uri").asText()).getPath().replaceFirst("^/ids/", "").replaceFirst("/.*", ""));
	}

	private Map<String, Resource> resources(Store store, String repository) {
		return store.repositories.computeIfAbsent(repository, name -> new ConcurrentSkipListMap<>());
	}

	private static String uri(Store store, String repository, Resource resource) {
		return "https://" + store.host + "/ids/" + repository + "/"
				+ URLEncoder.encode(resource.name(), StandardCharsets.UTF_8).replace("+", "%20");
	}

	@SuppressWarnings("unchecked")
	private static List<String> repositoryNames() {
		return new ArrayList<>(new TreeSet<String>(Misc.repoToPlatformMap.keySet()));
	}

	private static String supported(String repository) throws Refusal {
		if (!repositoryNames().contains(repository)) {
			throw new Refusal(400, PrinterOperations.INVALID_OS_TYPE, "Invalid osType input: " + repository);
		}
		return repository;
	}

	// Directory objects of print services

	/** A DN given in the dotted form of IPP configuration ("cn=ds.o=org"), in LDAP form. */
	static String undot(String dotted) throws Refusal {
		String dn = dotted.replaceAll("\\.(?=[A-Za-z][\\w-]*=)", ",");
		dn(dn);
		return dn;
	}

	static DN dn(String name) throws Refusal {
		try {
			return new DN(name);
		} catch (LDAPException ex) {
			throw new Refusal(400, INVALID_FQDN, "Invalid FQDN format: " + name);
		}
	}

	/** True when name (a DN or a typeless name) names the object dn. */
	static boolean same(String dn, String name) {
		try {
			return dn != null && name != null
					&& (name.contains("=") ? dn(dn).equals(dn(name))
							: typeless(dn).equalsIgnoreCase(name));
		} catch (Refusal invalid) {
			return false;
		}
	}

	/** "cn=print_manager,o=iPrintAppliance" as "print_manager.iPrintAppliance". */
	static String typeless(String dn) throws Refusal {
		return Arrays.stream(dn(dn).getRDNs()).map(rdn -> rdn.getAttributeValues()[0])
				.collect(Collectors.joining("."));
	}

	/**
	 * Writes the directory object of a print service being configured: a new one (of objectClass,
	 * with its cn, password and the attributes given) when there is none, else checks that the
	 * password is the object's. True when the object is new.
	 */
	static boolean writeObject(InMemoryDirectoryServer directory, String dn, String password, String objectClass,
			Attribute... attributes) throws Refusal {
		try {
			if (directory.getEntry(dn) != null) {
				directory.bind(dn, password);
				return false;
			}
			Entry entry = new Entry(dn, new Attribute("objectClass", "top", objectClass),
					new Attribute("cn", dn(dn).getRDN().getAttributeValues()[0]), new Attribute("userPassword", password));
			for (Attribute attribute : attributes) {
				entry.addAttribute(attribute);
			}
			directory.add(entry);
			return true;
		} catch (LDAPException ex) {
			boolean wrongPassword = ex.getResultCode() == ResultCode.INVALID_CREDENTIALS;
			throw new Refusal(wrongPassword ? 401 : 404, wrongPassword ? PrintServerStandIn.NOT_AUTHENTICATED : NO_SUCH_OBJECT,
					"The object " + dn + " could not be written: " + ex.getMessage());
		}
	}
}
