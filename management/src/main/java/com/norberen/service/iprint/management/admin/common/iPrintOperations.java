/*
 * Defines the fixed string names for gateway operations and for result statuses. The names are
 * grouped by what they act on: driver stores, print managers, printers, jobs, pools, banners and
 * license data. Every member is a public static final String, so each value is a compile-time
 * constant that callers can use directly or as a switch label without creating an instance.
 * Capitalisation differs between groups and within them, so any exact comparison must use the
 * spelling given here.
 */
package com.norberen.service.iprint.management.admin.common;

/**
 * Different services supported by the iPrint management gateway
 */
public class iPrintOperations {
    // Operation result status
    public static final String OP_SUCCESS_STATUS = "success";
    /**
     * Together with OP_SUCCESS_STATUS, these are the three result status strings defined in this
     * class.
     */
    public static final String OP_FAILURE_STATUS = "failure";
    public static final String OP_PARTIAL_STATUS = "partial";

    // ids operations
    public static final String OP_CREATE_IDS = "create-DriverStore";
    /**
     * The ids constants carry values spelled with DriverStore, so the constant name and the string
     * it holds differ.
     */
    public static final String OP_LIST_IDS = "list-DriverStore";
    public static final String OP_GET_IDS_DETAILS = "get-DriverStore-details";
    public static final String OP_DELETE_IDS= "delete-DriverStore";
    public static final String OP_START_IDS = "start-DriverStore";
    public static final String OP_STOP_IDS = "stop-DriverStore";
    public static final String OP_GET_IDS_STATUS = "get-DriverStore-status";
    public static final String OP_MODIFY_IDS = "modify-DriverStore-attributes";
    /**
     * Unlike its neighbours, this value keeps "ids" and is entirely lower case.
     */
    public static final String OP_GET_IDS_CONFIG = "get-ids-config";
    /**
     * The entries after this one are all lower case, while this value keeps a capital D in
     * "Drivers".
     */
    public static final String OP_LIST_DRIVERS = "list-Drivers";
    public static final String OP_DELETE_DRIVER = "delete-driver" ;
    public static final String OP_ASSOCIATE_PPD_TO_PDE = "associate-ppd-to-pde";
    public static final String OP_COPY_DRIVER_STORE_REPO = "copy-driver-store-repo";
    public static final String OP_MOVE_DRIVER_STORE = "move-driver-store-repo";
    public static final String OP_LIST_DRIVER_PROFILE = "list-driver-profile";

    // PSM operations
    public static final String OP_CREATE_PSM = "create-PrintManager";
    /**
     * The PSM values use the CamelCase word PrintManager, but the two redirect entries below use
     * "redirect-list" and "PrinterAgent" instead.
     */
    public static final String OP_LIST_PSM = "list-PrintManager";
    public static final String OP_GET_PSM_DETAILS = "get-PrintManager-details";
    public static final String OP_DELETE_PSM = "delete-PrintManager";
    public static final String OP_START_PSM = "start-PrintManager";
    public static final String OP_STOP_PSM = "stop-PrintManager";
    public static final String OP_GET_PSM_STATUS = "get-PrintManager-status";
    public static final String OP_SET_DEFAULT_PSM = "set-default-PrintManager";
    public static final String OP_GET_PA_REDIRECT_LIST = "get-redirect-list";
    public static final String OP_SET_PA_REDIRECT = "set-PrinterAgent-redirect";
    public static final String OP_MODIFY_PSM = "modify-PrintManager-attributes";

    // Printer operations
    public static final String OP_CREATE_PRINTER = "create-Printer";
    /**
     * Printer is capitalised in the create, list, details, delete and modify values, but from
     * stop-printer onward the values use lower case "printer".
     */
    public static final String OP_LIST_PRINTER = "list-Printer";
    public static final String OP_GET_PRINTER_DETAILS = "get-Printer-details";
    public static final String OP_DELETE_PRINTER = "delete-Printer";
    public static final String OP_MODIFY_PRINTER = "modify-Printer";
    public static final String OP_STOP_PRINTER = "stop-printer";
    public static final String OP_START_PRINTER = "start-printer";
    public static final String OP_GET_PRINTER_STATUS = "get-printer-status";
    public static final String OP_RENAME_PRINTER = "rename-printer";
    public static final String OP_PAUSE_PRINTER_OUTPUT = "pause-printer-output";
    public static final String OP_RESUME_PRINTER_OUTPUT = "resume-printer-output";
    public static final String OP_PAUSE_PRINTER_INPUT = "pause-printer-input";
    public static final String OP_RESUME_PRINTER_INPUT = "resume-printer-input";
    /**
     * Although this operation acts on jobs, its value starts with "printer-" and it belongs to the
     * printer group.
     */
    public static final String OP_PURGE_ALL_JOBS = "printer-purge-all-jobs";

    // Job operations
    public static final String OP_LIST_JOBS = "list-jobs";
    /**
     * All job values are lower case, and each one names a single action on a job.
     */
    public static final String OP_INFO_JOBS = "info-job";
    public static final String OP_STATUS_JOB = "status-job";
    public static final String OP_PAUSE_JOB = "pause-job";
    public static final String OP_RESUME_JOB = "resume-job";
    public static final String OP_DELETE_JOB = "delete-job";
    public static final String OP_PROMOTE_JOB = "promote-job";

    // Pool related operations
    public static final String OP_CREATE_POOL = "create-pool";
    /**
     * The pool values are all lower case; list-pool and list-pool-details are separate operations.
     */
    public static final String OP_DELETE_POOL = "delete-pool";
    public static final String OP_ADD_PRINTER_TO_POOL = "add-printer-to-pool";
    public static final String OP_REMOVE_PRINTER_FROM_POOL = "remove-printer-from-pool";
    public static final String OP_LIST_PRINTERS_ON_POOL = "list-printers-on-pool";
    public static final String OP_LIST_POOL = "list-pool";
    public static final String OP_LIST_POOL_DETAILS = "list-pool-details";
    public static final String OP_MODIFY_POOL = "modify-pool";

    // Banner specific operations
    public static final String OP_REMOVE_BANNER = "delete-banner";
    /**
     * The banner-removal constant just above holds "delete-banner", so string matching sees
     * "delete", not "remove".
     */
    public static final String OP_CREATE_BANNER = "create-banner";
    public static final String OP_MODIFY_BANNER = "modify-banner";
    public static final String OP_LIST_BANNER = "list-banner";
    public static final String OP_ASSIGN_BANNER = "assign-banner";

    // License info
    public static final String OP_LICENSE_INFO = "license-info";
}
