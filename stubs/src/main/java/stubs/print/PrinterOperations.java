/*
 * Part of the print server stand-in (PrintServerStandIn): the Print Manager's printer agents,
 * printer pools and print jobs. A printer is kept in PrintServerStandIn.printers in the shape the
 * printer lists show, plus what the stand-in needs of it (gatewayLoadString, driverProfiles,
 * outputPaused, attributes, dn); its directory object (an iPrintPrinter with its IPP URI) is
 * written into the directory stand-in. There is no printing device: a job waits in its printer's
 * queue while the printer is stopped or its output paused, else it is handed on at once and kept
 * as completed.
 */
package stubs.print;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.novell.service.iPrint.iprntman.Misc;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchScope;

import stubs.print.PrintServerStandIn.Operation;
import stubs.print.PrintServerStandIn.Refusal;

class PrinterOperations {
	/** Library error codes the management service tells apart. */
	static final int NO_SUCH_OBJECT = 1030;
	static final int NO_SUCH_POOL = 1024;
	static final int ALREADY_IN_POOL = 1088;
	static final int ALREADY_EXISTS = 10485777;
	static final int INVALID_OS_TYPE = 33554438;
	static final int NO_PRINT_MANAGER = 12582912;
	/** IPP status codes. */
	static final int NOT_POSSIBLE = 0x0404;
	static final int NOT_ACCEPTING_JOBS = 0x0506;
	/** IPP printer and job states. */
	static final int IDLE = 3;
	static final int STOPPED = 5;
	static final int PENDING = 3;
	static final int HELD = 4;
	static final int COMPLETED = 9;

	private static final Pattern GATEWAY_HOST = Pattern.compile("HOST(?:ADDRESS|NAME)=([^\\s:]+)");

	private final PrintServerStandIn server;
	private final InMemoryDirectoryServer directory;
	/** Pools by name, each with the names of its printers. */
	private final Map<String, List<String>> pools = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
	/** The jobs of each printer, queue order first, completed ones after. */
	private final Map<String, List<ObjectNode>> jobs = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
	private int lastJobId;

	PrinterOperations(PrintServerStandIn server, InMemoryDirectoryServer directory) {
		this.server = server;
		this.directory = directory;
	}

	void register(Map<String, Operation> operations) {
		operations.put("IPPService.createPrinter", this::createPrinter);
		operations.put("IPPService.removePrinter", (caller, host, args) -> removePrinter(printer(args)));
		operations.put("IPPService.renamePrinter", this::renamePrinter);
		operations.put("IPPService.listPrinters", this::listPrinters);
		operations.put("Printer.modify", this::modify);
		operations.put("Printer.setAttributes", (caller, host, args) -> setAttributes(printer(args), args));
		operations.put("IPPPrinter.setObjectsAttributes", (caller, host, args) -> setAttributes(printerOfUri(args), args));
		operations.put("Printer.getInfo", (caller, host, args) -> info(printer(args)));
		operations.put("Printer.status", (caller, host, args) -> state(printer(args)));
		operations.put("Printer.start", (caller, host, args) -> change(printer(args), "stopped", false));
		operations.put("Printer.stop", (caller, host, args) -> change(printer(args), "stopped", true));
		operations.put("Printer.pauseOutput", (caller, host, args) -> change(printer(args), "outputPaused", true));
		operations.put("Printer.resumeOutput", (caller, host, args) -> change(printer(args), "outputPaused", false));
		operations.put("Printer.pauseInput", (caller, host, args) -> change(printer(args), "jobsAccepting", false));
		operations.put("Printer.resumeInput", (caller, host, args) -> change(printer(args), "jobsAccepting", true));
		operations.put("Printer.purgeAllJobs", (caller, host, args) -> purgeAllJobs(printer(args)));
		operations.put("IPPService.listPools", (caller, host, args) -> listPools());
		operations.put("IPPService.createPool", this::createPool);
		operations.put("IPPService.removePool", (caller, host, args) -> removePool(pool(args, NO_SUCH_OBJECT)));
		operations.put("IPPService.addPrinterToPool", this::addPrinterToPool);
		operations.put("IPPService.removePrinterFromPool", this::removePrinterFromPool);
		operations.put("Job.list", this::listJobs);
		operations.put("Job.pause", (caller, host, args) -> changeJob(args, PENDING, HELD));
		operations.put("Job.resume", (caller, host, args) -> changeJob(args, HELD, PENDING));
		operations.put("Job.delete", this::deleteJob);
		operations.put("IPPJob.promoteJob", this::promoteJob);
	}

