/*
 * Part of the print server stand-in (PrintServerStandIn): its Print Managers (PSM), with their
 * banners and printer redirections. A Print Manager is configured on the server by setConfig (the
 * stand-in writes its iPrintManager object, with its password and the server's Driver Store as
 * iPrintManagerIDS, into the directory stand-in) and removed with its object by deleteService. One
 * is the server's default and one at a time runs (PrintServerStandIn.runningPrintManager, whose
 * printers PrinterOperations keeps). A Print Manager is named by its DN or its typeless name
 * ("print_manager.iPrintAppliance"). Changing a Print Manager's Driver Store
 * (setObjectAttributes, printer-driver-store) changes its object and the Driver Stores' customer
 * lists. The IPPService operations about a Driver Store (ipp://{server}/ids) go to
 * DriverStoreOperations. print-server.json names the Print Manager the server starts with.
 */
package stubs.print;

import static stubs.print.DriverStoreOperations.same;
import static stubs.print.DriverStoreOperations.typeless;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import stubs.print.PrintServerStandIn.Operation;
import stubs.print.PrintServerStandIn.Refusal;

class ManagerOperations {
	static final int NO_SUCH_OBJECT = PrinterOperations.NO_SUCH_OBJECT;
	static final int ALREADY_RUNNING = 33554433;
	static final int INVALID_REDIRECT = 12582914;
	static final String NO_PRINT_MANAGER = "PSM object does not exist. You must create a PSM object to proceed.";
	private static final String MANAGER_IDS = "iPrintManagerIDS";
	private static final String CUSTOMERS = "iPrintDriverStoreCustomers";

