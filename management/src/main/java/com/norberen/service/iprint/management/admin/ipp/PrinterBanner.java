/*
 * Manages print banners on an IPP print server through one IPPService bound to the running print
 * service manager (PSM). The constructor reads or seeds the credential for the host, then resolves
 * the PSM DN and builds the service against it; every later IPP call reuses those credentials.
 * Banners are created, modified, listed and removed through that service. Banner positions, option
 * fields and font sizes are translated between display strings and the integers sent over IPP by
 * three lookup maps. Assigning a banner writes printer attributes through a separate per-printer
 * IPPPrinter connection.
 */
package com.norberen.service.iprint.management.admin.ipp;

import com.norberen.service.iprint.management.response.dto.Banner;
import com.norberen.service.iprint.management.response.dto.PrinterBannerField;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.ipp.IPPAttribute;
import com.novell.service.iPrint.ipp.IPPAttributeGroup;
import com.novell.service.iPrint.ipp.IPPCertException;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.ipp.IPPPrinter;
import com.novell.service.iPrint.ipp.IPPService;
import com.novell.service.iPrint.ipp.IPPUri;
import com.novell.service.iPrint.ipp.IPPValue;
import com.novell.service.iPrint.iprntman.Misc;
import com.novell.service.iPrint.iprntman.PSM;
import com.novell.service.iPrint.shared.AttrId;
import com.novell.service.iPrint.shared.IPPCredential;
import com.novell.service.iPrint.shared.MODObjectInfo;
import com.novell.service.iPrint.shared.iPrintAttrSetUtil;
import com.novell.service.iPrint.shared.iPrintException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class PrinterBanner {

  private static Logger logger = Logger.getLogger(PrinterBanner.class.getName());
  public static final ResourceBundle resourceBundle = ResourceBundle.getBundle("MessageBundle");

  private static final String POSITION_TOP = "Top";
  private static final String POSITION_MIDDLE = "Middle";
  private static final String POSITION_BOTTOM = "Bottom";

  private static final String FONT_SIZE_SMALL = "Small";
  private static final String FONT_SIZE_MEDIUM = "Medium";
  private static final String FONT_SIZE_LARGE = "Large";

  private static final String OPTION_JOB_NAME = "Job name";
  private static final String OPTION_JOB_OWNER = "Job owner";
  private static final String OPTION_NETWORK_ADDRESS = "User network address";
  private static final String OPTION_PRINTER_NAME = "Printer name";
  private static final String OPTION_PAGE_COUNT = "Page count";
  private static final String OPTION_JOB_SUBMIT_TIME = "Job submit time";
  private static final String OPTION_JOB_START_TIME = "Job start time";
  private static final String OPTION_EDIR_FULL_NAME = "eDir user full name";
  private static final String OPTION_EDIR_LAST_NAME = "eDir user last name";
  private static final String OPTION_EDIR_FIRST_NAME = "eDir user first name";
  private static final String OPTION_EDIR_EMAIL_ADDRESS = "eDir e-mail address";
  private static final String OPTION_EDIR_TELEPHONE_NUMBER = "eDir telephone number";
  private static final String OPTION_EDIR_LOCATION = "eDir location";
  private static final String OPTION_EDIR_MAIL_STOP = "eDir mail stop";

  /**
   * Bound to the PSM-specific URI in createIPPService; used by create, modify, remove, list and
   * getPrinterAgents.
   */
  IPPService ippService;
  /**
   * Cached PSM DN; once non-null, getRunningTypelessPsmDN returns it without querying the server.
   */
  String runningTypelessPsmDN;
  String hostAddress;
  /**
   * Built by getCredential before any IPP connection is opened; every IPPService and IPPPrinter
   * here takes its user DN, password and tree name from it.
   */
  IPPCredential cred;
  String ldapUserDN;
  String userPW;
  String treeName;

  /**
   * Banner position codes 0 to 2, used both to encode the requested position and to decode the
   * position returned by listBanners.
   */
  Map<Integer, String> positionMap =
      Map.of(
          0, POSITION_TOP,
          1, POSITION_MIDDLE,
          2, POSITION_BOTTOM);

  /**
   * Font sizes occupy bits 28 to 30 of a banner option value, so they never overlap the option
   * bits in optionsMap.
   */
  Map<Integer, String> fontSizeMap =
      Map.of(
          0x10000000, FONT_SIZE_SMALL,
          0x20000000, FONT_SIZE_MEDIUM,
          0x40000000, FONT_SIZE_LARGE);
  /**
   * Each option field is a single low bit from 0x01 to 0x2000; a stored option value is one of
   * these plus one fontSizeMap value.
   */
  Map<Integer, String> optionsMap =
      Map.<Integer, String>ofEntries(
          Map.entry(0x01, OPTION_JOB_NAME),
          Map.entry(0x02, OPTION_JOB_OWNER),
          Map.entry(0x04, OPTION_NETWORK_ADDRESS),
          Map.entry(0x08, OPTION_PRINTER_NAME),
          Map.entry(0x10, OPTION_PAGE_COUNT),
          Map.entry(0x20, OPTION_JOB_SUBMIT_TIME),
          Map.entry(0x40, OPTION_JOB_START_TIME),
          Map.entry(0x80, OPTION_EDIR_FULL_NAME),
          Map.entry(0x100, OPTION_EDIR_LAST_NAME),
          Map.entry(0x200, OPTION_EDIR_FIRST_NAME),
          Map.entry(0x400, OPTION_EDIR_EMAIL_ADDRESS),
          Map.entry(0x800, OPTION_EDIR_TELEPHONE_NUMBER),
          Map.entry(0x1000, OPTION_EDIR_LOCATION),
          Map.entry(0x2000, OPTION_EDIR_MAIL_STOP));

  /**
   * Order matters: getCredential must fill cred first, because createIPPService and the lookups it
   * triggers read cred to open their connections.
   */
  public PrinterBanner(String hostAddress) throws Exception {

    this.hostAddress = hostAddress;
    this.cred = getCredential();
    createIPPService();
  }

  /* Returns the DN of the running PSM, falling back to the default PSM.
   * Throws iPrintException on certificate errors or if the PSM is not running.
   */
  private String getRunningTypelessPsmDN() throws iPrintException {
    // Builds a temporary service on the host's generic /ipps endpoint just to ask which PSM
    // answers there. A non-null answer is cached and its PSM must report a running status,
    // otherwise iPrintException is thrown. A null answer, or any IPPException that is not a
    // certificate error, falls back to getDefault. Certificate errors are rethrown wrapped in
    // iPrintException.
    logger.log(Level.INFO, "PrinterBanner::getRunningTypelessPsmDN() - entering");

    String psmDN = null;
    String ippUri = null;
    try {
      ippUri = "https://" + hostAddress + "/ipps";
      logger.info(
          "PrinterBanner::getRunningTypelessPsmDN() - uri used for new IPPService is : " + ippUri);
      IPPService tempService =
          new IPPService(
              ippUri,
              cred.getLdapUserDN(),
              cred.getUserPassword(),
              cred.getTreeName(),
              Misc.getIPPClientConfig());
      if (runningTypelessPsmDN == null) {
        psmDN = tempService.query();

        if (psmDN != null) {
          this.runningTypelessPsmDN = psmDN;
          logger.info(
              "PrinterBanner::getRunningTypelessPsmDN() - Exiting with string : " + psmDN);

          // verify that service is running
          PSM psm = new PSM(psmDN, hostAddress);
          if (!psm.status()) {
            String msg =
                "PrinterBanner::getRunningTypelessPsmDN() - PSM ( "
                    + psmDN
                    + " ) is not running. Start the PSM and try the command again.";

            iPrintException e = new iPrintException(42991620, msg);
            logger.log(Level.INFO, msg, e);

            throw e;
          }
          return psmDN;
        } else { // service hasn't been assigned yet, so we'll try to get a default
          logger.info(
              "PrinterBanner::getRunningTypelessPsmDN() - Exiting with string getDefault()");
          return getDefault();
        }
      }
      // Reached only when a DN was cached earlier; the temporary service is still built but not
      // queried.
      logger.info(
          "PrinterBanner::getRunningTypelessPsmDN() - Exiting with string : "
              + runningTypelessPsmDN);
      return runningTypelessPsmDN;
    } catch (IPPException e) {
      if (e instanceof IPPCertException) {
        // Certificate exception was encountered
        logger.log(
            Level.INFO,
            "PrinterBanner::getRunningTypelessPsmDN() - IPPCertException caught, throwing iPrintException",
            e);
        if (e.getErrorCode() == 327683) {
          logger.warning(e.getErrorMessage());
          throw new iPrintException(e);
        } else {
          logger.warning(e.getErrorMessage());
          throw new iPrintException(e);
        }
      } else {
        logger.log(
            Level.INFO,
            "\n PrinterBanner::getRunningTypelessPsmDN() - IPPException caught, returning getDefault() \n",
            e);
        return getDefault();
      }
    }
  }

  /**
   * @param address - hostname of psm
   * @param objectDN - of PSM/printer
   * @param secure - secure or not
   * @return the IPP URI
   * @throws iPrintException if the object DN cannot be encoded
   */
  public static String formIppURI(String address, String objectDN, boolean secure)
      throws iPrintException {
    logger.log(Level.INFO, "PrinterBanner::formIppUri() - invoked");
    try {
      String ippURI;

      if (!secure || objectDN == null) {
        if (secure) {
          ippURI = "https://" + address + "/ipps";
        } else {
          ippURI = "ipp://" + address + "/ipp/" + objectDN;
        }
      } else {
        // Keep parentheses unencoded in the HTTPS URI
        ippURI =
            "https://"
                + address
                + "/ipps/"
                + IPPUri.encode(objectDN).replaceAll("%28", "(").replaceAll("%29", ")");
      }

      logger.info("PrinterBanner::formIppUri() - Exiting with " + ippURI);
      return ippURI;
    } catch (IPPException e) {
      String msg = e.getLocalizedMessage();
      logger.log(Level.SEVERE, msg, e);
      throw new iPrintException(msg);
    }
  }

  private void createIPPService() throws iPrintException {
    // Resolves the PSM DN first, since the service URI is the secure form of formIppURI for that
    // DN; a null DN would fall back to the generic /ipps URI.
    logger.log(Level.INFO, "PrinterBanner::createIPPService() - Entering");
    try {
      this.runningTypelessPsmDN = getRunningTypelessPsmDN();
      String ippURI = formIppURI(hostAddress, runningTypelessPsmDN, true);
      this.ippService =
          new IPPService(
              ippURI,
              cred.getLdapUserDN(),
              cred.getUserPassword(),
              cred.getTreeName(),
              Misc.getIPPClientConfig());
    } catch (IPPException e) {
      logger.log(
          Level.SEVERE,
          "PrinterBanner::createIPPService() - IPPException caught, throwing iPrintException",
          e);
      throw new iPrintException(e);
    }
    logger.info("PrinterBanner::createIPPService() - Exiting");
  }

  private IPPCredential getCredential() {
    logger.info("PrinterBanner::getCredentials() - invoked");

    // Credentials are keyed by host address in the shared credential store.
    Credential credInfo = CredentialStore.CREDENTIALSTORE.getCredentials(hostAddress);

    // If this is the first access to the Credential Store
    // set up an entry for the server.
    if (credInfo == null) {
      logger.info(
          "PrinterBanner::getCredentials() - No credential is present for this server: "
              + hostAddress);
      // First access for a host stores an entry with null user name and password, then re-reads it
      // so the rest of the method works on the stored object rather than the local one.
      Credential creds = new Credential(hostAddress, (String) null, (String) null, hostAddress);
      CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
      credInfo = CredentialStore.CREDENTIALSTORE.getCredentials(hostAddress);
    }

    // These fields are filled here as a side effect, alongside the returned IPPCredential.
    ldapUserDN = credInfo.getUserName();
    userPW = credInfo.getPassword();
    treeName = credInfo.getTreeName();

    logger.info(
        " PrinterBanner::getCredentials() - The user DN present in the credential is : "
            + ldapUserDN);

    IPPCredential cred = new IPPCredential(ldapUserDN, userPW, treeName);

    logger.info("PrinterBanner::getCredentials() - Exiting ");
    return cred;
  }

  /**
   * Returns the default Print Service object name.
   *
   * @return default PSM to be used
   * @throws iPrintException if PSM is not running or has not been configured
   */
  public String getDefault() throws iPrintException {
    // Asks the host's generic /ipps endpoint for its default PSM, takes that service's directory
    // object name, and confirms the PSM is running. Errors from the default lookup are turned into
    // iPrintException: two specific IPP codes are wrapped directly, a message mentioning
    // "Authorization" yields the localized authorization_invalid text, and anything else yields
    // the localized psm_not_existing_msg text.
    logger.info("PrinterBanner::getDefault() - Entering");

    String uri = null;
    String defaultPSM = null;

    try {
      // Temporary IPPService instance used to retrieve the default PSM from the IPP server
      uri = "https://" + hostAddress + "/ipps";

      IPPService tempService =
          new IPPService(
              uri,
              cred.getLdapUserDN(),
              cred.getUserPassword(),
              cred.getTreeName(),
              Misc.getIPPClientConfig());

      logger.info("PrinterBanner::getDefault() - new IPPService");
      try {
        tempService.getDefault();
      } catch (IPPException e) {

        int ippError = e.getErrorCode();
        String ippErrorMessage = e.getErrorMessage();
        String msg = "ippError is : " + ippError + "\n\n";
        msg = msg.concat("ippErrorMessage is : " + ippErrorMessage + "\n\n");
        logger.warning(msg);

        if ((ippError == 327680) || (ippError == 327683)) {
          throw new iPrintException(e);
        }
        if (e.getLocalizedMessage().indexOf("Authorization") != -1) {
          throw new iPrintException(resourceBundle.getString("authorization_invalid"));
        }

        msg = resourceBundle.getString("psm_not_existing_msg");
        iPrintException e1 = new iPrintException(msg);
        logger.log(Level.WARNING, msg, e1);
        throw e1;
      }
      logger.info("PrinterBanner::getDefault() - after tempService.getDefault();");
      // The temporary service is the one that answered getDefault, so its directory object name is
      // taken as the default PSM DN.
      defaultPSM = tempService.getDSObjName();

      // verify that service is running
      PSM psm = new PSM(defaultPSM, hostAddress);
      if (!psm.status()) {
        String msg =
            "defaultPSM ( "
                + defaultPSM
                + " ) is not running. Start the PSM and try the command again.";

        iPrintException e = new iPrintException(12582912, msg);
        logger.log(Level.WARNING, msg, e);

        throw e;
      }
      if (defaultPSM != null) {
        logger.info("PrinterBanner::getDefault() - Exiting successfully with : " + defaultPSM);
      }
    } catch (IPPException e) {
      int ippError = e.getErrorCode();
      if (e instanceof IPPCertException) {
        // Certificate exception was encountered
        logger.log(
            Level.INFO,
            "PrinterBanner::getDefault() - IPPCertException caught, throwing LDAPCertException",
            e);
        if (e.getErrorCode() == 327683) {
          String errMsg = e.getErrorMessage();
          int begin = errMsg.lastIndexOf("CN=") + 1;
          int end = errMsg.indexOf(" ", begin);
          errMsg.substring(begin, end);
          logger.warning(errMsg);
          throw new iPrintException((IPPCertException) e);
        } else {
          logger.warning(e.getErrorMessage());
          throw new iPrintException((IPPCertException) e);
        }
      } else if (ippError == 1282) {
        String msg =
            "PrinterBanner::getDefault() - defaultPSM ( "
                + defaultPSM
                + " ) is not running. Start the PSM and try the command again.";
        iPrintException e1 = new iPrintException(msg);
        logger.log(Level.WARNING, msg, e1);
        throw e1;
      } else {
        logger.log(
            Level.INFO,
            "PrinterBanner::getDefault() - IPPException caught, throwing iPrintException",
            e);
        throw new iPrintException(e);
      }
    }
    return defaultPSM;
  }

  public void create(String bannerName, String position, List<PrinterBannerField> options)
      throws iPrintException {
    logger.info("PrinterBanner::create() - Entering");
    try {
      // The position is validated before any IPP call, so an unknown position fails without
      // touching the server.
      int positionValue = convertPosition(position);

      // A null list is passed to the server as a null array, meaning a banner with no option
      // fields.
      if (options != null) {
        Integer[] optionsArray = convertOptions(options);
        ippService.createBanner(bannerName, positionValue, optionsArray);
      } else {
        ippService.createBanner(bannerName, positionValue, null);
      }

    } catch (IPPException e) {
      logger.log(
          Level.SEVERE,
          "PrinterBanner::create() - IPPException caught, PrinterBanner.create failed, throwing iPrintException",
          e);
      throw new iPrintException(e);
    }
    logger.info("PrinterBanner::createBanner() - Exiting");
  }

  public void modify(String bannerName, String position, List<PrinterBannerField> options)
      throws iPrintException {
    logger.info("PrinterBanner::modify() - Entering");
    try {

      // Same translation as create: position text to its code and each field to option bits plus
      // font bits.
      int positionValue = convertPosition(position);

      if (options != null) {
        Integer[] optionsArray = convertOptions(options);
        ippService.modifyBanner(bannerName, positionValue, optionsArray);
      } else {
        ippService.modifyBanner(bannerName, positionValue, null);
      }

    } catch (IPPException e) {
      logger.log(
          Level.SEVERE,
          "PrinterBanner::modify() - IPPException caught, PrinterBanner.create failed, throwing iPrintException",
          e);
      throw new iPrintException(e);
    }
    logger.info("PrinterBanner::modify() - Exiting");
  }

  /**
   * Matches case-insensitively, so "middle" yields 1. A null or unmatched string leaves -1 and
   * throws iPrintException 10485780.
   */
  private int convertPosition(String position) throws iPrintException {
    int positionValue = -1;
    for (Map.Entry<Integer, String> positionItem : positionMap.entrySet()) {
      if (positionItem.getValue().equalsIgnoreCase(position)) {
        positionValue = positionItem.getKey();
      }
    }
    if (positionValue == -1) {
      throw new iPrintException(10485780, "Invalid Position");
    }
    return positionValue;
  }

  /**
   * Each field becomes one integer by adding its option bit to its font bits; since the bit ranges
   * are disjoint the sum equals a bitwise OR. Example: "Job owner" (0x02) in "Medium" (0x20000000)
   * gives 0x20000002. An unknown option or font name throws before anything is sent.
   */
  private Integer[] convertOptions(List<PrinterBannerField> options) throws iPrintException {
    Integer[] result = new Integer[options.size()];
    for (int i = 0; i < options.size(); i++) {
      PrinterBannerField option = options.get(i);
      int optionValue = getOptionValue(option.getOption());
      int fontValue = getFontValue(option.getFontSize());
      result[i] = optionValue + fontValue;
    }
    return result;
  }

  public void remove(String bannerName) throws iPrintException {
    try {
      logger.info("PrinterBanner::remove() - Entering");
      ippService.removeBanner(bannerName);
    } catch (IPPException e) {
      logger.log(
          Level.SEVERE,
          "PrinterBanner::remove() - IPPException caught, PrinterBanner.remove failed, throwing iPrintException",
          e);
      throw new iPrintException(e);
    }
  }

  /**
   * Each returned attribute group is one banner: the first value of its name and position
   * attributes and every value of its options attribute are collected, then decoded by
   * getCustomBannerInfo. A missing name stays null and a missing position stays -1.
   */
  public ArrayList<Banner> list() throws iPrintException {
    logger.info("PrinterBanner::list() - invoked");
    ArrayList bannerList = null;

    try {
      bannerList = ippService.listBanners();

    } catch (IPPException e) {
      logger.log(
          Level.SEVERE,
          "PrinterBanner::list() - IPPException caught, PrinterBanner.list failed, throwing iPrintException",
          e);
      throw new iPrintException(e);
    }

    ArrayList<Banner> banners = new ArrayList<Banner>();
    for (int i = 0; i < bannerList.size(); i++) {
      IPPAttributeGroup attrGroup = (IPPAttributeGroup) bannerList.get(i);
      IPPAttribute bannerNameAttr = attrGroup.findAttributeInGroup(AttrId.BANNER_NAME.getId());
      IPPAttribute bannerPositionAttr =
          attrGroup.findAttributeInGroup(AttrId.BANNER_POSITION.getId());
      IPPAttribute bannerOptionsAttr = attrGroup.findAttributeInGroup(AttrId.BANNER_OPTIONS.getId());
      String bannerName = null;
      int position = -1;
      ArrayList<Integer> options = new ArrayList<Integer>();
      IPPValue bannerNameValue = null;
      IPPValue bannerPositionValue = null;
      if (bannerNameAttr != null) {
        bannerNameValue = bannerNameAttr.next();
        bannerName = (String) (bannerNameValue.value);
        logger.info("PrinterBanner Name: " + bannerName);
      }
      if (bannerPositionAttr != null) {
        bannerPositionValue = bannerPositionAttr.next();
        position = (Integer) (bannerPositionValue.value);
        logger.fine("PrinterBanner Position: " + position);
      }
      if (bannerOptionsAttr != null) {
        while (bannerOptionsAttr.hasNext()) {
          IPPValue bannerOptionsValue = bannerOptionsAttr.next();
          int value = (Integer) (bannerOptionsValue.value);
          options.add(value);
          logger.fine("\tOption: " + value);
        }
      }
      banners.add(getCustomBannerInfo(bannerName, position, options));
    }
    logger.log(Level.INFO, "PrinterBanner::list() - Exiting");
    return banners;
  }

  /**
   * A position outside 0 to 2, including the -1 used when none was returned, maps to a null
   * location.
   */
  private Banner getCustomBannerInfo(String banner, int position, List<Integer> options) {
    Banner result = new Banner();
    result.setName(banner);
    result.setLocation(positionMap.get(position));
    ArrayList<PrinterBannerField> optionInfos = new ArrayList<PrinterBannerField>();
    if (options != null && !options.isEmpty()) {
      for (Integer option : options) {
        int bannerOption = option;
        // low bits hold the option, high bits the font size
        int optionInt = bannerOption & 0xFFFFFFF;
        int fontInt = bannerOption & 0x70000000;
        String optionString = optionsMap.get(optionInt);
        String fontString = fontSizeMap.get(fontInt);
        PrinterBannerField printerBannerField = new PrinterBannerField(optionString, fontString);
        optionInfos.add(printerBannerField);
      }
    }
    result.setOptions(optionInfos);
    return result;
  }

  /**
   * Case-insensitive lookup of an option display name; null or unknown text throws iPrintException
   * 10485780 with "Invalid Attribute Option".
   */
  private int getOptionValue(String optionText) throws iPrintException {
    int optionValue = -1;
    for (Map.Entry<Integer, String> optionItem : optionsMap.entrySet()) {
      {
        if (optionItem.getValue().equalsIgnoreCase(optionText)) {
          optionValue = optionItem.getKey();
        }
      }
    }
    if (optionValue == -1) {
      throw new iPrintException(10485780, "Invalid Attribute Option");
    }
    return optionValue;
  }

  /**
   * Case-insensitive lookup of a font size name; null or unknown text throws iPrintException
   * 10485780 with "Invalid FontSize".
   */
  private int getFontValue(String fontSize) throws iPrintException {
    int fontValue = -1;
    for (Map.Entry<Integer, String> fontSizeItem : fontSizeMap.entrySet()) {
      {
        if (fontSizeItem.getValue().equalsIgnoreCase(fontSize)) {
          fontValue = fontSizeItem.getKey();
        }
      }
    }
    if (fontValue == -1) {
      throw new iPrintException(10485780, "Invalid FontSize");
    }
    return fontValue;
  }

  public void checkBannerExist(String bannerName) throws iPrintException {
    // "none" in any case counts as existing without querying the server, because assign treats it
    // as a request to remove the printer's banner.
    boolean bannerExistFlag = bannerName.equalsIgnoreCase("none");
    if (!bannerExistFlag) {
      ArrayList<Banner> banners = list();
      for (Banner banner : banners) {
        // Unlike the "none" test, banner names are compared case-sensitively; if nothing matches,
        // iPrintException 1030 is thrown.
        if (banner.getName().equals(bannerName)) {
          bannerExistFlag = true;
          break;
        }
      }
    }
    if (!bannerExistFlag) {
      logger.info("PrinterBanner::assign() - banner " + bannerName + " does not exist");
      throw new iPrintException(1030);
    }
  }

  public void assign(String requestedBannerName, String requestedPrinterName)
      throws iPrintException {
    logger.info("PrinterBanner::assign() - invoked");
    final String REMOVE_ASSIGNED_BANNER = "none";
    try {

      iPrintAttrSetUtil attrSetUtil = new iPrintAttrSetUtil();
      Attributes attrs = new BasicAttributes();
      Attribute bannerAttr = new BasicAttribute(AttrId.BANNER_NAME.getId());
      attrs.put(bannerAttr);

      // Assign specified banner to the printer
      if ((requestedBannerName.compareToIgnoreCase(REMOVE_ASSIGNED_BANNER)) != 0) {
        attrSetUtil.setAttributeValue(AttrId.BANNER_NAME, requestedBannerName);
        try {
          // A non-empty name also sets the custom-banner-enabled attribute to 1.
          if ((requestedBannerName.compareTo("")) != 0) {
            attrSetUtil.setAttributeValue(AttrId.JOB_CUSTOM_BANNER_ENABLED, 1);
          }

          modifyAttrs(requestedPrinterName, attrSetUtil.getAttrSet());

        } catch (iPrintException e) {
          DriverStore.processException(e);
        }
      } else { // Remove banner assigned to the printer
        // Both banner attributes are removed in one attribute set, so one modifyAttrs call clears
        // the name and the enabled flag together.
        try {
          attrSetUtil.removeAttributeValues(AttrId.JOB_CUSTOM_BANNER_ENABLED);
          attrSetUtil.removeAttributeValues(AttrId.BANNER_NAME);
          modifyAttrs(requestedPrinterName, attrSetUtil.getAttrSet());

        } catch (iPrintException e) {
          DriverStore.processException(e);
        }
      }
    } catch (Exception ex) {
      DriverStore.processException(ex);
    }
    logger.info("PrinterBanner::assign() - done");
  }

  private void modifyAttrs(String printerName, Attributes attrSet) throws iPrintException {
    logger.info("PrinterBanner::modifyAttrs() - invoked");
    iPrintAttrSetUtil attrSetUtil = new iPrintAttrSetUtil(attrSet);
    try {
      String printerURI = "ipp://" + hostAddress + "/ipp/" + IPPUri.encode(printerName);
      IPPPrinter ippPrinter =
          new IPPPrinter(printerURI, cred.getLdapUserDN(), cred.getUserPassword(), cred.getTreeName());

      ippPrinter.setObjectsAttributes(attrSetUtil.getAttrGroup());
    } catch (Exception e) {
      DriverStore.processException(e);
    }
  }

  /**
   * A null attribute array passes null IDs to listPrinters; otherwise each AttrId is converted to
   * its string ID. Each returned group becomes one MODObjectInfo holding the printer's name and
   * its full attribute set.
   */
  protected MODObjectInfo[] getPrinterAgents(AttrId requestedAttrs[]) throws iPrintException {
    ArrayList printerList = null;
    String[] attributeIDs = null;
    int i;

    if (requestedAttrs != null) {
      attributeIDs = new String[requestedAttrs.length];
      for (i = 0; i < requestedAttrs.length; i++) {
        attributeIDs[i] = requestedAttrs[i].getId();
      }
    }

    try {
      printerList = ippService.listPrinters(attributeIDs);

    } catch (IPPException e) {
      DriverStore.processException(e);
    }

    // Get information for each printer agent
    int numPrinters = printerList.size();
    logger.info("PrinterBanner::getPrinterAgents() - Number: " + numPrinters);
    MODObjectInfo[] modObjects = new MODObjectInfo[numPrinters];

    for (i = 0; i < numPrinters; i++) {
      IPPAttributeGroup attrGroup = (IPPAttributeGroup) printerList.get(i);

      // Use attrSetUtil for browsing the attribute group
      iPrintAttrSetUtil attrSetUtil = new iPrintAttrSetUtil(attrGroup);

      String printerAgentName = attrSetUtil.getAttributeValueString(AttrId.PRINTER_NAME);
      attrSetUtil.getAttributeValueString(AttrId.BANNER_NAME);
      modObjects[i] = new MODObjectInfo(printerAgentName, attrSetUtil.getAttrSet());
    }

    return modObjects;
  }
}