	// Printers

	private synchronized Object createPrinter(String caller, String host, JsonNode args) throws Refusal {
		String name = args.path("printerName").asText();
		if (server.runningPrintManager == null) {
			throw new Refusal(409, NO_PRINT_MANAGER, "No Print Manager is running");
		}
		if (name.isEmpty() || server.printers.containsKey(name)) {
			throw new Refusal(409, ALREADY_EXISTS, "The printer " + name + " exists already");
		}
		String typeless = args.path("typelessDN").asText();
		DN container = resolveTypeless(typeless.substring(typeless.indexOf('.') + 1));
		Map<String, List<JsonNode>> attributes = attributes(args.path("attributes"));
		String dn = "cn=" + name + "," + container;
		ObjectNode printer = PrintServerClient.MAPPER.createObjectNode();
		printer.put("name", name).put("uri", uri(host, name)).put("state", "idle").put("secure", false)
				.put("mDnsEnabled", false).put("mobileEnabled", false).put("walkupEnabled", false)
				.put("emailEnabled", false).put("airPrintCapable", false).put("directPrinter", false)
				.put("enableWebUpload", false).put("jobsAccepting", true).put("auditEnabled", false)
				.put("lprEnabled", false).put("autoDriverUpdateEnabled", false).put("userHold", "no-hold")
				.put("operatorHoldEnabled", false).put("outputPaused", false).put("stopped", false).put("dn", dn);
		printer.putArray("tags");
		printer.putObject("mapDrivers");
		printer.putObject("driverProfiles");
		printer.putObject("attributes");
		try {
			directory.add(new Entry(dn, new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "iPrintPrinter"),
					new com.unboundid.ldap.sdk.Attribute("cn", name),
					new com.unboundid.ldap.sdk.Attribute("iPrintPrinterIPPURI", uri(host, name))));
		} catch (LDAPException ex) {
			throw new Refusal(409, ex.getResultCode() == ResultCode.ENTRY_ALREADY_EXISTS ? ALREADY_EXISTS : NO_SUCH_OBJECT,
					"The printer object " + dn + " could not be written: " + ex.getMessage());
		}
		server.printers.put(name, printer);
		jobs.put(name, new ArrayList<>());
		apply(printer, "location", first(attributes.get("l")));
		apply(printer, "description", first(attributes.get("description")));
		apply(printer, "gateway-load-string", first(attributes.get("gateway-load-command")));
		return null;
	}

	private synchronized Object removePrinter(ObjectNode printer) throws Refusal {
		String name = printer.path("name").asText();
		try {
			directory.delete(printer.path("dn").asText());
		} catch (LDAPException ex) {
			if (ex.getResultCode() != ResultCode.NO_SUCH_OBJECT) {
				throw new Refusal(500, 0, "The printer object could not be deleted: " + ex.getMessage());
			}
		}
		server.printers.remove(name);
		jobs.remove(name);
		pools.values().forEach(members -> members.removeIf(name::equalsIgnoreCase));
		return null;
	}

	private synchronized Object renamePrinter(String caller, String host, JsonNode args) throws Refusal {
		ObjectNode printer = printer(args);
		String name = printer.path("name").asText();
		String newName = args.path("newPrinterName").asText();
		if (newName.isEmpty() || server.printers.containsKey(newName) && !newName.equalsIgnoreCase(name)) {
			throw new Refusal(409, ALREADY_EXISTS, "The printer " + newName + " exists already");
		}
		try {
			DN dn = new DN(printer.path("dn").asText());
			directory.modifyDN(dn.toString(), "cn=" + newName, true);
			String newDn = "cn=" + newName + "," + dn.getParentString();
			directory.modify(newDn, new Modification(ModificationType.REPLACE, "iPrintPrinterIPPURI", uri(host, newName)));
			printer.put("dn", newDn);
		} catch (LDAPException ex) {
			throw new Refusal(500, 0, "The printer object could not be renamed: " + ex.getMessage());
		}
		server.printers.remove(name);
		printer.put("name", newName).put("uri", uri(host, newName));
		server.printers.put(newName, printer);
		jobs.put(newName, jobs.remove(name));
		pools.values().forEach(members -> members.replaceAll(member -> member.equalsIgnoreCase(name) ? newName : member));
		return null;
	}

	/** Each printer's name and the attributes asked for (all when none are named). */
	private synchronized Object listPrinters(String caller, String host, JsonNode args) {
		ArrayNode groups = PrintServerClient.MAPPER.createArrayNode();
		for (ObjectNode printer : server.printers.values()) {
			Map<String, List<Object>> values = new LinkedHashMap<>();
			values.put("printer-name", List.of(printer.path("name").asText()));
			printer.path("attributes").fields().forEachRemaining(attribute -> values.put(attribute.getKey(),
					PrintServerClient.MAPPER.convertValue(attribute.getValue(), List.class)));
			if (printer.hasNonNull("banner")) {
				values.put("banner-name", List.of(printer.path("banner").asText()));
			}
			if (args.path("attributeIds").isArray() && args.path("attributeIds").size() > 0) {
				values.keySet().removeIf(name -> !name.equals("printer-name") && !contains(args.path("attributeIds"), name));
			}
			groups.add(group(values));
		}
		return groups;
	}

	/** Applies the named settings, e.g. "location", "driver-mac", "user-hold-enabled". */
	private synchronized Object modify(String caller, String host, JsonNode args) throws Refusal {
		ObjectNode printer = printer(args);
		Iterator<Map.Entry<String, JsonNode>> options = args.path("options").fields();
		while (options.hasNext()) {
			Map.Entry<String, JsonNode> option = options.next();
			apply(printer, option.getKey(), option.getValue().asText());
		}
		return null;
	}

	private void apply(ObjectNode printer, String option, String value) throws Refusal {
		if (value == null) {
			return;
		}
		boolean yes = value.equalsIgnoreCase("yes");
		switch (option) {
		case "gateway-load-string":
			printer.put("gatewayLoadString", value);
			Matcher host = GATEWAY_HOST.matcher(value);
			printer.put("ipAddress", host.find() ? host.group(1) : null);
			break;
		case "location":
		case "description":
			printer.put(option, value);
			modifyEntry(printer, option.equals("location") ? "l" : option, value);
			break;
		case "banner":
			printer.put("banner", value);
			break;
		case "direct-print-enabled":
			printer.put("directPrinter", yes);
			break;
		case "audit-enabled":
			printer.put("auditEnabled", yes);
			break;
		case "ssl-required":
			printer.put("secure", yes);
			break;
		case "auto-driver-update":
			printer.put("autoDriverUpdateEnabled", yes);
			break;
		case "lpr-input-enabled":
			printer.put("lprEnabled", yes);
			break;
		case "user-hold-enabled":
			printer.put("userHold", value);
			break;
		case "operator-hold-enabled":
			printer.put("operatorHoldEnabled", yes);
			break;
		default:
			if (option.startsWith("driver-")) {
				printer.with("mapDrivers").put(repository(option.substring(7)), value);
			} else if (option.startsWith("profile-")) {
				String repository = repository(option.substring(8));
				server.driverProfiles.stream().filter(profile -> profile.path("repository").asText().equals(repository)
						&& profile.path("profileName").asText().equals(value)).findFirst()
						.orElseThrow(() -> new Refusal(404, NO_SUCH_OBJECT, "No driver profile " + value + " in " + repository));
				printer.with("driverProfiles").put(repository, value);
			} else {
				throw new Refusal(400, NOT_POSSIBLE, "Unknown printer setting " + option);
			}
		}
	}

	/** The Driver Store repository of a platform, named by repository or by platform ("mac"). */
	private static String repository(String platform) throws Refusal {
		for (Object entry : Misc.repoToPlatformMap.entrySet()) {
			Map.Entry<?, ?> repository = (Map.Entry<?, ?>) entry;
			if (repository.getKey().equals(platform) || repository.getValue().equals(platform)) {
				return (String) repository.getKey();
			}
		}
		throw new Refusal(400, INVALID_OS_TYPE, "Unknown driver platform " + platform);
	}

	private void modifyEntry(ObjectNode printer, String attribute, String value) throws Refusal {
		try {
			directory.modify(printer.path("dn").asText(), value.isEmpty()
					? new Modification(ModificationType.REPLACE, attribute)
					: new Modification(ModificationType.REPLACE, attribute, value));
		} catch (LDAPException ex) {
			throw new Refusal(500, 0, "The printer object could not be changed: " + ex.getMessage());
		}
	}

	/**
	 * Sets the IPP attributes of a printer; one without values is cleared. banner-name is the
	 * printer's banner.
	 */
	private synchronized Object setAttributes(ObjectNode printer, JsonNode args) {
		for (Map.Entry<String, List<JsonNode>> attribute : attributes(args.path("attributes")).entrySet()) {
			if (attribute.getValue().isEmpty()) {
				printer.with("attributes").remove(attribute.getKey());
			} else {
				printer.with("attributes").set(attribute.getKey(), PrintServerClient.MAPPER.valueToTree(attribute.getValue()));
			}
			if (attribute.getKey().equals("banner-name")) {
				printer.put("banner", first(attribute.getValue()));
			}
		}
		return null;
	}

	/** The printer's details as its Print Manager reports them (PrinterAgentInfoExt). */
	private synchronized Object info(ObjectNode printer) {
		ObjectNode info = PrintServerClient.MAPPER.createObjectNode();
		ObjectNode drivers = info.putObject("platformDriverMap");
		ObjectNode profiles = info.putObject("platformProfileMap");
		printer.path("mapDrivers").fields().forEachRemaining(driver -> drivers.putObject(driver.getKey())
				.put("driverName", driver.getValue().asText()).put("driverType", "printer-driver")
				.set("resourceOS", os(driver.getKey())));
		printer.path("driverProfiles").fields().forEachRemaining(entry -> server.driverProfiles.stream()
				.filter(profile -> profile.path("repository").asText().equals(entry.getKey())
						&& profile.path("profileName").asText().equals(entry.getValue().asText()))
				.forEach(profile -> {
					profiles.putObject(entry.getKey()).put("profileName", profile.path("profileName").asText())
							.put("driverName", profile.path("driverName").asText())
							.put("printerModel", profile.path("printerModel").asText()).set("resourceOS", os(entry.getKey()));
					info.put("printerModel", profile.path("printerModel").asText());
				}));
		drivers.elements().forEachRemaining(driver -> info.put("printerMakeAndModel", driver.path("driverName").asText()));
		return info.put("lprEnabled", printer.path("lprEnabled").asBoolean())
				.put("directPrintEnabled", printer.path("directPrinter").asBoolean())
				.put("auditingEnabled", printer.path("auditEnabled").asBoolean())
				.put("autoDriverUpdateEnabled", printer.path("autoDriverUpdateEnabled").asBoolean());
	}

	/** The operating system of a Driver Store repository: "driver_mac-os-x_noarch_en" is mac-os-x, noarch. */
	static ObjectNode os(String repository) {
		String osType = repository.replaceFirst("^driver_", "").replaceFirst("_[a-z]+$", "");
		int split = osType.lastIndexOf('_');
		return PrintServerClient.MAPPER.createObjectNode().put("name", osType.substring(0, split))
				.put("cpu", osType.substring(split + 1));
	}

	/**
	 * Only idle (3) or stopped (5) is ever reported here, and a printer whose output is paused
	 * counts as stopped. An IPP printer would also report processing (4) while it prints a job;
	 * this one never does, because no job is ever being printed.
	 */
	private static int state(ObjectNode printer) {
		return printer.path("stopped").asBoolean() || printer.path("outputPaused").asBoolean() ? STOPPED : IDLE;
	}

	private synchronized Object change(ObjectNode printer, String field, boolean value) {
		printer.put(field, value);
		printer.put("state", state(printer) == STOPPED ? "stopped" : "idle");
		print(printer);
		return null;
	}

	private synchronized Object purgeAllJobs(ObjectNode printer) {
		jobs.get(printer.path("name").asText()).removeIf(job -> job.path("status").asInt() != COMPLETED);
		return null;
	}

	// Pools

	private synchronized Object listPools() {
		ArrayNode groups = PrintServerClient.MAPPER.createArrayNode();
		pools.forEach((name, members) -> {
			Map<String, List<Object>> values = new LinkedHashMap<>();
			values.put("printer-pool-name", List.of(name));
			if (!members.isEmpty()) {
				values.put("printer-name", new ArrayList<>(members));
			}
			groups.add(group(values));
		});
		return groups;
	}

	private synchronized Object createPool(String caller, String host, JsonNode args) throws Refusal {
		String name = args.path("poolName").asText();
		if (name.isEmpty() || pools.containsKey(name)) {
			throw new Refusal(409, ALREADY_IN_POOL, "The pool " + name + " exists already");
		}
		pools.put(name, new ArrayList<>());
		return null;
	}

	private synchronized Object removePool(String name) {
		pools.remove(name);
		return null;
	}

	private synchronized Object addPrinterToPool(String caller, String host, JsonNode args) throws Refusal {
		String pool = pool(args, NO_SUCH_POOL);
		String name = printer(args).path("name").asText();
		for (Map.Entry<String, List<String>> other : pools.entrySet()) {
			if (other.getValue().stream().anyMatch(name::equalsIgnoreCase)) {
				throw new Refusal(409, ALREADY_IN_POOL, "The printer " + name + " is in the pool " + other.getKey());
			}
		}
		pools.get(pool).add(name);
		return null;
	}

	private synchronized Object removePrinterFromPool(String caller, String host, JsonNode args) throws Refusal {
		String name = args.path("printerName").asText();
		if (!pools.get(pool(args, NO_SUCH_POOL)).removeIf(name::equalsIgnoreCase)) {
			throw new Refusal(404, NO_SUCH_OBJECT, "The printer " + name + " is not in the pool");
		}
		return null;
	}

	private String pool(JsonNode args, int missing) throws Refusal {
		String name = args.path("poolName").asText();
		if (!pools.containsKey(name)) {
			throw new Refusal(404, missing, "No pool " + name);
		}
		return name;
	}

	// Jobs

	/**
	 * A document submitted to a printer (POST /ipp/{printer}, the document as the body; query
	 * parameters job-name and copies). Its owner is the signed-in user.
	 */
	synchronized ObjectNode submit(String caller, String path, String query, byte[] document) throws Refusal {
		ObjectNode printer = printer(URLDecoder.decode(path.substring(path.indexOf("/ipp/") + 5), StandardCharsets.UTF_8));
		if (!printer.path("jobsAccepting").asBoolean()) {
			throw new Refusal(503, NOT_ACCEPTING_JOBS, "The printer " + printer.path("name").asText() + " does not accept jobs");
		}
		Map<String, String> parameters = parameters(query);
		ObjectNode job = PrintServerClient.MAPPER.createObjectNode();
		// Only the document's byte count is kept, as size; the bytes themselves are dropped, where
		// a real printer would print them.
		job.put("id", ++lastJobId).put("name", parameters.getOrDefault("job-name", "untitled"))
				.put("owner", caller.substring(caller.indexOf('=') + 1, caller.indexOf(','))).put("size", document.length)
				.put("copies", Integer.parseInt(parameters.getOrDefault("copies", "1")))
				.put("createTime", System.currentTimeMillis() / 1000)
				.put("status", printer.path("userHold").asText().equals("indefinite") ? HELD : PENDING);
		List<ObjectNode> queue = jobs.get(printer.path("name").asText());
		int completed = (int) queue.stream().filter(other -> other.path("status").asInt() != COMPLETED).count();
		queue.add(completed, job);
		print(printer);
		return job.deepCopy().put("printer", printer.path("name").asText());
	}

	/** Hands the pending jobs on, unless the printer is stopped or its output paused. */
	private void print(ObjectNode printer) {
		if (state(printer) == STOPPED) {
			return;
		}
		List<ObjectNode> queue = jobs.get(printer.path("name").asText());
		List<ObjectNode> printed = new ArrayList<>();
		// A pending job goes straight to completed (9) and moves behind the queue, so no job is
		// ever in the IPP processing state (5), as it would be on a real printer. Held jobs stay
		// where they are until Job.resume makes them pending again.
		queue.removeIf(job -> job.path("status").asInt() == PENDING && printed.add(job.put("status", COMPLETED)));
		queue.addAll(printed);
	}

	private synchronized Object listJobs(String caller, String host, JsonNode args) throws Refusal {
		boolean completed = args.path("completed").asBoolean();
		ArrayNode list = PrintServerClient.MAPPER.createArrayNode();
		jobs.get(printer(args).path("name").asText()).stream()
				.filter(job -> (job.path("status").asInt() == COMPLETED) == completed).forEach(list::add);
		return list;
	}

	private synchronized Object changeJob(JsonNode args, int from, int to) throws Refusal {
		ObjectNode printer = printer(args);
		ObjectNode job = job(printer, args.path("jobId").asInt());
		if (job.path("status").asInt() != from) {
			throw new Refusal(409, NOT_POSSIBLE, "The job " + job.path("id").asInt() + " is in state " + job.path("status").asInt());
		}
		job.put("status", to);
		print(printer);
		return null;
	}

	private synchronized Object deleteJob(String caller, String host, JsonNode args) throws Refusal {
		ObjectNode printer = printer(args);
		jobs.get(printer.path("name").asText()).remove(job(printer, args.path("jobId").asInt()));
		return null;
	}

	/** Moves a job that is not completed to the head of its printer's queue. */
	private synchronized Object promoteJob(String caller, String host, JsonNode args) throws Refusal {
		ObjectNode printer = printerOfUri(args);
		ObjectNode job = job(printer, args.path("jobId").asInt());
		if (job.path("status").asInt() == COMPLETED) {
			throw new Refusal(409, NOT_POSSIBLE, "The job " + job.path("id").asInt() + " is completed");
		}
		List<ObjectNode> queue = jobs.get(printer.path("name").asText());
		queue.remove(job);
		queue.add(0, job);
		return null;
	}

	private ObjectNode job(ObjectNode printer, int id) throws Refusal {
		return jobs.get(printer.path("name").asText()).stream().filter(job -> job.path("id").asInt() == id).findFirst()
				.orElseThrow(() -> new Refusal(404, NO_SUCH_OBJECT, "No job " + id + " on " + printer.path("name").asText()));
	}

	// Helpers

	private ObjectNode printer(JsonNode args) throws Refusal {
		return printer(args.path("printerName").asText());
	}

	private ObjectNode printerOfUri(JsonNode args) throws Refusal {
		String path = URI.create(args.path("uri").asText()).getPath();
		return printer(path.substring(path.lastIndexOf('/') + 1));
	}

	private ObjectNode printer(String name) throws Refusal {
		ObjectNode printer = server.printers.get(name);
		if (printer == null) {
			throw new Refusal(404, NO_SUCH_OBJECT, "No printer " + name);
		}
		return printer;
	}

	private static String uri(String host, String name) {
		return "ipp://" + host + "/ipp/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** The DN of a typeless name ("floor1.corp"), each name matched against one RDN value. */
	private DN resolveTypeless(String typeless) throws Refusal {
		String[] names = typeless.split("\\.");
		try {
			List<DN> candidates = directory.getBaseDNs();
			DN found = null;
			for (int i = names.length - 1; i >= 0; i--) {
				String name = names[i];
				found = candidates.stream().filter(dn -> dn.getRDN().getAttributeValues()[0].equalsIgnoreCase(name))
						.findFirst().orElseThrow(() -> new Refusal(404, NO_SUCH_OBJECT, "No container " + typeless));
				candidates = new ArrayList<>();
				for (Entry child : directory.search(found.toString(), SearchScope.ONE, "(objectClass=*)").getSearchEntries()) {
					candidates.add(child.getParsedDN());
				}
			}
			return found;
		} catch (LDAPException ex) {
			throw new Refusal(500, 0, "The directory could not be searched: " + ex.getMessage());
		}
	}

	/** The parameters of a query string, decoded. */
	static Map<String, String> parameters(String query) {
		Map<String, String> parameters = new LinkedHashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	static boolean contains(JsonNode array, String value) {
		for (JsonNode element : array) {
			if (element.asText().equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** An IPPAttributeGroup's attributes, by name, with their values. */
	static Map<String, List<JsonNode>> attributes(JsonNode group) {
		Map<String, List<JsonNode>> attributes = new LinkedHashMap<>();
		for (JsonNode attribute : group.path("attributes")) {
			List<JsonNode> values = new ArrayList<>();
			attribute.path("values").forEach(value -> values.add(value.path("value")));
			attributes.put(attribute.path("name").asText(), values);
		}
		return attributes;
	}

	/** An IPPAttributeGroup as it travels. */
	static ObjectNode group(Map<String, List<Object>> values) {
		ObjectNode group = PrintServerClient.MAPPER.createObjectNode();
		ArrayNode attributes = group.putArray("attributes");
		values.forEach((name, list) -> {
			ObjectNode attribute = attributes.addObject().put("name", name);
			ArrayNode array = attribute.putArray("values");
			list.forEach(value -> array.addObject().set("value", PrintServerClient.MAPPER.valueToTree(value)));
		});
		return group;
	}

	static String first(List<JsonNode> values) {
		return values == null || values.isEmpty() ? null : values.get(0).asText();
	}
}