	/** A Print Manager configured on this server, with its redirected printers and its banners. */
	private record Manager(String dn, String password, String directoryServer, Map<String, ObjectNode> redirects,
			Map<String, ObjectNode> banners) {
		Manager(String dn, String password, String directoryServer) {
			this(dn, password, directoryServer, new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER),
					new ConcurrentSkipListMap<>());
		}
	}

	private final PrintServerStandIn server;
	private final InMemoryDirectoryServer directory;
	private final DriverStoreOperations driverStores;
	private final List<Manager> managers = new CopyOnWriteArrayList<>();
	/** The DN of the server's default Print Manager, null when there is none. */
	private volatile String defaultManager;

	ManagerOperations(PrintServerStandIn server, InMemoryDirectoryServer directory, DriverStoreOperations driverStores) {
		this.server = server;
		this.directory = directory;
		this.driverStores = driverStores;
		JsonNode seed = server.seed.path("printManager");
		managers.add(new Manager(seed.path("dn").asText(), seed.path("password").asText(),
				seed.path("directoryServer").asText()));
		defaultManager = seed.path("dn").asText();
	}

	void register(Map<String, Operation> operations) {
		operations.put("IPPService.query", (caller, host, args) -> server.runningPrintManager == null ? null
				: typeless(server.runningPrintManager));
		operations.put("IPPService.getDefault", (caller, host, args) -> Map.of("dsObjName", manager(null).dn()));
		operations.put("IPPService.getServerVersion", (caller, host, args) -> Map.of("sysname",
				System.getProperty("os.name"), "release", System.getProperty("os.version")));
		operations.put("IPPService.setConfig", (caller, host, args) -> driverStore(args)
				? driverStores.setConfig(host, args) : setConfig(host, args));
		operations.put("IPPService.getConfig", (caller, host, args) -> driverStore(args)
				? driverStores.getConfig(host) : config(managerOf(args)));
		operations.put("IPPService.deleteService", (caller, host, args) -> driverStore(args)
				? driverStores.deleteService(host) : delete(managerOf(args)));
		operations.put("IPPService.deleteServiceDatabase", (caller, host, args) -> {
			managerOf(args).redirects().clear();
			return null;
		});
		operations.put("IPPService.setObjectName", (caller, host, args) -> driverStores.setObjectName(host, args));
		operations.put("IPPService.setObjectAttributes", (caller, host, args) -> changeDriverStore(managerOf(args), args));
		operations.put("IPPService.listBanners", (caller, host, args) -> listBanners(managerOf(args)));
		operations.put("IPPService.createBanner", (caller, host, args) -> putBanner(managerOf(args), args, false));
		operations.put("IPPService.modifyBanner", (caller, host, args) -> putBanner(managerOf(args), args, true));
		operations.put("IPPService.removeBanner", (caller, host, args) -> banner(managerOf(args), args, true));
		operations.put("PSM.status", (caller, host, args) -> running(manager(text(args, "psm"))));
		operations.put("PSM.start", (caller, host, args) -> start(manager(text(args, "psm"))));
		operations.put("PSM.stop", (caller, host, args) -> stop(manager(text(args, "psm"))));
		operations.put("PSM.getDefault", (caller, host, args) -> manager(null).dn());
		operations.put("PSM.setDefault", (caller, host, args) -> {
			defaultManager = manager(text(args, "psm")).dn();
			return null;
		});
		operations.put("PSM.info", (caller, host, args) -> info(host, manager(text(args, "psm"))));
		operations.put("PSM.getRedirectedPrintersList", (caller, host, args) -> manager(text(args, "psm")).redirects().values());
		operations.put("PSM.redirectPrinters", (caller, host, args) -> redirect(manager(text(args, "psm")), args));
		driverStores.register(operations);
	}

	/** The Print Manager named (the default one for null), by DN or typeless name. */
	private Manager manager(String name) throws Refusal {
		String wanted = name == null ? defaultManager : name;
		for (Manager manager : managers) {
			if (same(manager.dn(), wanted)) {
				return manager;
			}
		}
		throw new Refusal(404, NO_SUCH_OBJECT, NO_PRINT_MANAGER);
	}

	/** The Print Manager of an IPP request (https://{server}/ipps/{name}; the default for /ipps). */
	private Manager managerOf(JsonNode args) throws Refusal {
		String path = URI.create(args.path("uri").asText()).getRawPath();
		return manager(path.startsWith("/ipps/") ? URLDecoder.decode(path.substring(6), StandardCharsets.UTF_8) : null);
	}

	private static boolean driverStore(JsonNode args) {
		return URI.create(args.path("uri").asText()).getPath().startsWith("/ids");
	}

	private static String text(JsonNode args, String name) {
		return args.path(name).isTextual() ? args.path(name).asText() : null;
	}

	// Configuration

	/**
	 * Configures a Print Manager (objectDN in dotted form) on this server, writing its object with
	 * the server's Driver Store when it is new. The first one becomes the default.
	 */
	private synchronized Object setConfig(String host, JsonNode args) throws Refusal {
		String dn = DriverStoreOperations.undot(args.path("objectDN").asText());
		String password = args.path("objectPassword").asText();
		String driverStore = driverStores.dnOf(host);
		if (DriverStoreOperations.writeObject(directory, dn, password, "iPrintManager",
				driverStore == null ? new Attribute[0] : new Attribute[] { new Attribute(MANAGER_IDS, driverStore) })
				&& driverStore != null) {
			customer(driverStore, dn, ModificationType.ADD);
		}
		managers.removeIf(manager -> same(manager.dn(), dn));
		managers.add(new Manager(dn, password, args.path("directoryServerName").asText()));
		if (defaultManager == null) {
			defaultManager = dn;
		}
		return null;
	}

	private static Map<String, String> config(Manager manager) {
		Map<String, String> config = new LinkedHashMap<>();
		config.put("objectName", manager.dn());
		config.put("dsObjName", manager.dn());
		config.put("objectPassword", manager.password());
		config.put("directoryServerName", manager.directoryServer());
		return config;
	}

	/** Removes a Print Manager from the server (it stops) and its object from the directory. */
	private synchronized Object delete(Manager manager) throws Refusal {
		if (running(manager)) {
			server.runningPrintManager = null;
		}
		managers.remove(manager);
		if (same(manager.dn(), defaultManager)) {
			defaultManager = null;
		}
		try {
			String driverStore = directory.getEntry(manager.dn()).getAttributeValue(MANAGER_IDS);
			if (driverStore != null) {
				customer(driverStore, manager.dn(), ModificationType.DELETE);
			}
			directory.delete(manager.dn());
		} catch (LDAPException | NullPointerException gone) {
			// the object was removed from the directory already
		}
		return null;
	}

	/** Points a Print Manager at another Driver Store (the attribute printer-driver-store). */
	private synchronized Object changeDriverStore(Manager manager, JsonNode args) throws Refusal {
		String driverStore = PrinterOperations.first(PrinterOperations.attributes(args.path("attributes"))
				.get("printer-driver-store"));
		try {
			Entry entry = driverStore == null ? null : directory.getEntry(driverStore);
			if (entry == null || !entry.hasObjectClass("iPrintDriverStore")) {
				throw new Refusal(404, NO_SUCH_OBJECT, "No Driver Store " + driverStore);
			}
			String previous = directory.getEntry(manager.dn()).getAttributeValue(MANAGER_IDS);
			directory.modify(manager.dn(), new Modification(ModificationType.REPLACE, MANAGER_IDS, driverStore));
			if (previous != null) {
				customer(previous, manager.dn(), ModificationType.DELETE);
			}
			customer(driverStore, manager.dn(), ModificationType.ADD);
		} catch (LDAPException ex) {
			throw new Refusal(404, NO_SUCH_OBJECT, "The Driver Store could not be changed: " + ex.getMessage());
		}
		return null;
	}

	/** Adds a Print Manager to a Driver Store's customers or removes it, where that object still is. */
	private void customer(String driverStore, String manager, ModificationType type) {
		try {
			directory.modify(driverStore, new Modification(type, CUSTOMERS, manager));
		} catch (LDAPException gone) {
			// the Driver Store's object was deleted, or the list was changed in the directory
		}
	}

	// The service

	private boolean running(Manager manager) {
		return same(manager.dn(), server.runningPrintManager);
	}

	/** Starts a Print Manager; one runs on a server at a time. */
	private synchronized Object start(Manager manager) throws Refusal {
		String running = server.runningPrintManager;
		if (running != null) {
			throw new Refusal(409, ALREADY_RUNNING, "The Print Manager " + running + " is running on this server");
		}
		server.runningPrintManager = manager.dn();
		return null;
	}

	private synchronized Object stop(Manager manager) throws Refusal {
		if (!running(manager)) {
			throw new Refusal(409, PrinterOperations.NO_PRINT_MANAGER, "The Print Manager " + manager.dn() + " is not running");
		}
		server.runningPrintManager = null;
		return null;
	}

	/** A Print Manager as its server reports it (PrintManagerInfo). */
	private Object info(String host, Manager manager) throws Refusal {
		String description;
		try {
			Entry entry = directory.getEntry(manager.dn());
			description = entry == null ? null : entry.getAttributeValue("description");
		} catch (LDAPException ex) {
			throw new Refusal(500, 0, "The directory could not be read: " + ex.getMessage());
		}
		boolean running = running(manager);
		return PrintServerClient.MAPPER.createObjectNode().put("name", manager.dn()).put("status", running)
				.put("numberPrintersTotal", running ? server.printers.size() : 0).put("description", description)
				.put("dsServer", manager.directoryServer()).put("hostNameOrAddress", host)
				.put("isDefault", same(manager.dn(), defaultManager));
	}

	/**
	 * Redirects a printer of this server to another URL (an absolute URI), or ends the redirection
	 * when no URL is given.
	 */
	private Object redirect(Manager manager, JsonNode args) throws Refusal {
		String printer = text(args, "printerName");
		String url = text(args, "redirectUrl");
		if (url == null) {
			if (printer == null || manager.redirects().remove(printer) == null) {
				throw new Refusal(404, NO_SUCH_OBJECT, "The printer " + printer + " is not redirected");
			}
			return null;
		}
		if (printer == null || !server.printers.containsKey(printer) && !manager.redirects().containsKey(printer)) {
			throw new Refusal(404, NO_SUCH_OBJECT, "No printer " + printer);
		}
		try {
			URI target = new URI(url);
			if (target.getScheme() == null || target.getHost() == null) {
				throw new URISyntaxException(url, "no server");
			}
		} catch (URISyntaxException ex) {
			throw new Refusal(400, INVALID_REDIRECT, "Invalid redirect URL " + url + ": " + ex.getMessage());
		}
		manager.redirects().put(printer, PrintServerClient.MAPPER.createObjectNode().put("printerName", printer)
				.put("url", url).put("timeAccessed", 0).put("timeDeleted", 0));
		return null;
	}

	// Banners

	private static Object listBanners(Manager manager) {
		ArrayNode groups = PrintServerClient.MAPPER.createArrayNode();
		for (ObjectNode banner : manager.banners().values()) {
			Map<String, List<Object>> values = new LinkedHashMap<>();
			values.put("banner-name", List.of(banner.path("name").asText()));
			values.put("banner-position", List.of(banner.path("position").asInt()));
			List<Object> options = new ArrayList<>();
			banner.path("options").forEach(option -> options.add(option.asInt()));
			if (!options.isEmpty()) {
				values.put("banner-options", options);
			}
			groups.add(PrinterOperations.group(values));
		}
		return groups;
	}

	/** Creates a banner (position 0 top, 1 middle, 2 bottom; options) or changes an existing one. */
	private synchronized Object putBanner(Manager manager, JsonNode args, boolean existing) throws Refusal {
		String name = args.path("bannerName").asText();
		if (existing) {
			banner(manager, args, false);
		} else if (name.isEmpty() || manager.banners().containsKey(name)) {
			throw new Refusal(409, PrinterOperations.ALREADY_EXISTS, "The banner " + name + " exists already");
		}
		ObjectNode banner = PrintServerClient.MAPPER.createObjectNode().put("name", name)
				.put("position", args.path("position").asInt());
		banner.set("options", args.path("options").isArray() ? args.path("options") : banner.arrayNode());
		manager.banners().put(name, banner);
		return null;
	}

	/** The banner named in args, which is removed when remove is set. */
	private static Object banner(Manager manager, JsonNode args, boolean remove) throws Refusal {
		String name = args.path("bannerName").asText();
		ObjectNode banner = remove ? manager.banners().remove(name) : manager.banners().get(name);
		if (banner == null) {
			throw new Refusal(404, NO_SUCH_OBJECT, "No banner " + name);
		}
		return remove ? null : banner;
	}
}
